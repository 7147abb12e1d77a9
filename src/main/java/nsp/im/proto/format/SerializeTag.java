/*
 * Marks a field for serialization and sets its position among its own class's tagged fields.
 */
package nsp.im.proto.format;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标注需要序列化的字段,也是用于标注序列化顺序的
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SerializeTag {
	public int order(); //控制序列化的顺序

}
