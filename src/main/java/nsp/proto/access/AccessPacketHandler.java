/*
 * Callback that receives a decoded payload together with the channel it arrived on.
 */
package nsp.proto.access;

import nsp.common.ArraySegment;

public interface AccessPacketHandler {
	public void handle(ArraySegment data, AccessChannel channel);
}
