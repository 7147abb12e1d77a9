/*
 * Asynchronous packet channel. start delivers received packets to a handler and I/O failures to a
 * rescuer, and insertPacket queues a send.
 */
package nsp.proto.io;

import java.io.IOException;

import nsp.common.func.SafeProc1;
import nsp.common.future.Eventual;

public interface PacketChannel<P> {
	public Eventual<Boolean> insertPacket(P packet);
	public void start(SafeProc1<P> handler, SafeProc1<IOException> rescuer);
	public void stop();
}
