/*
 * Lets scripts make HTTP requests against a configured host and get results through script
 * callbacks. Each public verb builds a URL from the host field and a relative path. It then opens
 * a connection through ConnectionHelper, carrying the session that UserProviderImpl returns for
 * the server, and hands either onSuccess or onFailure to the JS environment. POST, PUT and DELETE
 * share postPutDelete, which accepts codes 200, 201 and 202 and passes a null argument to either
 * callback. GET alone reads the body, returns it and passes it to onSuccess, and it accepts only
 * 200. An IOException is logged and its message goes to onFailure.
 */
package com.lanberix.streamline.co_js;

import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.net.helper.ConnectionHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.mozilla.javascript.NativeFunction;

public class JSRestService {

	private static final Logger log = LoggerFactory.getLogger(JSRestService.class);

	private JSEnvironment jsEnvironment;
	/**
	 * Starts empty and is read by makeURL and connect on every request, so it has to be assigned
	 * before any call. Whether its text starts with "https" decides the protocol.
	 */
	public String host;
	private String server;

	public JSRestService(String server, JSEnvironment jsEnv) {
		host = "";
		this.server = server;
		this.jsEnvironment = jsEnv;
	}

	private boolean isSuccessByResponseCode(int responseCode) {
		return (responseCode == HttpURLConnection.HTTP_OK
				|| responseCode == HttpURLConnection.HTTP_CREATED
				|| responseCode == HttpURLConnection.HTTP_ACCEPTED);
	}

	private URL makeURL(String uri) throws MalformedURLException {
		String protocolPrefix;
		if(host.startsWith("https:")) {
			protocolPrefix = "https://";
		} else {
			protocolPrefix = "http://";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(protocolPrefix).append(host.replaceAll(protocolPrefix, "").trim().replaceAll("\\/$", "")).append(uri.startsWith("/") ? uri : "/" + uri);
		return new URL(sb.toString());
	}

	/**
	 * A null onSuccess or onFailure is simply skipped. A non-success code reaches onFailure with a
	 * null argument. Only an IOException passes a message; that includes a malformed URL, since
	 * MalformedURLException is an IOException, and a failed HTTPS open.
	 */
	private void postPutDelete(String rest, String data,
			NativeFunction onSuccess, NativeFunction onFailure, String type) {
		try {
			UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
			URL url = makeURL(rest);
			HttpURLConnection connection = connect(data, type, url, userProvider.getSession(server));
			int httpResponse = connection.getResponseCode();
			if (isSuccessByResponseCode(httpResponse)) {
				if (onSuccess != null) {
					jsEnvironment.compileFunction(onSuccess, (String) null);
				}
			} else {
				if (onFailure != null) {
					jsEnvironment.compileFunction(onFailure, (String) null);
				}
			}
		} catch (IOException e) {
			log.toError(e);
			if (onFailure != null) {
				jsEnvironment.compileFunction(onFailure, e.getMessage());
			}
		}
	}

	/**
	 * url.getPort() is -1 when the URL names no port, so only an explicit port is passed, as both
	 * values of to(). The JSON UTF-8 content type and the request content are added only for
	 * non-empty data. A host starting with "https" takes the HTTPS path, where a null connection
	 * becomes an IOException and sends callers into their failure branch.
	 */
	protected HttpURLConnection connect(String data, String type, URL url, String session) throws IOException {
		int port = url.getPort();
		ConnectionHelper.Builder connectionBuilder = new ConnectionHelper.Builder(log);
		ConnectionHelper.Builder connectionBuilderTo;
		if (port > 0) {
			connectionBuilderTo = connectionBuilder.to(url.getHost(), port, port);
		} else connectionBuilderTo = connectionBuilder.to(url.getHost());

		connectionBuilder = connectionBuilderTo.withFile(url.getFile()).byHttpMethod(type).withSession(session);

		if (!TextUtils.isEmpty(data)) {
			connectionBuilder = connectionBuilder.withContentType("application/json; charset=UTF-8").withRequestContent(data);
		}
		if (host.startsWith("https")) {
			HttpURLConnection httpsConnection = connectionBuilder.getHttpsConnection();
			if (httpsConnection != null) {
				return httpsConnection;
			} else throw new IOException("Cannot open connection");
		}
		return connectionBuilder.connect();
	}

	public void delete(String rest, String data, NativeFunction onSuccess,
			NativeFunction onFailure) {
		postPutDelete(rest, data, onSuccess, onFailure, "DELETE");
	}

	public String get(String rest, String data, NativeFunction onSuccess,
			NativeFunction onFailure) {
		String result = null;
		try {
			UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
			URL url = makeURL(rest);
			// Data is only logged here; connect is called with null content, so a GET never sends
			// a body.
			if (!TextUtils.isEmpty(data)) {
				log.toError(String.format("Ignore request content for GET request: %s", data));
			}
			HttpURLConnection connection = connect(null, "GET", url, userProvider.getSession(server));
			log.toError(String.format("Response code is %d", connection.getResponseCode()));
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// readLine strips line terminators, so a multi-line body is joined with no
				// separators. The reader is closed in finally even if reading throws.
				BufferedReader in = new BufferedReader(
						new InputStreamReader(connection.getInputStream()), 8192);
				String line;
				StringBuilder response = new StringBuilder();
				try {
					while ((line = in.readLine()) != null) {
						response.append(line);
					}
				} finally {
					in.close();
				}
				result = response.toString();
				if (onSuccess != null) {
					jsEnvironment.compileFunction(onSuccess, result);
				}
			} else {
				if (onFailure != null) {
					jsEnvironment.compileFunction(onFailure, (String) null);
				}
			}
		} catch (IOException e) {
			log.toError(e);
			if (onFailure != null) {
				jsEnvironment.compileFunction(onFailure, e.getMessage());
			}
		}
		// Result stays null for any code other than 200 and for any IOException, so a failure
		// returns null to the caller.
		log.toTrace(String.format("REST result is: %s", result));
		return result;
	}

	public void post(String rest, String data, NativeFunction onSuccess,
			NativeFunction onFailure) {
		postPutDelete(rest, data, onSuccess, onFailure, "POST");
	}

	public void put(String rest, String data, NativeFunction onSuccess,
			NativeFunction onFailure) {
		postPutDelete(rest, data, onSuccess, onFailure, "PUT");
	}

}
