/*
 * Keeps templates in a local database table in step with a server, treating a template as current
 * when the stored copy's hash matches the caller's. Missing or outdated templates are requested
 * through the network manager, either synchronously or queued with a wait value of 8. Each request
 * registers the inner download manager as its finish listener, so completed responses are saved on
 * one background thread. That save passes the stored and received copies to the changes delegate,
 * deletes the stored row, stamps the last-used time and writes the received row. The fields marked
 * as dependencies are used by nearly every method, so they must be set before any call other than
 * the constructor.
 */
package com.lanberix.streamline.core.controller.provider;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.TemplateHandleChangesDelegate;
import com.lanberix.streamline.core.controller.TemplateProvider;
import com.lanberix.streamline.core.controller.delegate.EventTemplateHandleChangesDelegate;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.TemplateParameters;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.TemplateBase;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.transmission.Transmission;

import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Global
public class TemplateProviderImpl extends BaseProviderImpl implements TemplateProvider {

    /**
     * Wait value passed to executeLater for deferred template requests; its unit is decided by the
     * network manager.
     */
    private static final int DEFAULT_TEMPLATE_REQUEST_WAITING = 8;
    @Dependency(type = DBManagerImpl.class)
    protected DBManagerImpl dbManager;
    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;
    @Dependency(type = EventTemplateHandleChangesDelegate.class)
    protected TemplateHandleChangesDelegate templateHandleChangesDelegate;
    /**
     * Created in the constructor; as an inner class it reads networkManager and the DAO of this
     * provider, so its methods work only once those dependencies are set.
     */
    protected DownloadTemplateManager downloadManager;

    public TemplateProviderImpl() {
        super(TemplateProviderImpl.class);
        downloadManager = new DownloadTemplateManager();
    }

    @Override
    public boolean checkTemplateIsActual(TemplateBase template) {
        BaseDaoImpl dao = getTemplateDao();
        boolean equals = false;
        try {
            String templateID = template.getTemplateId();
            log.toTrace(String.format("Try to find template id: '%s' in DB", templateID));
            Template restoredTemplate = (Template) dao.queryForId(templateID);
            if (restoredTemplate != null) {
                String hash = restoredTemplate.getHash();
                equals = hash.equals(template.getHash());
                String s = "Compare  restored template hash '%s' with template ID '%s', equals: %b";
                log.toTrace(String.format(s, hash, templateID, equals));
            }
        } catch (SQLException e) {
            log.toError(e);
        }
        return equals;
    }

    @Override
    public void checkAndUpdate(TemplateBase template) {
        // Null or empty templates are ignored, and an up-to-date template skips the network
        // entirely.
        if (template == null || template.isEmpty()) return;
        if (checkTemplateIsActual(template)) return;
        try {
            // The returned template is discarded here; saving happens in the listener that
            // prepareRequest attaches to the request.
            downloadTemplate(template);
        } catch (StatusException e) {
            log.toError(String.format("Template can not be get, id: %s", template.getTemplateId()));
        }
    }

    @Override
    public void startGettingTemplate(TemplateBase template) {
        String templateId = template.getTemplateId();
        log.toTrace(String.format("Try to get template from server later, id: %s", templateId));
        // Only queues the request; nothing is stored until the listener's completed callback runs.
        downloadManager.downloadTemplateLater(templateId, template.getType());
    }

    /**
     * Returns the template from the DB, downloading it synchronously if it is not stored yet.
     */
    @Override
    public Template getTemplate(TemplateBase template) throws StatusException {
        if (template == null) throw new StatusException("Cannot get template");
        log.toDebug(String.format("Try to get template, id: %s", template.getTemplateId()));

        BaseDaoImpl dao = getTemplateDao();
        try {
            // A stored row is returned whenever it exists, even if its hash differs; freshness is
            // not checked on this path.
            Template restoredTemplate = (Template) dao.queryForId(template.getTemplateId());
            if (restoredTemplate == null) restoredTemplate = downloadTemplate(template);
            return restoredTemplate;
        } catch (Exception e) {
            log.toError(e);
        }
        throw new StatusException("Template can not be get");
    }

    private Template downloadTemplate(TemplateBase template) throws StatusException {
        String templateId = template.getTemplateId();
        log.toTrace(String.format("Try to get template from server right now, id: %s", templateId));
        return downloadManager.downloadTemplateRightNow(templateId, template.getType());
    }

    @Override
    public void removeTemplateFromDB(TemplateBase templateBase) {
        BaseDaoImpl dao = getTemplateDao();
        String templateId = templateBase.getTemplateId();
        try {
            log.toTrace(String.format("Try to delete template from DB, id: %s", templateId));
            dao.deleteById(templateId);
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    protected BaseDaoImpl getTemplateDao() {
        // All database access in this class goes through this protected hook, so a subclass can
        // change which table is used.
        return dbManager.getDao(Template.class);
    }

    @Override
    public void saveTemplateToDB(TemplateBase templateBase) throws SQLException {
        // createOrUpdate inserts a new row or replaces the one with the same id.
        getTemplateDao().createOrUpdate(templateBase);
    }

    @Override
    public Template getTemplateFromDB(String id) throws SQLException {
        return (Template) getTemplateDao().queryForId(id);
    }

    private class DownloadTemplateManager implements Transmission.TransmissionFinishedListener {
        /**
         * A single thread makes saves of received templates run one at a time, in submission
         * order, away from the thread that delivered the response.
         */
        private ExecutorService saveTemplatesExecutor = Executors.newFixedThreadPool(1);

        public DownloadTemplateManager() {
        }

        public void downloadTemplateLater(String templateID, String type) {
            RequestTransmissionHolder request = prepareRequest(templateID, type);
            networkManager.executeLater(request, DEFAULT_TEMPLATE_REQUEST_WAITING);
        }

        public Template downloadTemplateRightNow(String templateID, String type) throws StatusException {
            return (Template) networkManager.execute(prepareRequest(templateID, type));
        }

        RequestTransmissionHolder prepareRequest(String templateID, String type) {
            TemplateParameters parameters = new TemplateParameters();
            parameters.templateId = templateID;
            parameters.type = type;
            RequestTransmissionHolder requestTransmissionHolder =
                    networkManager.getDefaultHostRequestBuilder()
                            .setCommand(NetCommands.TEMPLATE_SYNC)
                            .setRequestParameters(parameters)
                            .setResponseType(Template.class)
                            .build();
            // Both immediate and deferred requests are built here, so responses from either path
            // flow into completed.
            requestTransmissionHolder.addTransmissionFinishedListener(this);
            return requestTransmissionHolder;
        }

        @Override
        public void completed(final Object result) {
            // The cast relies on the response type set to Template in prepareRequest.
            final Template receivedTemplate = (Template) result;
            saveTemplatesExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    onReceivedFromServer(receivedTemplate);
                }
            });
        }

        private void onReceivedFromServer(Template receivedTemplate) {
            try {
                // The stored copy is null for a template not yet in the table; the delegate
                // receives it either way, before the stored row is deleted.
                Template storedTemplate = getTemplateFromDB(receivedTemplate.getTemplateId());
                templateHandleChangesDelegate.handleTemplateChanges(storedTemplate, receivedTemplate);
                if (storedTemplate != null && storedTemplate.getTemplateId() != null) {
                    removeTemplateFromDB(storedTemplate);
                }
            } catch (SQLException e) {
                log.toError(e);
            }
            // Reached even when the lookup or deletion step failed with SQLException, so the
            // received template is still written.
            receivedTemplate.setLastUsed(System.currentTimeMillis());
            String templateId = receivedTemplate.getTemplateId();
            BaseDaoImpl dao = getTemplateDao();
            log.toTrace(String.format("Add new template from server to DB, id: %s", templateId));
            try {
                // Runs after the stored row was deleted, so the table ends with the server copy
                // and its new last-used time.
                dao.createOrUpdate(receivedTemplate);
            } catch (SQLException e) {
                log.toError(e);
            }
        }

        @Override
        public void interrupted(StatusException exception) {
            // Failures are only logged, leaving the table unchanged for that template.
            log.toError(exception);
        }
    }
}
