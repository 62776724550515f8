package com.lanberix.streamline.net.json;

/**
 * Progress of a transmission stream: its whole length, the bytes already sent and whether the last
 * portion has gone. Sent as the Streamline-* headers and kept as the resume point of uploads.
 */
public class DetailsState {

    protected int length;
    protected int alreadyTransferred;
    protected boolean isLast;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getBytesTransferred() {
        return alreadyTransferred;
    }

    public void setAlreadyTransferred(int alreadyTransferred) {
        this.alreadyTransferred = alreadyTransferred;
    }

    public boolean isLast() {
        return isLast;
    }

    public void setIsLast(boolean isLast) {
        this.isLast = isLast;
    }

    @Override
    public String toString() {
        return String.format("DetailsState{length: %d, transferred: %d, last: %s}", length, alreadyTransferred, isLast);
    }
}
