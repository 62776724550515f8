/*
 * Exposes one event's field values to script code as event.getValueByField(alias). The constructor
 * binds this object as "event" in a fresh environment, sets fieldValues to an empty script object
 * and defines getValueByField there, then releases that environment. Each getValueByField call
 * calls back into updateJSFieldValue, which opens its own environment, writes the resolved value
 * into event.fieldValues[alias] and releases it. The script function then reads that entry.
 */
package com.lanberix.streamline.co_js.wrapper;

import android.text.TextUtils;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.js.JSEnvironmentCore;

public final class JSCoreEventWrapper {
    private static final Logger log = LoggerFactory.getLogger(JSCoreEventWrapper.class);
    private String server;
    private Event event;

    /**
     * Script object filled per alias by updateJSFieldValue; starts as {}.
     */
    public Object fieldValues;
    /**
     * Holds the script function defined in defineGetValueByFieldMethod.
     */
    public Object getValueByField;

    public JSCoreEventWrapper(String server, Event event) {
        this.server = server;
        this.event = event;
        JSEnvironment environment = makeEnvironment();
        initJSFieldsObjects(environment);
        defineGetValueByFieldMethod(environment);
        environment.release();
    }

    private JSEnvironment makeEnvironment() {
        return new JSEnvironmentCore.Builder(server)
                .insertJSField("event", this)
                .buildEnvironment();
    }

    private void initJSFieldsObjects(JSEnvironment environment) {
        String script = "event.fieldValues = {}";
        environment.compileScript(script);
    }

    protected void defineGetValueByFieldMethod(JSEnvironment environment) {
        // Refreshes the entry before reading it, so every call reflects the event's current data.
        String fieldScript =
                "event.getValueByField = function(args)" +
                "{" +
                "   if(arguments.length == 0)" +
                "       return null;" +
                "   event.updateJSFieldValue(arguments[0]);" +
                "   return event.fieldValues[arguments[0]];" +
                "}";
        environment.compileScript(fieldScript);
    }

    /**
     * Takes the first template entry whose name matches case-insensitively and is not a SET. The
     * value is inserted into the script as a raw expression, so getValueForJSScript must yield a
     * script literal. Any exception is logged, and the previous entry is left in place.
     */
    public void updateJSFieldValue(String fieldAlias) {
        JSEnvironment env = null;
        try {
            FlexValue value = null;
            env = makeEnvironment();
            if (event.getTemplate() != null && event.getTemplate().getContent() != null){
                for (FlexBase flex : event.getTemplate().getContent()) {
                    if (flex.getName().equalsIgnoreCase(fieldAlias) && flex.getType() != FlexType.SET) {
                        value = (FlexValue) flex;
                        break;
                    }
                }
            }

            String fieldValue = "null";
            if(value != null)
                fieldValue = value.getValueForJSScript();
            // The fallbacks for id, site and report compare case-sensitively, unlike the template
            // match. For example, "ID" with no template entry resolves to null, not to event.id.
            if((value == null || TextUtils.isEmpty(fieldValue) || fieldValue.equals("null")) && fieldAlias.equals("id"))
                fieldValue =  String.valueOf(event.id);
            if((value == null || TextUtils.isEmpty(fieldValue) || fieldValue.equals("null")) && fieldAlias.equals("site"))
                fieldValue = event.site == null ? "null" : String.valueOf(event.site.getId());
			if((value == null || TextUtils.isEmpty(fieldValue) || fieldValue.equals("null")) && fieldAlias.equals("report"))
		        fieldValue = event.report != null ? String.valueOf(event.report.getId()) : "null";

            // Only the alias is escaped, because it sits inside a single-quoted string. For
            // example, a'b becomes a\'b.
            String script = String.format("event.fieldValues['%s'] = %s;", escapeForScriptString(fieldAlias), fieldValue);
            env.compileScript(script);
        } catch (Exception e) {
            log.toError(e);
        } finally {
            // Release runs even after a failure, so each call leaves no environment open.
            if (env != null)
                env.release();
        }
    }

    private static String escapeForScriptString(String text) {
        String source = String.valueOf(text);
        StringBuilder sb = new StringBuilder(source.length() + 8);
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
