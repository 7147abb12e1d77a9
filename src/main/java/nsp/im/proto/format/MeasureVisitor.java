/*
 * Sums the byte size of a packet body as PacketWalker visits it; IMPlainCoder.encode adds the 8
 * header bytes to getSize(). Fixed-length values count their declared length whatever their
 * content. Nested elements add nothing themselves, since their fields are visited one by one.
 */
package nsp.im.proto.format;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class MeasureVisitor implements FinalPacketVisitor {

	private int size = 0;
	private final Charset charset;
	
	public MeasureVisitor(Charset charset) {
		this.charset = charset;
	}
	
	public int getSize() {
		return size;
	}
	
	@Override
	public void visitField(Field f) {
		// Nothing
	}

	@Override
	public void visitByte(Byte val) {
		size++;
	}

	@Override
	public void visitShort(Short val) {
		size += 2;
	}

	@Override
	public void visitInt(Integer val) {
		size += 4;
	}

	@Override
	public void visitLong(Long val) {
		size += 8;
	}

	@Override
	public void visitVarBytes(byte[] val, Class<?> type) {
		// The prefix adds 1, 2, 4 or 8 bytes by type, and any other type adds none. Example: a
		// short prefix over 5 bytes gives 7.
		if (type == byte.class) {
			size++;
		} else if (type == short.class) {
			size += 2;
		} else if (type == int.class) {
			size += 4;
		} else if (type == long.class) {
			size += 8;
		}
		size += val.length;
	}

	@Override
	public void visitBytes(byte[] val, int len) {
		size += len;
	}
	
	@Override
	public void visitVarString(String val, Class<?> type) {
		// Measured in the charset that SeqEncodeVisitor writes
		byte[] bin = val.getBytes(charset);
		visitVarBytes(bin, type);
	}

	@Override
	public void visitString(String val, int len) {
		size += len;
	}

	@Override
	public void visitList(ArrayList<?> val) {
		// Four bytes per list; its elements are counted as they are visited.
		size += 4;
	}

	@Override
	public void visitElement(Object val, Class<?> type) {
		// Nothing
	}

	@Override
	public void leaveField() {
		// Nothing
	}

	@Override
	public void leaveList() {
		// Nothing
	}

	@Override
	public void leaveElement() {
		// Nothing
	}
	
	
}
