/*
 * Collects the outcome of one ping run: how many packets were sent, each reply's time, the loss
 * percentage and a failure flag. Reply times are added one by one, and calculateLostPercent
 * derives loss from their count. toString summarises everything.
 */
package com.lanberix.streamline.core.entity;

import java.util.ArrayList;
import java.util.List;

public class PingContainer {
    protected int countPackets;
    protected int countReceived;
    /**
     * One entry per reply; its size, not countReceived, is what the loss calculation and toString
     * count.
     */
    protected ArrayList<Double> executeTimeResults = new ArrayList<>();
    protected int percentLost;
    protected boolean isFailed;

    public int getCountPackets() {
        return countPackets;
    }

    public int getCountReceived() {
        return countReceived;
    }

    public int getPercentLost() {
        return percentLost;
    }

    public List<Double> getExecuteTimeResults() {
        return executeTimeResults;
    }

    public void setCountPackets(int countPackets) {
        this.countPackets = countPackets;
    }

    public void setCountReceived(int countReceived) {
        this.countReceived = countReceived;
    }

    public void addCountReceived() {
        this.countReceived++;
    }

    public void setPercentLost(int percentLost) {
        this.percentLost = percentLost;
    }

    public void addExecuteTimeResults(double excuteTime) {
        this.executeTimeResults.add(excuteTime);
    }

    public boolean isFailed() {
        return isFailed;
    }

    public void setIsFailed(boolean isFailed) {
        this.isFailed = isFailed;
    }

    /**
     * No packets counts as total loss. Otherwise the missing replies' share of countPackets, in
     * whole percent rounded down: 4 packets with 3 replies gives 25.
     */
    public void calculateLostPercent() {
        if (countPackets == 0) {
            percentLost = 100;
            return;
        }
        percentLost = (countPackets - executeTimeResults.size()) * 100 / countPackets;
    }

    @Override
    public String toString() {
        // The total is an int, so each compound addition casts the sum back to int and drops
        // fractions as it goes: 1.5 then 1.5 gives 1, then 2.
        int generalTime = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (!executeTimeResults.isEmpty()) {
            for (Double executeTimeResult : executeTimeResults) {
                sb.append(executeTimeResult);
                sb.append("ms, ");
                generalTime += executeTimeResult;
            }
            // Removes the trailing ", " left after the last time, so the list prints as [1.0ms,
            // 2.0ms]; skipped when there are no times, leaving [].
            for (int i = 0; i < 2; i++) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        sb.append("]");

        // Printing also overwrites countReceived with the number of recorded times, replacing any
        // value set earlier.
        countReceived = executeTimeResults.size();

        return "PingContainer{" +
                "countPackets=" + countPackets +
                ", countReceived=" + countReceived +
                ", percentLost=" + percentLost +
                "%, generalTime=" + generalTime +
                "ms, executeTimeResults=" + sb.toString() +
                "}";
    }
}
