/*
 * Exposes an Event to scripts as the JS object "event". The constructor builds a short-lived
 * environment, sets event.fieldValues to an empty JS object and defines event.getValueByField.
 * That function calls back into updateJSFieldValue to compute a field lazily and then reads the
 * field from fieldValues. updateJSFieldValue looks up a template field by name, falls back to the
 * event's id, site or report, and writes the value through a generated assignment script. Each
 * call builds and releases its own environment.
 */
package com.lanberix.streamline.co_js;

import android.text.TextUtils;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.Report;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.js.JSEnvironmentCore;

import java.util.Iterator;

public final class JSCoreEventWrapper {

    private static final Logger log = LoggerFactory.getLogger(JSCoreEventWrapper.class);

    /**
     * Public so that scripts can assign them; they hold the script objects created by the
     * constructor.
     */
    public Object fieldValues;
    public Object getValueByField;

    private Event event;
    private String server;


    public JSCoreEventWrapper(String host, Event event){
        this.server = host;
        this.event = event;
        JSEnvironment env = makeEnvironment();
        initJSFieldsObjects(env);
        defineGetValueByFieldMethod(env);
        // Released right after setup; each later updateJSFieldValue call creates its own
        // environment bound to this same object.
        env.release();
    }

    private void initJSFieldsObjects(JSEnvironment env) {
        String init = "event.fieldValues = {}";
        env.compileScript(init);
    }

    private JSEnvironment makeEnvironment() {
        return new JSEnvironmentCore.Builder(server).insertJSField("event", this).buildEnvironment();
    }

    /**
     * The generated function ignores its named parameter and reads arguments[0]; called with no
     * argument it returns null.
     */
    protected void defineGetValueByFieldMethod(JSEnvironment env) {
        StringBuilder getValueByField = new StringBuilder();
        getValueByField.append("event.getValueByField = function(args)");
        getValueByField.append("{");
        getValueByField.append("   if(arguments.length == 0)");
        getValueByField.append("       return null;");
        getValueByField.append("   event.updateJSFieldValue(arguments[0]);");
        getValueByField.append("   return event.fieldValues[arguments[0]];");
        getValueByField.append("}");

        env.compileScript(getValueByField.toString());
    }



    public void updateJSFieldValue(String fieldName){
        JSEnvironment env = null;
        try{
            FlexValue fv = null;
            env = makeEnvironment();
            if(event.getTemplate() != null && event.getTemplate().getContent() != null){
                Iterator<FlexBase> elements = event.getTemplate().getContent().iterator();
                while(elements.hasNext()){
                    FlexBase element = elements.next();
                    // The first element whose name matches case-insensitively is used, and SET
                    // elements are skipped.
                    if(element.getName().equalsIgnoreCase(fieldName) && element.getType() != FlexType.SET){
                        fv = (FlexValue)element;
                        break;
                    }
                }
            }

            // The value is inserted into the script as raw JS source, so the text from
            // getValueForJSScript must be a valid expression; "null" becomes JS null.
            String value = fv == null ? "null" : fv.getValueForJSScript();

            // fall back to the event's own properties when the template has no usable value
            if((fv == null || TextUtils.isEmpty(value) || value.equals("null")) && fieldName.equals("id"))
                value = String.valueOf(event.id);

            // Example: for field "site" with no usable template value and a site whose id is 7,
            // the value becomes "7"; a missing site gives "null".
            if((fv == null || TextUtils.isEmpty(value) || value.equals("null")) && fieldName.equals("site")) {
                Site site = event.site;
                value = site == null ? "null" : String.valueOf(site.getId());
            }

            if((fv == null || TextUtils.isEmpty(value) || value.equals("null")) && fieldName.equals("report")) {
                Report report = event.report;
                value = report != null ? String.valueOf(report.getId()) : "null";
            }

            // Example: fieldName "id" with event.id 15 produces event.fieldValues['id'] = 15;
            String script = String.format("event.fieldValues['%s'] = %s;", escapeJSString(fieldName), value);

            env.compileScript(script);
        }
        catch (Exception e){
            // Errors are logged, not rethrown, so the fieldValues entry keeps its earlier content
            // and getValueByField returns that, or undefined.
            log.toError(e);
        }
        finally {
            if(env != null)
                env.release();
        }
    }

    private static String escapeJSString(String s) {
        if (s == null)
            return "null";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c < 0x20 || c == 0x2028 || c == 0x2029)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
