/*
 * Asynchronous byte stream; each read and each write yields a byte count.
 */
package nsp.proto.io;

import java.nio.ByteBuffer;

import nsp.common.future.Eventual;

public interface StreamConnection {
	public Eventual<Integer> write(ByteBuffer data);
	public Eventual<Integer> read(ByteBuffer segment);
}
