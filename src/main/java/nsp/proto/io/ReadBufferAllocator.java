/*
 * Supplies the read buffer for the next read.
 */
package nsp.proto.io;

public interface ReadBufferAllocator {
	public ReadBuffer getBuffer();
}
