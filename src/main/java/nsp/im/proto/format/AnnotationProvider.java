/*
 * Gives PacketWalker the annotations of one reflected field, which decide how its strings and byte
 * arrays are sized.
 */
package nsp.im.proto.format;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public class AnnotationProvider {

	private Field field;
	
	public AnnotationProvider(Field field) {
		this.field = field;
	}
	
	public <A extends Annotation> A getAnnotation(Class<A> clazz) {
		return field.getAnnotation(clazz);
	}
}
