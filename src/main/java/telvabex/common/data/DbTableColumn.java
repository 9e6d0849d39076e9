package telvabex.common.data;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

import telvabex.common.data.annotations.DbColumn;

/**
 * One mapped column of a data object class: its name and place, and the field that holds it.
 */
public class DbTableColumn {
	public final String columnName;
	public final Type columnType;
	public final int columnNumber;
	public final boolean isID;
	public final boolean isSeqNo;
	public final Field field;

	public DbTableColumn(String columnName, Type columnType, int columnNumber, DbColumn dbColumn, Field field) {
		this.columnName = columnName;
		this.columnType = columnType;
		this.columnNumber = columnNumber;
		this.isID = dbColumn.id();
		this.isSeqNo = dbColumn.seqNo();
		this.field = field;
	}
}
