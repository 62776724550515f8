/*
 * Wraps another Uploadable to add gzip response support. Unless the content is mixed, it asks the
 * server for gzip encoding. On each request it installs a handler wrapper that notes whether the
 * reply's Content-Encoding says gzip. When the wrapped uploadable returns, a non-empty compressed
 * body is inflated before it is handed back. All other calls pass straight through to the wrapped
 * instance.
 */
package com.lanberix.streamline.net.transmitter;

import com.lanberix.common.utils.apache.IOUtils;
import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.RequestLogMeta;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class GZIPUploaderDecorator implements Uploadable {
    public static final String TAG_GZIP = "gzip";
    public static final String TAG_CONTENT_ENCODING = "Content-Encoding";
    public static final String TAG_ACCEPT_ENCODING = "Accept-Encoding";

    protected Uploadable uploadable;
    protected boolean hasMixedContent;

    public GZIPUploaderDecorator(Uploadable uploadable, boolean hasMixedContent) {
        this.uploadable = uploadable;

        // Mixed-content uploads never request gzip, and sendRequest also skips decompression for
        // them, so the two checks agree.
        if (!hasMixedContent) {
            uploadable.addHeader(TAG_ACCEPT_ENCODING, TAG_GZIP);
        }

        this.hasMixedContent = hasMixedContent;
    }

    @Override
    public byte[] sendRequest(String url, byte[] response, RequestLogMeta requestLogMeta) throws IOException {
        // The wrapper is set on the inner uploadable itself, so it is the handler that sees the
        // okhttp response during the call and can record the encoding header.
        ResponseHandlerWrapper responseHandlerWrapper = new ResponseHandlerWrapper(uploadable.getResponseHandler());
        uploadable.setResponseHandler(responseHandlerWrapper);

        byte[] result = uploadable.sendRequest(url, response, requestLogMeta);

        boolean compressed = responseHandlerWrapper.isResponseCompressed();

        // All three conditions are needed: mixed content never asked for gzip, an empty body has
        // nothing to inflate, and a body without a gzip Content-Encoding is returned untouched.
        if (!hasMixedContent && result.length > 0 && compressed) {
            result = decompress(result);
        }

        return result;
    }

    @Override
    public void addHeader(String headerName, Object headerValue) {
        uploadable.addHeader(headerName, headerValue);
    }

    @Override
    public void setResponseHandler(ResponseHandler responseHandler) {
        uploadable.setResponseHandler(responseHandler);
    }

    @Override
    public ResponseHandler getResponseHandler() {
        return uploadable.getResponseHandler();
    }

    @Override
    public String getDateResponseHeader() {
        return uploadable.getDateResponseHeader();
    }

    @Override
    public boolean getEncryptedResponseHeader() {
        return uploadable.getEncryptedResponseHeader();
    }

    public byte[] decompress(byte[] input) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(input);
        // 512 is the inflater's input buffer size; input without a valid gzip header makes this
        // constructor throw an IOException.
        GZIPInputStream gz = new GZIPInputStream(byteArrayInputStream, 512);
        byte[] buf = IOUtils.toByteArray(gz);
        gz.close();
        byteArrayInputStream.close();
        return buf;
    }

    /**
     * Records the encoding flag and delegates the rest; it does not call the base handleResponse,
     * so the date and encrypt values come from the wrapped handler.
     */
    final static class ResponseHandlerWrapper extends ResponseHandler {

        ResponseHandler responseHandler;
        boolean responseCompressed = false;


        ResponseHandlerWrapper(ResponseHandler responseHandler) {
            this.responseHandler = responseHandler;
        }

        @Override
        public byte[] handleResponse(final okhttp3.Response httpResponse) throws IOException {

            List<String> header = httpResponse.headers(TAG_CONTENT_ENCODING);
            responseCompressed = (header != null && gzipSupported(header));
            return responseHandler.handleResponse(httpResponse);
        }


        @Override
        public String getDateResponseHeader() {
            return responseHandler.getDateResponseHeader();
        }

        @Override
        public boolean getEncryptedResponseHeader() {
            return responseHandler.getEncryptedResponseHeader();
        }

        /**
         * Each header value is compared whole and case-insensitively: "GZIP" matches, but a single
         * value such as "gzip, br" does not.
         */
        private boolean gzipSupported(List<String> list) {
            for (String value : list) {
                if (value != null && value.equalsIgnoreCase(TAG_GZIP)) return true;
            }
            return false;
        }

        public boolean isResponseCompressed() {
            return responseCompressed;
        }
    }
}
