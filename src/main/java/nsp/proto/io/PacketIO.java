/*
 * Reads or writes one packet at a time, each asynchronously.
 */
package nsp.proto.io;

import nsp.common.future.Eventual;

public interface PacketIO<P> {
	public Eventual<P> read();
	public Eventual<Void> write(P packet);
}
