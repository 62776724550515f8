/*
 * Creates a text comment on one field of a custom instance and records it in the instance's
 * comment list. New instances only keep the comment in memory with CREATE status. Other instances
 * send it to the server at once and copy the comment list into the stored instance. A comment
 * whose send fails because of network problems keeps CREATE status, and a later call to sync
 * resends every such comment.
 */
package com.lanberix.streamline.co.delegates;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.ui.fragments.form.FormListFieldItem;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.ext.AttachmentStatuses;
import com.lanberix.streamline.co_core.mapper.DeviceLocationPointMapper;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;

import java.util.ArrayList;

public class CommentsSender {

	private static Logger log = LoggerFactory.getLogger(CommentsSender.class);

	private CustomInstanceProvider instanceProvider;
	private PositionsRepository positionsRepository;
	private DeviceManager deviceManager;
	private UserProvider userProvider;

	public CommentsSender() {
		instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
		positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
		deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
		userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
	}

	/**
	 * The comment gets a negative local id, one below the smallest id already in the list, and
	 * records the current user, the device date and the current position.
	 */
	public CustomAttachment createAndSend(String server, CustomInstance instance, FormListFieldItem fieldItem, String comment)
			throws StatusException {
		int commentId = getCommentMinId(instance.getComments());
		CustomAttachment commentAttachment = makeAttachment(server, fieldItem, commentId, comment);

		// For a new instance the comment is only appended in memory, with nothing sent and nothing
		// saved locally here.
		if (instance.isNew()) {
			commentAttachment.status = AttachmentStatuses.CREATE;
			instance.getComments().add(commentAttachment);
		} else {
			sendToServer(server, instance, commentAttachment);
		}
		return commentAttachment;
	}

	/**
	 * Starts from 0, so the result is always at most -1. For example, ids 5, -1 and -3 give a
	 * minimum of -3 and a result of -4, and an empty list gives -1.
	 */
	private int getCommentMinId(ArrayList<CustomAttachment> comments) {
		int commentId = 0;
		for (CustomAttachment item : comments) {
			if (item.id < commentId)
				commentId = item.id;
		}
		return --commentId;
	}

	private CustomAttachment makeAttachment(String server, FormListFieldItem fieldItem, int id,
			String comment) {
		CustomAttachment commentAttachment = new CustomAttachment();
		commentAttachment.id = id;
		commentAttachment.fieldId = fieldItem.field.getId();
		commentAttachment.createdAt = deviceManager.getCurrentRealDate();
		commentAttachment.createdBy = userProvider.getCurrentUser(server).getFullName();
		DeviceLocationPointMapper mapper = DeviceLocationPointMapper.INSTANCE;
		commentAttachment.locationPoint = mapper.fromPosition(positionsRepository.getActualPosition());
		commentAttachment.text = comment;
		return commentAttachment;
	}

	/**
	 * On success the comment becomes SYNC. A network-caused StatusException leaves it as CREATE so
	 * sync can retry it. Any other StatusException is rethrown before the comment is added, so the
	 * comment is neither listed nor saved.
	 */
	private void sendToServer(String server, CustomInstance instance, CustomAttachment comment) throws StatusException {
		int coID = instance.getCoID();
		int ciID = instance.getCiID();
		try {
			instanceProvider.sendComment(server, coID, ciID, comment.fieldId, comment.text);
			comment.status = AttachmentStatuses.SYNC;
		} catch (StatusException e) {
			log.toError(e);
			if (!e.isThrownByNetworkProblems()) {
				throw e;
			} else {
				comment.status = AttachmentStatuses.CREATE;
			}
		}
		instance.getComments().add(comment);
		saveCommentLocally(server, instance);
	}

	/**
	 * Does nothing when there is no stored copy of the instance. Otherwise the stored copy takes
	 * over the in-memory comment list before it is written back.
	 */
	private void saveCommentLocally(String server, CustomInstance instance) {
		int coID = instance.getCoID();
		int ciID = instance.getCiID();
		CustomInstance stored = instanceProvider.getInstance(server, coID, ciID);
		if (stored == null)
			return;

		stored.setComments(instance.getComments());
		instanceProvider.createOrUpdateInstanceLocally(stored);
	}

	/**
	 * New instances are skipped. Each CREATE comment is sent on its own and saved right after it
	 * succeeds. A failure is only logged and leaves that comment as CREATE for the next call.
	 */
	public void sync(String server, CustomInstance instance) {
		if (instance.isNew())
			return;
		int coID = instance.getCoID();
		int ciID = instance.getCiID();
		for (CustomAttachment comment : instance.getComments()) {
			if (comment.status == AttachmentStatuses.CREATE) {
				try {
					instanceProvider.sendComment(server, coID, ciID, comment.fieldId, comment.text);
					comment.status = AttachmentStatuses.SYNC;
					saveCommentLocally(server, instance);
				} catch (StatusException e) {
					log.toError(e);
				}
			}
		}
	}
}
