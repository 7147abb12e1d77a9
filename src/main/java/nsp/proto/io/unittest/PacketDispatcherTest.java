/*
 * Tests PacketDispatcher's routing by class. An Integer handler, a Long handler and an Object
 * handler are registered; for one Integer and two Longs the handlers receive 1, 2 and 3 calls. So
 * each packet reaches every handler whose class it is an instance of, not just the most specific
 * one. A second test shows that a removed handler gets no further packets.
 */
package nsp.proto.io.unittest;

import nsp.common.SyncExecutorService;
import nsp.common.func.SafeProc1;
import nsp.proto.io.PacketDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class PacketDispatcherTest {
  private PacketDispatcher<Object> dispatcher;
  
  @Before
  public void setUp() {
    // The checks run right after invoke without waiting, so they rely on this executor running
    // handlers before invoke returns.
    this.dispatcher = new PacketDispatcher<>(new SyncExecutorService());
  }
  
  @Test
  public void dispatch() 
  throws InterruptedException {
    SafeProc1<Integer> hi = Mockito.mock(SafeProc1.class);
    SafeProc1<Long> hl = Mockito.mock(SafeProc1.class);
    SafeProc1<Object> ho = Mockito.mock(SafeProc1.class);
    dispatcher.addPacketHandler(Integer.class, hi);
    dispatcher.addPacketHandler(Long.class, hl);
    dispatcher.addPacketHandler(Object.class, ho);
    
    // 3 boxes to Integer and 5L and 8L box to Long, which selects the handlers.
    dispatcher.invoke(3);
    dispatcher.invoke(5L);
    dispatcher.invoke(8L);
    
    Mockito.verify(hi, Mockito.times(1)).invoke(Matchers.anyInt());
    Mockito.verify(hl, Mockito.times(2)).invoke(Matchers.anyLong());
    Mockito.verify(ho, Mockito.times(3)).invoke(Matchers.any());
  }
  
  @Test
  public void unregister() 
  throws InterruptedException {
    SafeProc1<Object> ho = Mockito.mock(SafeProc1.class);
    dispatcher.addPacketHandler(Object.class, ho);
    
    dispatcher.invoke(3);
    dispatcher.removePacketHandler(ho);
    dispatcher.invoke(4);
    
    Mockito.verify(ho, Mockito.times(1)).invoke(Matchers.any());
  }
}
