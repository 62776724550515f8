/*
 * Kinds of audit record; the no-arg AuditRecord constructor defaults to UPDATE.
 */
package com.lanberix.streamline.co_core.ext;

public enum  AuditTypes {
	CREATE,
	UPDATE,
	;
}
