/*
 * Lets scripts make REST calls against a configurable host and get the outcome back through script
 * callbacks. Each public verb builds an absolute URL from the public host field with makeURL and
 * fetches the session for the constructor's server from the injected user provider. It then opens
 * the request through connect and runs successFunc or failFunc through the shared script
 * environment. GET also returns the response body, while POST, PUT and DELETE share postPutDelete
 * and return nothing. The host starts empty, so it must be set before the first call.
 */
package com.lanberix.streamline.co_js.wrapper;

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

	private static final Logger log = LoggerFactory
			.getLogger(JSRestService.class);

	/**
	 * Used only to look up the session that is sent with every request.
	 */
	private String server;

	public JSRestService(String server, JSEnvironment jsEnvironment) {
		this.server = server;
		this.jsEnvironment = jsEnvironment;
	}

	/**
	 * Public and mutable, and makeURL reads it on every call, so a change takes effect on the next
	 * request. A value starting with "https:" selects HTTPS; any other value gets HTTP.
	 */
	public String host = "";

	private JSEnvironment jsEnvironment;

	/**
	 * Only HTTP 200 counts as success here, while postPutDelete also accepts 201 and 202. Returns
	 * the body, or null on any other code or on an IOException. successFunc receives the body;
	 * failFunc receives null for a bad code or the exception message.
	 */
	public String get(final String relativeUrl, final String requestContent,
			final NativeFunction successFunc, final NativeFunction failFunc) {
		String result = null;
		HttpURLConnection connection = null;
		try {
			UserProvider userProvider = DependencyInjector
					.getInstance(UserProviderImpl.class);

			URL url = makeURL(relativeUrl);
			// GET sends no body, so any content passed in is only logged and then dropped.
			if (!TextUtils.isEmpty(requestContent)) {
				log.toError(String.format(
						"Ignore request content for GET request: %s",
						requestContent));
			}
			connection = connect(null, "GET", url,
					userProvider.getSession(server));
			log.toError(String.format("Response code is %d",
					connection.getResponseCode()));
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				BufferedReader input = new BufferedReader(
						new InputStreamReader(connection.getInputStream()),
						8192);

				StringBuilder response = new StringBuilder();

				String strLine;
				// readLine strips line terminators, so a multi-line body comes back joined into a
				// single line.
				while ((strLine = input.readLine()) != null) {
					response.append(strLine);
				}
				result = response.toString();
				input.close();

				if (successFunc != null) {
					jsEnvironment.compileFunction(successFunc, result);
				}

			} else if (failFunc != null) {
				jsEnvironment.compileFunction(failFunc, (String) null);
			}

		} catch (IOException e) {
			log.toError(e);
			if (failFunc != null) {
				jsEnvironment.compileFunction(failFunc, e.getMessage());
			}
		} finally {
			// Runs after success, failure and exceptions, including exceptions thrown by a
			// callback, since the callbacks run inside the try.
			if (connection != null) {
				connection.disconnect();
			}
		}

		log.toTrace(String.format("REST result is: %s", result));
		return result;
	}

	private URL makeURL(final String relativeUrl) throws MalformedURLException {
		String protocol = "http://";
		if (host.startsWith("https:")) {
			protocol = "https://";
		}
		StringBuilder urlBuilder = new StringBuilder(protocol);
		urlBuilder.append(host.replaceAll(protocol, "").trim()
				.replaceAll("\\/$", ""));
		urlBuilder.append(relativeUrl.startsWith("/") ? relativeUrl : "/"
				+ relativeUrl);
		return new URL(urlBuilder.toString());
	}

	public void post(final String relativeUrl, final String requestContent,
			final NativeFunction successFunc, final NativeFunction failFunc) {
		postPutDelete(relativeUrl, requestContent, successFunc, failFunc,
				"POST");
	}

	/**
	 * Shared by POST, PUT and DELETE, which differ only in the verb. A response of 200, 201 or 202
	 * counts as success. The response body is never read, so successFunc always gets null.
	 */
	private void postPutDelete(final String relativeUrl,
			final String requestContent, final NativeFunction successFunc,
			final NativeFunction failFunc, String method) {
		HttpURLConnection connection = null;
		try {
			UserProvider userProvider = DependencyInjector
					.getInstance(UserProviderImpl.class);

			URL url = makeURL(relativeUrl);
			connection = connect(requestContent, method, url,
					userProvider.getSession(server));
			if (isSuccessByResponseCode(connection.getResponseCode())) {
				if (successFunc != null) {
					jsEnvironment.compileFunction(successFunc, (String) null);
				}
			} else if (failFunc != null) {
				jsEnvironment.compileFunction(failFunc, (String) null);
			}
		} catch (IOException e) {
			log.toError(e);
			if (failFunc != null) {
				jsEnvironment.compileFunction(failFunc, e.getMessage());
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

	}

	/**
	 * Being protected, it can be overridden by a subclass to change how requests are opened. The
	 * JSON content type and the body are attached only when requestContent is non-empty, so a null
	 * or empty body sends neither.
	 */
	protected HttpURLConnection connect(final String requestContent,
			String method, URL url, String session) throws IOException {
		ConnectionHelper.Builder builder = new ConnectionHelper.Builder(log)
				.toURL(url.toString()).byHttpMethod(method)
				.withSession(session);
		if (!TextUtils.isEmpty(requestContent)) {
			builder = builder
					.withContentType("application/json; charset=UTF-8")
					.withRequestContent(requestContent);
		}
		return builder.connect();
	}

	private boolean isSuccessByResponseCode(int responseCode) {
		return responseCode == HttpURLConnection.HTTP_OK
				|| responseCode == HttpURLConnection.HTTP_CREATED
				|| responseCode == HttpURLConnection.HTTP_ACCEPTED;
	}

	public void put(final String relativeUrl, final String requestContent,
			final NativeFunction successFunc, final NativeFunction failFunc) {
		postPutDelete(relativeUrl, requestContent, successFunc, failFunc, "PUT");
	}

	public void delete(final String relativeUrl, final String requestContent,
			final NativeFunction successFunc, final NativeFunction failFunc) {
		postPutDelete(relativeUrl, requestContent, successFunc, failFunc,
				"DELETE");
	}
}
