/*
 * Adapts a byte-level packet channel to typed packets. Outgoing packets are encoded before
 * insertion, and incoming segments are decoded before the handler sees them. start and stop go
 * straight to the underlying channel.
 */
package nsp.proto.io;

import java.io.IOException;

import nsp.common.ArraySegment;
import nsp.common.func.SafeProc1;
import nsp.common.future.Eventual;

public class CoderBasedPacketChannel<P> implements PacketChannel<P> {
	private PacketChannel<ArraySegment> rawCh;
	private PacketCoder<P> coder;

	public CoderBasedPacketChannel(PacketChannel<ArraySegment> rawCh, PacketCoder<P> coder){
		this.rawCh = rawCh;
		this.coder = coder;
	}

	@Override
	public Eventual<Boolean> insertPacket(P packet){
		return rawCh.insertPacket(coder.encode(packet));
	}
	@Override
	public void start(final SafeProc1<P> handler, final SafeProc1<IOException> rescuer){
		rawCh.start(new SafeProc1<ArraySegment>(){
			@Override
			public void invoke(ArraySegment packet){
				// A decode exception propagates out of the raw channel's callback rather than
				// reaching the handler.
				handler.invoke(coder.decode(packet));
			}
		}, rescuer);
	}
	@Override
	public void stop(){
		rawCh.stop();
	}
}
