package nsp.proto.access.unittest;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import nsp.common.ArraySegment;
import nsp.proto.access.AccessCoder;
import nsp.proto.access.cipher.Cipher;
import nsp.proto.access.cipher.Hasher;

/**
 * The Cipher and Hasher that the library's caller hands in, small ones for the tests: a byte-wise
 * XOR cipher and a 4-byte CRC32 hasher.
 */
public class TestCrypto {
	public static final int ASYM_KEY = 0x5A;
	public static final int SYM_KEY = 0x3C;

	/**
	 * An AccessCoder whose two channels use different keys.
	 */
	public static AccessCoder coder() {
		AccessCoder coder = new AccessCoder(new XorCipher(ASYM_KEY), new Crc32Hasher());
		coder.setSymCipher(new XorCipher(SYM_KEY));
		return coder;
	}

	public static byte[] bytes(ArraySegment seg) {
		ByteBuffer buf = seg.asByteBuffer();
		byte[] out = new byte[buf.remaining()];
		buf.get(out);
		return out;
	}

	public static class XorCipher implements Cipher {
		private final byte key;

		public XorCipher(int key) {
			this.key = (byte) key;
		}

		@Override
		public int getReserveSize(OpMode opMode, int dataLen) {
			return dataLen;
		}

		@Override
		public int doCipher(OpMode opMode, ArraySegment input, ArraySegment output) {
			ByteBuffer in = input.asByteBuffer();
			ByteBuffer out = output.asByteBuffer();
			while (in.hasRemaining()) {
				out.put((byte) (in.get() ^ key));
			}
			return input.getLength();
		}
	}

	public static class Crc32Hasher implements Hasher {
		@Override
		public int getReserveSize() {
			return 4;
		}

		@Override
		public void doHash(ArraySegment data, ArraySegment hash) {
			CRC32 crc = new CRC32();
			crc.update(data.asByteBuffer());
			hash.asByteBuffer().putInt((int) crc.getValue());
		}
	}
}
