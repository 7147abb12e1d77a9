/*
 * Extracts whole packets from the bytes read into a buffer so far.
 */
package nsp.proto.io;

import java.util.List;

import nsp.common.ArraySegment;

public interface PacketSplitter {
	public List<ArraySegment> split(ReadBuffer data);
	public ReadBufferAllocator getBufferAllocator();
}
