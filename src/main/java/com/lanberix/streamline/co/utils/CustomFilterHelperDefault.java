/*
 * Evaluates filter condition strings against the field values of a custom object. matchesFilter
 * splits the condition on the boolean operators ^^, ^| and ^OR. It then replaces each comparison
 * token with "true" or "false" by resolving the field alias on the object and dispatching on the
 * field type to an OperationCommander method. Finally it reorders the tokens to postfix with
 * BooleanReversePolishNotationCalculator and folds them on a Boolean stack. Right-hand values
 * prefixed "js:" run as scripts in the JSEnvironment of a JSEnvironmentHolder, and each result
 * comes back through a wrapper object bound under a fixed name such as resultText. simplifyJS uses
 * the same tokenizing to replace only the script values with their results and rejoin the text.
 * Many comparisons whose values cannot be parsed resolve to "true", so they do not exclude the
 * object.
 */
package com.lanberix.streamline.co.utils;

import android.text.TextUtils;

import androidx.collection.SparseArrayCompat;

import com.google.gson.JsonSyntaxException;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.field.CFArray;
import com.lanberix.streamline.co_core.field.CFArrayType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.JSEnvironmentUtils;
import com.lanberix.streamline.co_js.wrapper.JSPrimitiveWrapper;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.DateUtils;
import com.lanberix.streamline.utils.filters_uri.BooleanReversePolishNotationCalculator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class CustomFilterHelperDefault {

    /**
     * Used by OperationCommander to log JSON and date parse errors; nothing else in this class
     * logs.
     */
    static final Logger log = LoggerFactory.getLogger(CustomFilterHelperDefault.class);
    /**
     * Marks a value as a script; its three characters are what every substring(3) call below
     * strips before running the rest.
     */
    private static final String JS_PREFIX = "js:";

    /**
     * Each operator is quoted because ^ and | are regex metacharacters. calculateOperation
     * evaluates ^^ as AND, and ^| and ^OR as OR. The same pattern is the split pattern for both
     * matchesFilter and simplifyJS.
     */
    public static final String BOOL_OPERATION_PATTERN = Pattern.quote("^^") + "|" + Pattern.quote("^|")
            + "|" + Pattern.quote("^OR");
    private static final String BRACES_PATTERN_CONST = "\\{.*\\}";
    /**
     * Matches a [ ... ] span anywhere in a right-hand value; parseAndCalcRightValues uses it to
     * decide that the value is a list.
     */
    private static final String BRACKETS_PATTERN_CONST = "\\[.*\\]";

    /**
     * Each of these contains a simple operator as a substring: != holds =, <= and >= hold < and >,
     * NOTIN holds IN, NOTON holds ON, and NOTLIKE holds LIKE. Callers therefore try this pattern
     * before SIMPLE_PATTERN; otherwise "a!=1" would split on = and leave "a!" as the alias.
     */
    private static final String COMPOSITE_OPERAND_PATTERN = Pattern.quote("!=")
            + "|" + Pattern.quote("<=")
            + "|" + Pattern.quote(">=")
            + "|" + Pattern.quote("ENDSWITH")
            + "|" + Pattern.quote("ISNOTNULL")
            + "|" + Pattern.quote("ISNULL")
            + "|" + Pattern.quote("NOTIN")
            + "|" + Pattern.quote("NOTLIKE")
            + "|" + Pattern.quote("NOTON")
            + "|" + Pattern.quote("STARTSWITH");
    /**
     * Tried only when no composite operator is found. A match takes the leftmost occurrence of any
     * alternative in the token, including one inside the alias: in "CONTACT=5" the ON at index 1
     * is found before the =.
     */
    private static final String SIMPLE_OPERAND_PATTERN = Pattern.quote("ON")
            + "|" + Pattern.quote("LIKE")
            + "|" + Pattern.quote("<")
            + "|" + Pattern.quote("IN")
            + "|" + Pattern.quote(">")
            + "|" + Pattern.quote("=");

    /**
     * Precompiled once for calculateBoolTokens; Pattern instances are immutable and may be shared
     * between threads.
     */
    private static final Pattern BOOL_PATTERN = Pattern.compile(BOOL_OPERATION_PATTERN);
    private static final Pattern COMPOSITE_PATTERN = Pattern.compile(COMPOSITE_OPERAND_PATTERN);
    private static final Pattern SIMPLE_PATTERN = Pattern.compile(SIMPLE_OPERAND_PATTERN);
    private static final Pattern BRACES_PATTERN = Pattern.compile(BRACES_PATTERN_CONST);

    /**
     * True when the prefix appears anywhere in the condition, not only at the start of a value;
     * null and empty text give false.
     */
    public static boolean containsJS(String condition) {
        if (TextUtils.isEmpty(condition)) return false;
        return condition.contains(JS_PREFIX);
    }

    /**
     * A null filter or an empty condition matches every object. Otherwise the steps run in a fixed
     * order: split, per-token evaluation, conversion to postfix, then stack evaluation. A
     * StatusException from a field type that filters reject propagates to the caller. Example:
     * with integer fields a=1 and b=5, "{a=1}^^b>2" splits into "{a=1}", "^^", "b>2", and
     * evaluation turns that into "true", "^^", "true" before conversion.
     */
    public static boolean matchesFilter(String server, CustomObject co, CustomFilter filter, CustomFillParameterHolder instance) throws StatusException {
        if (filter == null || TextUtils.isEmpty(filter.condition)) return true;
        ArrayList<String> tokens = separateExp(filter);
        ArrayList<String> tokensBool = calculateBoolTokens(server, tokens, instance, co);
        ArrayList<String> polishTokens = BooleanReversePolishNotationCalculator.convertToPostfixNotation(tokensBool);
        return calculate(polishTokens);
    }

    /**
     * Reads only the condition text; the filter must be non-null, which matchesFilter checks
     * first.
     */
    private static ArrayList<String> separateExp(CustomFilter filter) {
        return separateExpressionOnToken(filter.condition, BOOL_OPERATION_PATTERN);
    }

    /**
     * Splits the expression into the parts between the operations matched by the pattern
     * and the operations themselves, ordered by their position in the expression.
     *
     * @param exp     - expression to split
     * @param pattern - regular expression of the separating operations
     * @return operands and operations in the order they appear
     */
    public static ArrayList<String> separateExpressionOnToken(String exp, final String pattern) {
        // SparseArrayCompat keeps its keys sorted. Keying each piece by its start index and
        // reading valueAt in index order therefore restores the left-to-right order of the
        // expression.
        SparseArrayCompat<String> allTokens = new SparseArrayCompat<>();
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(exp);
        // split drops trailing empty pieces but keeps a leading empty piece when the expression
        // starts with an operator. That piece is keyed at index 0 and is then overwritten by the
        // operator stored at the same index.
        List<String> tokens = Arrays.asList(p.split(exp));
        // groupCount is the number of capturing groups, which is zero for these quoted patterns,
        // so it only sets the initial capacity.
        List<String> operations = new ArrayList<>(m.groupCount());
        while (m.find()) {
            operations.add(m.group());
        }
        // Operands are stored before operations, so where two keys collide the operation wins.
        // Example: "a=1^^b=2" puts a=1 at 0, b=2 at 5 and ^^ at 3, and reads back as a=1, ^^, b=2.
        addTokenWithPositionToMap(allTokens, exp, tokens);
        addTokenWithPositionToMap(allTokens, exp, operations);
        ArrayList<String> res = new ArrayList<>(allTokens.size());
        for (int i = 0; i < allTokens.size(); i++) {
            res.add(allTokens.valueAt(i));
        }
        return res;
    }

    /**
     * Each piece is searched for from just past the previous match, so repeated identical pieces
     * map to successive positions: in "x^^x" the second x is found at 3, not 0. Advancing by at
     * least one keeps an empty piece from being found at the same index again. A piece that is not
     * found resets the search to the start of the string.
     */
    private static void addTokenWithPositionToMap(SparseArrayCompat<String> mapTokens, String exp, List<String> tokens) {
        int pos = 0;
        for (int i = 0; i < tokens.size(); i++) {
            int found = exp.indexOf(tokens.get(i), pos);
            if (found > -1) {
                mapTokens.put(found, tokens.get(i));
            }
            pos = found > -1 ? found + Math.max(tokens.get(i).length(), 1) : 0;
        }
    }

    /**
     * Works on a shallow copy, so the caller's list is not changed. Each comparison token is
     * replaced in place by the string result of parseAndCalcExpression. Operator tokens and tokens
     * with no recognized operator are left as they are. An unchanged token later reaches
     * getBoolByToken and counts as false unless it reads as true.
     */
    private static ArrayList<String> calculateBoolTokens(String server, ArrayList<String> tokens, CustomFillParameterHolder instance,
                                                         CustomObject co) throws StatusException {
        ArrayList<String> calcToken = (ArrayList<String>) tokens.clone();
        for (int i = 0; i < calcToken.size(); i++) {
            String x = calcToken.get(i);
            Matcher m = BOOL_PATTERN.matcher(x);
            // Operator tokens match BOOL_PATTERN themselves and are skipped here.
            if (!m.find()) {
                // Each pass removes one brace from each end, so "{{a=1}}" becomes "a=1". The loop
                // stops once the text no longer both starts and ends with a brace, including when
                // it becomes empty.
                while (calcToken.get(i).startsWith("{") && calcToken.get(i).endsWith("}")) {
                    calcToken.set(i, calcToken.get(i).substring(1, calcToken.get(i).length() - 1));
                }
                // The operator is searched for in the token as it was before stripping. Braces are
                // not part of any operator, so the group found is the same one the stripped token
                // contains.
                m = COMPOSITE_PATTERN.matcher(x);
                if (m.find()) {
                    parseAndCalcExpression(server, co, instance, calcToken, COMPOSITE_PATTERN, i, m.group());
                } else {
                    m = SIMPLE_PATTERN.matcher(x);
                    if (m.find()) {
                        parseAndCalcExpression(server, co, instance, calcToken, SIMPLE_PATTERN, i, m.group());
                    }
                }
            }
        }
        return calcToken;
    }

    /**
     * Splits the token once on the operator pattern, so any text after the first operator stays in
     * the right side. Right values, including an IN or NOTIN script, are computed before the alias
     * lookup. An alias missing from the object turns the token into "true", so that comparison
     * does not exclude the object. The holder is released on both paths, and the finally block
     * covers a StatusException from calculateExpression.
     */
    private static void parseAndCalcExpression(String server, CustomObject co, CustomFillParameterHolder instance, ArrayList<String> calcToken, Pattern operatPattern, int i, String s) throws StatusException {
        // A new holder for each comparison token; every js: value in this token, on either side,
        // uses its environment.
        JSEnvironmentHolder holder = new JSEnvironmentHolder(server, co, instance);
        List<String> operands = new ArrayList<>(Arrays.asList(operatPattern.split(calcToken.get(i), 2)));
        List<String> arrRightValue = parseAndCalcRightValues(s, holder, operands);

        CField field = findCFieldByAlias(operands.get(0), co);
        if (field == null) {
            calcToken.set(i, "true");
            holder.release();
            return;
        }

        String expression;
        try {
            // The left side is the field's current value, wrapped as a one-element list.
            List<String> arrLeftValue = getOperandValues(field, instance);
            expression = OperationCommander.calculateExpression(holder, field, arrLeftValue, arrRightValue, s);
        } finally {
            holder.release();
        }
        calcToken.set(i, expression);
    }

    /**
     * Returns an empty list when filtering leaves a single operand; otherwise it returns one or
     * more trimmed strings from the right side. Examples: "a IN [1, 2 ,3]" gives "1", "2", "3";
     * "a=js:x" keeps "js:x" unevaluated for the type handler to run; "a=5" gives "5".
     */
    private static List<String> parseAndCalcRightValues(String s, JSEnvironmentHolder holder, List<String> operands) {
        // The caller passes a mutable copy, which is filtered with COPredicates.NOT_EMPTY_STRINGS
        // before the operands are counted.
        CollectionUtils.filter(operands, COPredicates.NOT_EMPTY_STRINGS);
        Pattern p = Pattern.compile(BRACKETS_PATTERN_CONST);
        List<String> arrRightValue = new ArrayList<>(2);
        if (operands.size() > 1) {
            String operand = operands.get(1).trim();
            // For IN and NOTIN, a JS right side is first evaluated to a JSON array string. It then
            // takes the bracket branch below instead of being kept as a single "js:" value.
            if (operand.startsWith(JS_PREFIX) && (s.equals("IN") || s.equals("NOTIN"))) {
                operand = calcJSArray(holder.getEnvironment(), operand);
            }
            if (operand.startsWith(JS_PREFIX)) {
                arrRightValue.add(operand);
            } else {
                Matcher m = p.matcher(operand);
                if (m.find()) {
                    // Every [ and ] character is removed, not only the outer pair, and the rest is
                    // split on commas and the spaces around them. "[]" yields one empty string
                    // rather than an empty list. The fixed-size list from Arrays.asList still
                    // supports the set calls made later by the enum handlers.
                    arrRightValue = Arrays.asList(operand.replaceAll("\\[|\\]", "").split("\\s*,\\s*"));
                }
            }

            // Reached for a plain value; for "a = 5" the list becomes "5".
            if (arrRightValue.isEmpty()) {
                arrRightValue.add(operand.trim());
            }
        }
        return arrRightValue;
    }

    /**
     * Runs the script after "js:" as an array expression and returns its JSON text, which
     * parseAndCalcRightValues then splits as a bracketed list. The wrapper is preset to "[]" and
     * bound as resultArr before the script runs. An empty result becomes "[]", and a scalar result
     * is wrapped, so a script giving 5 returns "[5]". Strings keep their JSON quotes: ["A","B"]
     * yields the items "A" and "B" with the quote marks still on them. CalcEnumStrValue and
     * CalcEnumNumValue strip those quotes; CalcTextValue does not.
     */
    private static String calcJSArray(JSEnvironment environment, String operand) {
        final JSPrimitiveWrapper result = new JSPrimitiveWrapper();
        result.setStringValue("[]");
        environment.changeFieldOnRuntime("resultArr", result);

        String parseString;
        if (!operand.isEmpty()) {
            // substring(3) removes the three-character prefix, and a trailing semicolon is cut
            // too, so the expression sits directly before the semicolon of the generated script.
            if (operand.endsWith(";")) {
                parseString = operand.substring(3, operand.length() - 1);
            } else {
                parseString = operand.substring(3);
            }
            final String script = String.format("var arr = %s; resultArr.setStringValue(JSON.stringify(arr));", parseString);
            environment.compileScript(script);
            String resultValue = result.getStringValue();
            if (TextUtils.isEmpty(resultValue)) {
                return "[]";
            } else if (!resultValue.startsWith("[")) {
                return String.format("[%s]", resultValue);
            } else {
                return resultValue;
            }
        } else {
            return "[]";
        }
    }

    /**
     * The split leaves spaces around the alias, as in "a " from "a = 1", so it is trimmed before
     * lookup. The caller treats a null result as a pass.
     */
    private static CField findCFieldByAlias(String alias, CustomObject co) {
        return co.getCopyCustomFieldBy(alias.trim());
    }

    /**
     * COFieldHelper applies any dynamic value to the field before it is read. A null value becomes
     * "", so the list has exactly one element.
     */
    private static List<String> getOperandValues(CField field, CustomFillParameterHolder instance) {
        List<String> operandValue = new ArrayList<>(1);
        COFieldHelper.findAndApplyDynamic(field, instance);
        operandValue.add(field.getValue() == null ? "" : field.getValue());
        return operandValue;
    }

    /**
     * Evaluates a postfix list with a Boolean stack. Each operator pops the top two values and
     * pushes its result, every other token is pushed through getBoolByToken, and the final pop is
     * the answer. Example: "true", "false", "^|" pushes true and false, then ^| pops both and
     * pushes true. An empty list, or an operator with fewer than two values below it, makes pop
     * throw EmptyStackException.
     */
    public static boolean calculate(ArrayList<String> polish) {
        Stack<Boolean> polishStack = new Stack<>();
        for (String token : polish) {
            if (isTokenOperation(token)) {
                Boolean op2 = polishStack.pop();
                Boolean op1 = polishStack.pop();
                Boolean res = calculateOperation(token, op2, op1);
                polishStack.push(res);
            } else {
                polishStack.push(getBoolByToken(token));
            }
        }
        return polishStack.pop();
    }

    /**
     * Operand order has no effect because AND and OR are commutative. calculate passes only the
     * three tokens isTokenOperation accepts, so the final false is not reached from there.
     */
    private static Boolean calculateOperation(String operation, Boolean op2, Boolean op1) {
        if (operation.equals("^^")) {
            return op2 && op1;
        }
        if (operation.equals("^|") || operation.equals("^OR")) {
            return op2 || op1;
        }
        return false;
    }

    /**
     * Accepts exactly "1", "true" in any case after trimming, or "(true)". Every other token is
     * false, including "0", "(false)" and a token left unevaluated. The non-short-circuit | runs
     * all three tests.
     */
    private static Boolean getBoolByToken(String value) {
        return (value.equals("1")) | Boolean.parseBoolean(value.trim()) | value.trim().equals("(true)");
    }

    /**
     * Must list the same operators as BOOL_OPERATION_PATTERN; otherwise an operator token would be
     * pushed as a value and read as false.
     */
    private static boolean isTokenOperation(String token) {
        return token.equals("^^")
                || token.equals("^|")
                || token.equals("^OR");
    }

    /**
     * Rewrites a condition so that js: right-hand values are replaced by their script results and
     * the rest stays as text. Null or empty input gives "", and a condition with no js: is
     * returned unchanged. The tokens are rejoined with no separator, which rebuilds the text
     * because the operator tokens stay in the list. Example: "{a = js:1}" loses its braces and the
     * space before the value, and comes back as "a =" followed by the script's text result.
     */
    public static String simplifyJS(String filterCondition, JSEnvironment environment) {
        if (filterCondition == null || filterCondition.length() == 0) {
            return "";
        }
        if (!filterCondition.contains(JS_PREFIX)) return filterCondition;
        ArrayList<String> tokens = separateExpressionOnToken(filterCondition, BOOL_OPERATION_PATTERN);
        // Wraps the caller's environment so the shared right-value parsing can evaluate scripts in
        // it.
        JSEnvironmentHolder environmentHolder = new JSEnvironmentHolder(environment);
        ArrayList<String> calcToken = calculateJSExpressionsInTokens(tokens, environmentHolder);
        return StringUtils.join(calcToken, "");
    }

    /**
     * Follows the same steps as calculateBoolTokens, but skips tokens without js: and looks for
     * the operator in the brace-stripped token. It compiles patterns equal to the static ones.
     */
    private static ArrayList<String> calculateJSExpressionsInTokens(ArrayList<String> tokens, JSEnvironmentHolder holder) {
        ArrayList<String> calcToken = (ArrayList<String>) tokens.clone();
        Pattern boolPattern = Pattern.compile(BOOL_OPERATION_PATTERN);
        Pattern compositePattern = Pattern.compile(COMPOSITE_OPERAND_PATTERN);
        Pattern simplePattern = Pattern.compile(SIMPLE_OPERAND_PATTERN);

        for (int i = 0; i < calcToken.size(); i++) {
            String x = calcToken.get(i);
            // Tokens without a script, every operator token among them, are kept as they are.
            if (!x.contains(JS_PREFIX)) continue;

            Matcher m = boolPattern.matcher(x);
            if (!m.find()) {
                // The braces are stripped from the token itself, so they are missing from the
                // rejoined result.
                while (calcToken.get(i).startsWith("{") && calcToken.get(i).endsWith("}")) {
                    calcToken.set(i, calcToken.get(i).substring(1, calcToken.get(i).length() - 1));
                }
                m = compositePattern.matcher(calcToken.get(i));
                if (m.find()) {
                    parseAndCalcJSExpression(holder, calcToken, compositePattern, i, m.group());
                } else {
                    m = simplePattern.matcher(calcToken.get(i));
                    if (m.find()) {
                        parseAndCalcJSExpression(holder, calcToken, simplePattern, i, m.group());
                    }
                }
            }
        }
        return calcToken;
    }

    /**
     * Rebuilds the comparison as alias, operator and right side. Two or more values are
     * comma-joined inside brackets, while a single value is written bare, so "a IN js:[5]" becomes
     * "a IN5". Each value containing js: goes through parseJSTextWithNull. StringBuilder appends a
     * null result as the text "null", which the IN and NOTIN handlers compare against literally.
     */
    private static void parseAndCalcJSExpression(JSEnvironmentHolder holder, ArrayList<String> calcToken, Pattern operatPattern, int i, String s) {
        List<String> operands = new ArrayList<>(Arrays.asList(operatPattern.split(calcToken.get(i), 2)));
        List<String> arrRightValue = parseAndCalcRightValues(s, holder, operands);

        StringBuilder sb = new StringBuilder();
        sb.append(operands.get(0)).append(s);
        if (arrRightValue.size() > 1) {
            sb.append("[");
        }
        for (int j = 0; j < arrRightValue.size(); j++) {
            if (!arrRightValue.get(j).contains(JS_PREFIX)) {
                sb.append(arrRightValue.get(j));
            } else {
                sb.append(OperationCommander.parseJSTextWithNull(holder.getEnvironment(), arrRightValue.get(j)));
            }
            if (j + 1 < arrRightValue.size()) {
                sb.append(",");
            }
        }
        if (arrRightValue.size() > 1) {
            sb.append("]");
        }
        calcToken.set(i, sb.toString());
    }

    /**
     * Type-specific comparisons. Each method receives the left values, which hold the field value,
     * and the right values, which are parsed constants or js: scripts. Scripts are resolved
     * through the holder's environment, and the answer comes back as the text "true" or "false",
     * which the caller puts back into the token list.
     */
    public static class OperationCommander {

        /**
         * ISNULL and ISNOTNULL are answered from field.isEmpty() for every type, before the type
         * switch. Through this method the ISNULL branches of the per-type methods, and the RTL
         * exception for those operators, are therefore not reached. AUTONUMBER uses integer rules
         * only when its typed value is non-empty integer text, and text rules otherwise. Types
         * missing from the switch yield "true".
         */
        static String calculateExpression(JSEnvironmentHolder holder, final CField field, List<String> leftValues, List<String> rightValues, String s) throws StatusException {
            final boolean emptyField = field.isEmpty();

            switch (s) {
                case "ISNULL":
                    return Boolean.toString(emptyField);
                case "ISNOTNULL":
                    return Boolean.toString(!emptyField);
            }
            switch (field.getType()) {
                case INTEGER:
                case REFERENCE:
                case PRIMARY_KEY:
                    return CalcIntValue(holder, leftValues, rightValues, s);
                case AUTONUMBER:
                    if (!emptyField && com.lanberix.streamline.utils.StringUtils.isInteger(field.getValueBySpecifyType().toString())) {
                        return CalcIntValue(holder, leftValues, rightValues, s);
                    } else {
                        return CalcTextValue(holder, leftValues, rightValues, s);
                    }
                case TEXT:
                    return CalcTextValue(holder, leftValues, rightValues, s);
                case BOOLEAN:
                    return CalcBoolValue(holder, leftValues, rightValues, s);
                case DATETIME:
                    return CalcDateValue(holder, leftValues, rightValues, s);
                case FLOAT:
                    return CalcFloatValue(holder, leftValues, rightValues, s);
                case ENUM:
                    // ENUM fields are cast to CFArray. A subtype other than INT_VALUE or
                    // STRING_VALUE has no return here and falls through into the REFERENCE_TO_LIST
                    // case.
                    CFArrayType arrayType = ((CFArray) field).getSubType();
                    if (arrayType == CFArrayType.INT_VALUE) {
                        return CalcEnumNumValue(holder, leftValues, rightValues, s);
                    } else if (arrayType == CFArrayType.STRING_VALUE) {
                        return CalcEnumStrValue(leftValues, rightValues, s);
                    }
                case REFERENCE_TO_LIST:
                    return CalcRTLValue(holder, leftValues, rightValues, s);
                case JOURNAL:
                    // These types are rejected with a StatusException, which propagates out of
                    // matchesFilter.
                    throw new StatusException("Not support JOURNAL in filters");
                case DATA_TEMPLATE:
                    throw new StatusException("Not support DATA_TEMPLATE in filters");
                case DATA_VISUAL:
                    throw new StatusException("Not support DATA_VISUAL in filters");
                case UNKNOWN:
                    throw new StatusException("Not support UNKNOWN in filters");
            }
            return Boolean.toString(true);
        }

        /**
         * Only true or false in any case, or a script, parse. Anything else, including the "" of
         * an empty field, becomes null and makes the comparison pass. Only = and != compare:
         * "TRUE" = "true" gives "true". Both lists must be non-empty, because their first elements
         * are read unconditionally.
         */
        public static String CalcBoolValue(JSEnvironmentHolder holder, List<String> leftValues, List<String> rightValues, String s) {
            Boolean leftValue = parseBooleanWithNull(holder, leftValues.get(0));
            Boolean rightValue = parseBooleanWithNull(holder, rightValues.get(0));
            if (leftValue == null || rightValue == null) return Boolean.toString(true);
            switch (s) {
                case "=":
                    return Boolean.toString(leftValue.equals(rightValue));
                case "!=":
                    return Boolean.toString(!leftValue.equals(rightValue));
                default:
                    return Boolean.toString(true);
            }
        }

        /**
         * Every comparison operator gives "false" when either list is empty. For =, an unparseable
         * left value equals only an unparseable right value, so "" = "abc" is "true"; != is the
         * inverse of that. The ordered comparisons give "false" when either side fails to parse,
         * as in "2.5" > 1. STARTSWITH, ENDSWITH and NOTLIKE return "true".
         */
        public static String CalcIntValue(JSEnvironmentHolder holder, List<String> leftValues, List<String> rightValues, String s) {
            switch (s) {
                case "=":
                    if (rightValues.isEmpty() || leftValues.isEmpty()) return Boolean.toString(false);
                    Integer leftValue = parseIntWithNull(holder, leftValues.get(0));
                    Integer rightValue = parseIntWithNull(holder, rightValues.get(0));
                    if (leftValue == null)
                        return Boolean.toString(rightValue == null);
                    return Boolean.toString(leftValue.equals(rightValue));
                case "!=":
                    if (rightValues.isEmpty() || leftValues.isEmpty()) return Boolean.toString(false);

                    leftValue = parseIntWithNull(holder, leftValues.get(0));
                    rightValue = parseIntWithNull(holder, rightValues.get(0));
                    if (leftValue == null)
                        return Boolean.toString(rightValue != null);
                    return Boolean.toString(!leftValue.equals(rightValue));
                case ">":
                    if (rightValues.isEmpty() || leftValues.isEmpty()) return Boolean.toString(false);

                    leftValue = parseIntWithNull(holder, leftValues.get(0));
                    rightValue = parseIntWithNull(holder, rightValues.get(0));
                    if (leftValue == null || rightValue == null)
                        return Boolean.toString(false);
                    return Boolean.toString(leftValue > rightValue);
                case "<":
                    if (rightValues.isEmpty() || leftValues.isEmpty()) return Boolean.toString(false);

                    leftValue = parseIntWithNull(holder, leftValues.get(0));
                    rightValue = parseIntWithNull(holder, rightValues.get(0));
                    if (leftValue == null || rightValue == null)
                        return Boolean.toString(false);
                    return Boolean.toString(leftValue < rightValue);
                case ">=":
                    if (rightValues.isEmpty() || leftValues.isEmpty()) return Boolean.toString(false);

                    leftValue = parseIntWithNull(holder, leftValues.get(0));
                    rightValue = parseIntWithNull(holder, rightValues.get(0));
                    if (leftValue == null || rightValue == null)
                        return Boolean.toString(false);
                    return Boolean.toString(leftValue >= rightValue);
                case "<=":
                    if (rightValues.isEmpty() || leftValues.isEmpty()) return Boolean.toString(false);

                    leftValue = parseIntWithNull(holder, leftValues.get(0));
                    rightValue = parseIntWithNull(holder, rightValues.get(0));
                    if (leftValue == null || rightValue == null)
                        return Boolean.toString(false);
                    return Boolean.toString(leftValue <= rightValue);
                case "STARTSWITH":
                    return Boolean.toString(true);
                case "ENDSWITH":
                    return Boolean.toString(true);
                // LIKE compares the raw text rather than numbers, so "1234" LIKE 23 is "true".
                case "LIKE":
                    String leftValueS = parseTextWithNull(holder, leftValues.get(0));
                    String rightValueS = parseTextWithNull(holder, rightValues.get(0));
                    if (leftValueS == null || rightValueS == null)
                        return Boolean.toString(true);
                    return Boolean.toString(leftValueS.contains(rightValueS));
                case "NOTLIKE":
                    return Boolean.toString(true);
                // Right items that do not parse are dropped. A left value that does not parse
                // matches only when some right item is literally "null". Example: left "5" against
                // 1, 5 gives "true".
                case "IN":
                    List<Integer> rightValues_ = new ArrayList<>(rightValues.size());
                    for (String rightItem: rightValues) {
                        if (parseIntWithNull(holder, rightItem) == null) continue;
                        rightValues_.add(parseIntWithNull(holder, rightItem));
                    }
                    leftValue = parseIntWithNull(holder, leftValues.get(0));
                    if (leftValue == null) return Boolean.toString(rightValues.contains("null"));
                    return Boolean.toString(rightValues_.contains(leftValue));
                // NOTIN negates both outcomes of IN: left "7" against 1, 5 gives "true".
                case "NOTIN":
                    rightValues_ = new ArrayList<>(rightValues.size());
                    for (String rightItem: rightValues) {
                        if (parseIntWithNull(holder, rightItem) == null) continue;
                        rightValues_.add(parseIntWithNull(holder, rightItem));
                    }
                    leftValue = parseIntWithNull(holder, leftValues.get(0));
                    if (leftValue == null) return Boolean.toString(!rightValues.contains("null"));
                    return Boolean.toString(!rightValues_.contains(leftValue));
            }
            return Boolean.toString(true);
        }

        /**
         * Every comparison reads the first left and right values, so both lists must be non-empty.
         * Unlike CalcIntValue, an unparseable side makes != and the ordered comparisons pass.
         * Float.equals treats "1" and "1.0" as equal, since both parse to 1.0f.
         */
        public static String CalcFloatValue(JSEnvironmentHolder holder, List<String> leftValues, List<String> rightValues, String s) {
            switch (s) {
                case "=":
                    Float leftValue = parseFloatWithNull(holder, leftValues.get(0));
                    Float rightValue = parseFloatWithNull(holder, rightValues.get(0));
                    if (leftValue == null)
                        return Boolean.toString(rightValue == null);
                    return Boolean.toString(leftValue.equals(rightValue));
                case "!=":
                    leftValue = parseFloatWithNull(holder, leftValues.get(0));
                    rightValue = parseFloatWithNull(holder, rightValues.get(0));
                    if (leftValue == null || rightValue == null)
                        return Boolean.toString(true);
                    return Boolean.toString(!leftValue.equals(rightValue));
                case ">":
                    leftValue = parseFloatWithNull(holder, leftValues.get(0));
                    rightValue = parseFloatWithNull(holder, rightValues.get(0));
                    if (leftValue == null || rightValue == null)
                        return Boolean.toString(true);
                    return Boolean.toString(leftValue.compareTo(rightValue) > 0);
                case "<":
                    leftValue = parseFloatWithNull(holder, leftValues.get(0));
                    rightValue = parseFloatWithNull(holder, rightValues.get(0));
                    if (leftValue == null || rightValue == null)
                        return Boolean.toString(true);
                    return Boolean.toString(leftValue.compareTo(rightValue) < 0);
                case ">=":
                    leftValue = parseFloatWithNull(holder, leftValues.get(0));
                    rightValue = parseFloatWithNull(holder, rightValues.get(0));
                    if (leftValue == null || rightValue == null)
                        return Boolean.toString(true);
                    return Boolean.toString(leftValue.compareTo(rightValue) >= 0 || leftValue.equals(rightValue));
                case "<=":
                    leftValue = parseFloatWithNull(holder, leftValues.get(0));
                    rightValue = parseFloatWithNull(holder, rightValues.get(0));
                    if (leftValue == null || rightValue == null)
                        return Boolean.toString(true);
                    return Boolean.toString(leftValue.compareTo(rightValue) <= 0 || leftValue.equals(rightValue));
                case "STARTSWITH":
                    return Boolean.toString(true);
                case "ENDSWITH":
                    return Boolean.toString(true);
                case "LIKE":
                    return Boolean.toString(true);
                case "NOTLIKE":
                    return Boolean.toString(true);
                // Unparseable right items are skipped. A left value that does not parse matches
                // only a literal "null" item.
                case "IN":
                    List<Float> rightValues_ = new ArrayList<>(rightValues.size());
                    for (String rightItem: rightValues) {
                        Float value = parseFloatWithNull(holder, rightItem);
                        if (value == null) continue;
                        rightValues_.add(value);
                    }
                    Float leftValue_ = parseFloatWithNull(holder, leftValues.get(0));
                    if (leftValue_ == null) return Boolean.toString(rightValues.contains("null"));
                    return Boolean.toString(rightValues_.contains(leftValue_));
                // NOTIN returns "true" as soon as any right item fails to parse, before the left
                // value is read.
                case "NOTIN":
                    rightValues_ = new ArrayList<>(rightValues.size());
                    for (String rightItem: rightValues) {
                        Float value = parseFloatWithNull(holder, rightItem);
                        if (value == null) return Boolean.toString(true);
                        rightValues_.add(value);
                    }
                    leftValue_ = parseFloatWithNull(holder, leftValues.get(0));
                    if (leftValue_ == null) return Boolean.toString(!rightValues.contains("null"));
                    return Boolean.toString(!rightValues_.contains(leftValue_));
            }
            return Boolean.toString(true);
        }

        /**
         * The left value goes through parseDateWithNull and each right value through
         * parseRightValueDate; only right values that parse are kept. If the left value fails, or
         * no right date parses, the result is "true" only when no right date parsed, so an object
         * with no parseable date fails any date condition that has a valid right date. ON and
         * NOTON treat one date as a single day and two dates as a range. The ordered comparisons
         * use the first right date, and unhandled operators pass.
         */
        static String CalcDateValue(JSEnvironmentHolder holder, List<String> leftValues, List<String> rightValues, String s) {
            String leftValueStr = leftValues.get(0);
            Date leftValue = parseDateWithNull(holder, leftValueStr);
            List<Date> rightValues_ = new ArrayList<>(rightValues.size());
            for (String rightValue: rightValues) {
                Date date = parseRightValueDate(holder, rightValue);
                if (date != null) rightValues_.add(date);
            }

            if (leftValue == null || rightValues_.isEmpty())
                return Boolean.toString(rightValues_.isEmpty());

            switch (s) {
                case "ON":
                    // With three or more right dates neither branch returns, so ON falls into
                    // NOTON's checks and then into "<", which compares against the first date.
                    if (rightValues_.size() == 1)
                        return Boolean.toString(DateUtils.isDayAndYearSame(leftValue, rightValues_.get(0)));
                    else if (rightValues_.size() == 2)
                        return Boolean.toString(DateUtils.isDayBetween(leftValue, rightValues_.get(0), rightValues_.get(1)));
                case "NOTON":
                    if (rightValues_.size() == 1)
                        return Boolean.toString(!DateUtils.isDayAndYearSame(leftValue, rightValues_.get(0)));
                    else if (rightValues_.size() == 2)
                        return Boolean.toString(!DateUtils.isDayBetween(leftValue, rightValues_.get(0), rightValues_.get(1)));
                case "<":
                    return Boolean.toString(leftValue.compareTo(rightValues_.get(0)) < 0);
                case ">":
                    return Boolean.toString(leftValue.compareTo(rightValues_.get(0)) > 0);
                case "<=":
                    return Boolean.toString(leftValue.compareTo(rightValues_.get(0)) <= 0);
                case ">=":
                    return Boolean.toString(leftValue.compareTo(rightValues_.get(0)) >= 0);
            }
            return Boolean.toString(true);
        }

        /**
         * Values go through parseTextWithNull, so only js: values are evaluated. A null side makes
         * =, !=, STARTSWITH, ENDSWITH, LIKE and NOTLIKE pass. The field value arrives as "" rather
         * than null, so a missing value is compared as empty text: "" = "abc" is "false". IN and
         * NOTIN compare the left value with the right strings as given, script text and quotes
         * included.
         */
        static String CalcTextValue(JSEnvironmentHolder holder, List<String> leftValues, List<String> rightValues, String s) {
            String leftValue;
            String rightValue;
            switch (s) {
                case "=":
                    leftValue = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    rightValue = parseTextWithNull(holder, CollectionUtils.firstOrNull(rightValues));
                    if (leftValue == null || rightValue == null)
                        return Boolean.toString(true);
                    return Boolean.toString(leftValue.equals(rightValue));
                case "!=":
                    leftValue = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    rightValue = parseTextWithNull(holder, CollectionUtils.firstOrNull(rightValues));
                    if (leftValue == null || rightValue == null)
                        return Boolean.toString(true);
                    return Boolean.toString(!leftValue.equals(rightValue));
                // Not reached through calculateExpression, which answers ISNULL and ISNOTNULL
                // itself; here empty text also counts as null.
                case "ISNULL":
                    leftValue = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    return Boolean.toString(leftValue == null || leftValue.isEmpty());
                case "ISNOTNULL":
                    leftValue = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    return Boolean.toString(leftValue != null && !leftValue.isEmpty());
                case "IN":
                    leftValue = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    if (leftValue == null) return Boolean.toString(rightValues.contains("null"));
                    return Boolean.toString(rightValues.contains(leftValue));
                case "NOTIN":
                    leftValue = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    if (leftValue == null) return Boolean.toString(!rightValues.contains("null"));
                    return Boolean.toString(!rightValues.contains(leftValue));
                case "STARTSWITH":
                    leftValue = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    rightValue = parseTextWithNull(holder, CollectionUtils.firstOrNull(rightValues));
                    if (leftValue == null || rightValue == null)
                        return Boolean.toString(true);
                    return Boolean.toString(leftValue.startsWith(rightValue));
                case "ENDSWITH":
                    leftValue = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    rightValue = parseTextWithNull(holder, CollectionUtils.firstOrNull(rightValues));
                    if (leftValue == null || rightValue == null)
                        return Boolean.toString(true);
                    return Boolean.toString(leftValue.endsWith(rightValue));
                case "LIKE":
                    leftValue = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    rightValue = parseTextWithNull(holder, CollectionUtils.firstOrNull(rightValues));
                    if (leftValue == null || rightValue == null)
                        return Boolean.toString(true);
                    return Boolean.toString(leftValue.contains(rightValue));
                case "NOTLIKE":
                    leftValue = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    rightValue = parseTextWithNull(holder, CollectionUtils.firstOrNull(rightValues));
                    if (leftValue == null || rightValue == null)
                        return Boolean.toString(true);
                    return Boolean.toString(!leftValue.contains(rightValue));
            }
            return Boolean.toString(true);
        }

        /**
         * Non-script text, null included, is returned unchanged; only a value starting with js: is
         * run.
         */
        static String parseTextWithNull(JSEnvironmentHolder holder, String strFromJS) {
            if (strFromJS == null || !strFromJS.startsWith(JS_PREFIX)) return strFromJS;
            return parseJSTextWithNull(holder.getEnvironment(), strFromJS);
        }

        /**
         * Binds a new wrapper as resultText, runs "resultText.setStringValue(<script>)" and reads
         * the result from that same wrapper. "js:" alone leaves nothing to run and returns null.
         * The input must start with the three-character prefix, because substring(3) removes it
         * without checking.
         */
        static String parseJSTextWithNull(JSEnvironment environment, String strFromJS) {
            final JSPrimitiveWrapper resultTextField = new JSPrimitiveWrapper();
            environment.changeFieldOnRuntime("resultText", resultTextField);
            String parseString = strFromJS.substring(3);

            if (!parseString.isEmpty()) {
                final String script = String.format("resultText.setStringValue(%s)", parseString);
                environment.compileScript(script);
                return resultTextField.getStringValue();
            } else {
                return null;
            }
        }

        /**
         * Removes every double quote from both lists in place, so "\"3\"" becomes "3" and the
         * caller's lists change too. = and != compare as Float and pass when either side fails to
         * parse. The ordered comparisons parse as Integer and fail on error, so "2.5" > "1" is
         * "false". The text operators return "true".
         */
        public static String CalcEnumNumValue(JSEnvironmentHolder holder, List<String> leftValues, List<String> rightValues, String s) {
            for (int i = 0; i < leftValues.size(); i++)
                leftValues.set(i, leftValues.get(i).replaceAll("\"", ""));
            for (int i = 0; i < rightValues.size(); i++)
                rightValues.set(i, rightValues.get(i).replaceAll("\"", ""));

            switch (s) {
                case "=":
                    Float leftValue = parseFloatWithNull(holder, leftValues.get(0));
                    Float rightValue = parseFloatWithNull(holder, rightValues.get(0));
                    if (leftValue == null || rightValue == null)
                        return Boolean.toString(true);
                    return Boolean.toString(leftValue.equals(rightValue));
                case "!=":
                    leftValue = parseFloatWithNull(holder, leftValues.get(0));
                    rightValue = parseFloatWithNull(holder, rightValues.get(0));
                    if (leftValue == null || rightValue == null)
                        return Boolean.toString(true);
                    return Boolean.toString(!leftValue.equals(rightValue));
                case ">":
                    if (rightValues.isEmpty() || leftValues.isEmpty()) return Boolean.toString(false);

                    Integer leftValue_ = parseIntWithNull(holder, leftValues.get(0));
                    Integer rightValue_ = parseIntWithNull(holder, rightValues.get(0));
                    if (leftValue_ == null || rightValue_ == null)
                        return Boolean.toString(false);
                    return Boolean.toString(leftValue_ > rightValue_);
                case "<":
                    if (rightValues.isEmpty() || leftValues.isEmpty()) return Boolean.toString(false);

                    leftValue_ = parseIntWithNull(holder, leftValues.get(0));
                    rightValue_ = parseIntWithNull(holder, rightValues.get(0));
                    if (leftValue_ == null || rightValue_ == null)
                        return Boolean.toString(false);
                    return Boolean.toString(leftValue_ < rightValue_);
                case ">=":
                    if (rightValues.isEmpty() || leftValues.isEmpty()) return Boolean.toString(false);

                    leftValue_ = parseIntWithNull(holder, leftValues.get(0));
                    rightValue_ = parseIntWithNull(holder, rightValues.get(0));
                    if (leftValue_ == null || rightValue_ == null)
                        return Boolean.toString(false);
                    return Boolean.toString(leftValue_ >= rightValue_);
                case "<=":
                    if (rightValues.isEmpty() || leftValues.isEmpty()) return Boolean.toString(false);

                    leftValue_ = parseIntWithNull(holder, leftValues.get(0));
                    rightValue_ = parseIntWithNull(holder, rightValues.get(0));
                    if (leftValue_ == null || rightValue_ == null)
                        return Boolean.toString(false);
                    return Boolean.toString(leftValue_ <= rightValue_);
                case "STARTSWITH":
                    return Boolean.toString(true);
                case "ENDSWITH":
                    return Boolean.toString(true);
                case "LIKE":
                    return Boolean.toString(true);
                case "NOTLIKE":
                    return Boolean.toString(true);
                // Not reached through calculateExpression; here a value that is not integer text
                // counts as null.
                case "ISNULL":
                    leftValue_ = parseIntWithNull(holder, leftValues.get(0));
                    return Boolean.toString(leftValue_ == null);
                case "ISNOTNULL":
                    leftValue_ = parseIntWithNull(holder, leftValues.get(0));
                    return Boolean.toString(leftValue_ != null);
                // IN drops unparseable items and matches a non-numeric left value only against a
                // literal "null" item. NOTIN returns "true" as soon as any right item fails to
                // parse.
                case "IN":
                    List<Integer> rightValues_ = new ArrayList<>(rightValues.size());
                    for (String rightItem: rightValues) {
                        if (parseIntWithNull(holder, rightItem) == null) continue;
                        rightValues_.add(parseIntWithNull(holder, rightItem));
                    }
                    leftValue_ = parseIntWithNull(holder, leftValues.get(0));
                    if (leftValue_ == null) return Boolean.toString(rightValues.contains("null"));
                    return Boolean.toString(rightValues_.contains(leftValue_));
                case "NOTIN":
                    rightValues_ = new ArrayList<>(rightValues.size());
                    for (String rightItem: rightValues) {
                        if (parseIntWithNull(holder, rightItem) == null) return Boolean.toString(true);
                        rightValues_.add(parseIntWithNull(holder, rightItem));
                    }
                    leftValue_ = parseIntWithNull(holder, leftValues.get(0));
                    if (leftValue_ == null) return Boolean.toString(!rightValues.contains("null"));
                    return Boolean.toString(!rightValues_.contains(leftValue_));
            }
            return Boolean.toString(true);
        }

        /**
         * Strips double quotes in place, so JSON-style items from a script array compare without
         * them. The result is "false" when either list is empty. Comparisons are case-sensitive
         * String methods on the first values, while IN and NOTIN test the whole right list.
         * Example: left A IN "\"A\"", "\"B\"" becomes A IN A, B after stripping and gives "true".
         */
        static String CalcEnumStrValue(List<String> leftValues, List<String> rightValues, String s) {
            for (int i = 0; i < leftValues.size(); i++)
                leftValues.set(i, leftValues.get(i).replaceAll("\"", ""));
            for (int i = 0; i < rightValues.size(); i++)
                rightValues.set(i, rightValues.get(i).replaceAll("\"", ""));

            if (leftValues.size() == 0 || rightValues.size() == 0) return Boolean.toString(false);

            switch (s) {
                case "=":
                    return Boolean.toString(leftValues.get(0).equals(rightValues.get(0)));
                case "!=":
                    return Boolean.toString(!leftValues.get(0).equals(rightValues.get(0)));
                case "STARTSWITH":
                    if (leftValues.get(0) == null || rightValues.get(0) == null)
                        return Boolean.toString(true);
                    return Boolean.toString(leftValues.get(0).startsWith(rightValues.get(0)));
                case "ENDSWITH":
                    if (leftValues.get(0) == null || rightValues.get(0) == null)
                        return Boolean.toString(true);
                    return Boolean.toString(leftValues.get(0).endsWith(rightValues.get(0)));
                case "LIKE":
                    if (leftValues.get(0) == null || rightValues.get(0) == null)
                        return Boolean.toString(true);
                    return Boolean.toString(leftValues.get(0).contains(rightValues.get(0)));
                case "NOTLIKE":
                    if (leftValues.get(0) == null || rightValues.get(0) == null)
                        return Boolean.toString(true);
                    return Boolean.toString(!leftValues.get(0).contains(rightValues.get(0)));
                case "ISNULL":
                    return Boolean.toString(leftValues.get(0) == null);
                case "ISNOTNULL":
                    return Boolean.toString(leftValues.get(0) != null);
                case "IN":
                    if (leftValues.get(0) == null) return Boolean.toString(rightValues.contains("null"));
                    return Boolean.toString(rightValues.contains(leftValues.get(0)));
                case "NOTIN":
                    if (leftValues.get(0) == null) return Boolean.toString(!rightValues.contains("null"));
                    return Boolean.toString(!rightValues.contains(leftValues.get(0)));
            }
            return Boolean.toString(true);
        }

        /**
         * Converter.fromJSON parses the left value as an Integer[] of ids. IN passes only when
         * every left id is among the parsed right ids: [1,2] IN 1, 2, 3 is "true", and [1,4] is
         * "false". A JsonSyntaxException, a null result or an empty array gives "false". NOTIN
         * passes when no left id is among the right ids: [1,4] NOTIN 2, 3 is "true". For NOTIN a
         * JsonSyntaxException is logged and treated as an empty array, which passes.
         */
        static String CalcRTLValue(JSEnvironmentHolder holder, List<String> leftValues, List<String> rightValues, String s) throws StatusException {
            switch (s) {
                case "=":
                case "!=":
                case "ISNULL":
                case "ISNOTNULL":
                    // These operators are rejected for reference-to-list fields with a
                    // StatusException.
                    throw new StatusException("Not support " + s + " in filters for RTL fields");
                case "IN":
                    Integer[] leftValueIn = null;
                    try {
                        leftValueIn = Converter.fromJSON(Integer[].class, leftValues.get(0));
                    } catch (JsonSyntaxException e) {
                        log.toError(e);
                    }
                    if (leftValueIn == null || leftValueIn.length == 0)
                        return Boolean.toString(false);

                    List<Integer> rightValues_ = new ArrayList<>(rightValues.size());
                    for (String rightItem: rightValues) {
                        Integer parsed = parseIntWithNull(holder, rightItem);
                        if (parsed != null)
                            rightValues_.add(parsed);
                    }
                    boolean containsAll = rightValues_.containsAll(Arrays.asList(leftValueIn));
                    return Boolean.toString(containsAll);
                case "NOTIN":
                    Integer[] leftValueNotIn;
                    try {
                        leftValueNotIn = Converter.fromJSON(Integer[].class, leftValues.get(0));
                    } catch (JsonSyntaxException e) {
                        log.toError(e);
                        leftValueNotIn = new Integer[0];
                    }
                    if (leftValueNotIn == null)
                        return Boolean.toString(true);

                    rightValues_ = new ArrayList<>(rightValues.size());
                    for (String rightItem : rightValues) {
                        Integer parsed = parseIntWithNull(holder, rightItem);
                        if (parsed != null)
                            rightValues_.add(parsed);
                    }
                    boolean notContainsAny = Collections.disjoint(Arrays.asList(leftValueNotIn), rightValues_);
                    return Boolean.toString(notContainsAny);
                case "STARTSWITH":
                    return Boolean.toString(true);
                case "ENDSWITH":
                    return Boolean.toString(true);
                case "LIKE":
                    return Boolean.toString(true);
                case "NOTLIKE":
                    return Boolean.toString(true);
            }
            return Boolean.toString(true);
        }

        /**
         * Script values go to parseJSIntWithNull. Other text uses Integer.parseInt, and anything
         * it rejects becomes null: null itself, decimals such as "5.0", and text with surrounding
         * spaces.
         */
        public static Integer parseIntWithNull(JSEnvironmentHolder holder, String strFromJS) {
            if (strFromJS != null && strFromJS.startsWith(JS_PREFIX))
                return parseJSIntWithNull(holder.getEnvironment(), strFromJS);
            else {
                try {
                    return Integer.parseInt(strFromJS);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }

        /**
         * Uses the same binding scheme as parseJSTextWithNull, with a wrapper named resultInt
         * filled by setIntValue; "js:" alone gives null.
         */
        static Integer parseJSIntWithNull(JSEnvironment environment, String strFromJS) {
            final JSPrimitiveWrapper resultIntField = new JSPrimitiveWrapper();
            environment.changeFieldOnRuntime("resultInt", resultIntField);
            String parseString = strFromJS.substring(3);

            if (!parseString.isEmpty()) {
                final String script = String.format("resultInt.setIntValue(%s)", parseString);
                environment.compileScript(script);
                return resultIntField.getIntValue();
            } else {
                return null;
            }
        }

        /**
         * Stricter than getBoolByToken: "1" and "yes" give null here. Boolean.valueOf ignores
         * case, so "FALSE" gives false.
         */
        public static Boolean parseBooleanWithNull(JSEnvironmentHolder holder, String strFromJS) {
            if (strFromJS != null && strFromJS.startsWith(JS_PREFIX))
                return parseJSBooleanWithNull(holder.getEnvironment(), strFromJS);
            else if (strFromJS != null && (strFromJS.equalsIgnoreCase("true") || strFromJS.equalsIgnoreCase("false")))
                return Boolean.valueOf(strFromJS);
            else return null;
        }

        /**
         * Binds a resultBool wrapper, runs setBoolValue on the script and reads getBoolValue;
         * "js:" alone gives null.
         */
        static Boolean parseJSBooleanWithNull(JSEnvironment environment, String strFromJS) {
            final JSPrimitiveWrapper resultBoolField = new JSPrimitiveWrapper();
            environment.changeFieldOnRuntime("resultBool", resultBoolField);
            String parseString = strFromJS.substring(3);

            if (!parseString.isEmpty()) {
                final String script = String.format("resultBool.setBoolValue(%s)", parseString);
                environment.compileScript(script);
                return resultBoolField.getBoolValue();
            } else {
                return null;
            }
        }

        /**
         * Float.parseFloat throws NullPointerException for null, so catching Exception maps null
         * to null as well. It also trims spaces and accepts forms such as "NaN" and "1e3".
         */
        public static Float parseFloatWithNull(JSEnvironmentHolder holder, String strFromJS) {
            if (strFromJS != null && strFromJS.startsWith(JS_PREFIX))
                return parseJSFloatWithNull(holder.getEnvironment(), strFromJS);
            else {
                try {
                    return Float.parseFloat(strFromJS);
                } catch (Exception e) {
                    return null;
                }
            }
        }

        /**
         * Binds a resultFloat wrapper, runs setFloatValue on the script and reads getFloatValue;
         * "js:" alone gives null.
         */
        static Float parseJSFloatWithNull(JSEnvironment environment, String strFromJS) {
            final JSPrimitiveWrapper resultFloatField = new JSPrimitiveWrapper();
            environment.changeFieldOnRuntime("resultFloat", resultFloatField);
            String parseString = strFromJS.substring(3);

            if (!parseString.isEmpty()) {
                final String script = String.format("resultFloat.setFloatValue(%s)", parseString);
                environment.compileScript(script);
                return resultFloatField.getFloatValue();
            } else {
                return null;
            }
        }

        /**
         * Any exception from the script or the parser yields null, which CalcDateValue treats as a
         * missing left date. Plain text goes to the domain DateUtils, written out in full because
         * the imported DateUtils is a different class.
         */
        public static Date parseDateWithNull(JSEnvironmentHolder holder, String strFromJS) {
            try {
                if (strFromJS != null && strFromJS.startsWith(JS_PREFIX))
                    return parseJSDateWithNull(holder.getEnvironment(), strFromJS);
                else {
                    return com.lanberix.streamline.domain.util.DateUtils.INSTANCE.tryParseDate(strFromJS);
                }
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Binds an AtomicReference as resultDate, so the script's value is captured as a raw
         * object. A non-String result, null included, is handed to JSEnvironmentUtils together
         * with the environment's server. A String is parsed, in the UK locale, with the pattern
         * that DateUtils.determineDateFormat picks. No pattern, a ParseException, or "js:" alone
         * gives null.
         */
        static Date parseJSDateWithNull(JSEnvironment environment, String strFromJS) {
            final AtomicReference<Object> resultJSObj = new AtomicReference<>();
            environment.changeFieldOnRuntime("resultDate", resultJSObj);
            String parseString = strFromJS.substring(3);

            if (!parseString.isEmpty()) {
                final String script = String.format("resultDate.set(%s)", parseString);
                environment.compileScript(script);
                if (!(resultJSObj.get() instanceof String)) {
                    return JSEnvironmentUtils.getDateFromNativeDate(environment.getServer(), resultJSObj.get());
                } else {
                    String format = DateUtils.determineDateFormat(resultJSObj.get().toString());
                    if (format != null) {
                        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.UK);
                        try {
                            return simpleDateFormat.parse(resultJSObj.get().toString());
                        } catch (ParseException e) {
                            log.toError(e);
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Null or empty text gives null. Scripts go to parseJSDateWithNull with no catch around
         * the call, so their exceptions reach the caller. Plain text is tried first with the
         * configured date_time_format, converted from its ECMAScript-style pattern, then with
         * "dd/MM/yyyy HH:mm:ss", then with "dd/MM/yyyy"; the first format that parses wins.
         */
        public static Date parseRightValueDate(JSEnvironmentHolder holder, String strValue) {
            if (TextUtils.isEmpty(strValue)) return null;
            if (strValue.startsWith(JS_PREFIX)) {
                return parseJSDateWithNull(holder.getEnvironment(), strValue);
            } else {
                // The formats are built on each call. SimpleDateFormat holds mutable state, and
                // these instances are not shared.
                List<SimpleDateFormat> supportedFormats = new ArrayList<>();

                String format = DependencyInjector.getInstance(ConfigProviderImpl.class).getStringBy("date_time_format");
                if (!TextUtils.isEmpty(format)) {
                    supportedFormats.add(new SimpleDateFormat(Converter.fromECMAScriptToSDFPattern(format), Locale.UK));
                }

                // The pattern with a time comes first because DateFormat.parse ignores trailing
                // text, so "dd/MM/yyyy" would also accept a value with a time and drop the time.
                supportedFormats.add(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.UK));
                supportedFormats.add(new SimpleDateFormat("dd/MM/yyyy", Locale.UK));

                for (final SimpleDateFormat pattern : supportedFormats) {
                    try {
                        return pattern.parse(strValue);
                    } catch (ParseException ignore) {
                        // skip and parse to next format
                    }
                }

                return null;
            }
        }
    }
}
