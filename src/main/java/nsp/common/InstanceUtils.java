package nsp.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class InstanceUtils {
	/**
	 * Calls the no-argument constructor, even when it is not public. A class without one is an
	 * InstantiationException.
	 */
	public static <T> T getInstance(Class<T> type) throws InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Constructor<T> ctor;
		try{
			ctor = type.getDeclaredConstructor();
		}catch(NoSuchMethodException e){
			throw new InstantiationException(type.getName());
		}
		ctor.setAccessible(true);
		return ctor.newInstance();
	}
}
