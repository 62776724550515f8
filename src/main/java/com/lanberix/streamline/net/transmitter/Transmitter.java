/*
 * Contract for chunked transfer with rollback, a completion check, a progress percentage and
 * resource release.
 */
package com.lanberix.streamline.net.transmitter;

import java.io.IOException;

public interface Transmitter {

    void rollback() throws IOException;

    void transmit(int minChunkSize) throws IOException;

    void releaseResource();

    boolean isCompleted() throws IOException;

    int getPercentCompleted();
}
