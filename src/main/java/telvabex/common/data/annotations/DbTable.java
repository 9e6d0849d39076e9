package telvabex.common.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a class to a database table (see DataObjectReflector).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DbTable {
	/** The table name; blank means the simple class name. */
	String name() default "";

	/** Whether the table has a sequence number column. */
	boolean hasSeqNo() default true;
}
