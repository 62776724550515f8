package com.lanberix.streamline.co_js;

/**
 * Interface is used for providing the current user's task privileges, based on the user's role.
 */
public interface CurrentUserPrivilegeProvider {

    /**
     * Each level is queried separately; this contract does not say whether admin implies write.
     */
    boolean isAdmin();

    boolean canAtLeastRead();

    boolean canAtLeastWrite();
}
