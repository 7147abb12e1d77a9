/*
 * Reflection helpers for the serializer. One computes the ordered list of tagged fields a packet
 * is walked over. The other creates the empty instance that SeqDecodeVisitor.visitElement fills
 * when decoding a nested element.
 */
package nsp.im.proto.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.TreeMap;

import nsp.common.InstanceUtils;
import nsp.im.proto.format.InvalidInterfaceException;
import nsp.im.proto.format.SerializeTag;

public class PacketUtils {
	/**
	 * 获取可用于序化操作遍历的字段 该列表已经按照@SerializeTag进行排序 来自超类的字段优先遍历
	 * 
	 * @param type
	 */
	public static List<Field> getPacketFields(Class<?> type) {
		LinkedList<Field> fields = new LinkedList<>();
		Stack<Class<?>> types = new Stack<>();
		// Pushing from the leaf upward means the topmost superclass is popped first, so inherited
		// fields come before a subclass's own fields.
		for (Class<?> typeLevel = type; typeLevel != null; typeLevel = typeLevel.getSuperclass()) {
			types.push(typeLevel); // order:super -> type
		}
		while (!types.isEmpty()) {
			Class<?> typeLevel = types.pop(); // descend order
			TreeMap<Integer, Field> levelFields = new TreeMap<>(); // asc order
			// Within one class, the TreeMap sorts fields by order and rejects a repeated value.
			// Different classes may reuse a value, so SubPacket gives [s, i].
			for (Field f : typeLevel.getDeclaredFields()) {
				if (!f.isAnnotationPresent(SerializeTag.class)) {
					continue;
				}
				SerializeTag tag = f.getAnnotation(SerializeTag.class);
				if (levelFields.put(tag.order(), f) != null) { // invalid interface, not allow two elem with same order
					throw new InvalidInterfaceException("Duplicated order value");
				}
			}
			fields.addAll(levelFields.values());
		}
		return fields;
	}

	public static <E> E getEmptyInstance(Class<E> elemClass) {
		try {
			return InstanceUtils.getInstance(elemClass);
		} catch (InstantiationException e) {
			// An InstantiationException here is reported as an invalid packet interface, while the
			// other reflection failures are wrapped unchanged.
			throw new InvalidInterfaceException("Abstract class");
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}
}
