/*
 * Hands out read buffers that all wrap the one array allocated in the constructor, and each
 * expects one byte.
 */
package nsp.proto.io;

import nsp.common.ArraySegment;

public class PlainReadBufferAllocator implements ReadBufferAllocator {
	private final byte[] buffer;

	public PlainReadBufferAllocator(int bufferSize){
		buffer = new byte[bufferSize];
	}

	@Override
	public ReadBuffer getBuffer(){
		return new ReadBuffer(new ArraySegment(buffer), 1);
	}
}
