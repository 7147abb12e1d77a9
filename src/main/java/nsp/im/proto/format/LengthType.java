/*
 * Names the length prefix type of a variable-length String or byte[]; PacketWalker uses int
 * without it.
 */
package nsp.im.proto.format;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LengthType {
	public Class<?> value();
}
