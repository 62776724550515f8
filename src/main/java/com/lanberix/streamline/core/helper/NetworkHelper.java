/*
 * Classifies StatusException codes, builds and checks URLs, and picks http or https per server
 * from the injected MultiServerProvider.
 */
package com.lanberix.streamline.core.helper;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkHelper {
    private static final Logger log = LoggerFactory.getLogger(NetworkHelper.class);
    private static final String HTTP_PROTOCOL = "http";
    private static final String HTTPS_PROTOCOL = "https";

    public NetworkHelper() {
    }

    public static boolean isNetworkError(StatusException e) {
        // Four status codes count as network errors, request forbidden among them.
        return e.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE || e.getStatus() == ResponseStatusProvider.CODE_PROBLEM_WITH_NETWORK || e.getStatus() == ResponseStatusProvider.CODE_PROBLEM_WITH_NETWORK_PROTOCOL || e.getStatus() == ResponseStatusProvider.CODE_REQUEST_FORBIDDEN;
    }

    public static boolean isSessionError(StatusException e) {
        // Only the old-session code counts.
        return e.getStatus() == ResponseStatusProvider.CODE_OLD_SESSION;
    }

    public static String makeUrl(String server, String pathToFile) {
        String protocol = getProtocol(server);

        try {
            // A path without a leading slash gets one, so "docs/a.txt" joins the server as
            // "/docs/a.txt".
            return new URL(protocol, server, pathToFile.startsWith("/") ? pathToFile : "/" + pathToFile).toString();
        } catch (MalformedURLException e) {
            log.toError(e);
            String separator = "/";
            // The fallback joins the parts by hand with the same slash rule.
            if (pathToFile.startsWith("/")) {
                separator = "";
            }

            return String.format("%s://%s%s%s", protocol, server, separator, pathToFile);
        }
    }

    public static boolean isValidURL(String url) {
        // The whole string must match: an http or https prefix, then a dot and two to six
        // lowercase letters before any path.
        String regex = "((http|https)://)(www.)?[a-zA-Z0-9@:%._\\+~#?&//=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%._\\+~#?&//=]*)";
        Pattern pattern = Pattern.compile(regex);
        if (url == null) {
            return false;
        } else {
            Matcher matcher = pattern.matcher(url);
            return matcher.matches();
        }
    }

    public static String getProtocol() {
        MultiServerProvider serverProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        // Uses the protocol of the default host.
        return getProtocol(serverProvider.getDefaultHost());
    }

    public static String getProtocol(String server) {
        MultiServerProvider serverProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        // Https only when the provider reports a secure connection for this server.
        return serverProvider.isSecureConnectionOn(server) ? "https" : "http";
    }
}
