/*
 * Looks up a media file descriptor in the database by its original file name, or returns a new
 * unsaved descriptor when no row matches or the query fails, and writes descriptors back. The
 * four-argument lookup reuses the one-argument lookup and then sets three flags on whatever it
 * returns. Saving normalizes the angle and then inserts or updates depending on the id.
 */
package com.lanberix.streamline.core.controller.provider;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.MediaFileDescriptorProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.model.MediaFileDescriptor;
import com.lanberix.streamline.domain.Logger;

import java.sql.SQLException;
import java.util.List;

public class MediaFileDescriptorProviderImpl implements MediaFileDescriptorProvider {

	@Dependency(type = DBManagerImpl.class)
	protected DBManager dbManager;

	protected final Logger log;

	public MediaFileDescriptorProviderImpl() {
		log = LoggerFactory.getLogger(MediaFileDescriptorProviderImpl.class);
		// dbManager is assigned only by this injection call, so every lookup and save relies on it
		// having run after the logger is set.
		DependencyInjector.injectDependency(this);
	}

	@Override
	public MediaFileDescriptor getMediaFileDescriptor(final String fileName, final boolean isFromPortal,
			final boolean isDownloaded, final boolean isSync) {
		final MediaFileDescriptor mediaFileDescriptor = getMediaFileDescriptor(fileName);
		// The flags are set only on the returned object; nothing here stores them, so callers must
		// pass it to saveMediaFileDescriptor to keep them.
		mediaFileDescriptor.setFromPortal(isFromPortal);
		mediaFileDescriptor.setDownloaded(isDownloaded);
		mediaFileDescriptor.setSync(isSync);
		return mediaFileDescriptor;
	}

	@Override
	public MediaFileDescriptor getMediaFileDescriptor(final String fileName) {
		GeneralDao<MediaFileDescriptor, Integer> dao = dbManager.getDao(MediaFileDescriptor.class);
		log.toTrace(String.format("Getting mediaFileDescriptor from DB for %s", fileName));
		// @Nullable
		MediaFileDescriptor mediaFileDescriptor = null;
		try {
			// If several rows share the same original_file value, only the first one is used. Any
			// exception from the query is logged and then treated like an empty result.
			final List<MediaFileDescriptor> mediaFileDescriptors = dao.queryForEq("original_file", fileName);
			final int size = mediaFileDescriptors.size();
			if (size > 0) {
				mediaFileDescriptor = mediaFileDescriptors.get(0);
			}
		} catch (final Exception e) {
			log.toError(e);
		}
		if (mediaFileDescriptor == null) {
			// The new descriptor has only its original file name set and stays unsaved until it is
			// passed to saveMediaFileDescriptor.
			log.toTrace(String.format("Creating new mediaFileDescriptor for %s", fileName));
			mediaFileDescriptor = new MediaFileDescriptor();
			mediaFileDescriptor.setOriginalFileName(fileName);
		}
		return mediaFileDescriptor;
	}

	@Override
	public void saveMediaFileDescriptor(final MediaFileDescriptor mediaFileDescriptor) {
		try {
			final GeneralDao<MediaFileDescriptor, Integer> dao = dbManager.getDao(MediaFileDescriptor.class);
			final int angle = mediaFileDescriptor.getAngle();
			// Java's remainder keeps the sign: 450 becomes 90, 360 becomes 0, and -90 stays -90.
			mediaFileDescriptor.setAngle(angle % 360);
			// An id of 0, as on a descriptor created by the lookup, means the descriptor is
			// inserted. Any other id updates the existing row. A SQLException is logged and not
			// rethrown.
			if (mediaFileDescriptor.getId() == 0) {
				dao.create(mediaFileDescriptor);
			} else {
				dao.update(mediaFileDescriptor);
			}
		} catch (final SQLException e) {
			log.toError(e);
		}
	}

}
