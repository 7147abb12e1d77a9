package nsp.common;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeUtils {
	/**
	 * The type argument of a parameterized type with one parameter, e.g. byte[] for
	 * ArrayList&lt;byte[]&gt;.
	 */
	public static Type extractTypeParameter(Type type){
		return ((ParameterizedType) type).getActualTypeArguments()[0];
	}
}
