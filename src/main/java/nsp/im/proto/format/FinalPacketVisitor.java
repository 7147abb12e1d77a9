/*
 * Read-only form of PacketVisitor: calls arrive in the same order but return nothing, because
 * PacketWalker wraps the visitor in an adapter that hands each value back unchanged.
 */
package nsp.im.proto.format;

import java.lang.reflect.Field;
import java.util.ArrayList;

public interface FinalPacketVisitor {

	public void visitField(Field f);
	
	public void visitByte(Byte val);
	
	public void visitShort(Short val);
	
	public void visitInt(Integer val);
	
	public void visitLong(Long val);
	
	public void visitVarBytes(byte[] val, Class<?> type);
	
	public void visitBytes(byte[] val, int len);
	
	public void visitVarString(String val, Class<?> type);
	
	public void visitString(String val, int len);
	
	public void visitList(ArrayList<?> val);
	
	public void visitElement(Object val, Class<?> type);
	
	public void leaveField();
	
	public void leaveList();
	
	public void leaveElement();
}
