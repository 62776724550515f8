package com.lanberix.streamline.co_core.ext;

/**
 * Synchronization status of an attachment.
 */
public enum AttachmentStatuses {
	/**
	 * Only three states; none stands for an unknown status.
	 */
	SYNC,
	CREATE,
	DELETE,
	;
}
