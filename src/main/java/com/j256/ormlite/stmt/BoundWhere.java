/*
 * Turns plain comparison values into SelectArg arguments before they reach the Where builder, so
 * literal strings, numbers, dates and the like are passed as bound arguments. Each overridden
 * comparison runs its value or values through bound, or through boundAll for in and notIn lists,
 * and then calls the same method on Where with the result. Nothing else about the query is
 * changed.
 */
package com.j256.ormlite.stmt;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Automatic binding of parameters of where query.
 * 
 * @param <T>
 *            The class that the code will be operating on.
 * @param <ID>
 *            The class of the ID column associated with the table.
 */
public class BoundWhere<T, ID> extends Where<T, ID> {
	public BoundWhere(TableInfo<T, ID> tableInfo, StatementBuilder<T, ID> stmtBuilder, DatabaseType databaseType) {
		super(tableInfo, stmtBuilder, databaseType);
	}

	/**
	 * Wrap the passed in object in a {@link com.j256.ormlite.stmt.SelectArg} if it is of a basic type.
	 *
	 * @see SelectArg
	 */
	public static Object bound(Object value) {
		// Null, existing argument holders, column references and subqueries pass through
		// unchanged, so the superclass receives exactly what it would have without this class.
		if (value == null || value instanceof ArgumentHolder || value instanceof ColumnArg
				|| value instanceof QueryBuilder) {
			return value;
		} else if (value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || value instanceof Date || value instanceof Enum<?>
				|| value instanceof byte[]) {
			// For example, eq("name", "bob") reaches super.eq as new SelectArg("bob"); enums,
			// dates and byte arrays are wrapped the same way.
			return new SelectArg(value);
		} else {
			// Any other type, such as an entity object, is handed on as is.
			return value;
		}
	}

	/**
	 * Builds a new list in the same order and leaves the caller's iterable untouched. An empty
	 * iterable gives an empty list, and a null one fails in the loop.
	 */
	private static Iterable<?> boundAll(Iterable<?> iterable) {
		List<Object> list = new ArrayList<Object>();
		for (Object obj : iterable) {
			list.add(bound(obj));
		}
		return list;
	}

	/**
	 * The result has the same length and order as the input, and a null array fails on
	 * objects.length.
	 */
	private static Object[] boundAll(Object[] objects) {
		Object[] values = new Object[objects.length];
		for (int i = 0; i < objects.length; i++) {
			values[i] = bound(objects[i]);
		}
		return values;
	}

	@Override
	public Where<T, ID> eq(String columnName, Object value) throws SQLException {
		return super.eq(columnName, bound(value));
	}

	@Override
	public Where<T, ID> ne(String columnName, Object value) throws SQLException {
		return super.ne(columnName, bound(value));
	}

	@Override
	public Where<T, ID> gt(String columnName, Object value) throws SQLException {
		return super.gt(columnName, bound(value));
	}

	@Override
	public Where<T, ID> ge(String columnName, Object value) throws SQLException {
		return super.ge(columnName, bound(value));
	}

	@Override
	public Where<T, ID> lt(String columnName, Object value) throws SQLException {
		return super.lt(columnName, bound(value));
	}

	@Override
	public Where<T, ID> le(String columnName, Object value) throws SQLException {
		return super.le(columnName, bound(value));
	}

	@Override
	public Where<T, ID> like(String columnName, Object value) throws SQLException {
		return super.like(columnName, bound(value));
	}

	@Override
	public Where<T,ID> between(String columnName, Object low, Object high) throws SQLException {
		// Each bound is wrapped on its own, so a literal can be mixed with a column reference.
		return super.between(columnName, bound(low), bound(high));
	}

	@Override
	public Where<T, ID> rawComparison(String columnName, String rawOperator, Object value) throws SQLException {
		return super.rawComparison(columnName, rawOperator, bound(value));
	}

	@Override
	public Where<T, ID> in(String columnName, Iterable<?> objects) throws SQLException {
		return super.in(columnName, boundAll(objects));
	}

	@Override
	public Where<T, ID> notIn(String columnName, Iterable<?> objects) throws SQLException {
		return super.notIn(columnName, boundAll(objects));
	}

	@Override
	public Where<T, ID> in(String columnName, Object... objects) throws SQLException {
		return super.in(columnName, boundAll(objects));
	}

	@Override
	public Where<T, ID> notIn(String columnName, Object... objects) throws SQLException {
		return super.notIn(columnName, boundAll(objects));
	}
}
