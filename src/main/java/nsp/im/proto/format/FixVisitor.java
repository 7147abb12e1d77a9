/*
 * Replaces null variable-length byte arrays, variable-length strings and lists with empty ones,
 * and returns every other value as given. IMPlainCoder.encode walks the body with it before
 * logging and measuring, where PrintVisitor calls size() on lists and MeasureVisitor reads array
 * lengths and string bytes.
 */
package nsp.im.proto.format;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class FixVisitor implements PacketVisitor {

	@Override
	public void visitField(Field f) {
		// Ignore
	}

	@Override
	public Byte visitByte(Byte val) {
		return val;
	}

	@Override
	public Short visitShort(Short val) {
		return val;
	}

	@Override
	public Integer visitInt(Integer val) {
		return val;
	}

	@Override
	public Long visitLong(Long val) {
		return val;
	}

	@Override
	public byte[] visitVarBytes(byte[] val, Class<?> type) {
		if (val == null) {
			val = new byte[0];
		}
		
		return val;
	}

	@Override
	public byte[] visitBytes(byte[] val, int len) {
		// A null fixed-length array stays null; only variable-length values receive an empty
		// default.
		return val;
	}

	@Override
	public String visitVarString(String val, Class<?> type) {
		if (val == null) {
			val = new String();
		}
		
		return val;
	}

	@Override
	public String visitString(String val, int len) {
		return val;
	}

	@Override
	public ArrayList<?> visitList(ArrayList<?> val) {
		if (val == null) {
			val = new ArrayList<>();
		}
		
		return val;
	}

	@Override
	public Object visitElement(Object val, Class<?> type) {
		return val;
	}

	@Override
	public void leaveField() {
		// Ignore
	}

	@Override
	public void leaveList() {
		// Ignore
	}

	@Override
	public void leaveElement() {
		// Ignore
	}
	
}
