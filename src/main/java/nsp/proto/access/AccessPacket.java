/*
 * Holds one packet's version, channel, application type and payload. On this side of AccessCoder
 * the payload is plain, not encrypted.
 */
package nsp.proto.access;

import nsp.common.ArraySegment;

public class AccessPacket {
	public final byte version;
	public final AccessChannel channel;
	public final AppType application;
	public final ArraySegment data;

	public AccessPacket(byte version, AccessChannel channel, AppType application, ArraySegment data){
		this.version = version;
		this.channel = channel;
		this.application = application;
		this.data = data;
	}
}
