/*
 * Sends a request body to a URL and returns the reply bytes; it also offers header setup, a
 * replaceable response handler, and the last reply's date and encrypt headers.
 */
package com.lanberix.streamline.net.transmitter;

import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.RequestLogMeta;

import java.io.IOException;

public interface Uploadable {

    byte[] sendRequest(String url, byte[] request, RequestLogMeta requestLogMeta) throws IOException;

    void addHeader(String headerName, Object headerValue);

    void setResponseHandler(ResponseHandler responseHandler);

    ResponseHandler getResponseHandler();

    String getDateResponseHeader();

    boolean getEncryptedResponseHeader();
}
