/*
 * Declares one no-argument sync operation.
 */
package com.lanberix.streamline.co.delegates;

public interface CustomSyncExecutor {

	void sync();

}
