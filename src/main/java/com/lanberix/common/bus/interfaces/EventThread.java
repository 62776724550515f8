package com.lanberix.common.bus.interfaces;

/**
 * Names the thread each LanberixEvent asks to be delivered on, as returned by getThread.
 */
public enum EventThread {
    UI, BG
}
