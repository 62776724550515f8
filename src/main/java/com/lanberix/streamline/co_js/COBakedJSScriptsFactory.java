/*
 * Builds one-statement JavaScript snippets that push a flag or value onto the script variables
 * `field` or `view`, or that declare an array variable. For the setter snippets, the condition
 * script is run once, at build time, through `JSEnvironmentHelper.compileScriptSafe` against the
 * given environment. Its outcome is baked in as a literal `true` or `false`, so the returned
 * snippet no longer depends on the condition. Attachment lists become a JS array declaration of
 * single-quoted, escaped strings.
 */
package com.lanberix.streamline.co_js;

import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.domain.js.JSEnvironment;

import org.mozilla.javascript.ScriptRuntime;

import java.util.List;

/**
 * Class is used to make ready to using scripts for {@code JSEnvironment}s
 */
public class COBakedJSScriptsFactory {

    public static String getDefaultValueScript(String defValueScript) {
        // Unlike the setters below, the default-value script is not evaluated here; it is inlined
        // as an argument expression after one trailing semicolon is stripped. For example, "a+1;"
        // gives "field.useDefaultAsValue(a+1);".
        return "field.useDefaultAsValue(" + analyzeLastSymbol(defValueScript) + ");";
    }

    public static String getCustomViewVisibilityScript(JSEnvironment environment, String visibilityScript) {
        return "view.setVisible(" + calculate(environment, visibilityScript) + ");";
    }

    private static String calculate(JSEnvironment environment, String script) {
        // The baked literal depends only on the boolean `compileScriptSafe` returns; the rule for
        // when that is true lives in that helper.
        return JSEnvironmentHelper.compileScriptSafe(environment, script) ? "true" : "false";
    }

    public static String getFieldRequiredScript(JSEnvironment environment, String requiredScript) {
        return getFieldRequiredScript(environment, requiredScript, CO_JSNamesHolder.FIELD_NAME_FIELD);
    }

    public static String getFieldRequiredScript(JSEnvironment environment, String requiredScript, String fieldVariable) {
        return fieldVariable + ".setRequired(" + calculate(environment, requiredScript) + ");";
    }

    public static String getFieldReadOnlyScript(JSEnvironment environment, String readOnlyScript) {
        return "field.setLocked(" + calculate(environment, readOnlyScript) + ");";
    }

    public static String getFieldHiddenScript(JSEnvironment environment, String hiddenScript) {
        return "field.setHidden(" + calculate(environment, hiddenScript) + ");";
    }

    /**
     * Removes at most one trailing ';' ("x;;" keeps "x;"). An empty string makes `charAt(-1)`
     * throw `StringIndexOutOfBoundsException`.
     */
    private static String analyzeLastSymbol(String script) {
        StringBuilder stringBuilder = new StringBuilder(script);
        int lastSymbolIndex = stringBuilder.length() - 1;
        if (stringBuilder.charAt(lastSymbolIndex) == ';') {
            stringBuilder.deleteCharAt(lastSymbolIndex);
        }
        return stringBuilder.toString();
    }

    public static String prepareScriptForAttachmentsValue(String varName, List<String> attachments) {
        final StringBuilder builder = new StringBuilder();
        // The result carries no trailing semicolon. A null list yields "var x = []", and ["a",
        // "b'c"] yields "var x = ['a','b\'c']", because `escapeString` escapes the single quote
        // used as the delimiter.
        builder.append("var ").append(varName).append(" = [");

        if (attachments != null) {
            for (int i = 0; i < attachments.size(); i++) {
                builder.append("'");
                // `String.valueOf` turns a null element into the text "null" rather than failing.
                builder.append(ScriptRuntime.escapeString(String.valueOf(attachments.get(i)), '\''));
                builder.append("'");
                // A comma is added only between elements, never after the last one.
                if (i < (attachments.size() - 1)) {
                    builder.append(",");
                }
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
