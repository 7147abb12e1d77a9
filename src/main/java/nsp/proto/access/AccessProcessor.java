/*
 * Wraps a packet channel so callers send and receive bare payloads. Outgoing data is stamped with
 * this processor's version and application type. Incoming packets are checked against both before
 * the payload and channel reach the handler, and received packets are delivered only after start.
 */
package nsp.proto.access;

import java.io.IOException;

import nsp.common.ArraySegment;
import nsp.common.func.SafeProc1;
import nsp.common.future.Eventual;
import nsp.proto.io.PacketChannel;

public class AccessProcessor {
	private final byte version;
	private final AppType application;
	private final PacketChannel<AccessPacket> ch;

	public AccessProcessor(PacketChannel<AccessPacket> ch, byte version, AppType application){
		this.version = version;
		this.application = application;
		this.ch = ch;
	}

	public void start(final AccessPacketHandler handler, final SafeProc1<IOException> rescuer){
		ch.start(new SafeProc1<AccessPacket>(){
			@Override
			public void invoke(AccessPacket packet){
				// A mismatch throws inside the channel's receive callback and never reaches the
				// handler.
				if(packet.version != version){
					throw new RuntimeException("Version does not match");
				}else if(packet.application != application){
					throw new RuntimeException("App type does not match");
				}
				handler.handle(packet.data, packet.channel);
			}
		}, rescuer);
	}
	public void stop(){
		ch.stop();
	}
	public Eventual<Boolean> insertPacket(ArraySegment data, AccessChannel channel){
		AccessPacket packet = new AccessPacket(version, channel, application, data);
		return ch.insertPacket(packet);
	}
}
