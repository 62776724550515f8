/*
 * Turns an okhttp response into body bytes, accepting only status 200, and keeps the Date and
 * encrypt headers for the later getters.
 */
package com.lanberix.streamline.net.transmitter;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.domain.Logger;

import java.io.IOException;

import okhttp3.ResponseBody;

public class ResponseHandler {

    private static final String HEADER_DATE = "Date";
    private static final String HEADER_ENCRYPT = "encrypt";
    private static final Logger log = LoggerFactory.getLogger(ResponseHandler.class);
    private String dateResponseHeader;
    private boolean encryptedResponseHeader;

    public byte[] handleResponse(okhttp3.Response httpResponse) throws IOException {
        // Headers are captured before the status check, so they reflect the latest response even
        // when it fails.
        dateResponseHeader = httpResponse.header(HEADER_DATE);
        // parseBoolean gives false for a missing header or for any value other than true, ignoring
        // case.
        encryptedResponseHeader = Boolean.parseBoolean(httpResponse.header(HEADER_ENCRYPT));

        int statusCode = httpResponse.code();
        if (statusCode >= 200 && statusCode < 300) {
            // Other 2xx codes, such as 202, are logged and raised as a still-processing exception
            // instead of being read.
            if (statusCode >= 201) {
                log.toError(String.format("Unexpected status received: %d", statusCode));
                throw new NetworkManager.PacketHasBeenProcessingYetException();
            }

            final ResponseBody entity = httpResponse.body();
            // A missing body returns null rather than an empty array.
            if (entity == null) {
                log.toTrace("HTTP entity is null");
                return null;
            }

            final byte[] bytes = entity.bytes();
            entity.close();

            return bytes;
        }

        if (statusCode == 502) {
            throw new IOException("502 Bad Gateway");
        }

        // Any non-2xx code, such as 404, ends here; 502 gets its own message above.
        throw new IOException("Unexpected response status: " + statusCode);
    }

    public String getDateResponseHeader() {
        return dateResponseHeader;
    }

    public boolean getEncryptedResponseHeader() {
        return encryptedResponseHeader;
    }
}
