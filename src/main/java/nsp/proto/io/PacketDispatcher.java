/*
 * Sends each packet to every registered handler whose type matches the packet's runtime class.
 * Each matching handler runs as a separate task on the executor.
 */
package nsp.proto.io;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import nsp.common.func.SafeProc1;

public class PacketDispatcher<P> implements SafeProc1<P> {
	/**
	 * Keyed by handler, so adding the same handler again replaces its type. The iteration order,
	 * and so the order of the tasks, is not fixed.
	 */
	private ConcurrentHashMap<SafeProc1<? extends P>, Class<? extends  P>> handlers
			= new ConcurrentHashMap<>();
	private ExecutorService executor;

	public PacketDispatcher(ExecutorService executor){
		this.executor = executor;
	}

	public void invoke(final P packet){
		for(final SafeProc1<? extends P> h: handlers.keySet()){
			// A handler registered for T also receives subclasses of T.
			if(handlers.get(h).isAssignableFrom(packet.getClass())) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						((SafeProc1<? super P>) h).invoke(packet);
					}
				});
			}
		}
	}

	public <T extends P> void addPacketHandler(Class<T> type, SafeProc1<T> handler){
		handlers.put(handler, type);
	}
	public <T extends P> void removePacketHandler(SafeProc1<T> handler){
		handlers.remove(handler);
	}
}
