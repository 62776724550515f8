/*
 * Sync states of an audit record; new records default to NOT_SYNC.
 */
package com.lanberix.streamline.co_core.ext;

public enum  AuditStatuses {
	NOT_DEFINED,
	NOT_SYNC,
	IN_SYNC,
	SYNCHRONIZED,
	;
}
