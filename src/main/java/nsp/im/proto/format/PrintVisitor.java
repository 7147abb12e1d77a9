/*
 * Builds an indented text dump of a packet body for PacketLogger. visitField writes the name and a
 * colon, and the value follows on the same line. Lists, nested elements and byte array hex rows
 * are indented four more spaces until leaveList, leaveElement or the end of the rows. Example at
 * indent 0: a String field name holding "bob" gives "name:bob", and an ArrayList field items
 * holding 5 gives "items:1 items" then "    5", since elements get no visitField.
 */
package nsp.im.proto.format;

import java.lang.reflect.Field;
import java.util.ArrayList;

import nsp.common.ArraySegment;
import nsp.common.BytesUtils;

public class PrintVisitor implements FinalPacketVisitor {

	private int indention;
	private boolean lineStart;

	private StringBuilder builder;

	public PrintVisitor(int initIndent) {
		indention = initIndent;
		lineStart = true;
		builder = new StringBuilder();
	}

	public String getString() {
		return builder.toString();
	}

	@Override
	public void visitField(Field f) {
		append(f.getName() + ":");
	}

	@Override
	public void visitByte(Byte val) {
		append(val);
		newLine();
	}

	@Override
	public void visitShort(Short val) {
		append(val);
		newLine();
	}

	@Override
	public void visitInt(Integer val) {
		append(val);
		newLine();
	}

	@Override
	public void visitLong(Long val) {
		append(val);
		newLine();
	}

	@Override
	public void visitVarBytes(byte[] val, Class<?> type) {
		printBytes(val);
	}

	@Override
	public void visitBytes(byte[] val, int len) {
		printBytes(val);
	}

	private void printBytes(byte[] val) {
		append(val.length + " bytes");
		newLine();
		indent(4);
		for (String hex : BytesUtils.hexStr(new ArraySegment(val), 10)) {
			append(hex);
			newLine();
		}
		indent(-4);
	}
	
	@Override
	public void visitVarString(String val, Class<?> type) {
		// A null string still ends the line, leaving just the field name.
		if (val != null) { 
			append(val);
		}
		newLine();
	}

	@Override
	public void visitString(String val, int len) {
		if (val != null) {
			append(val);
		}
		newLine();
	}

	@Override
	public void visitList(ArrayList<?> val) {
		append(val.size() + " items");
		newLine();
		indent(4);
	}

	@Override
	public void visitElement(Object val, Class<?> type) {
		append(type.getSimpleName() + ":");
		newLine();
		indent(4);
	}

	@Override
	public void leaveField() {
		// Nothing
	}

	@Override
	public void leaveList() {
		indent(-4);
	}

	@Override
	public void leaveElement() {
		indent(-4);
	}

	private void indent(int shift) {
		indention += shift;
	}
	
	private void newLine() {
		builder.append('\n');
		lineStart = true;
	}
	
	/**
	 * Indentation is written only before the first text on a line, so a value after its field name
	 * is not indented again.
	 */
	private void append(Object obj) {
		if (lineStart) {
			for (int i = 0; i < indention; i++) {
				builder.append(' ');
			}
		}
		builder.append(obj);
		lineStart = false;
	}
}
