package com.lanberix.streamline.co_core.ext;

/**
 * Lifecycle status of a locally held instance. The note on each constant says when it is set and
 * what it blocks.
 */
public enum  InstanceStatuses {
	NOT_DEFINED,
	/**
	 * Instance was modified, but it's changes still not on service.
	 */
	NEED_SYNC,
	/**
	 * Instance not need to synchronize.
	 */
	SYNCHRONIZED,
	/**
	 * This instance status was at start of synchronization; it avoids concurrent editing.
	 */
	UPDATING,
	/**
	 * Instance was modified on client, but not saved yet. During this status change ID CF is forbidden.
	 */
	EDITING,
	/**
	 * This instance exist just at client; it is created offline, on client.
	 */
	CREATING,
	/**
	 * Instance was deleted at client but it is not removed on server.
	 */
	DELETING,
	/**
	 * This instance status was at starting instance update which starts when user open
	 * this instance at view mode.
	 */
	UPDATING_ON_VIEW,
	/**
	 * Instance update on view was failed.
	 */
	UPDATING_ON_VIEW_ERROR
}
