/*
 * Declares three operations keyed by server, two of them also taking coId and ciId.
 */
package com.lanberix.streamline.co.delegates;

public interface OldAttachmentsFilesSender {

	boolean isAttachmentsInProcess(String server, int coId, int ciId);

	void onNewAttachmentSentToServer(String server, int coId, int ciId);

	void checkFilesSentForSentAttachments(String server);
}
