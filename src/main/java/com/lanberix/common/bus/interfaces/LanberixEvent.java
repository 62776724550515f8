package com.lanberix.common.bus.interfaces;

/**
 * Contract for everything posted on LanberixEventBus: each event names its delivery thread and
 * whether it should be logged.
 */
public interface LanberixEvent {
    String getDescription();
    Object getSender();

    EventThread getThread();

    boolean printToLog();
}
