package nsp.im.proto.format;

import java.lang.reflect.Field;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

import nsp.im.proto.utils.PacketUtils;

/**
 * Reads fields back in the order SeqEncodeVisitor writes them. The val arguments are ignored:
 * every value comes from buf, which must use the encoder's byte order and charset.
 */
public class SeqDecodeVisitor implements PacketVisitor {
	private final ByteBuffer buf;
	private final Charset charset;

	public SeqDecodeVisitor(ByteBuffer buf,Charset charset) {
		this.buf = buf;
		this.charset = charset;
	}

	@Override
	public void visitField(Field f) {
	}

	@Override
	public Byte visitByte(Byte val) {
		return buf.get();
	}

	@Override
	public Short visitShort(Short val) {
		return buf.getShort();
	}

	@Override
	public Integer visitInt(Integer val) {
		return buf.getInt();
	}

	@Override
	public Long visitLong(Long val) {
		return buf.getLong();
	}

	@Override
	public byte[] visitVarBytes(byte[] val,Class<?> type) {
		int len = 0;
		// The prefix width follows type, read unsigned as SeqEncodeVisitor writes the count. With
		// any other type, len stays 0 and no bytes are read.
		if (type == byte.class) {
			len = buf.get() & 0xff;
		} else if (type == short.class) {
			len = buf.getShort() & 0xffff;
		} else if (type == int.class) {
			len = buf.getInt();
		} else if (type == long.class) {
			len = (int) buf.getLong();
		}
		// The length is checked before allocating, so a prefix that is negative or larger than the
		// remaining bytes fails with BufferUnderflowException rather than allocating the array.
		byte[] bytes = new byte[checkLength(len)];
		buf.get(bytes);
		return bytes;
	}

	@Override
	public byte[] visitBytes(byte[] val,int len) {
		byte[] bytes = new byte[len];
		buf.get(bytes);
		return bytes;
	}

	@Override
	public String visitVarString(String val,Class<?> type) {
		byte[] bin = visitVarBytes(null ,type);
		return new String(bin,charset);
	}

	@Override
	public String visitString(String val,int len) {
		byte[] bin = visitBytes(null,len);
		return new String(bin,charset);
	}

	@Override
	public ArrayList<?> visitList(ArrayList<?> val) {
		// Returns len null slots for the caller to fill. The count is bounded by the bytes left in
		// buf.
		int len = checkLength(buf.getInt());
		ArrayList<?> list = new ArrayList<>();
		for(int i = 0; i < len;++i){
			list.add(null);
		}
		return list;
	}

	@Override
	public Object visitElement(Object val, Class<?> type) {
		// A fresh instance of type replaces val, and later reads fill its fields.
		return PacketUtils.getEmptyInstance(type);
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

	private int checkLength(int len) {
		if (len < 0 || len > buf.remaining()) {
			throw new BufferUnderflowException();
		}
		return len;
	}

}
