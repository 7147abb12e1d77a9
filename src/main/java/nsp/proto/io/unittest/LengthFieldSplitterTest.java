/*
 * Feeds LengthFieldSplitter(4, 4, 16) completely filled buffers that carry an int at byte offset 4
 * and counts the packets returned. A 20-byte buffer gives one packet and a 36-byte buffer gives
 * two. A 16-byte buffer gives none until 4 more bytes arrive, and a very large value at that
 * offset is rejected.
 */
package nsp.proto.io.unittest;

import nsp.common.ArraySegment;
import nsp.proto.io.LengthFieldSplitter;
import nsp.proto.io.PacketSplitter;
import nsp.proto.io.ReadBuffer;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LengthFieldSplitterTest {
  private PacketSplitter splitter;
  
  @Before
  public void setUp() {
    splitter = new LengthFieldSplitter(4, 4, 16);
  }
  
  @Test
  public void splitOne() {
    ArraySegment seg = new ArraySegment(new byte[20]);
    seg.asByteBuffer().putInt(4, 4);
    Assert.assertEquals(1, splitter.split(makeFullBuffer(seg)).size());
  }
  
  @Test
  public void splitMultiple() {
    ArraySegment seg = new ArraySegment(new byte[36]);
    seg.asByteBuffer().putInt(4, 4);
    Assert.assertEquals(2, splitter.split(makeFullBuffer(seg)).size());
  }
  
  @Test(expected = RuntimeException.class)
  public void splitRejectsHugeLength() {
    ArraySegment seg = new ArraySegment(new byte[8]);
    seg.asByteBuffer().putInt(4, 0x7FFFFF00);
    splitter.split(makeFullBuffer(seg));
  }
  
  @Test
  public void splitAccumulated() {
    ArraySegment seg = new ArraySegment(new byte[16]);
    seg.asByteBuffer().putInt(4, 4);
    Assert.assertEquals(0, splitter.split(makeFullBuffer(seg)).size());
    // This second buffer is all zeros, so the one packet it yields can only come from the 16 bytes
    // the splitter kept from the first call.
    seg = new ArraySegment(new byte[4]);
    Assert.assertEquals(1, splitter.split(makeFullBuffer(seg)).size());
  }
  
  /**
   * The ReadBuffer is advanced over the whole segment so split treats every byte as already read.
   */
  private ReadBuffer makeFullBuffer(ArraySegment seg) {
    ReadBuffer buf = new ReadBuffer(seg, seg.getLength());
    buf.advance(seg.getLength());
    return buf;
  }
}
