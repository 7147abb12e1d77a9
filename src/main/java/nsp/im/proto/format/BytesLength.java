/*
 * Marks a String or byte[] field as fixed-size; PacketWalker passes value() as its byte count.
 */
package nsp.im.proto.format;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BytesLength {
	public int value();
}
