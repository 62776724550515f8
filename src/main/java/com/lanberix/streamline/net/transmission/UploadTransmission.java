/*
 * Upload side of a transmission: exposes the payload stream, its progress details and a way to
 * rebuild the stream.
 */
package com.lanberix.streamline.net.transmission;

import com.lanberix.streamline.net.json.DetailsState;

import java.io.InputStream;

public interface UploadTransmission extends Transmission {

    boolean hasMixedContent();

    DetailsState getDetailsState();

    void setFileInputStream(InputStream fileInputStream);

    InputStream getTransmissionStream();

    void makeNewContentStream();
}
