/*
 * Tests StreamRawPacketIO with a mocked StreamConnection and PacketSplitter. The splitter always
 * returns one empty packet, so a read finishes after one buffer fill. The connection answers move
 * the ByteBuffer position forward by a fixed count and report that count, imitating a partial
 * transfer.
 */
package nsp.proto.io.unittest;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import nsp.common.ArraySegment;
import nsp.common.future.Eventual;
import nsp.proto.io.PacketSplitter;
import nsp.proto.io.PlainReadBufferAllocator;
import nsp.proto.io.ReadBuffer;
import nsp.proto.io.StreamConnection;
import nsp.proto.io.StreamRawPacketIO;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class StreamRawPacketIOTest {
  private StreamConnection conn;
  private PacketSplitter splitter;
  private StreamRawPacketIO io;
  
  @Before
  public void setUp() {
    conn = Mockito.mock(StreamConnection.class);
    splitter = Mockito.mock(PacketSplitter.class);
    // The mocked splitter's getBufferAllocator returns Mockito's default null, so this 1024-byte
    // allocator is the one used.
    io = new StreamRawPacketIO(conn, splitter, 
        new PlainReadBufferAllocator(1024));
    
    ArrayList<ArraySegment> packets = new ArrayList<>();
    packets.add(new ArraySegment(new byte[0]));
    Mockito.when(splitter.split(Matchers.any(ReadBuffer.class))).thenReturn(packets);
  }
  
  @Test
  public void readToSplitter() {
    ArgumentCaptor<ReadBuffer> cap = ArgumentCaptor.forClass(ReadBuffer.class);
    // Each fill reports 4 bytes; the captured buffer's read segment must match that 4.
    Mockito.when(conn.read(Matchers.any(ByteBuffer.class))).then(readBytes(4));
    
    io.read();
    Mockito.verify(splitter).split(cap.capture());
    
    Assert.assertEquals(4, cap.getValue().getSegmentRead().getLength());
  }
  
  @Test
  public void writeFully() {
    Mockito.when(conn.write(Matchers.any(ByteBuffer.class))).then(writeBytes(4));
    
    byte[] mem = new byte[12];
    // At 4 bytes per write, the 12-byte packet needs exactly three conn.write calls before
    // hasRemaining is false.
    io.write(new ArraySegment(mem, 0, 12));
    Mockito.verify(conn, Mockito.times(3)).write(Matchers.any(ByteBuffer.class));
  }
  
  private Answer<Eventual<Integer>> writeBytes(final int count) {
    return advanceBytes(count);
  }
  
  private Answer<Eventual<Integer>> readBytes(final int count) {
    return advanceBytes(count);
  }
  
  /**
   * Both the read and the write helpers return this same answer.
   */
  private Answer<Eventual<Integer>> advanceBytes(final int count) {
    return new Answer<Eventual<Integer>>() {

      @Override
      public Eventual<Integer> answer(InvocationOnMock invocation) throws Throwable {
        ByteBuffer buf = invocation.getArgumentAt(0, ByteBuffer.class);
        // Moving the position is what lets hasRemaining drop for writes; returning the count alone
        // would make the write loop repeat forever.
        buf.position(buf.position() + count);
        
        return Eventual.fromValue(count);
      }
      
    };
  }
}
