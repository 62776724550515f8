/*
 * Declares backup and restore calls, plus a deprecated backup variant.
 */
package com.lanberix.streamline.core.controller;

public interface BackupManager {

    @Deprecated
    void backupDeprecated();

    void backup();

    void restore();
}
