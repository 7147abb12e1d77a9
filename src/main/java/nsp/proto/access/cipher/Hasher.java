/*
 * Hashes a segment into an output whose size getReserveSize gives.
 */
package nsp.proto.access.cipher;

import nsp.common.ArraySegment;

public interface Hasher {
	public int getReserveSize();
	public void doHash(ArraySegment data, ArraySegment hash);
}
