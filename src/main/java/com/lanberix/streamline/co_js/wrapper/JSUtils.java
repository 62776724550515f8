/*
 * Gives scripts a host object of helpers: host and user lookups, logging, JSON handling, location
 * prompts, syncing of custom instances, global script loading and gzip/Base64 text. The
 * constructor registers the instance in the JS environment as "utils" plus its hash code and
 * compiles JS functions onto it, so scripts can call getUserIdsByManager and JSONParseSafe.
 * askActualCoordinates and getResultValues publish their arguments as runtime fields, compile a
 * script that stores its answer in an AtomicReference, then read that reference, which relies on
 * compileScript running the script before it returns. Most lookups resolve providers through
 * DependencyInjector on every call and target the default host, while require_script and
 * makeUserIdsByManagerList use the server given to the constructor.
 */
package com.lanberix.streamline.co_js.wrapper;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.ext.CSyncScope;
import com.lanberix.streamline.co_core.ext.CSyncScopeFull;
import com.lanberix.streamline.co_core.ext.CSyncScopeItem;
import com.lanberix.streamline.co_core.ext.CSyncScopeType;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.core.model.UserManager;
import com.lanberix.streamline.core.model.WorkGroup;
import com.lanberix.streamline.data.utils.Base64Utils;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.repository.GlobalScriptRule;
import com.lanberix.streamline.domain.repository.GlobalScriptsRepository;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.js.wrapper.JSLocationWrapper;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.utils.Converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.mozilla.javascript.NativeArray;

public class JSUtils {

	public JSCMDWrapper cmd;
	public JSCoreInventoriesWrapper coreInventories;
	/**
	 * The scripts compiled in the constructor assign JS functions to this field and to
	 * JSONParseSafe by name on the registered object.
	 */
	public Object getUserIdsByManager;
	public Object JSONParseSafe;
	public Object isEmpty;
	
	private static final String TYPE_CLIENT = "client";
	private final JSEnvironment jsEnvironment;
	private final String server;
	/**
	 * Static, so one logger is shared by every instance, and setLog swaps it for all of them.
	 */
	private static Logger logger = LoggerFactory.getLogger(JSUtils.class);

	@Deprecated
	public static void setLog(Logger log) {
		// A null logger is tolerated by addLogRecord, which rebuilds one before logging.
		logger = log;
	}
	
	
	/**
	 * The fields are set before the scripts are defined because the JS getUserIdsByManager calls
	 * back into makeUserIdsByManagerList, which reads server. Both define calls register the same
	 * field name, since the identity hash code of one instance does not change.
	 */
	public JSUtils(String server, JSEnvironment jsEnvironment) {
		this.server = server;
		this.jsEnvironment = jsEnvironment;
		defineGetUserIdsByManager(jsEnvironment);
		defineJSONParseSafe(jsEnvironment);
	}

	public String getHostUrl() {
		MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
		final String host = multiServerProvider.getDefaultHost();
		final String protocol = NetworkHelper.getProtocol(host);
		try {
			// The path is "/", so the result is the default host's root with the protocol
			// NetworkHelper picks for it; a MalformedURLException, for example from an unknown
			// protocol, yields null.
			return new URL(protocol, host, "/").toString();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public String getClientType() {
		return TYPE_CLIENT;
	}

	/**
	 * Resolved lazily on the first isOnlineMode call and then reused by this instance.
	 */
	private NetworkManager networkManager = null;

	public boolean isOnlineMode() {
		if (networkManager == null) {
			networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
		}
		return networkManager.isInternetAvailable();
	}

	public String getHostName() {
		MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
		return multiServerProvider.getDefaultHost();
	}

	public List<Integer> getSiteIdsByUser(int userId) {
		MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
		UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
		User currentUser = userProvider.getCurrentUser(multiServerProvider.getDefaultHost());
		// Site ids are only known for the current user of the default host, so any other id gives
		// an empty list rather than that user's sites.
		if (currentUser.getId() != userId) {
			return Collections.emptyList();
		}
		StreamlineResourceProvider resourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
		return resourceProvider.getSiteIds(multiServerProvider.getDefaultHost());
	}

	public List<Integer> getWorkGroupIdsByUser(int userId) {
		User user = findUserById(userId);
		// A user missing from the default host or without work groups gives an empty list; work
		// groups with ids 3 and 7 give [3, 7] in the user's order.
		if (user == null || user.getWorkGroups() == null) {
			return Collections.emptyList();
		}

		List<Integer> ids = new ArrayList<>(user.getWorkGroups().size());
		for (WorkGroup workGroup : user.getWorkGroups()) {
			ids.add(workGroup.id);
		}
		return ids;
	}

	private User findUserById(int userId) {
		MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
		StreamlineResourceProvider resourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
		return resourceProvider.getUserBy(multiServerProvider.getDefaultHost(), userId);
	}

	public void addLogRecord(Object msg, int logLevel) {
		if(logger == null)
			logger = LoggerFactory.getLogger(JSUtils.class);
		String logMessage;
		// A null message is logged as an empty string instead of failing on toString.
		if(msg != null){
			logMessage = msg.toString();
		} else {
			logMessage = "";
		}
		// Level 0 is info, 1 is debug and 2 is error; any other value, such as -1 or 5, falls
		// through to trace.
		switch (logLevel){
			case 0:
				logger.toInfo(logMessage);
				break;
			case 1:
				logger.toDebug(logMessage);
				break;
			case 2:
				logger.toError(logMessage);
				break;
			default:
				logger.toTrace(logMessage);
				break;
		}
	}

	public String stringify(Object args) {
		// Null becomes an empty string instead of JSON text.
		return args == null ? "" : Converter.toJSON(args, false, true);
	}

	public String getSysLocale() {
		return Locale.getDefault().toString();
	}

	public JSLocationWrapper getActualCoordinates(){
		RepositoryProvider repositoryProvider = DependencyInjector.getInstance(RepositoryProvider.class);
		PositionsRepository positionsRepository = repositoryProvider.getPositionsRepository();
		return new JSLocationWrapper(positionsRepository.getActualPosition());
	}

	public Object askActualCoordinates(){
		// The overloads fill in 0 for both coordinates and null for the message.
		return askActualCoordinates(0, 0, null);
	}

	public Object askActualCoordinates(double latitude, double longitude){
		return askActualCoordinates(latitude, longitude, null);
	}

	public Object askActualCoordinates(String message){
		return askActualCoordinates(0, 0, message);
	}

	public Object askActualCoordinates(double latitude, double longitude, String message){
		AtomicReference<Object> result = new AtomicReference<>();
		// These runtime field names are global to the environment, so each call overwrites the
		// values left by the previous one.
		jsEnvironment.changeFieldOnRuntime("askActualCoordinates_result", result);
		jsEnvironment.changeFieldOnRuntime("lat", latitude);
		jsEnvironment.changeFieldOnRuntime("long", longitude);
		jsEnvironment.changeFieldOnRuntime("msg", message);
		// Because f is always called with three arguments here, only the count == 3 branch runs,
		// and a null message reaches the wrapper as null rather than ''. The script stores
		// undefined when no askActualCoordinatesWrapper exists, when it returns nothing or when
		// the prompt was canceled; otherwise it stores result.location.
		jsEnvironment.compileScript("function f(args){" +
				"if(!askActualCoordinatesWrapper)" +
				"   return undefined;" +

				"var count = arguments.length;" +
				"var latitude = 0;" +
				"var longitude = 0;" +
				"var message = '';" +
				"if(count == 1 && typeof arguments[0] === 'string')" +
				"   message = arguments[0];" +
				"else if(count == 2) {" +
				"   latitude = arguments[0];" +
				"   longitude = arguments[1];" +
				"}" +
				"else if(count == 3) {" +
				"   latitude = arguments[0];" +
				"   longitude = arguments[1];" +
				"   message = arguments[2];" +
				"}" +

				"var result = askActualCoordinatesWrapper.askActualCoordinates(latitude, longitude, message);" +
				"if(!result)" +
				"   return undefined;" +
				"if(result.canceled)" +
				"   return undefined;" +
				"return result.location;" +
				"}" +
				"askActualCoordinates_result.set(f(lat, long, msg));");
		// If the script never reaches its final statement, nothing is set and this returns null.
		return result.get();
	}

	public String execOnServer(String code) throws StatusException {
		CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
		MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
		String server = multiServerProvider.getDefaultHost();
		// Runs the code on the default host; a StatusException is passed to the caller unchanged.
		return instanceProvider.executeOnServer(server, code);
	}

	/**
	 * Syncs only the instances that are missing or out of date locally. The server is asked for a
	 * hash entry per custom object holding each requested id with its server time, and an id is
	 * synced when there is no local copy or the local time is older. For example, id 5 with server
	 * time 100 and local time 90 is synced, while local time 100 is skipped. Only a
	 * StatusException is caught and turned into an error; result stays false in that case.
	 */
	public LoadResult loadData(String alias, NativeArray array) {
		LoadResult result = new LoadResult();

		try {
			CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
			MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
			String server = multiServerProvider.getDefaultHost();
			ArrayList<Integer> ids = new ArrayList<>(array.size());
			if (!array.isEmpty()) {
				for (Object id : array) {
					// Each element must be a JS number; any other value raises a
					// ClassCastException, which is not caught here.
					ids.add(((Number) id).intValue());
				}
			}

			List<CSyncScopeFull> hashes = instanceProvider.getInstancesHashes(server, getSyncScope(server, alias, ids));
			for (CSyncScopeFull hash : hashes) {
				ArrayList<Integer> intIds = new ArrayList<>(hash.ids.size());
				for (CSyncScopeItem item : hash.ids) {
					CustomInstance instance = instanceProvider.getInstance(server, hash.coId, item.id);
					if (instance == null || instance.getTime() < item.time) {
						intIds.add(item.id);
					}
				}
				// The stale ids of one custom object are synced in a single call, and the call is
				// skipped when none are stale.
				if (intIds.size() > 0) {
					instanceProvider.syncInstancesFor(server, intIds, hash.coId);
				}
			}
			result.setResult(true);
		} catch (StatusException e) {
			result.setError(e.getMessage());
		}

		return result;
	}

	/**
	 * Builds a single BY_IDS scope for the custom object found by alias on the given server; an
	 * empty id list is still sent as a scope.
	 */
	private List<CSyncScope> getSyncScope(String server, String alias, ArrayList<Integer> ids) {
		CSyncScope scopeItem = new CSyncScope();
		COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
		scopeItem.coId = coProvider.getCustomBy(alias, server).getId();
		scopeItem.ids = ids;
		scopeItem.syncType = CSyncScopeType.BY_IDS;
		List<CSyncScope> scope = new ArrayList<>();
		scope.add(scopeItem);
		return scope;
	}

	public void require_script(String globalScriptName) {
		// A null or empty name is ignored, so nothing is compiled.
		if (globalScriptName == null || globalScriptName.isEmpty()) {
			return;
		}
		String globalScript = getGlobalScript(server, globalScriptName);
		jsEnvironment.compileScript(globalScript);
	}

	private String getGlobalScript(String server, String globalScriptName) {
		RepositoryProvider repositoryProvider = DependencyInjector.getInstance(RepositoryProvider.class);
		GlobalScriptsRepository globalScriptsRepository = repositoryProvider.getGlobalScriptsRepository();
		GlobalScriptRule globalScriptRule = globalScriptsRepository.getRuleAsync(server, globalScriptName);
		if(globalScriptRule == null) {
			// When no rule exists, the error is logged and null is returned, and require_script
			// then hands that null to compileScript.
			logger.toError(String.format("GlobalScriptRule not found for " + "server: %s and name: %s", server, globalScriptName));
			return null;
		}
		return globalScriptRule.getScript();
	}

	public Object getResultValues(JSCustomInstanceWrapper[] records, String alias) {
		AtomicReference<Object> result = new AtomicReference<>();
		jsEnvironment.changeFieldOnRuntime("getResultValues_result", result);
		jsEnvironment.changeFieldOnRuntime("records1", records);
		jsEnvironment.changeFieldOnRuntime("alias1", alias);
		// The result holds getValueByField(alias) for each record in input order; fewer than two
		// arguments gives an empty array, which this call never does since it always passes two.
		jsEnvironment.compileScript("function f(args){" +
				"if(arguments.length < 2) return [];" +
				"var records = arguments[0]; " +
				"var result = new Array(); " +
				"for(var i = 0; i < records.length; i++) " +
				"result[i] = records[i].getValueByField(arguments[1]); " +
				"return result;" +
				"}" +
				"getResultValues_result.set(f(records1, alias1));");

		return result.get();
	}

	private void defineGetUserIdsByManager(JSEnvironment env) {
		// Locale.US keeps the number in ASCII digits, so a hash code of 12345 yields the JS
		// identifier utils12345.
		String fieldName = String.format(Locale.US, "utils%d", this.hashCode());
		env.changeFieldOnRuntime(fieldName, this);
		// The JS wrapper copies the int[] returned by makeUserIdsByManagerList into a native JS
		// array element by element.
		env.compileScript(
				String.format("%s.getUserIdsByManager = function(args){ var ids = %s.makeUserIdsByManagerList(arguments[0]); var result = new Array(); var i; for(i = 0; i < ids.length; i++) { result.push(ids[i]); } return result;}", fieldName, fieldName)
		);
	}

	private void defineJSONParseSafe(JSEnvironment env) {
		String fieldName = String.format(Locale.US, "utils%d", this.hashCode());
		env.changeFieldOnRuntime(fieldName, this);
		// isPlainObject is declared as a global variable of the environment. JSONParseSafe returns
		// {} for null or undefined, for the strings 'undefined' and '[object Object]', for any
		// text JSON.parse rejects, and for falsy parse results such as '0', 'null' or 'false'.
		// Objects and arrays are returned unchanged.
		env.compileScript(
				String.format("var isPlainObject = value => typeof value === 'object' && !Array.isArray(value) && value !== null;\n"
						+ "%s.JSONParseSafe = function (args){  var options = arguments[0];\n" +
						"  if (options === null || options === undefined) return {};\n" +
						"  if (typeof options === 'string') {\n" +
						"      if (options === 'undefined' || options === '[object Object]') return {};\n" +
						"  }\n" +
						"  if (isPlainObject(options) || Array.isArray(options)) return options;\n" +
						"  try {\n" +
						"      return JSON.parse(options) || {};\n" +
						"  } catch (err) {\n" +
						"      // TODO: something with an error \n" +
						"      return {};\n" +
						"  }\n" +
						"}", fieldName)
		);
	}

	/**
	 * Called only from the compiled JS wrapper, hence the unused warning.
	 */
	@SuppressWarnings("unused")
	public int[] makeUserIdsByManagerList(final int managerId) {
		StreamlineResourceProvider resourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
		// The users are copied first because CollectionUtils.filter removes non-matching elements
		// from the list it is given.
		List<User> source = new ArrayList<>(resourceProvider.getUsers(server));
		// A user is kept when any entry in its managers list has the requested manager id; users
		// with null or empty managers are dropped.
		CollectionUtils.filter(source, new Predicate<User>() {
			@Override
			public boolean evaluate(User user) {
				ArrayList<UserManager> managers = user.getManagers();
				if (managers == null || managers.isEmpty()) {
					return false;
				}
				for (UserManager manager : managers) {
					if (manager.id == managerId) {
						return true;
					}
				}
				return false;
			}
		});
		if (source.isEmpty()) {
			return new int[0];
		}

		int[] result = new int[source.size()];
		for (int i = 0; i < source.size(); i++) {
			result[i] = source.get(i).getId();
		}
		return result;
	}

	public Object getUserLocalTime(){
		return Calendar.getInstance().getTime();
	}

	/**
	 * Inner class created by loadData: result stays false until a successful sync, and error stays
	 * null unless a StatusException occurred.
	 */
	public class LoadResult {
		private boolean result;
		private String error;

		public void setResult(boolean result) {
			this.result = result;
		}

		public boolean getResult() {
			return result;
		}

		public String getErrors() {
			return error;
		}

		public void setError(String error) {
			this.error = error;
		}
	}

	public String gzip(String input) {
		// getBytes uses the platform default charset, the same one ungzip uses to rebuild the
		// string.
		return Base64Utils.byteArrayToBase64(gzip(input.getBytes()));
	}

	private byte[] gzip(byte[] dataToCompress) {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(outputStream);
			gos.write(dataToCompress);
			// finish writes the gzip trailer, which must happen before toByteArray for the output
			// to be complete.
			gos.finish();
			gos.flush();
			gos.close();
			return outputStream.toByteArray();
		} catch (IOException e) {
			// On failure the uncompressed bytes are returned, so the caller gets Base64 of the raw
			// input, which ungzip would reject.
			return dataToCompress;
		}
	}

	public String ungzip(String input) {
		// Reverses gzip(String): the text is Base64-decoded, then decompressed.
		return ungzip(Base64Utils.base64ToByteArray(input));
	}

	private String ungzip(byte[] bytes) {
		String outStr;
		// Collect all bytes first so multi-byte characters are not split at buffer boundaries
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		final InputStream fin = new ByteArrayInputStream(bytes);
		try {
			final GzipCompressorInputStream gzIn = new GzipCompressorInputStream(fin);
			int n;
			byte[] buffer = new byte[1024];
			while (-1 != (n = gzIn.read(buffer))) {
				outputStream.write(buffer, 0, n);
			}
			gzIn.close();
		} catch (IOException e) {
			// Malformed or truncated gzip input surfaces as an unchecked IllegalArgumentException
			// that keeps the IOException as its cause.
			throw new IllegalArgumentException("Invalid gzip data", e);
		}
		outStr = new String(outputStream.toByteArray());
		return outStr;
	}
}
