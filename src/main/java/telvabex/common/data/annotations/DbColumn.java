package telvabex.common.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a field to a database column (see DataObjectReflector).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbColumn {
	/** The column name; blank means the field name. */
	String name() default "";

	/** The column's place; 0 keeps the order in which the fields are found. */
	int n() default 0;

	/** The primary key column. */
	boolean id() default false;

	/** The sequence number column, mapped only where the table has one. */
	boolean seqNo() default false;
}
