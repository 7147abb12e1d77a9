/*
 * Writes packet values into the ByteBuffer back to back, with no tags or field names, so the byte
 * layout depends only on the order of the visit calls, and SeqDecodeVisitor reads the same
 * sequence back. The field, element and leave callbacks write nothing. A list writes only its
 * size, and its items arrive as later visits. Strings are turned into bytes with the given charset
 * and then written like byte arrays.
 */
package nsp.im.proto.format;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class SeqEncodeVisitor implements FinalPacketVisitor {
	private final ByteBuffer buf;
	private final Charset charset;

	public SeqEncodeVisitor(ByteBuffer buf, Charset charset) {
		this.buf = buf;
		this.charset = charset;
	}

	@Override
	public void visitField(Field f) {
	}

	@Override
	public void visitByte(Byte val) {
		buf.put(val);
	}

	@Override
	public void visitShort(Short val) {
		buf.putShort(val);
	}

	@Override
	public void visitInt(Integer val) {
		buf.putInt(val);
	}

	@Override
	public void visitLong(Long val) {
		buf.putLong(val);
	}

	@Override
	public void visitVarBytes(byte[] val, Class<?> type) {
		// The width of the length prefix follows type. For example, a 5-byte array with
		// short.class writes a two-byte count of 5 and then the 5 bytes, 7 bytes in all. With a
		// type other than the four shown, no prefix is written, only the bytes.
		int len = val.length;
		if (type == byte.class) {
			buf.put((byte) len);
		} else if (type == short.class) {
			buf.putShort((short) len);
		} else if (type == int.class) {
			buf.putInt(len);
		} else if (type == long.class) {
			buf.putLong(len);
		}
		buf.put(val);
	}

	@Override
	public void visitBytes(byte[] val, int len) {
		// A fixed-length field carries no prefix, so its size must match exactly. With a
		// one-byte-per-character charset, "hello" has 5 bytes, so a len of 4 throws here before
		// anything is written.
		if(val.length != len){
			throw new IllegalArgumentException("Incorrect length for fixed-length bytes");
		}
		buf.put(val);
	}

	@Override
	public void visitVarString(String val, Class<?> type) {
		byte[] bin = val.getBytes(charset);
		visitVarBytes(bin, type);
	}

	@Override
	public void visitString(String val, int len) {
		// The check is made on the encoded bytes, not on the character count.
		byte[] bin = val.getBytes(charset);
		visitBytes(bin, len);
	}

	@Override
	public void visitList(ArrayList<?> val) {
		// Only the count goes out here. The decoder's visitList reads this int to size the list it
		// rebuilds.
		buf.putInt(val.size());
	}

	@Override
	public void visitElement(Object val, Class<?> type) {

	}

	@Override
	public void leaveField() {
	}

	@Override
	public void leaveList() {
	}

	@Override
	public void leaveElement() {
	}
}
