/*
 * Encrypts or decrypts into a buffer the caller sizes with getReserveSize; doCipher returns the
 * number of bytes it wrote.
 */
package nsp.proto.access.cipher;

import nsp.common.ArraySegment;

public interface Cipher {
	public static enum OpMode{
		ENC,
		DEC
	}
	public int getReserveSize(OpMode opMode, int dataLen);
	public int doCipher(OpMode opMode, ArraySegment input, ArraySegment output);
}
