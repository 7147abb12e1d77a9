/*
 * Tests IOBasedPacketChannel against a mocked PacketIO whose write succeeds and whose reads give
 * the packet twice and then an IOException. start therefore passes two packets to the handler and
 * one error to the error handler. Other cases check that a packet inserted before start gets
 * written, that inserting after the failure reports false, and that 100000 already-completed reads
 * finish without overflowing the stack.
 */
package nsp.proto.io.unittest;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import nsp.common.func.SafeProc1;
import nsp.common.future.Eventual;
import nsp.common.future.Promise;
import nsp.proto.io.IOBasedPacketChannel;
import nsp.proto.io.PacketIO;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class PacketChannelTest {
  private PacketIO<Object> io;
  private IOBasedPacketChannel<Object> ch;
  private Object packet;
  private SafeProc1<Object> packHandler;
  private SafeProc1<IOException> errHandler;
  
  @Before
  public void setUp() {
    this.packet = new Object();
    // Raw mocks of generic types are assigned with unchecked conversion.
    this.io = Mockito.mock(PacketIO.class);
    this.packHandler = Mockito.mock(SafeProc1.class);
    this.errHandler = Mockito.mock(SafeProc1.class);

    // The futures are completed before stubbing, so every call returns an already-finished
    // Eventual, and the checks right after start need no waiting.
    Promise<Void> vfut = new Promise<>();
    vfut.setValue(null);
    
    Promise<Object> pfut = new Promise<>();
    pfut.setValue(packet);
    
    Promise<Object> efut = new Promise<>();
    efut.setException(new IOException());
    
    Mockito.when(io.write(packet)).thenReturn(vfut.getEventual());
    // Mockito repeats the last stubbed answer, so every read after the third also fails.
    Mockito.when(io.read()).thenReturn(pfut.getEventual())
        .thenReturn(pfut.getEventual())
        .thenReturn(efut.getEventual());
    
    ch = new IOBasedPacketChannel<>(io);
  }
  
  @Test
  public void writePacket() {
    // The packet is queued before start; the check after start only proves it was written by then.
    ch.insertPacket(packet);
    ch.start(packHandler, errHandler);
    Mockito.verify(io).write(packet);
  }
  
  @Test
  public void readPacket() {
    ch.start(packHandler, errHandler);
    Mockito.verify(packHandler, Mockito.times(2)).invoke(packet);
  }
  
  @Test
  public void handlerError() {
    ch.start(packHandler, errHandler);
    Mockito.verify(errHandler).invoke(Matchers.any(IOException.class));
    // Nothing writes after the failure, so a packet inserted then fails at once
    SafeProc1<Boolean> sent = Mockito.mock(SafeProc1.class);
    ch.insertPacket(packet).onSuccess(sent);
    Mockito.verify(sent).invoke(false);
  }

  /**
   * Each read is already complete, so every packet composes one more level at once: the chain
   * must not grow the stack.
   */
  @Test
  public void readManyCompletedPackets() {
    final AtomicInteger reads = new AtomicInteger();
    final AtomicInteger handled = new AtomicInteger();
    final AtomicReference<IOException> error = new AtomicReference<>();
    // A hand-written PacketIO is used instead of a mock: it gives 100000 completed reads and then
    // an IOException, which ends the loop and is recorded to prove the loop finished.
    ch = new IOBasedPacketChannel<>(new PacketIO<Object>() {
      public Eventual<Object> read() {
        return reads.incrementAndGet() <= 100000 ? Eventual.fromValue(packet)
            : Eventual.<Object>fromException(new IOException());
      }
      public Eventual<Void> write(Object p) {
        return Eventual.fromValue(null);
      }
    });
    ch.start(new SafeProc1<Object>() {
      public void invoke(Object p) {
        handled.incrementAndGet();
      }
    }, new SafeProc1<IOException>() {
      public void invoke(IOException e) {
        error.set(e);
      }
    });
    Assert.assertEquals(100000, handled.get());
    Assert.assertNotNull(error.get());
  }
}
