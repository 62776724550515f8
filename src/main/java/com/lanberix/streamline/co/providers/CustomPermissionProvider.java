/*
 * Loads CustomPermission records for a coId through the base resource provider, using its DAO, the
 * CO_PERMISSIONS command and the array type, and answers permission questions by running each
 * permission's rule script in a JSEnvironment. When no access permission exists, access is granted
 * outright. When no permission exists for another action, hasPermissionFor returns that action's
 * isOffline flag instead. Attachment create and delete checks, and canCreate, choose between an
 * online action and its offline counterpart using networkManager.isInternetAvailable. Checks by
 * coId temporarily install a privilege provider built from privilegeProvider's level into the
 * environment and restore the previous one afterwards.
 */
package com.lanberix.streamline.co.providers;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomPermission;
import com.lanberix.streamline.co_core.ext.PermissionAction;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_js.CurrentUserPrivilegeProvider;
import com.lanberix.streamline.core.db.CustomResourceDao;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.net.NetCommands;

import java.util.List;

@Global
public class CustomPermissionProvider extends BaseCustomResourceProvider<CustomPermission> {
    private static final Logger log = LoggerFactory.getLogger(CustomPermissionProvider.class);

    @Override
    protected CustomResourceDao<CustomPermission> getDao() {
        return dbManager.getDao(CustomPermission.class);
    }

    @Override
    protected NetCommands getNetCommand() {
        return NetCommands.CO_PERMISSIONS;
    }

    @Override
    protected Class<CustomPermission[]> getDeserializableType() {
        return CustomPermission[].class;
    }

    /**
     * The injector resolves this to CustomPrivilegeProviderImpl; it supplies the PrivilegeLevel
     * that hasPermissionFor installs into the environment.
     */
    @Dependency(type = CustomPrivilegeProviderImpl.class)
    protected CustomObjectPrivilegeProvider privilegeProvider;

    /**
     * Passes a null environment, so the three-argument form builds one for the object.
     */
    public boolean hasAccessPermission(String server, CustomObject object) {
        return hasAccessPermission(null, server, object);
    }

    /**
     * Takes the first access permission for the object's id; with none, access is allowed without
     * touching the environment. Otherwise a null environment is replaced by one from
     * JSEnvironmentHelper.makeForCO, and a failure there is logged and denies access.
     */
    public boolean hasAccessPermission(JSEnvironment environment, String server, CustomObject object) {
        List<CustomPermission> permissions = getResources(server, object.getId());
        CustomPermission permission = CollectionUtils.find(permissions, COPredicates.accessPermissions());

        if (permission == null) {
            return true;
        }
        if(environment==null) {
            try {
                environment = JSEnvironmentHelper.makeForCO(server, object);
            } catch (Exception e) {
                log.toError(e);
                return false;
            }
        }

        // The environment is released in finally even if the rule throws, so a caller-supplied
        // environment is released here as well.
        boolean result;
        try {
            result = environment.compileScript(permission.rule);
        } finally {
            environment.release();
        }

        return result;
    }

    public boolean canViewAttachment(JSEnvironment environment, String server, CustomObject object) {
        return canViewAttachment(environment, server, object.getId());
    }

    public boolean canViewAttachment(JSEnvironment environment, String server, int coId) {
        return hasPermissionFor(PermissionAction.VIEW_ATTACHMENT, environment, server, coId);
    }

    /**
     * Works on a permission list the caller already holds, skipping the DAO lookup and the
     * privilege-provider swap done by the coId forms.
     */
    public boolean canViewAttachment(JSEnvironment environment, List<CustomPermission> permissions) {
        return hasPermissionFor(PermissionAction.VIEW_ATTACHMENT, environment, permissions);
    }

    public boolean canCreateAttachment(JSEnvironment environment, String server, CustomObject object) {
        return canCreateAttachment(environment, server, object.getId());
    }

    /**
     * Both checks are always evaluated. Online, only CREATE_ATTACHMENT decides; offline, both
     * CREATE_ATTACHMENT and CREATE_ATTACHMENT_OFFLINE must pass.
     */
    public boolean canCreateAttachment(JSEnvironment environment, String server, int coId) {
        boolean canCreateAttachment = hasPermissionFor(PermissionAction.CREATE_ATTACHMENT, environment, server, coId);
        boolean canCreateAttachmentOffline = hasPermissionFor(PermissionAction.CREATE_ATTACHMENT_OFFLINE, environment, server, coId);

        return networkManager.isInternetAvailable() ? canCreateAttachment : (canCreateAttachment && canCreateAttachmentOffline);
    }

    /**
     * Only an object form exists; it goes through the CustomObject overload of hasPermissionFor.
     */
    public boolean canEditAttachment(JSEnvironment environment, String server, CustomObject object) {
        return hasPermissionFor(PermissionAction.UPDATE_ATTACHMENT, environment, server, object);
    }

    public boolean canDeleteAttachment(JSEnvironment environment, String server, CustomObject object) {
        return canDeleteAttachment(environment, server, object.getId());
    }

    /**
     * Uses the same online/offline combination as canCreateAttachment, applied to
     * DELETE_ATTACHMENT and DELETE_ATTACHMENT_OFFLINE.
     */
    public boolean canDeleteAttachment(JSEnvironment environment, String server, int coId) {
        boolean canDeleteAttachment = hasPermissionFor(PermissionAction.DELETE_ATTACHMENT, environment, server, coId);
        boolean canDeleteAttachmentOffline = hasPermissionFor(PermissionAction.DELETE_ATTACHMENT_OFFLINE, environment, server, coId);

        return networkManager.isInternetAvailable() ? canDeleteAttachment : (canDeleteAttachment && canDeleteAttachmentOffline);
    }

    /**
     * Decides on the first permission matching the connection state: CREATE when online,
     * CREATE_OFFLINE when offline, and with no such entry creation is allowed. A passing
     * CREATE_OFFLINE rule also needs a create permission from COPredicates.createPermissions whose
     * rule passes, so offline creation is refused if none exists. Unlike hasPermissionFor, this
     * calls compileScript on the given environment directly with no privilege swap, so environment
     * must be non-null once a match is found.
     */
    public boolean canCreate(JSEnvironment environment, String server, int coID) {
        List<CustomPermission> permissions = getResources(server, coID);

        for (CustomPermission permission : permissions) {
            // Connectivity is read again for each permission, so a change during the loop can
            // switch which action matches.
            boolean internetAvailable = networkManager.isInternetAvailable();
            boolean canCreate = internetAvailable
                    && (permission.action == PermissionAction.CREATE);

            boolean canCreateOffline = !internetAvailable && (permission.action == PermissionAction.CREATE_OFFLINE);
            if (canCreate || canCreateOffline) {
                boolean allowed = environment.compileScript(permission.rule);

                if (allowed && permission.action == PermissionAction.CREATE_OFFLINE) {
                    //check if allowed for create
                    CustomPermission forCreate = CollectionUtils.find(permissions, COPredicates.createPermissions());
                    return forCreate != null && environment.compileScript(forCreate.rule);
                } else {
                    return allowed;
                }
            }
        }
        return true;
    }

    public boolean canCreatePhoto(JSEnvironment environment, String server, int coId) {
        return hasPermissionFor(PermissionAction.CREATE_PHOTO, environment, server, coId);
    }

    public boolean hasPermissionFor(PermissionAction current, JSEnvironment environment, String server, CustomObject customObject) {
        return hasPermissionFor(current, environment, server, customObject.getId());
    }

    /**
     * Fetches the permissions and the user's PrivilegeLevel for the coId, then swaps a
     * JSUserDirectionPrivilegeProvider for that level into the environment so the rules see it,
     * and puts the previous provider back after evaluation.
     */
    public boolean hasPermissionFor(PermissionAction current, JSEnvironment environment, String server, int customObjectId) {
        List<CustomPermission> permissions = getResources(server, customObjectId);

        PrivilegeLevel curLevel = privilegeProvider.getPrivilegeForCO(server,customObjectId);

        CurrentUserPrivilegeProvider prevPrivilegeProvider = JSEnvironmentHelper.changeCurrentUserPrivilegeProvider(environment, new JSUserDirectionPrivilegeProvider(curLevel));

        boolean hasPermission = hasPermissionFor(current, environment, permissions);

        JSEnvironmentHelper.changeCurrentUserPrivilegeProvider(environment, prevPrivilegeProvider);

        return hasPermission;
    }

    /**
     * If no permission carries this action, the result is the action's own isOffline flag.
     * Otherwise only the first permission with that action is run through compileScriptSafe: false
     * denies and true allows. For example, a list holding one CREATE_PHOTO entry whose rule passes
     * gives true.
     */
    private boolean hasPermissionFor(PermissionAction current, JSEnvironment environment, List<CustomPermission> permissions) {
        boolean hasPermissions = hasPermissionInList(current, permissions);
        if (!hasPermissions) {
            return current.isOffline();
        }

        for (CustomPermission curPermission : permissions) {
            if (current == curPermission.action) {
                if (!JSEnvironmentHelper.compileScriptSafe(environment, curPermission.rule)) {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Compares enum actions by identity and returns true on the first match; an empty list gives
     * false.
     */
    private boolean hasPermissionInList(PermissionAction currentPermission, List<CustomPermission> list) {
        for (CustomPermission curPermission : list) {
            if (curPermission.action == currentPermission) {
                return true;
            }
        }
        return false;
    }
}
