/*
 * Reports true when a debugger is connected or the process is waiting for one to attach.
 */
package com.lanberix.ormlitesqlcipher.utils;

import android.os.Debug;

public class DebuggerChecker {
    public static boolean isDebuggerAttached() {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }
}
