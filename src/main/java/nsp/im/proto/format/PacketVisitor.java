/*
 * Callback set for PacketWalker in which each visit returns the value to store: the walker writes
 * it back into the field or list element, so a visitor can replace values while it walks.
 */
package nsp.im.proto.format;

import java.lang.reflect.Field;
import java.util.ArrayList;

public interface PacketVisitor {
	
	public void visitField(Field f);
	
	public Byte visitByte(Byte val);
	
	public Short visitShort(Short val);
	
	public Integer visitInt(Integer val);
	
	public Long visitLong(Long val);
	
	public byte[] visitVarBytes(byte[] val, Class<?> type);
	
	public byte[] visitBytes(byte[] val, int len);
	
	public String visitVarString(String val, Class<?> type);
	
	public String visitString(String val, int len);
	
	public ArrayList<?> visitList(ArrayList<?> val);
	
	public Object visitElement(Object val, Class<?> type);
	
	public void leaveField();
	
	public void leaveList();
	
	public void leaveElement();
}
