/*
 * Holds the argument list for the system ping executable, together with the values other code
 * needs beside it. The Builder starts the list with the executable path and appends one element
 * per option, in the order the setters are called. build then adds the host last and converts the
 * timeout from seconds to milliseconds.
 */
package com.lanberix.streamline.core.entity;

import java.util.ArrayList;
import java.util.List;

public class PingCommand {
    private final List<String> command;
    private final int requestCount;
    private final int tcpPingPort;
    private final String host;
    private final int timeout;

    public PingCommand(List<String> command, int requestCount, int tcpPingPort, String host, int timeout) {
        this.command = command;
        this.requestCount = requestCount;
        this.tcpPingPort = tcpPingPort;
        this.host = host;
        this.timeout = timeout;
    }

    public List<String> getCommand() {
        return command;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public int getTcpPingPort() {
        return tcpPingPort;
    }

    public String getHost() {
        return host;
    }

    public int getTimeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return getCommand().toString();
    }

    public static class Builder {
        private List<String> command = new ArrayList<>();
        private int requestCount;
        private String host;
        private int tcpPingPort;
        private int timeout;

        public Builder() {
            command.add("/system/bin/ping");
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setTcpPingPort(int port) {
            this.tcpPingPort = port;
            return this;
        }

        /**
         * Each option is one list element holding both flag and number, for example "-c 4" for a
         * count of 4.
         */
        public Builder setRequestCount(int count) {
            command.add(String.format("-c %d", count));
            this.requestCount = count;
            return this;
        }

        public Builder setPacketSize(int bytes) {
            command.add(String.format("-s %d", bytes));
            return this;
        }

        public Builder setTimeToLive(int time) {
            command.add(String.format("-t %d", time));
            return this;
        }

        /**
         * The seconds value goes into the command as given and is kept for build, which multiplies
         * it: 5 becomes 5000. If this setter is never called, the built timeout is 0.
         */
        public Builder setResponseTimeOut(int seconds) {
            command.add(String.format("-W %d", seconds));
            this.timeout = seconds;
            return this;
        }

        /**
         * Call once, after every setter. It appends the host to the same list it passes on, so a
         * host never set adds null and a second call adds the host again.
         */
        public PingCommand build() {
            command.add(host);
            return new PingCommand(command, requestCount, tcpPingPort, host, timeout * 1000);
        }
    }
}
