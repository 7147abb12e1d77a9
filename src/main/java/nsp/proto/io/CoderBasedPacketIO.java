/*
 * Adapts byte-level reads and writes to typed packets, decoding each successful read and encoding
 * each packet before it is written.
 */
package nsp.proto.io;

import nsp.common.ArraySegment;
import nsp.common.func.UnsafeFunc1;
import nsp.common.future.Eventual;

public class CoderBasedPacketIO<P> implements PacketIO<P> {
	private PacketIO<ArraySegment> io;
	private PacketCoder<P> coder;

	public CoderBasedPacketIO(PacketIO<ArraySegment> io, PacketCoder<P> coder){
		this.io = io;
		this.coder = coder;
	}

	@Override
	public Eventual<P> read(){
		return io.read().applySuccess(new UnsafeFunc1<P, ArraySegment>(){
			@Override
			public P invoke(ArraySegment data){
				return coder.decode(data);
			}
		});
	}
	@Override
	public Eventual<Void> write(P packet){
		// Encoding runs before the write is issued, so an encode exception is thrown from this
		// call and is not returned as a failed Eventual.
		return io.write(coder.encode(packet));
	}
}
