/*
 * Converts packets of type P to byte segments and back.
 */
package nsp.proto.io;

import nsp.common.ArraySegment;

public interface PacketCoder<P> {
	public ArraySegment encode(P packet);
	public P decode(ArraySegment data);
}
