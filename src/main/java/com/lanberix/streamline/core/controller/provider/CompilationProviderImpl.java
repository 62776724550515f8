/*
 * Keeps locally stored compilation orders in step with the server and assembles them into
 * templates. A head's hash is compared with the stored row; a mismatch deletes the row and queues
 * a sync request. The request's CompilationReceived listener, when given the reply, validates it,
 * asks the template provider to refresh the parent and action templates, and writes the order
 * back. Building reads the stored order, falls back to a blocking server fetch when it is absent,
 * then pastes each action's template content into the parent template. All database access goes
 * through the CompilationOrder DAO from the injected database manager.
 */
package com.lanberix.streamline.core.controller.provider;

import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.streamline.core.controller.CompilationProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.TemplateProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.exception.BreakOperationException;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.IDParameters;
import com.lanberix.streamline.core.model.CompilationAction;
import com.lanberix.streamline.core.model.CompilationHead;
import com.lanberix.streamline.core.model.CompilationInsertType;
import com.lanberix.streamline.core.model.CompilationOrder;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.TemplateBase;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.transmission.Transmission;

import java.sql.SQLException;
import java.util.List;

@Global
public class CompilationProviderImpl extends BaseProviderImpl implements CompilationProvider {

    /**
     * Supplies the CompilationOrder DAO used by every query here.
     */
    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;
    /**
     * Used both for deferred syncs (executeLater) and for the blocking fetch in
     * forceSyncCompilation.
     */
    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;
    /**
     * Resolves parent and action templates when building and refreshes them after a compilation
     * arrives.
     */
    @Dependency(type = TemplateProviderImpl.class)
    protected TemplateProvider templateProvider;

    /**
     * The log field used throughout is inherited from BaseProviderImpl.
     */
    public CompilationProviderImpl() {
        super(CompilationProviderImpl.class);
    }

    /**
     * Returns true when the stored copy is missing, stale or unreadable, and only then queues a
     * sync. By that point isNeedUpdate has already deleted any stale row.
     */
    @Override
    public boolean checkForUpdate(CompilationHead compilation) {
        log.toTrace(String.format("Check exist compilation, id: %d", compilation.getId()));
        boolean isUpdated = isNeedUpdate(compilation);

        if(isUpdated) {
            log.toTrace("Update required, try to delete compilation from DB");
            syncCompilation(compilation);
        }

        return isUpdated;
    }


    /**
     * Returns true when the compilation must be fetched again: there is no stored row, the stored
     * hash differs, or an SQLException occurs. Example: stored "a" and received "b" give isUpdated
     * false, so the row is deleted and true is returned. Both "a" give false.
     */
    @Override
    public boolean isNeedUpdate(CompilationHead compilation) {
        log.toTrace(String.format("Check if need update for compilation, id %d", compilation.getId()));

        boolean isUpdated = true;
        CompilationOrder savedCompilation;
        try {
            savedCompilation = getDao().queryForId(compilation.getId());
            if (savedCompilation == null) return true;

            // Despite its name, isUpdated holds whether the two hashes match.
            isUpdated = savedCompilation.getHash().equals(compilation.getHash());

            log.toTrace(String.format("Compilation found in DB, restore hash: '%s' received hash: '%s' hashes is" +
                            " equals: '%b' ", savedCompilation.getHash(), compilation.getHash(),
                    isUpdated));

            if (!isUpdated) {
                log.toTrace(String.format("Delete compilation in local DB: %d", compilation.getId()));
                getDao().deleteById(compilation.getId());
                return true;
            }

        } catch (SQLException e) {
            log.toError(e);
            return true;
        }

        // Reached only when the hashes match, so this always returns false.
        return !isUpdated;
    }


    /**
     * Clears the hash on the caller's head object as a side effect. The fetched order is saved by
     * the request's listener, not returned.
     */
    @Override
    public void syncCompilation(CompilationHead compilation) {

        int id = compilation.getId();
        compilation.setHash(null);

        RequestTransmissionHolder requestHolder = makeNewCompilationSyncRequest(id);

        networkManager.executeLater(requestHolder, 5);
    }

    /**
     * Database errors reach the caller as a StatusException with the local unknown-error code. A
     * compilation that is neither stored nor fetchable becomes CompilationBuildSyncException.
     */
    @Override
    public Template build(int compilationID)  throws StatusException {
        log.toDebug(String.format("Try to build new template for compilation id: %d", compilationID));

        Template raw = null;
        try {

            CompilationOrder compilation = getDao().queryForId(compilationID);
            if(compilation == null) {
                log.toTrace("Compilation doesn't exist, try to sync from server");
                compilation = forceSyncCompilation(compilationID);
            }

            if(compilation == null) {
                throw new CompilationBuildSyncException();
            }

            log.toTrace(String.format("Preparing to paste together next compilation: %s", compilation.toString()));
            raw = pasteTogetherTemplate(compilation);

        } catch (SQLException ex) {
            log.toError(ex);
            throw new StatusException(ResponseStatusProvider.CODE_LOCAL_UNKNOWN_ERROR);
        }

        return raw;

    }

    /**
     * Only the id is used, so the head's hash is never compared with the stored copy here.
     */
    @Override
    public Template build(CompilationHead compilation) throws StatusException {
        return build(compilation.getId());
    }


    @Override
    public CompilationOrder getCompilationById(int id) throws SQLException {
        return getDao().queryForId(id);
    }


    /**
     * An SQLException is logged and reported as not saved.
     */
    @Override
    public boolean isSavedLocally(int compilationId) {
        try {
            return getDao().idExists(compilationId);
        } catch (SQLException e) {
            log.toError(e);
        }
        return false;
    }


    /**
     * Runs the same request as syncCompilation, with its CompilationReceived listener, but
     * synchronously, and casts the result to CompilationOrder.
     */
    @Override
    public CompilationOrder forceSyncCompilation(int compilationID) throws StatusException {
        RequestTransmissionHolder requestTransmissionHolder =
                makeNewCompilationSyncRequest(compilationID);
        CompilationOrder order = (CompilationOrder) networkManager.execute(
                requestTransmissionHolder);
        return order;
    }


    /**
     * Each request gets its own CompilationReceived listener, which does the validating and
     * saving.
     */
    protected RequestTransmissionHolder makeNewCompilationSyncRequest(int compilationID) {
        IDParameters params = new IDParameters();
        params.id = compilationID;

        RequestTransmissionHolder requestTransmissionHolder =
                networkManager.getDefaultHostRequestBuilder()
                        .setCommand(NetCommands.COMPILATION_SYNC)
                        .setRequestParameters(params)
                        .setResponseType(CompilationOrder.class).build();

        requestTransmissionHolder.addTransmissionFinishedListener(new CompilationReceived());

        return requestTransmissionHolder;
    }


    /**
     * Applies the actions in list order to the single root template object. A null action list
     * returns the parent template unchanged.
     */
    protected Template pasteTogetherTemplate(CompilationOrder compilation) throws StatusException {

        List<CompilationAction> compilationActions = compilation.getCompilationActions();

        Template rootTemplate = templateProvider.getTemplate(compilation.getParent());

        if (compilationActions == null) {
            return rootTemplate;
        }

        for (CompilationAction compilationAction : compilationActions) {

            TemplateBase targetTemplateBase = compilationAction.getTemplate();

            Template targetTemplate = templateProvider.getTemplate(targetTemplateBase);

            List<FlexBase> insertingContent = targetTemplate.getContent();

            try {
                // Passes true only for the INSIDE insert type; every other type passes false.
                rootTemplate.pasteToTemplate(compilationAction.getPath(), insertingContent,
                        compilationAction.getInsertType() == CompilationInsertType.INSIDE);
            } catch (BreakOperationException e) {
                log.toError(e);
            }

        }

        return rootTemplate;
    }

    protected BaseDaoImpl<CompilationOrder, Integer> getDao() {
        return dbManager.getDao(CompilationOrder.class);
    }


    /**
     * Validates the received order, refreshes the templates it references, then replaces the
     * stored row.
     */
    class CompilationReceived implements Transmission.TransmissionFinishedListener {

        @Override
        public void completed(Object object) {

            // An empty hash, id 0, or a null or empty parent throws JsonSyntaxException before
            // anything is refreshed or saved.
            CompilationOrder compilation = (CompilationOrder) object;
            if (TextUtils.isEmpty(compilation.getHash()) || compilation.getId() == 0 || compilation.getParent() == null ||
                    compilation.getParent().isEmpty()) {
                log.toError("Compilation was received with wrong data");
                throw new JsonSyntaxException("Compilation has just received with wrong data");
            }

            lookForNewTemplates(compilation);

            try {
                log.toTrace("Try to save compilation order to DB");
                // The row is deleted before createOrUpdate so the order is written afresh. SQL
                // errors are only logged.
                getDao().deleteById(compilation.getId());
                getDao().createOrUpdate(compilation);
            } catch (SQLException e) {
                log.toError(e);
            }

        }

        /**
         * A failed sync is only logged and leaves the stored row untouched.
         */
        @Override
        public void interrupted(StatusException e) {
            log.toError(e);
        }

        /**
         * With a null action list, only the parent template is checked.
         */
        protected void lookForNewTemplates(CompilationOrder compilation) {
            templateProvider.checkAndUpdate(compilation.getParent());

            if (compilation.getCompilationActions() != null) {
                for (CompilationAction compilationAction : compilation.getCompilationActions()) {
                    TemplateBase templateBase = compilationAction.getTemplate();
                    templateProvider.checkAndUpdate(templateBase);
                }
            }
        }
    }

    public static class CompilationBuildSyncException extends StatusException {

        public CompilationBuildSyncException() {
            super("Error occurred while building template");
        }
    }

}
