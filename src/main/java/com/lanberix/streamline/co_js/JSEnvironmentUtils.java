/*
 * Converts values between Java and the Rhino JavaScript runtime: `Date` to JS `Date` and back, and
 * Java objects to JS wrappers or, via JSON, to plain JS objects and arrays. `getNativeDate` and
 * `javaToJS` need a `Context` already entered on the current thread, while `toNativeDate` and
 * `toJS(String)` enter and exit their own. `toJS` parses through a `CustomContext` whose parsed
 * objects gain a non-enumerable `run()` and whose arrays get a replacement `find`. With these,
 * `list.find(cb).run()` yields the matching object element or `undefined` instead of failing on a
 * miss. `getDateFromNativeDate` goes the other way by running a short script in a temporary
 * environment.
 */
package com.lanberix.streamline.co_js;

import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.js.JSEnvironmentCore;
import com.lanberix.streamline.utils.Constants;
import com.lanberix.streamline.utils.Converter;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.json.JsonParser;

public class JSEnvironmentUtils {

    /**
     * Null gives null. The `Date` is created in a throwaway `ImporterTopLevel` scope, and
     * `Context.exit()` in `finally` balances the `enter()` even if construction throws.
     */
    public static Object toNativeDate(Date date) {
        if (date == null)
            return null;
        long time = date.getTime();
        Context context = Context.enter();
        try {
            Scriptable scope = new ImporterTopLevel(context);
            return context.newObject(scope, "Date", new Object[]{
                    Double.valueOf(time)
            });
        } finally {
            Context.exit();
        }
    }

    public static Object getNativeDate(Date date) {
        if (date == null) {
            return null;
        } else {
            long timeStamp = date.getTime();
            return getNativeDate(timeStamp);
        }
    }

    /**
     * Defines a function in a fresh scope and then calls it, so the `Date` comes from script code.
     * The timestamp is formatted in, e.g. 0 gives "new Date(0)". This needs a `Context` entered on
     * this thread.
     */
    public static Object getNativeDate(long timeStamp) {
        Scriptable executionScope = new ImporterTopLevel(Context.getCurrentContext());

        String function = String.format("function getDateM() { return new Date(%s) }", timeStamp);
        Context.getCurrentContext().evaluateString(executionScope, function, null, 1, null);
        Function fct = (Function) executionScope.get("getDateM", executionScope);
        return fct.call(Context.getCurrentContext(), executionScope, executionScope, Constants.ZERO_LENGTH_OBJECT_ARRAY);
    }

    /**
     * Compares only the runtime class's simple name. A null argument throws
     * `NullPointerException`.
     */
    public static boolean isNativeDate(Object obj) {
        return obj.getClass().getSimpleName().equals("NativeDate");
    }

    public static <T> T jsToJava(Object value, Class<T> cl) {
        return (T) Context.jsToJava(value, cl);
    }

    /**
     * Null stays null. Otherwise the wrapper is built against a new top-level scope, which needs a
     * `Context` entered on this thread.
     */
    public static Object javaToJS(Object obj) {
        if (obj == null) return null;
        final Scriptable executionScope = new ImporterTopLevel(Context.getCurrentContext());
        return Context.javaToJS(obj, executionScope);
    }

    public static Object toJS(Object obj) {
        return toJS(Converter.toJSON(obj));
    }

    public static Object toJS(Object obj, boolean allFields) {
        return toJS(Converter.toJSON(obj, allFields));
    }

    /**
     * Entering the custom context is what makes the parser's objects and arrays carry `run` and
     * the replacement `find`. Parse errors are rethrown as `IllegalArgumentException` with the
     * same message, and the context is always exited.
     */
    public static Object toJS(String json) {

        final Context context = new CustomContext(ContextFactory.getGlobal());
        ContextFactory.getGlobal().enterContext(context);
        try {
            JsonParser globalParser =
                    new JsonParser(context, ScriptRuntime.getGlobal(context));
            return globalParser.parseValue(json);
        } catch (JsonParser.ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } finally {
            Context.exit();
        }
    }

    /**
     * Intercepts object and array creation so that every object and array made through this
     * context is decorated before being returned.
     */
    private static class CustomContext extends Context {

        public CustomContext(ContextFactory global) {
            super(global);
        }

        @Override
        public Scriptable newObject(Scriptable scope) {
            NativeObject obj = (NativeObject) super.newObject(scope);
            addRunFunction(obj);
            return obj;
        }

        @Override
        public Scriptable newArray(Scriptable scope, Object[] elements) {
            NativeArray array = (NativeArray) super.newArray(scope, elements);
            overrideArrayFind(array);
            return array;
        }

        @Override
        public Scriptable newArray(Scriptable scope, int length) {
            NativeArray array = (NativeArray) super.newArray(scope, length);
            overrideArrayFind(array);
            return array;
        }

        /**
         * `run()` returns its receiver, so `obj.run()` gives `obj`. When called without a
         * receiver, it returns a fresh object whose own `run()` returns `undefined`, keeping
         * chained calls from throwing.
         */
        private void addRunFunction(NativeObject nativeObject) {

            nativeObject.defineProperty("run", new BaseFunction() {

                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {

                    if (thisObj == null || thisObj == Undefined.instance) {
                        return createUndefinedWithRun();
                    }
                    return thisObj;
                }
            }, BaseFunction.DONTENUM);
        }
    }

    private static class UndefinedWithRun extends ScriptableObject {
        static final UndefinedWithRun INSTANCE = new UndefinedWithRun();

        @Override
        public String getClassName() {
            return "UndefinedWithRun";
        }

        @JSFunction
        public Object run() {
            return Undefined.instance;
        }
    }

    /**
     * Null gives null. The JS value is bound as `dateField` and an `AtomicReference` as
     * `millisecs` in a temporary environment, which is released right after the one-line script
     * runs. The script stores `getTime()` as a `Double`, e.g. 86400000.0 becomes `new
     * Date(86400000)`. If nothing was stored, null is returned.
     */
    public static Date getDateFromNativeDate(String server, Object value) {
        if (value == null) return null;
        final AtomicReference<Double> millisecs = new AtomicReference<>();

        JSEnvironment environment = new JSEnvironmentCore.Builder(server)
                .insertJSField("dateField", value)
                .insertJSField("millisecs", millisecs)
                .buildEnvironment();

        String script = "millisecs.set(dateField.getTime());";
        environment.compileScript(script);
        environment.release();

        Double aLong = millisecs.get();
        if (aLong != null) {
            long milliseconds = aLong.longValue();
            return new Date(milliseconds);
        } else {
            return null;
        }
    }


    /**
     * Defines `find` as a non-enumerable own property of the given array object. The call throws
     * `IllegalArgumentException` unless it is made on a `NativeArray` with a function as the first
     * argument.
     */
    public static void overrideArrayFind(NativeArray arrayPrototype) {
        arrayPrototype.defineProperty("find", new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                if (!isValidFindCall(thisObj, args)) {
                    throw new IllegalArgumentException("Invalid arguments for Array.prototype.find");
                }
                NativeArray array = (NativeArray) thisObj;
                Function callback = (Function) args[0];
                return findElement(array, callback, cx, scope);
            }
        }, BaseFunction.DONTENUM);
    }

    private static boolean isValidFindCall(Scriptable thisObj, Object[] args) {
        return thisObj instanceof NativeArray && args.length > 0 && args[0] instanceof Function;
    }

    /**
     * Walks `getIds()` and considers only numeric ids, so named properties on the array are
     * skipped. The callback receives (element, index, array) with the array as `this`. The first
     * element whose result is truthy under `Context.toBoolean` is returned; if none matches, an
     * object with an `undefined`-returning `run()` is returned.
     */
    private static Object findElement(NativeArray array, Function callback, Context cx, Scriptable scope) {
        for (Object id : array.getIds()) {
            if (id instanceof Number) {
                int index = ((Number) id).intValue();
                Object element = ScriptableObject.getProperty(array, index);
                Object result = callback.call(cx, scope, array, new Object[]{element, index, array});
                if (Context.toBoolean(result)) {
                    return element;
                }
            }
        }
        return createUndefinedWithRun();
    }

    /**
     * A new object is built on each call. Its `run` is marked `DONTENUM`, so it stays out of
     * property enumeration.
     */
    private static Scriptable createUndefinedWithRun() {
        NativeObject obj = new NativeObject();
        obj.defineProperty("run", new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return Undefined.instance;
            }
        }, ScriptableObject.DONTENUM);
        return obj;
    }
}
