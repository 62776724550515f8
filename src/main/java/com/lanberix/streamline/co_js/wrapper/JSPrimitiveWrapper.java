package com.lanberix.streamline.co_js.wrapper;

import com.lanberix.streamline.co_js.JSEnvironmentUtils;

import org.mozilla.javascript.Undefined;

/**
 * Out-holder a script writes one result into (e.g. "resultText.setStringValue(a + 1)"), read back
 * on the Java side after the script has run. Values are converted from their JS form; a JS null or
 * undefined leaves null.
 */
public class JSPrimitiveWrapper {

    private String stringValue;
    private Integer intValue;
    private Boolean boolValue;
    private Float floatValue;

    private static boolean isEmpty(Object value) {
        return value == null || value instanceof Undefined;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(Object value) {
        stringValue = isEmpty(value) ? null : JSEnvironmentUtils.jsToJava(value, String.class);
    }

    public Integer getIntValue() {
        return intValue;
    }

    public void setIntValue(Object value) {
        intValue = isEmpty(value) ? null : JSEnvironmentUtils.jsToJava(value, Integer.class);
    }

    public Boolean getBoolValue() {
        return boolValue;
    }

    public void setBoolValue(Object value) {
        boolValue = isEmpty(value) ? null : JSEnvironmentUtils.jsToJava(value, Boolean.class);
    }

    public Float getFloatValue() {
        return floatValue;
    }

    public void setFloatValue(Object value) {
        floatValue = isEmpty(value) ? null : JSEnvironmentUtils.jsToJava(value, Float.class);
    }
}
