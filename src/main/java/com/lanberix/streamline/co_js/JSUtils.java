/*
 * Exposes host-side helpers to a script engine through a JSEnvironment. The constructor registers
 * the instance in the script scope under a name built from its hash code and compiles script that
 * assigns getUserIdsByManager and JSONParseSafe onto it. askActualCoordinates and getResultValues
 * follow one pattern: they push their arguments and an AtomicReference into the scope, compile a
 * snippet that calls a script function and stores its return value, then read the reference. Most
 * other methods resolve providers through DependencyInjector for the default host to look up
 * users, sites, work groups, positions and custom instances, and gzip/ungzip convert text to and
 * from Base64-encoded gzip bytes.
 */
package com.lanberix.streamline.co_js;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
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
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.js.JSLocationWrapper;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.utils.Converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.NativeArray;

public class JSUtils {
    /**
     * Static and shared by every instance; setLog can replace it, and addLogRecord recreates it if
     * it was set to null.
     */
    private static Logger logger = LoggerFactory.getLogger(JSUtils.class);
    private static final String TYPE_CLIENT = "client";

    // Assigned from script code at runtime
    public Object JSONParseSafe;
    /**
     * Public fields are visible to script code as properties of this object once it is registered
     * in the scope.
     */
    public JSCMDWrapper cmd;
    public JSCoreInventoriesWrapper coreInventories;
    /**
     * Filled by the script compiled in defineGetUserIdsByManager, so it holds a script function
     * rather than Java code.
     */
    public Object getUserIdsByManager;
    public Object isEmpty;

    /**
     * Used only by makeUserIdsByManagerList and require_script; the other lookups ask
     * MultiServerProvider for the default host on each call.
     */
    private final String server;
    private final JSEnvironment jsEnvironment;
    /**
     * Resolved lazily on the first isOnlineMode call and reused afterwards.
     */
    private NetworkManager networkManager = null;

    /**
     * Returned by loadData: result becomes true only when syncing finishes without a
     * StatusException, and error then stays null; on a StatusException result stays false and
     * error holds the exception message.
     */
    public class LoadResult {

        private String error;
        private boolean result;

        public String getErrors() {
            return error;
        }

        public boolean getResult() {
            return result;
        }

        public void setError(String error) {
            this.error = error;
        }

        public void setResult(boolean result) {
            this.result = result;
        }
    }

    /**
     * Reads the device clock in the JVM default time zone; nothing here adjusts it per user.
     */
    public Object getUserLocalTime() {
        return Calendar.getInstance().getTime();
    }

    /**
     * Both define calls register this object under the same scope name and compile against it, so
     * the environment must already accept compileScript when the constructor runs.
     */
    public JSUtils(String server, JSEnvironment jsEnvironment) {
        this.server = server;
        this.jsEnvironment = jsEnvironment;
        defineGetUserIdsByManager(jsEnvironment);
        defineJSONParseSafe(jsEnvironment);
    }

    private void defineJSONParseSafe(JSEnvironment jsEnvironment) {
        // Locale.US keeps the digits ASCII, so a hash code of 12345 gives the scope name
        // utils12345.
        final String objName = String.format(Locale.US, "utils%d", hashCode());
        jsEnvironment.changeFieldOnRuntime(objName, this);
        StringBuilder builder = new StringBuilder();
        // The compiled function returns {} for null, undefined, the strings 'undefined' and
        // '[object Object]', a falsy parse result or a parse error, and returns objects and arrays
        // unchanged. For example the text "0" parses to the falsy 0 and yields {}, while "[1,2]"
        // yields the array [1,2].
        String script = "const isPlainObject = value => typeof value === 'object' && !Array.isArray(value) && value !== null;\n" + objName + ".JSONParseSafe = function (args){" +
                "  var options = arguments[0];\n" +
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
                "}";
        builder.append(script);
        jsEnvironment.compileScript(builder.toString());
    }

    private void defineGetUserIdsByManager(JSEnvironment jsEnvironment) {
        final String objName = String.format(Locale.US, "utils%d", hashCode());
        jsEnvironment.changeFieldOnRuntime(objName, this);
        StringBuilder builder = new StringBuilder();
        // The script wrapper copies the Java int[] from makeUserIdsByManagerList into a script
        // Array one element at a time, so callers receive a native script array with push, length
        // and similar members.
        String script = objName.concat(
                ".getUserIdsByManager = function(args){" +
                        " var ids = " + objName + ".makeUserIdsByManagerList(arguments[0]); " +
                        "var result = new Array(); " +
                        "var i; " +
                        "for(i = 0; i < ids.length; i++) " +
                        "{ result.push(ids[i]); } " +
                        "return result;}");
        builder.append(script);
        jsEnvironment.compileScript(builder.toString());
    }

    /**
     * Looks the user up on the default host, not on the server passed to the constructor.
     */
    private User findUserById(int id){
    	MultiServerProvider msp = DependencyInjector.getInstance(MultiServerProviderImpl.class);
    	String server = msp.getDefaultHost();
    	StreamlineResourceProvider srp = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
        return  srp.getUserBy(server, id);
    }

    /**
     * Returns null, after logging an error, when the repository has no rule for this server and
     * name.
     */
    private String getGlobalScript(String server, String scriptName) {
        GlobalScriptRule globalScriptRule = DependencyInjector.getInstance(RepositoryProvider.class)
                .getGlobalScriptsRepository().getRuleAsync(server, scriptName);
        if(globalScriptRule == null) {
            logger.toError(String.format("GlobalScriptRule not found for server: %s and name: %s", server, scriptName));
            return null;
        }

        return globalScriptRule.getScript();
    }

    @NotNull
    private List<CSyncScope> getSyncScope(String server, String coName, ArrayList<Integer> ids) {
        CSyncScope instance = new CSyncScope();
        instance.coId = DependencyInjector.getInstance(COProviderImpl.class).getCustomBy(coName, server).getId();
        instance.ids = ids;
        instance.syncType = CSyncScopeType.BY_IDS;

        List<CSyncScope> instances = new ArrayList<>();
        instances.add(instance);

        return instances;
    }

    /**
     * On an IOException the input comes back uncompressed, so a caller cannot tell from the result
     * whether compression happened.
     */
    private byte[] gzip(byte[] logs) {
        try {
            ByteArrayOutputStream obj = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(obj);
            gzip.write(logs);
            // finish writes the gzip trailer before the buffer is read; without it toByteArray
            // could return an incomplete stream.
            gzip.finish();
            gzip.flush();
            gzip.close();
            return obj.toByteArray();
        } catch (IOException e) {
            // TODO some trace
            return logs;
        }
    }

    @Deprecated
    public static void setLog(Logger l) {
        logger = l;
    }

    /**
     * Bytes become text with the platform default charset. Data that is not valid gzip throws.
     */
    private String ungzip(byte[] stream) {
        String ret = "";
        ByteArrayInputStream io = new ByteArrayInputStream(stream);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            GzipCompressorInputStream gzipInputStream = new GzipCompressorInputStream(io);
            int length = 0;
            byte[] buff = new byte[1024];
            while (-1 != (length = gzipInputStream.read(buff))) {
                out.write(buff, 0, length);
            }
            gzipInputStream.close();
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid gzip data", e);
        }

        ret = out.toString();
        return ret;
    }

    /**
     * messageType picks the level (0 info, 1 debug, 2 error, anything else trace); a null message
     * is logged as an empty string.
     */
    public void addLogRecord(Object message, int messageType) {
        if (logger == null) logger = LoggerFactory.getLogger(JSUtils.class);
        String messageStr = "";
        if (message != null) {
            messageStr = message.toString();
        }
        // 0 - info, 1 - debug, 2 - error, anything else - trace
        switch (messageType) {
            case 0:
                logger.toInfo(messageStr);
                break;
            case 1:
                logger.toDebug(messageStr);
                break;
            case 2:
                logger.toError(messageStr);
                break;
            default:
                logger.toTrace(messageStr);
        }
    }

    public Object askActualCoordinates() {
        // No coordinates and no message: latitude and longitude default to 0 and the message to
        // null.
        return askActualCoordinates(0, 0, null);
    }

    public Object askActualCoordinates(double lat, double lon) {
        return askActualCoordinates(lat, lon, null);
    }

    /**
     * Sets askActualCoordinates_result, lat, long and msg as scope fields, then compiles a
     * function that forwards them to askActualCoordinatesWrapper. The value is only present in the
     * AtomicReference after compileScript returns if the script runs synchronously during that
     * call.
     */
    public Object askActualCoordinates(double lat, double lon, String coordinates) {

        AtomicReference<Object> result = new AtomicReference<>();
        this.jsEnvironment.changeFieldOnRuntime("askActualCoordinates_result", result);
        this.jsEnvironment.changeFieldOnRuntime("lat", lat);
        this.jsEnvironment.changeFieldOnRuntime("long", lon);
        this.jsEnvironment.changeFieldOnRuntime("msg", coordinates);
        String f;

        // f is always called with three arguments below, so the count == 3 branch is the one
        // taken. It returns undefined when the wrapper is absent, gives no result or reports
        // canceled; otherwise it returns result.location.
        f = "function f(args){" +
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

                "askActualCoordinates_result.set(f(lat, long, msg));";

        this.jsEnvironment.compileScript(f);
        return result.get();
    }

    public Object askActualCoordinates(String coordinates) {
        return askActualCoordinates(0, 0, coordinates);
    }

    /**
     * Runs the script with the given id through CustomInstanceProvider on the default host; a
     * StatusException from the provider reaches the caller.
     */
    public String execOnServer(String scriptId) throws StatusException {
        MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        String server = multiServerProvider.getDefaultHost();
        CustomInstanceProvider customInstanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        return customInstanceProvider.executeOnServer(server, scriptId);
    }

    /**
     * Wraps whatever position the repository currently holds as the actual one.
     */
    public JSLocationWrapper getActualCoordinates() {
        PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
        return new JSLocationWrapper(positionsRepository.getActualPosition());
    }

    public String getClientType() {
        return TYPE_CLIENT;
    }

    public String getHostName() {
        MultiServerProvider msp = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        return msp.getDefaultHost();
    }

    /**
     * Builds protocol, host and root path "/" from the default host, with the protocol chosen by
     * NetworkHelper; a MalformedURLException, such as one for an unknown protocol, yields null.
     */
    public String getHostUrl() {
        MultiServerProvider msp = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        String hostname = msp.getDefaultHost();
        String protocol = NetworkHelper.getProtocol(hostname);
        try {
            return new URL(protocol, hostname, "/").toString();
        } catch (MalformedURLException me) {
            return null;
        }
    }

    /**
     * Uses the same scope-field plus AtomicReference pattern as askActualCoordinates. The script
     * returns an array of each record's getValueByField(fieldName) in record order; its guard for
     * fewer than two arguments never triggers, because f is always called with two.
     */
    public Object getResultValues(JSCustomInstanceWrapper[] records, String fieldName) {

        AtomicReference<Object> result = new AtomicReference<>();
        this.jsEnvironment.changeFieldOnRuntime("getResultValues_result", result);
        this.jsEnvironment.changeFieldOnRuntime("records1", records);
        this.jsEnvironment.changeFieldOnRuntime("alias1", fieldName);

        String f = "function f(args){" +
                "if(arguments.length < 2) return [];" +
                "var records = arguments[0];" +
                "var result = new Array();" +
                "for(var i = 0; i < records.length; i++)" +
                "   result[i] = records[i].getValueByField(arguments[1]);" +
                "return result;" +
                "}" +
                "getResultValues_result.set(f(records1, alias1));";

        this.jsEnvironment.compileScript(f);
        return result.get();
    }

    /**
     * Site ids come from the provider for the default host and are returned only when userId
     * matches the current user; any other id gives an empty list.
     */
    public List<Integer> getSiteIdsByUser(int userId) {
        MultiServerProvider msp = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        String server = msp.getDefaultHost();

        UserProvider up = DependencyInjector.getInstance(UserProviderImpl.class);

        if (up.getCurrentUser(server).getId() != userId) return Collections.emptyList();
        StreamlineResourceProvider srp = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
        return srp.getSiteIds(server);
    }

    public String getSysLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Keeps the order of the user's work groups; an unknown user or a null work group list gives
     * an empty, immutable list.
     */
    public List<Integer> getWorkGroupIdsByUser(int userId) {
        User user = findUserById(userId);
        if (user != null && user.getWorkGroups() != null) {
            List<Integer> ids = new ArrayList<>(user.getWorkGroups().size());
            for (WorkGroup wg : user.getWorkGroups()) {
                ids.add(wg.id);
            }
            return ids;
        }
        return Collections.emptyList();
    }

    /**
     * Encodes text with the platform default charset, compresses it and returns Base64; a null
     * argument throws NullPointerException at getBytes.
     */
    public String gzip(String data) {
        return Base64Utils.byteArrayToBase64(gzip(data.getBytes()));
    }

    /**
     * Delegates to NetworkManager.isInternetAvailable each time; only the manager lookup is
     * cached.
     */
    public boolean isOnlineMode() {
        if(networkManager == null)
            networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
        return networkManager.isInternetAvailable();
    }

    /**
     * Converts the script array to ints with Number.intValue, so 3.7 becomes 3; an element that is
     * not a Number throws ClassCastException, which is not caught here. It asks the server for
     * instance hashes of those ids and re-syncs only ids that are stale locally.
     */
    public LoadResult loadData(String coName, NativeArray ids) {
        LoadResult result = new LoadResult();
        try {
            CustomInstanceProvider cip = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
            MultiServerProvider msp = DependencyInjector.getInstance(MultiServerProviderImpl.class);
            String server = msp.getDefaultHost();
            ArrayList<Integer> idsl = new ArrayList<>(ids.size());
            if (!ids.isEmpty())
                for (Number id : (Iterable<Number>) ids)
                    idsl.add(id.intValue());

            List<CSyncScopeFull> instancesHashes = cip.getInstancesHashes(server, getSyncScope(server, coName, idsl));
            for (CSyncScopeFull scope : instancesHashes) {
                // collect ids whose local copy is missing or older than on the server
                ArrayList<Integer> newIds = new ArrayList<>(scope.ids.size());
                for (CSyncScopeItem item : scope.ids) {

                    CustomInstance instance = cip.getInstance(server, scope.coId, item.id);
                    // A missing local copy or an older timestamp triggers a sync, for example a
                    // local time of 100 against a server time of 150; equal times are skipped.
                    if (instance == null || instance.getTime() < item.time) {
                        newIds.add(item.id);
                    }
                }
                // Skips the network call when every instance in the scope is current.
                if (newIds.size() > 0) {
                    cip.syncInstancesFor(server, newIds, scope.coId);
                }
            }

            result.setResult(true);
        } catch (StatusException exc) {
            result.setError(exc.getMessage());
        }
        return result;
    }

    /**
     * Uses the server given to the constructor. It returns the ids of every user whose managers
     * list contains managerId; users with a null or empty list are dropped.
     */
    public int[] makeUserIdsByManagerList(int managerId) {
        StreamlineResourceProvider srp = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
        // The list is copied because CollectionUtils.filter removes non-matching elements in
        // place, which must not touch the provider's own list.
        List<User> users = new ArrayList<>(srp.getUsers(server));
        CollectionUtils.filter(users, new Predicate<User>() {
            @Override
            public boolean evaluate(User user) {
                ArrayList<UserManager> managers = user.getManagers();
                if (managers == null || managers.isEmpty()) {
                    return false;
                }

                for (UserManager um : managers) {
                    if (um.id.intValue() == managerId) {
                        return true;
                    }
                }
                return false;
            }
        });

        // No matching users yields an empty array, which the script wrapper turns into an empty
        // script array.
        if (users.isEmpty()) return new int[0];

        int[] userIds = new int[users.size()];
        for (int i = 0; i < users.size(); i++) {
            userIds[i] = users.get(i).getId();
        }

        return userIds;
    }

    /**
     * Null or empty names are ignored. Otherwise the global script stored for the constructor's
     * server is compiled into the same environment, so its top-level definitions become visible to
     * the calling script.
     */
    public void require_script(String scriptName) {
        if (scriptName == null || scriptName.isEmpty()) {
            return;
        }

        String scriptText = getGlobalScript(server, scriptName);
        jsEnvironment.compileScript(scriptText);
    }

    /**
     * null becomes an empty string rather than the text null.
     */
    public String stringify(Object obj) {
        return obj == null ? "" : Converter.toJSON(obj, false, true);
    }

    /**
     * Decodes Base64 and then gunzips, reversing gzip(String) when both sides use the same default
     * charset.
     */
    public String ungzip(String data) {
        byte[] byteResult = Base64Utils.base64ToByteArray(data);
        return ungzip(byteResult);
    }

}
