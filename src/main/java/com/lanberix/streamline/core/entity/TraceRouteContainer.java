package com.lanberix.streamline.core.entity;

import java.util.Locale;

/**
 * One hop of a traceroute: its host name, IP, the time to reach it (ms) and whether it answered.
 * toString gives the line shown in the connection checker.
 */
public class TraceRouteContainer {
    protected String hostname;
    protected String ip;
    protected float ms;
    protected boolean isSuccessful;

    public TraceRouteContainer(String hostname, String ip, float ms, boolean isSuccessful) {
        this.hostname = hostname;
        this.ip = ip;
        this.ms = ms;
        this.isSuccessful = isSuccessful;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getIp() {
        return ip;
    }

    public float getMs() {
        return ms;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s (%s) %.2f ms", hostname, ip, ms);
    }
}
