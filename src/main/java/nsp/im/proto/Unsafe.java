/*
 * Runtime-retained class marker; payload classes carrying it are sent on the ASYM channel.
 */
package nsp.im.proto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Unsafe { }
