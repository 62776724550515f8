/*
 * Keeps a per-server database table of InstanceWithSentAttachments rows, keyed by server, co_id
 * and ci_id, and uses it to upload files for attachments that were synced without their file.
 * onNewAttachmentSentToServer stores a row. isAttachmentsInProcess reports whether a row exists.
 * checkFilesSentForSentAttachments walks the server's rows and schedules uploads through the
 * attachments processor. It deletes a row once its instance is gone, has no attachments or has
 * nothing left to send. Every database error is only logged, so callers get false, an empty list
 * or no change instead of an exception.
 */
package com.lanberix.streamline.co.delegates;

import android.text.TextUtils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.entities.InstanceWithSentAttachments;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.transmission.Transmission;

import java.util.Collections;
import java.util.List;

/**
 * Schedules file uploads for attachments already synced with the server that have a local file
 * but no pending upload transmission.
 */
@Global
public class OldAttachmentsFilesSenderImpl implements OldAttachmentsFilesSender {
    private static final Logger log = LoggerFactory.getLogger(OldAttachmentsFilesSenderImpl.class);

    @Dependency(type = DBManagerImpl.class)
    private DBManager dbManager;

    @Dependency(type = CustomInstanceProviderImpl.class)
    private CustomInstanceProvider instanceProvider;

    @Dependency(type = CustomAttachmentsProcessorImpl.class)
    private CustomAttachmentsProcessor attachmentsProcessor;

    @Dependency(type = NetworkManagerImpl.class)
    private NetworkManager networkManager;

    @Override
    public void checkFilesSentForSentAttachments(String server) {
        log.toTrace("Old attachments: check files sent for sent attachments");

        // A failed query comes back as an empty list, so this check also covers the case where the
        // table could not be read.
        List<InstanceWithSentAttachments> storedInstancesWithSentAttachments = getStoredInstancesWithSentAttachments(server);
        if (storedInstancesWithSentAttachments.isEmpty()) {
            log.toTrace("Old attachments: no stored info");
            return;
        }

        for (InstanceWithSentAttachments info : storedInstancesWithSentAttachments) {
            // The row only stores ids, so the instance is loaded fresh by the server, co_id and
            // ci_id saved with it.
            CustomInstance instance = instanceProvider.getInstance(info.server, info.coId, info.ciId);
            if (instance == null) {
                log.toTrace(String.format("Old attachments: instance not saved %s, %s, %s", server, info.coId, info.ciId));
                deleteAttachmentWasSent(info);
                continue;
            }

            if (instance.getAttachments() == null || instance.getAttachments().isEmpty()) {
                log.toTrace(String.format("Old attachments: no attachments for %s, %s, %s", server, info.coId, info.ciId));
                deleteAttachmentWasSent(info);
                continue;
            }

            List<CustomAttachment> attachments = Collections.unmodifiableList(instance.getAttachments());
            boolean atLeastOneFileScheduled = false;

            for (CustomAttachment attachment : attachments) {
                // An attachment qualifies only if the server already has its record and a local
                // file path is still known.
                if (attachment.isSyncedWithServer() && !TextUtils.isEmpty(attachment.localAbsolutePath)) {
                    // A pending upload transmission is looked up by file name, so an attachment
                    // whose file is already queued is not scheduled a second time.
                    if (!networkManager.binaryTransmissionExists(attachment.getFileName(), Transmission.Type.UPLOAD)) {
                        log.toTrace("Old attachments: send file for previously synchronized attachment");
                        attachmentsProcessor.scheduleUploadFile(server, attachment);
                        atLeastOneFileScheduled = true;
                    }
                }
            }

            // The row is kept while anything was scheduled, so a later check revisits the
            // instance. For example, with one synced attachment that has a local path and no
            // queued upload, plus one unsynced attachment, one upload is scheduled and the row
            // stays. If neither attachment qualifies, the row is deleted.
            if (!atLeastOneFileScheduled) {
                log.toTrace(String.format("Old attachments: nothing to send for %s, %s, %s", server, info.coId, info.ciId));
                deleteAttachmentWasSent(info);
            }
        }
    }

    @Override
    public boolean isAttachmentsInProcess(String server, int coId, int ciId) {
        try {
            // Any matching row counts as in process. A query error is logged and reported as
            // false.
            return getDao().queryBuilder().where().eq("server", server).and().eq("co_id", coId).and().eq("ci_id", ciId).countOf() > 0L;
        } catch (Exception e) {
            log.toError(e);
        }
        return false;
    }

    private GeneralDao<InstanceWithSentAttachments, Integer> getDao() {
        return dbManager.getDao(InstanceWithSentAttachments.class);
    }


    private List<InstanceWithSentAttachments> getStoredInstancesWithSentAttachments(String server) {
        try {
            return getDao().queryForEq("server", server);
        } catch (Exception e) {
            log.toError(e);
        }
        return Collections.emptyList();
    }

    private void deleteAttachmentWasSent(InstanceWithSentAttachments info) {
        log.toTrace(String.format("Old attachments: delete info attachment was sent %s, %s, %s", info.server, info.coId, info.ciId));
        try {
            DeleteBuilder<InstanceWithSentAttachments, Integer> deleteBuilder = getDao().deleteBuilder();
            // Matching on all three key columns removes every row for that instance, whatever its
            // integer id.
            deleteBuilder.where().eq("server", info.server).and().eq("co_id", info.coId).and().eq("ci_id", info.ciId);
            deleteBuilder.delete();

        } catch (Exception e) {
            log.toError(e);
        }
    }

    @Override
    public void onNewAttachmentSentToServer(String server, int coId, int ciId) {
        log.toTrace(String.format("Old attachments: on new attachment sent %s, %s, %s", server, coId, ciId));
        try {
            InstanceWithSentAttachments data = new InstanceWithSentAttachments(server, coId, ciId);
            // If this write fails, the error is only logged, and the instance is then not
            // revisited by later checks.
            getDao().createOrUpdate(data);

        } catch (Exception e) {
            log.toError(e);
        }
    }
}
