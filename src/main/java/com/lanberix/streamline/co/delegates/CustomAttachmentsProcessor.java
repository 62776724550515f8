/*
 * Declares the operations for submitting attachments of custom instances: from a form view with a
 * file and field, or for a server instance with an existing attachment. It also covers saving
 * locally, creating on the server, scheduling a file upload, stopping, and asking whether media is
 * being sent.
 */
package com.lanberix.streamline.co.delegates;

import com.lanberix.streamline.co.ui.fragments.form.CustomFormView;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.exception.StatusException;

import java.io.File;

public interface CustomAttachmentsProcessor {

	void stop();

	boolean mediaIsSending();

	SubmitResult submit(CustomFormView formView, int attachmentId, File file, CField field, boolean isFileFieldValue)
			throws StatusException;

	SubmitResult submit(String server, CustomInstance customInstance, CustomAttachment attachment)
			throws StatusException;

	void saveLocally(CustomInstance customInstance, CustomAttachment customAttachment, boolean createAttachment, boolean offlineEdited);

	void createOnServer(String server, SubmitResult submitResult, boolean createAttachment) throws StatusException;

	void scheduleUploadFile(String server, CustomAttachment attachment);

	/**
	 * Returned by both submit overloads and passed back into createOnServer. It carries the
	 * attachment, its instance and a cancelled flag.
	 */
	class SubmitResult {
		public CustomAttachment attachment;
		public CustomInstance instance;
		public boolean cancelled;
	}

}
