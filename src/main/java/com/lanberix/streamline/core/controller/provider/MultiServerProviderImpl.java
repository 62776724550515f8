/*
 * Holds up to three servers read from config, along with shared compression, HTTPS and extra-path
 * settings and a per-host map of the last login error. init must run first: it creates the error
 * map and, when servers or hosts are missing, calls updateConfiguration to rebuild the server
 * slots and the host list. Registered listeners are told when a host's stored login error changes.
 * The per-host compression, security and path queries return the same global value whatever host
 * is given.
 */
package com.lanberix.streamline.core.controller.provider;

import android.text.TextUtils;
import android.util.SparseArray;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.PreferencesProvider;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.domain.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Global
public class MultiServerProviderImpl implements MultiServerProvider {

	@Dependency(type = ConfigProviderImpl.class)
	protected ConfigProvider configProvider;
	/**
	 * This map is created by init. The login-error methods dereference it, so they need init to
	 * have run.
	 */
	private volatile Map<String, Exception> serverloginErrors;
	/**
	 * Keys stay contiguous from 0 (0, 0-1 or 0-2), which lets the loops below use size() as the
	 * key bound.
	 */
	private SparseArray<ServerItem> serverItems;
	private String additionalHostPath;
	private boolean useGZIP;
	private boolean useSSL;
	private List<String> allAvailableHosts;
	/**
	 * Listeners are only ever added in this class; none are removed.
	 */
	private volatile List<EventsListener> eventsListeners = new ArrayList<EventsListener>(1);
	private static final Logger log = LoggerFactory.getLogger(MultiServerProviderImpl.class);


	@Override
	public void init() {
		if (serverloginErrors == null) {
			serverloginErrors = new HashMap<String, Exception>(3);
		}
		// Either field being null triggers a full rebuild. Later setting changes need an explicit
		// updateConfiguration call.
		if ((serverItems == null || allAvailableHosts == null)) {
			updateConfiguration();
		}
	}

	@Override
	public void addEventsListener(final EventsListener eventsListener) {
		eventsListeners.add(eventsListener);
	}

	@Override
	public void updateConfiguration() {
		// Compression needs both ConfigHelper.isCo1() and the settingPackageCompress setting to be
		// true.
		useGZIP = ConfigHelper.isCo1() && configProvider.getBoolBy("settingPackageCompress", false, false);
		additionalHostPath = configProvider.getStringBy("settingHostAdditionalPath", false);

		initServers();

		// The list is built after initServers, so hosts follow slot order with the default host
		// first.
		allAvailableHosts = new ArrayList<String>(serverItems.size());
		for (int i = 0; i < serverItems.size(); i++) {
			allAvailableHosts.add(serverItems.get(i).host);
		}

		useSSL = configProvider.getBoolBy("settingUseHTTPS", true, false);
	}

	@Override
	public void clearLoginError(final String server) {
		final Exception current = serverloginErrors.get(server);
		// The key is kept with a null value rather than removed. Listeners are notified only if an
		// error was stored before.
		serverloginErrors.put(server, null);
		if (current != null) {
			notifyLoginErrorsChanged(server);
		}
	}

	@Override
	public void putLoginError(final String host, final Exception e) {
		final Exception current = serverloginErrors.get(host);
		serverloginErrors.put(host, e);
		// Errors count as the same when their messages match, even if their exception types
		// differ, and in that case no event is sent.
		if (!sameExceptions(current, e)) {
			notifyLoginErrorsChanged(host);
		}
	}

	/**
	 * Two nulls are equal and a null against a non-null differs. Otherwise the messages are
	 * compared under the same null rules.
	 */
	private boolean sameExceptions(Exception current, Exception e) {
		if (current == null && e == null) {
			return true;
		}
		if (current == null || e == null) {
			return false;
		}
		final String currentMessage = current.getMessage();
		final String message = e.getMessage();
		if (currentMessage == null && message == null) {
			return true;
		}
		if (currentMessage == null || message == null) {
			return false;
		}
		return currentMessage.equals(message);
	}

	private void notifyLoginErrorsChanged(final String host) {
		for (EventsListener eventsListener : eventsListeners) {
			eventsListener.onLoginErrorsChange(host);
		}
	}

	@Override
	public void clearLoginErrors() {
		// Clears every error without notifying listeners.
		serverloginErrors.clear();
	}

	@Override
	public void clear() {
		clearLoginErrors();
	}

	@Override
	public Exception getLoginError(final String server) {
		return serverloginErrors.get(server);
	}

	private void initServers() {
		serverItems = new SparseArray<ServerItem>(3);
		ServerItem serverItem;

		// Slot 0 is always filled, even when the host is empty. The port falls back to 8080 and
		// the display name is empty.
		String host = configProvider.getStringBy("settingHost", false);
		int port = configProvider.getIntBy("settingPort", 8080, false);
		String displayName = "";
		serverItem = new ServerItem(host, port, displayName);
		log.toTrace(String.format("Add to servers: %s", serverItem));
		serverItems.put(0, serverItem);

		boolean isMultipleServers = configProvider.getBoolBy("settingMultipleServers", false, false);

		if (!isMultipleServers) {
			return;
		}

		host = configProvider.getStringBy("settingHostSecond", false);
		port = configProvider.getIntBy("settingPortSecond", 0, false);
		displayName = configProvider.getStringBy("settingHostSecondDisplayName", false);
		// An extra server is added only with a non-empty host and a positive port. The port
		// defaults to 0, so a missing port skips the entry.
		if (!TextUtils.isEmpty(host) && port > 0) {
			serverItem = new ServerItem(host, port, displayName);
			log.toTrace(String.format("Add to servers: %s", serverItem));

			serverItems.put(1, serverItem);
		}

		host = configProvider.getStringBy("settingHostThird", false);
		port = configProvider.getIntBy("settingPortThird", 0, false);
		displayName = configProvider.getStringBy("settingHostThirdDisplayName", false);
		if (!TextUtils.isEmpty(host) && port > 0) {
			serverItem = new ServerItem(host, port, displayName);
			log.toTrace(String.format("Add to servers: %s", serverItem));

			// the third server takes the next free slot so indices stay contiguous
			int pos;
			// For example, if the second server is invalid and the third is valid, the third lands
			// in slot 1, and getThirdHost then returns EMPTY's null host.
			if (serverItems.get(1) != null) {
				pos = 2;
			} else {
				pos = 1;
			}

			serverItems.put(pos, serverItem);
		}
	}

	@Override
	public String getDefaultHost() {
		if (serverItems == null) {
			// Before init runs, the default host is EMPTY's null host.
			return ServerItem.EMPTY.host;
		}
		return serverItems.get(0, ServerItem.EMPTY).host;
	}

	@Override
	public String getSecondHost() {
		// An empty slot yields EMPTY's null host.
		return serverItems.get(1, ServerItem.EMPTY).host;
	}

	@Override
	public String getThirdHost() {
		return serverItems.get(2, ServerItem.EMPTY).host;
	}

	@Override
	public int getDefaultPort() {
		// Slot 0 is always filled by initServers once configuration has been built.
		return serverItems.get(0).port;
	}

	@Override
	public List<String> getAllAvailableHosts() {
		return allAvailableHosts;
	}

	@Override
	public boolean isPackageCompressionOn(final String host) {
		return useGZIP;
	}

	@Override
	public boolean isSecureConnectionOn(final String host) {
		return useSSL;
	}

	@Override
	public String geHostForSendCrashLogs(final PreferencesProvider preferencesProvider) {
		// Reads the default preferences directly rather than serverItems, so this does not depend
		// on init. The fallbacks are an empty string and port 8080.
		return preferencesProvider.getDefault().getString("settingHost", "");
	}

	@Override
	public int gePortForSendCrashLogs(final PreferencesProvider preferencesProvider) {
		return preferencesProvider.getDefault().getInt("settingPort", 8080);
	}

	@Override
	public String getDisplayName(final String host) {
		for (int i = 0; i < serverItems.size(); i++) {
			final ServerItem serverItem = serverItems.get(i);
			if (serverItem.host.equals(host)) {
				// The display name is returned when set, otherwise the host itself; for example,
				// the default server's empty display name yields its host. An unknown host yields
				// "".
				return TextUtils.isEmpty(serverItem.displayName) ? host : serverItem.displayName;
			}
		}
		return "";
	}

	@Override
	public int getPort(final String host) {
		for (int i = 0; i < serverItems.size(); i++) {
			final ServerItem serverItem = serverItems.get(i);
			if (serverItem.host.equals(host)) {
				return serverItem.port;
			}
		}

		// A host that is not among the configured servers gets port 80.
		return 80;
	}

	@Override
	public String getAdditionalPath(final String host) {
		return additionalHostPath;
	}

	private static final class ServerItem {
		/**
		 * EMPTY has a null host and port 0 and is the fallback for slots that hold no server.
		 */
		public static final ServerItem EMPTY = new ServerItem(null, 0, null);
		String host;
		int port;
		String displayName;

		ServerItem(final String host, final int port, final String displayName) {
			this.host = host;
			this.port = port;
			this.displayName = displayName;
		}

		@Override
		public String toString() {
			return String.format("%s:%d (%s)", host, port, displayName);
		}
	}

}
