/*
 * Finds which IMPacket subtype a SafeProc1 handler is declared for by resolving SafeProc1's first
 * type argument along the handler's class hierarchy. getDerivingList builds the chain of classes
 * from SafeProc1 down to the handler. findTypeArg walks that chain downward, using checkType to
 * spot the current host among each class's direct supertypes, and follows type variables through
 * generic intermediate classes. getListenedType caches each answer per handler class.
 */
package nsp.im.proto.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import nsp.common.func.SafeProc1;
import nsp.im.proto.IMPacket;

public class PacketHandlerUtils {

	// 获取一个Handler的监听的数据包类型
	private static HashMap<Class<?>, Class<?>> listenMap = new HashMap<>();

	public static synchronized <P extends IMPacket> Class<P> getListenedType(SafeProc1<P> l) {
		if (listenMap.containsKey(l.getClass())) {
			return (Class<P>) listenMap.get(l.getClass());
		} else {
			Class<?> result;
			// For example, class H implements SafeProc1<P1> resolves to P1. A raw SafeProc1, or
			// one left as a type variable, yields null, so IMPacket is used instead.
			Type type = findTypeArg(getDerivingList(SafeProc1.class, l.getClass()), 0);
			if (type instanceof Class<?>) {
				result = (Class<?>) type;
			} else if (type != null) {
				throw new RuntimeException("未知的参数化:" + type.getClass());
			} else {
				result = IMPacket.class;
			}
			listenMap.put(l.getClass(), result);
			return (Class<P>) result;
		}
	}

	/**
	 * 获取继承链表
	 * 
	 * @param root
	 *            根基类
	 * @param leaf
	 *            子类
	 * @return Generic -> Instance
	 */
	public static LinkedList<Class<?>> getDerivingList(Class<?> root, Class<?> leaf) {
		// A leaf that is not a subtype of root gives null instead of a chain.
		if (!root.isAssignableFrom(leaf)) {
			return null;
		}
		LinkedList<Class<?>> list = new LinkedList<>();
		Class<?> current = leaf;
		// Climbs through the superclass while it is still a subtype of root, otherwise through the
		// first such interface, and throws if neither exists. For example, C extends B and B
		// implements SafeProc1 gives [SafeProc1, B, C].
		while (root != current) {
			list.addFirst(current);
			Class<?> sClass = current.getSuperclass();
			if (sClass != null && root.isAssignableFrom(sClass)) {
				current = current.getSuperclass();
			} else {
				boolean isMatch = false;
				for (Class<?> iClass : current.getInterfaces()) {
					if (root.isAssignableFrom(iClass)) {
						isMatch = true;
						current = iClass;
						break;
					}
				}
				if (!isMatch) {
					throw new RuntimeException("Can't link deriving list");
				}
			}
		}
		list.addFirst(current);
		return list;
	}

	/**
	 * 获取类型参数
	 * 
	 * @param derivingList
	 *            继承链表
	 * @param paramIdx
	 *            类型参数的索引
	 * @return 类型参数被确定的Class,未被参数化时为null
	 */
	public static Type findTypeArg(LinkedList<Class<?>> derivingList, int paramIdx) {
		// The first entry is the root. idx tracks which type parameter of the current hostClass is
		// still being resolved.
		Class<?> hostClass = derivingList.getFirst();
		int idx = paramIdx;
		nextClass:
		for (Class<?> cls : derivingList) {
			if (cls == hostClass) { // 跳过根基类性体
				continue;
			}
			if (!hostClass.isAssignableFrom(cls)) { // 链表断裂
				throw new RuntimeException("Broken deriving list");
			}
			LinkedList<Type> typeToCheck = new LinkedList<>();
			// For an interface, getGenericSuperclass is null, and checkType reports NIL for it, so
			// only the interfaces count.
			typeToCheck.add(cls.getGenericSuperclass());
			typeToCheck.addAll(Arrays.asList(cls.getGenericInterfaces()));
			for (Type type : typeToCheck) {
				switch (checkType(type, hostClass)) {
				case RAW: {
					// 扩展了非参数化
					return null;
				}
				case GENERIC: {
					// 是父类,参数化了host, 取出参数则可
					ParameterizedType pType = (ParameterizedType) type;
					// If B<T> implements SafeProc1<T> and C extends B<P1>, then at B the argument
					// T is B's parameter 0. So hostClass becomes B with idx 0, and at C the type
					// B<P1> resolves to P1.
					Type typeArg = pType.getActualTypeArguments()[idx];
					if (typeArg instanceof Class) { // hostClass对应的类型参数被确定为Class了
						return typeArg;
					} else if (typeArg instanceof TypeVariable) {
						// 情况3 ,被参数化的是TypeVariable
						hostClass = cls;
						for (int i = 0; i < cls.getTypeParameters().length; i++) {
							Type typeParam = cls.getTypeParameters()[i];
							if (typeParam == typeArg) {
								idx = i;
								continue nextClass;
							}
						}
						throw new RuntimeException("Can't find type arg");
					} else {
						throw new RuntimeException("Unknown Arg Type:" + typeArg.getClass());
					}
				}
				default:
					// ntd
				}
			}
			// Each class must name the current hostClass among its direct supertypes, or the walk
			// cannot continue.
			throw new RuntimeException("Can't find host class");
		}
		// Reached when the chain holds only the root, or when the last class leaves the argument
		// as its own type variable.
		return null;
	}

	public enum CheckResult {
		RAW,GENERIC,NIL;
	}

	/**
	 * 判断`type`与`cls`的关系
	 * 
	 * @return <code>RAW</code>代表type就是cls本身,`NIL`代表没关系
	 *         <code>GENERIC</code>代表type是cls的参数化类型
	 */
	public static CheckResult checkType(Type type, Class<?> cls) {
		if (type == cls) {
			return CheckResult.RAW;
		}
		if (type instanceof ParameterizedType) {
			ParameterizedType ptype = (ParameterizedType) type;
			if (ptype.getRawType() == cls) {
				return CheckResult.GENERIC;
			}
		}
		return CheckResult.NIL;
	}
}
