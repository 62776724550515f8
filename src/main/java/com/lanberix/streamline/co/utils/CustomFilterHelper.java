/*
 * Decides whether a custom object instance matches a filter condition string. Groups in
 * parentheses are worked out innermost-first, and each flat group is passed to either the CO2
 * helper or the default helper, chosen by the configured engine. Before any grouping, escaped
 * single quotes and double quotes become placeholder tokens. Each single-quoted literal becomes a
 * numbered token, and its text is kept in a map that every recursion level shares, so brackets or
 * operators inside literals cannot change the grouping. simplifyJS follows the same path but
 * rewrites only groups that contain "js:" and returns text instead of a boolean. The engine is
 * read once from ConfigHelper and cached until reset().
 */
package com.lanberix.streamline.co.utils;

import android.text.TextUtils;

import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.domain.js.JSEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomFilterHelper {
    /**
     * The Java literal is a backslash followed by a quote, so it matches an escaped single quote
     * inside the filter text.
     */
    private static final String ONE_QUOTE_ORIGINAL = "\\'";
    private static final String TWO_QUOTES_ORIGINAL = "\"";
    private static final String OPEN_PARENTHESIS_ORIGINAL = "(";
    private static final String CLOSE_PARENTHESIS_ORIGINAL = ")";
    /**
     * The placeholder tokens must never occur in real filter text, because the reverse step would
     * turn them back into quotes or parentheses.
     */
    private static final String ONE_QUOTE_REPLACEMENT = "%%%##$$";
    private static final String TWO_QUOTES_REPLACEMENT = "$$###%%";
    private static final String OPEN_PARENTHESIS_REPLACEMENT = "~~%%##";
    private static final String CLOSE_PARENTHESIS_REPLACEMENT = "##$$$@@";
    /**
     * The match is non-greedy, so in 'a' = 'b' the literals a and b are captured separately rather
     * than as one span.
     */
    private static final String SINGLE_QUOTES_PATTERN = "'(.*?)'";
    /**
     * A literal token is this prefix plus its map key, for example the prefix followed by 0 for
     * the first literal.
     */
    private static final String SUBSTRINGS_REPLACEMENT_PREFIX = "##%%%$$";
    private static final String JS_PREFIX = "js:";

    /**
     * isExpression only checks whether a group contains any of these entries, anywhere in its
     * text, so their order has no effect.
     */
    private static final String[] OPERATIONS = {
            "!=", "<=", ">=", "ENDSWITH", "IS NOT NULL", "ISNOTNULL", "IS NULL", "ISNULL", "NOTIN",
            "NOTLIKE", "NOTON", "STARTSWITH", "ON", "LIKE", "<", "IN", ">", "=", " IS ", " AND ",
            "^^", "^|", "^OR"
    };

    /**
     * Holds null until the engine is first read; values above 1 select the CO2 helper.
     */
    private static Float coEngine = null;

    /**
     * The next engine-dependent call will read ConfigHelper again.
     */
    public static void reset() {
        coEngine = null;
    }

    public static boolean containsJS(String condition) {
        return isCO2() ? CustomFilterHelperCO2.containsJS(condition)
                : CustomFilterHelperDefault.containsJS(condition);
    }

    public static boolean matchesFilter(String server, CustomObject co, CustomFilter filter,
            CustomFillParameterHolder instance) throws StatusException {
        // A null filter accepts every instance.
        if (filter == null) {
            return true;
        }
        return matchesFilter(server, co, filter.condition, instance);
    }

    public static boolean matchesFilter(String server, CustomObject co, String filterCondition,
            CustomFillParameterHolder instance) throws StatusException {
        // A null or empty condition accepts every instance.
        if (TextUtils.isEmpty(filterCondition)) {
            return true;
        }

        // The same map is passed down every recursion level so that tokens can be turned back into
        // literals wherever they end up.
        Map<Integer, String> substringMap = new HashMap<>();
        String preparedFilter = replaceSubstringsAndQuotes(filterCondition, substringMap).trim();
        String expressionResult = calculateCompositeExpression(server, co, instance, preparedFilter, substringMap);

        // parseBoolean gives false for any text other than "true", ignoring case.
        return Boolean.parseBoolean(expressionResult.trim());
    }

    public static String simplifyJS(String filterCondition, JSEnvironment environment) {
        Map<Integer, String> substringMap = new HashMap<>();
        String preparedFilter = replaceSubstringsAndQuotes(filterCondition, substringMap).trim();
        return simplifyJSForCompositeExpression(preparedFilter, substringMap, environment);
    }

    /**
     * The first call fills the cache; later calls compare the cached value, which is unboxed here.
     */
    private static boolean isCO2() {
        if (coEngine == null) {
            coEngine = ConfigHelper.getCoEngine();
        }

        return coEngine > 1;
    }

    private static String replaceSubstringsAndQuotes(String input, Map<Integer, String> substringMap) {
        // Escaped quotes are masked before literals are extracted, so an escaped quote inside
        // 'it\'s' does not end the literal early.
        String withoutEscapedQuotes = input
                .replace(ONE_QUOTE_ORIGINAL, ONE_QUOTE_REPLACEMENT)
                .replace(TWO_QUOTES_ORIGINAL, TWO_QUOTES_REPLACEMENT);
        return replaceSubstrings(withoutEscapedQuotes, substringMap);
    }

    /**
     * Example: "(a = 1) AND (b = 2)". The group "a = 1" contains "=", so it is evaluated
     * recursively and its text is replaced by "true" or "false". The same happens to the second
     * group. The remaining "true AND false" is restored and passed to the engine helper as one
     * condition.
     */
    private static String calculateCompositeExpression(String server, CustomObject co, CustomFillParameterHolder instance,
            String input, Map<Integer, String> substringMap) throws StatusException {
        String nextExpression = findNextParentheticalExpression(input);
        while (nextExpression != null) {
            // A group without an operator, such as a list of literal tokens after IN, is not
            // evaluated. Its parentheses are masked instead, so the search loop moves on past it.
            if (isExpression(nextExpression)) {
                String result = calculateCompositeExpression(server, co, instance, nextExpression, substringMap);
                // String.replace swaps every identical copy of the group, so repeated identical
                // groups are evaluated only once.
                input = input.replace(OPEN_PARENTHESIS_ORIGINAL + nextExpression + CLOSE_PARENTHESIS_ORIGINAL,
                        result);
            } else {
                input = input.replace(
                        OPEN_PARENTHESIS_ORIGINAL + nextExpression + CLOSE_PARENTHESIS_ORIGINAL,
                        OPEN_PARENTHESIS_REPLACEMENT + nextExpression + CLOSE_PARENTHESIS_REPLACEMENT);
            }
            // The scan starts again from the beginning, and masked parentheses no longer count as
            // '(' or ')'.
            nextExpression = findNextParentheticalExpression(input);
        }

        String reverseOperation = reverseAllReplacingOperations(input, substringMap);
        // A group that has already come down to a bare boolean is returned without building a
        // filter.
        if (reverseOperation.equals("true") || reverseOperation.equals("false")) {
            return reverseOperation;
        }

        boolean result;
        CustomFilter filter = new CustomFilter(reverseOperation);
        if (isCO2()) {
            result = CustomFilterHelperCO2.matchesFilter(server, co, filter, instance);
        } else {
            result = CustomFilterHelperDefault.matchesFilter(server, co, filter, instance);
        }
        return Boolean.toString(result);
    }

    /**
     * Numbering starts at the current map size, so literals added in a later pass get new keys
     * instead of overwriting earlier ones. For example, with keys 0 and 1 present, the next
     * literal gets key 2.
     */
    private static String replaceSubstrings(String input, Map<Integer, String> substringMap) {
        Pattern pattern = Pattern.compile(SINGLE_QUOTES_PATTERN);
        Matcher matcher = pattern.matcher(input);

        int count = substringMap.size();
        String output = input;
        while (matcher.find()) {
            String substring = matcher.group(1);
            String replacement = SUBSTRINGS_REPLACEMENT_PREFIX + count++;
            substringMap.put(count - 1, substring);
            // The matcher scans the original input. Every quoted copy of the same text is replaced
            // on the first hit, so a later duplicate is given a key whose token never appears in
            // the output.
            output = output.replace("'" + substring + "'", replacement);
        }

        return output;
    }

    /**
     * Returns the text between the first '(' and its matching ')', not including them. For
     * example, "x (a (b)) y" gives "a (b)". Returns null when there is no '(' or the brackets do
     * not balance.
     */
    private static String findNextParentheticalExpression(String input) {
        int openIndex = input.indexOf(OPEN_PARENTHESIS_ORIGINAL);
        if (openIndex == -1) {
            return null;
        }

        int closeIndex = findMatchingClosingParenthesisIndex(input, openIndex);
        if (closeIndex == -1) {
            return null;
        }

        return input.substring(openIndex + 1, closeIndex);
    }

    private static int findMatchingClosingParenthesisIndex(String input, int openIndex) {
        // This is a depth counter that starts at 1 for the opening parenthesis; the match is the
        // ')' that brings it back to 0.
        int count = 1;
        for (int i = openIndex + 1; i < input.length(); i++) {
            if (input.charAt(i) == '(') {
                count++;
            } else if (input.charAt(i) == ')') {
                count--;
                if (count == 0) {
                    return i;
                }
            }
        }
        // Unbalanced input returns -1, which makes the caller stop grouping and pass the rest of
        // the text on as it is.
        return -1;
    }

    private static boolean isExpression(String expression) {
        for (String operation : OPERATIONS) {
            if (expression.contains(operation)) {
                return true;
            }
        }
        return false;
    }

    private static String reverseAllReplacingOperations(String input, Map<Integer, String> substringMap) {
        // Literal tokens are restored before the brackets and quotes are unmasked.
        return reverseReplacingOperation(input, substringMap)
                .replace(OPEN_PARENTHESIS_REPLACEMENT, OPEN_PARENTHESIS_ORIGINAL)
                .replace(CLOSE_PARENTHESIS_REPLACEMENT, CLOSE_PARENTHESIS_ORIGINAL)
                .replace(ONE_QUOTE_REPLACEMENT, ONE_QUOTE_ORIGINAL)
                .replace(TWO_QUOTES_REPLACEMENT, TWO_QUOTES_ORIGINAL);
    }

    private static String reverseReplacingOperation(String input, Map<Integer, String> substringMap) {
        String output = input;
        // Keys are replaced from highest to lowest, so token 10 is restored before token 1.
        // Otherwise the token for 1 would match the start of the token for 10 and leave a stray
        // "0" behind.
        for (Map.Entry<Integer, String> entry : new TreeMap<>(substringMap).descendingMap().entrySet()) {
            String substring = entry.getValue();
            String replacement = SUBSTRINGS_REPLACEMENT_PREFIX + entry.getKey();
            output = output.replace(replacement, "'" + substring + "'");
        }

        return output;
    }

    private static String simplifyJSForCompositeExpression(String input, Map<Integer, String> substringMap,
                                                     JSEnvironment environment) {
        String nextExpression = findNextParentheticalExpression(input);
        while (nextExpression != null) {
            // Only groups that contain "js:" and also an operator are simplified; every other
            // group is masked and left unchanged.
            if (nextExpression.contains(JS_PREFIX) && isExpression(nextExpression)) {
                String result = simplifyJSForCompositeExpression(nextExpression, substringMap, environment);
                // The helper returns plain text with real quotes, so it is prepared again and its
                // new literals get keys after the existing ones. It is then wrapped in masked
                // parentheses so the loop does not process it again.
                String preparedResult = replaceSubstringsAndQuotes(result, substringMap);
                input = input.replace(
                        OPEN_PARENTHESIS_ORIGINAL + nextExpression + CLOSE_PARENTHESIS_ORIGINAL,
                        OPEN_PARENTHESIS_REPLACEMENT + preparedResult + CLOSE_PARENTHESIS_REPLACEMENT);
            } else {
                input = input.replace(
                        OPEN_PARENTHESIS_ORIGINAL + nextExpression + CLOSE_PARENTHESIS_ORIGINAL,
                        OPEN_PARENTHESIS_REPLACEMENT + nextExpression + CLOSE_PARENTHESIS_REPLACEMENT);
            }
            nextExpression = findNextParentheticalExpression(input);
        }

        String reverseOperation = reverseAllReplacingOperations(input, substringMap);
        // The fully restored text is simplified as a whole by the engine helper.
        return isCO2() ? CustomFilterHelperCO2.simplifyJS(reverseOperation, environment)
                : CustomFilterHelperDefault.simplifyJS(reverseOperation, environment);
    }
}
