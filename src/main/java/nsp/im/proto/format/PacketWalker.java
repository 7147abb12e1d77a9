/*
 * Walks a packet body by reflection, field by field in the order PacketUtils.getPacketFields
 * gives, calling a visitor for each value. For each field the order is visitField, then one typed
 * visit chosen from the declared type and annotations. A nested object then gets its own fields
 * walked and leaveElement, while an ArrayList gets each element handled the same way and then
 * leaveList. The field ends with leaveField. Each typed visit's return value is written back, so
 * one walk serves visitors that fill, read or print.
 */
package nsp.im.proto.format;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nsp.common.TypeUtils;
import nsp.im.proto.utils.PacketUtils;

public class PacketWalker {
	/**
	 * Types treated as leaf values; any other class is a nested packet whose fields are walked.
	 */
	private static final List<Type> SCALARS = Arrays.<Type>asList(byte.class, Byte.class, short.class,
			Short.class, int.class, Integer.class, long.class, Long.class, String.class, byte[].class);
	
	public void walk(Object packet, PacketVisitor visitor) {
		walkElement(packet, visitor);
	}
	
	public void walk(Object packet, FinalPacketVisitor visitor) {
		walk(packet, new FinalVisitorAdapter(visitor));
	}
	
	private void walkElement(Object element, PacketVisitor visitor) {
		// This order is the body's byte order, so encoding and decoding agree because both walk
		// it.
		List<Field> fields = PacketUtils.getPacketFields(element.getClass());
		for (Field field : fields) {
			try {
				walkField(element, field, visitor);
			} catch (IllegalAccessException e) {
				throw new InvalidInterfaceException("Cannot Access: " + field);
			}
		}
	}
	
	private void walkField(Object obj, Field field, PacketVisitor visitor) 
			throws IllegalAccessException {
		visitor.visitField(field);
		
		Type type = field.getGenericType();
		field.set(obj, getNew(field.get(obj), type, 
				new AnnotationProvider(field), visitor));
		// The field is read again so that walkDeep sees any value the visitor replaced, such as a
		// list FixVisitor created.
		walkDeep(field.get(obj), type, new AnnotationProvider(field), visitor);
		
		visitor.leaveField();
	}
	
	/**
	 * Primitive and wrapper types share a branch, because Field.get returns boxed values for
	 * primitives.
	 */
	private Object getNew(Object val, Type type, 
			AnnotationProvider annot, PacketVisitor visitor) {
		if (type instanceof Class<?>) {
			if (type == byte.class || type == Byte.class) {
				return visitor.visitByte((Byte)val);
			} else if (type == short.class || type == Short.class) {
				return visitor.visitShort((Short)val);
			} else if (type == int.class || type == Integer.class) {
				return visitor.visitInt((Integer)val);
			} else if (type == long.class || type == Long.class) {
				return visitor.visitLong((Long)val);
			} else if (type == String.class) {
				// BytesLength wins over LengthType, and with neither the prefix type is int.
				// Example: a String with only @LengthType(short.class) calls visitVarString(val,
				// short.class).
				BytesLength strLenAnnot = annot.getAnnotation(BytesLength.class);
				if (strLenAnnot == null) {
					LengthType lenLenAnnot = annot.getAnnotation(LengthType.class);
					Class<?> lenType = int.class;
					if (lenLenAnnot != null) {
						lenType = lenLenAnnot.value();
					}
					return visitor.visitVarString((String)val, lenType);
				} else {
					return visitor.visitString((String)val, strLenAnnot.value());
				}
				
			} else if (type == byte[].class) {
				BytesLength binLenAnnot = annot.getAnnotation(BytesLength.class);
				if (binLenAnnot == null) {
					LengthType lenLenAnnot = annot.getAnnotation(LengthType.class);
					Class<?> lenType = int.class;
					if (lenLenAnnot != null) {
						lenType = lenLenAnnot.value();
					}
					return visitor.visitVarBytes((byte[])val, lenType);
				} else {
					return visitor.visitBytes((byte[])val, binLenAnnot.value());
				}
			} else {
				// Any other class is a nested element, which walkDeep then walks.
				return visitor.visitElement(val, (Class<?>)type);
			}
		} else if (type instanceof ParameterizedType) {
			ParameterizedType paraType = (ParameterizedType) type;
			// Only ArrayList is accepted; a field declared as List or another generic type falls
			// to the exception below.
			if (paraType.getRawType() == ArrayList.class) {
				return visitor.visitList((ArrayList<?>)val);
			}
		} 
		throw new InvalidInterfaceException("Unsupported Type: " + type);
	}
	
	@SuppressWarnings("unchecked")
	private void walkDeep(Object val, Type type, 
			AnnotationProvider annot, PacketVisitor visitor) {
		// Descends only into a nested packet element, a value that went through visitElement, and
		// ends it with leaveElement.
		if (type instanceof Class<?> && !SCALARS.contains(type)) {
			walkElement(val, visitor);
			visitor.leaveElement();
		}
		if (type instanceof ParameterizedType) {
			ParameterizedType paraType = (ParameterizedType) type;
			if (paraType.getRawType() == ArrayList.class) {
				// Elements take the list's type argument and the list field's annotations, so a
				// BytesLength on an ArrayList<String> field fixes the length of each element.
				Type elemType = TypeUtils.extractTypeParameter(type);
				ArrayList<Object> list = (ArrayList<Object>)val;
				for (int i = 0; i < list.size(); i++) {
					// Each element's visit result replaces it, then nested elements or lists are
					// walked; an empty list gives visitList followed directly by leaveList.
					list.set(i, getNew(list.get(i), elemType, annot, visitor));
					walkDeep(list.get(i), elemType, annot, visitor);
				}
			}
			visitor.leaveList();
		}
	}
	
	/**
	 * Lets a FinalPacketVisitor run the walk by forwarding each call and returning its argument,
	 * so field.set stores the value it read.
	 */
	private class FinalVisitorAdapter implements PacketVisitor {
		
		private FinalPacketVisitor visitor;
		
		public FinalVisitorAdapter(FinalPacketVisitor visitor) {
			this.visitor = visitor;
		}

		@Override
		public void visitField(Field f) {
			visitor.visitField(f);
		}

		@Override
		public Byte visitByte(Byte val) {
			visitor.visitByte(val);
			return val;
		}

		@Override
		public Short visitShort(Short val) {
			visitor.visitShort(val);
			return val;
		}

		@Override
		public Integer visitInt(Integer val) {
			visitor.visitInt(val);
			return val;
		}

		@Override
		public Long visitLong(Long val) {
			visitor.visitLong(val);
			return val;
		}

		@Override
		public byte[] visitVarBytes(byte[] val, Class<?> type) {
			visitor.visitVarBytes(val, type);
			return val;
		}

		@Override
		public byte[] visitBytes(byte[] val, int len) {
			visitor.visitBytes(val, len);
			return val;
		}

		@Override
		public String visitVarString(String val, Class<?> type) {
			visitor.visitVarString(val, type);
			return val;
		}

		@Override
		public String visitString(String val, int len) {
			visitor.visitString(val, len);
			return val;
		}

		@Override
		public ArrayList<?> visitList(ArrayList<?> val) {
			visitor.visitList(val);
			return val;
		}

		@Override
		public Object visitElement(Object val, Class<?> type) {
			visitor.visitElement(val, type);
			return val;
		}

		@Override
		public void leaveField() {
			visitor.leaveField();
		}

		@Override
		public void leaveList() {
			visitor.leaveList();
		}

		@Override
		public void leaveElement() {
			visitor.leaveElement();
		}
		
	}
}
