/*
 * Evaluates filter conditions against a CustomObject, and separately works out the JavaScript
 * pieces inside condition text. matchesFilter rewrites the condition's keywords and cuts it into
 * comparison tokens and boolean operator tokens, kept in source order. Each comparison is replaced
 * by "true" or "false": its left side is resolved to a field of the object and an
 * OperationCommander method is chosen by the field's type. The tokens are then converted to
 * postfix and folded on a stack. simplifyJS keeps the condition as text and only substitutes the
 * results of js: pieces. Each JavaScript evaluation registers a result holder under a fixed global
 * name in the JSEnvironment, runs a generated script that stores its value there, and reads it
 * back, so registration must come before compileScript.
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
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.JSEnvironmentUtils;
import com.lanberix.streamline.co_js.wrapper.JSPrimitiveWrapper;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.DateUtils;
import com.lanberix.streamline.utils.StringUtils;
import com.lanberix.streamline.utils.filters_uri.BooleanReversePolishNotationCalculator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static and every field is a constant or the logger, so nothing here carries
 * state from one call to the next; scripts keep whatever state they have in the JSEnvironment
 * objects reached through JSEnvironmentHolder.
 */
public class CustomFilterHelperCO2 {

    static final Logger log = LoggerFactory.getLogger(CustomFilterHelperCO2.class);

    /**
     * A token starting with this text is an assertion: parseAndCalcAssertExpression runs the rest
     * as JavaScript and rewrites the token to "true =" followed by the value.
     */
    private static final String ASSERT_PREFIX  = "js:true =";
    /**
     * Sentinel that parseJSTextWithNull returns when a script stores no string. CalcTextValue
     * treats it like a missing right value, and parseAndCalcJSExpression copies it through instead
     * of running it.
     */
    private static final String JS_NULL = "js:null";
    /**
     * Marks a value to be run as JavaScript. The evaluation methods cut exactly these three
     * characters with substring(3), so the prefix must sit at the very start of the value.
     */
    private static final String JS_PREFIX = "js:";
    /**
     * The greedy .* in this pattern and the next two only tests that an opening mark comes
     * somewhere before a closing one. It does not test that the pair encloses the whole value.
     */
    private static final String BRACKETS_PATTERN_CONST = "\\[.*\\]";
    private static final String PARENTHESES_PATTERN_CONST = "\\(.*\\)";
    private static final String QUOTES_PATTERN_CONST = "\\'.*\\'";
    /**
     * \Q...\E quotes each operator so that ^ and | are literal. ^^ is AND, and ^| and ^OR are OR,
     * matching calculateOperation and isTokenOperation.
     */
    public static final String BOOL_OPERATION_PATTERN = "\\Q^^\\E|\\Q^|\\E|\\Q^OR\\E";
    private static final Pattern BOOL_PATTERN = Pattern.compile(BOOL_OPERATION_PATTERN);
    /**
     * Multi-character operators, tried before SIMPLE_PATTERN because several contain a simple one:
     * != and <= contain = or <, NOTIN contains IN, NOTLIKE contains LIKE and NOTON contains ON.
     */
    private static final String COMPOSITE_OPERAND_PATTERN = "\\Q!=\\E|\\Q<=\\E|\\Q>=\\E|\\QENDSWITH\\E|\\QISNOTNULL\\E|\\QISNULL\\E|\\QNOTIN\\E|\\QNOTLIKE\\E|\\QNOTON\\E|\\QSTARTSWITH\\E";
    private static final Pattern COMPOSITE_PATTERN = Pattern.compile(COMPOSITE_OPERAND_PATTERN);
    /**
     * Only consulted when COMPOSITE_PATTERN finds nothing in a token.
     */
    private static final String SIMPLE_OPERAND_PATTERN = "\\QON\\E|\\QLIKE\\E|\\Q<\\E|\\QIN\\E|\\Q>\\E|\\Q=\\E";
    private static final Pattern SIMPLE_PATTERN = Pattern.compile(SIMPLE_OPERAND_PATTERN);
    private static final String BRACES_PATTERN_CONST = "\\{.*\\}";
    private static final Pattern BRACES_PATTERN = Pattern.compile(BRACES_PATTERN_CONST);

    /**
     * Null and empty give false. Otherwise any occurrence of js: counts, not only a leading one.
     */
    public static boolean containsJS(String condition) {
        if (TextUtils.isEmpty(condition)){
            return false;
        }
        return condition.contains(JS_PREFIX);
    }

    /**
     * A null filter or a blank condition imposes no restriction and gives true. Otherwise the
     * steps must run in this order: keyword rewriting and tokenizing, evaluation of each
     * comparison into a "true" or "false" string, conversion to postfix, then stack evaluation.
     * For example, a=1 AND b=2 becomes the tokens [a=1 , ^^,  b=2] and then, say, [true, ^^,
     * false] before conversion. A StatusException for an unsupported field type propagates to the
     * caller.
     */
    public static boolean matchesFilter(String server, CustomObject co, CustomFilter filter, CustomFillParameterHolder instance) throws StatusException {
        if (filter != null && !TextUtils.isEmpty(filter.condition)) {
            ArrayList<String> tokens = separateExp(filter);
            ArrayList<String> tokensBool = calculateBoolTokens(server, tokens, instance, co);
            ArrayList<String> polishTokens = BooleanReversePolishNotationCalculator.convertToPostfixNotation(tokensBool);
            return calculate(polishTokens);
        } else {
            return true;
        }
    }

    /**
     * Normalises the SQL-like keywords into the symbolic forms the patterns recognise, before
     * splitting. The two null tests are rewritten before the bare IS; otherwise x IS NOT NULL
     * would turn into x = NOT NULL. Percent signs are removed everywhere, so LIKE 'ab%' ends up
     * comparing against ab. Only AND is rewritten, so OR must already be written as ^| or ^OR to
     * separate comparisons. The space-padded forms leave words that merely contain IS or AND
     * untouched.
     */
    private static ArrayList<String> separateExp(CustomFilter filter) {
        return separateExpressionOnToken(filter.condition
                .replaceAll("%", "")
                .replaceAll("IS NOT NULL", "ISNOTNULL")
                .replaceAll("IS NULL", "ISNULL")
                .replaceAll(" IS ", " = ")
                .replaceAll(" AND ", " ^^ ")
                , BOOL_OPERATION_PATTERN);
    }

    /**
     * Returns operands and operators in source order. The pieces between operators come from split
     * and the operators come from find; both are keyed by their offset in a SparseArrayCompat,
     * whose keys iterate in ascending order. Example: a=1 ^^ b=2 splits into "a=1 " and " b=2"
     * with the operator ^^. Their offsets 0, 6 and 4 give [a=1 , ^^,  b=2], and the whitespace
     * around each piece is kept.
     */
    public static ArrayList<String> separateExpressionOnToken(String input, final String pattern) {
        SparseArrayCompat<String> allTokens = new SparseArrayCompat<>();
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(input);
        // split drops trailing empty strings, so an operator at the end of the input leaves no
        // empty piece after it.
        List<String> tokens = Arrays.asList(p.split(input));
        // For the group-less patterns used here, groupCount is zero, so the argument only sets the
        // list's initial capacity.
        List<String> operations = new ArrayList<>(m.groupCount());
        while (m.find()){
            operations.add(m.group()) ;
        }
        addTokenWithPositionToMap(allTokens, input, tokens);
        addTokenWithPositionToMap(allTokens, input, operations);

        ArrayList<String> result = new ArrayList<>(allTokens.size());
        for (int i = 0; i < allTokens.size(); i++) {
            result.add(allTokens.valueAt(i));
        }

        return result;
    }

    /**
     * Each search starts just past the previous match, so repeated equal pieces land at distinct
     * offsets. A piece stored at an offset already used replaces the earlier one. Operators are
     * added after the pieces, so an empty leading piece from split is overwritten by an operator
     * at offset 0.
     */
    private static void addTokenWithPositionToMap(SparseArrayCompat<String> mapTokens, String input, List<String> tokens) {
        int pos = 0;
        for (int i = 0; i < tokens.size(); i++){
            int found = input.indexOf(tokens.get(i), pos);
            if (found > -1) {
                mapTokens.put(found, tokens.get(i));
            }
            // A piece that is not found resets the search to the start of the input. Advancing by
            // at least one character keeps an empty piece from being found again at the same
            // offset.
            pos = found > -1 ? found + Math.max(tokens.get(i).length(), 1) : 0;
        }
    }

    /**
     * Works on a shallow copy, so the caller's list stays as tokenized. Each element that is not a
     * boolean operator and holds a comparison operator is replaced with its result string.
     * Operator tokens, and tokens with no comparison operator, are left unchanged.
     */
    private static ArrayList<String> calculateBoolTokens(String server, ArrayList<String> tokens, CustomFillParameterHolder instance, CustomObject co) throws StatusException {

        ArrayList<String> calcToken = (ArrayList<String>) tokens.clone();

        for (int i = 0; i < calcToken.size(); i++) {

            String token = calcToken.get(i);
            Matcher m = BOOL_PATTERN.matcher(token);
            if (!m.find()) {

                // Outer braces are peeled off repeatedly, so {{a=1}} becomes a=1 in the list. The
                // operator searches below still look at token, the text before peeling; braces
                // contain no operator characters, so the operator they find is the same.
                while (calcToken.get(i).startsWith("{") && calcToken.get(i).endsWith("}")) {
                    calcToken.set(i, calcToken.get(i).substring(1, calcToken.get(i).length() - 1 ));
                }

                // The order matters: on a != 3, SIMPLE_PATTERN alone would find = and leave a ! at
                // the end of the left side, and that side would then name no field.
                m = COMPOSITE_PATTERN.matcher(token);
                if (m.find()) {
                    parseAndCalcExpression(server, co, instance, calcToken, COMPOSITE_PATTERN, i, m.group());
                } else {
                    m = SIMPLE_PATTERN.matcher(token);
                    if (m.find()) {
                        parseAndCalcExpression(server, co, instance, calcToken, SIMPLE_PATTERN, i, m.group());
                    }
                }
            }
        }

        return calcToken;
    }

    /**
     * Replaces calcToken[i] with "true" or "false". The token is split only at the first match of
     * operatPattern, so the right side may itself contain operator characters, as in name = a=b.
     * Each comparison gets its own JSEnvironmentHolder, which is released before the method
     * returns.
     */
    private static void parseAndCalcExpression(String server, CustomObject co, CustomFillParameterHolder instance, ArrayList<String> calcToken, Pattern operatPattern, int i, String operation) throws StatusException {
        JSEnvironmentHolder holder = new JSEnvironmentHolder(server, co, instance);
        List<String> operands = new ArrayList<>(Arrays.asList(operatPattern.split(calcToken.get(i), 2)));
        // parseAndCalcRightValues also filters operands in place with
        // COPredicates.NOT_EMPTY_STRINGS, so the left operand read next is the first piece that
        // survives that filter.
        List<String> arrRightValue = parseAndCalcRightValues(holder, operands);
        boolean isLeftOperandBoolValue = false;
        String leftOperand =  operands.get(0).trim();
        // The lookup runs before the literal check, and the literal branch takes priority. A field
        // whose alias is true or false is therefore compared through CalcBoolValue, not through
        // its own type.
        CField field = findCFieldByAlias(leftOperand, co);
        // A left side of js:true, true or false is a constant, not a field name. CalcBoolValue
        // evaluates it, and js:true is run as the script true.
        if (leftOperand.equalsIgnoreCase("js:true") || leftOperand.equalsIgnoreCase("true") || leftOperand.equalsIgnoreCase("false")) {
            isLeftOperandBoolValue = true;
        }

        // A left side that names no field of this object does not exclude the record: the
        // comparison counts as true.
        if ((field == null) && (!isLeftOperandBoolValue)) {
            calcToken.set(i, "true");
            holder.release();
            return;
        }

        if (isLeftOperandBoolValue) {
            // The literal is wrapped in a one-element list to fit CalcBoolValue's list parameters.
            String expression = OperationCommander.CalcBoolValue(holder, Collections.singletonList(leftOperand), arrRightValue, operation);
            calcToken.set(i, expression);
            holder.release();
        } else {
            String expression;
            // The try/finally releases the holder even when calculateExpression throws
            // StatusException for an unsupported field type.
            try {
                expression = OperationCommander.calculateExpression(holder,field, instance, arrRightValue, operation);
            } finally {
                holder.release();
            }
            calcToken.set(i, expression);
        }
    }

    /**
     * Turns the text after the operator into a list of right values. A JavaScript array literal is
     * evaluated into strings. Otherwise one enclosing pair of parentheses is dropped, a js: value
     * is kept whole for later evaluation, and a value containing brackets, parentheses or quotes
     * is split at commas. Example: ('a', 'b') loses its parentheses, the quotes pattern matches,
     * the quotes are stripped and the result is [a, b]. When there is no right side the list is
     * empty.
     */
    private static List<String> parseAndCalcRightValues(JSEnvironmentHolder holder, List<String> operands) {
        // Removes pieces in place, which also changes the list the caller holds.
        CollectionUtils.filter(operands, COPredicates.NOT_EMPTY_STRINGS);
        Pattern bracketsPattern = Pattern.compile(BRACKETS_PATTERN_CONST);
        Pattern parenthesesPattern = Pattern.compile(PARENTHESES_PATTERN_CONST);
        Pattern quotesPattern = Pattern.compile(QUOTES_PATTERN_CONST);
        List<String> arrRightValue = new ArrayList<>(2);
        if (operands.size() > 1){
            String rightOperand = operands.get(1).trim();
            //Add for filtering array operators
            if (rightOperand.contains(JS_PREFIX)
                    && ((rightOperand.startsWith("[")) || (rightOperand.startsWith(JS_PREFIX + "["))) //convert [1,2,.. or js:[1,2...
                    && ((rightOperand.endsWith("]")) || rightOperand.endsWith("];"))) { //convert ...,3] or ...,3];
                // Every js: is removed, not only the leading one, and what remains is run as one
                // JavaScript expression by calcJSArray.
                String fullOperand = rightOperand.trim().replaceAll(JS_PREFIX, "");
                return calcJSArray(holder.getEnvironment(), fullOperand);

            } else {

                // Only one outer pair is removed. So (1, 2) becomes 1, 2, which has no marks left
                // and stays a single value; a list needs inner marks, as in [1, 2] or quoted
                // items.
                if (rightOperand.startsWith("(")  && rightOperand.endsWith(")")) {
                    rightOperand = rightOperand.substring(1, rightOperand.length()- 1);
                }

                // A js: value is not split at commas, so js:f(1,2) stays one value.
                if (rightOperand.startsWith(JS_PREFIX)){
                    arrRightValue.add(rightOperand);
                } else {
                    Matcher bracketsMatcher = bracketsPattern.matcher(rightOperand);
                    Matcher parenthesesMatcher = parenthesesPattern.matcher(rightOperand);
                    Matcher quotesMatcher = quotesPattern.matcher(rightOperand);

                    if (bracketsMatcher.find() || parenthesesMatcher.find() || quotesMatcher.find()){
                        // Every bracket, parenthesis and single quote is removed, including any
                        // inside values, and the rest is split at commas together with the
                        // whitespace around them. Arrays.asList gives a fixed-size list: later
                        // code may replace its elements with set, as CalcEnumNumValue does, but
                        // cannot add to it.
                        arrRightValue = Arrays.asList(rightOperand.trim()
                                .replaceAll("\\[|\\]", "")
                                .replaceAll("\\(|\\)", "")
                                .replaceAll("\\'|\\'", "")
                                .split("\\s*,\\s*"));
                    }
                }
                // When nothing was split, the trimmed operand becomes the only right value; for
                // example 5 gives [5].
                if (arrRightValue.isEmpty()){
                    arrRightValue.add(rightOperand.trim());
                }
            }
        }
        return arrRightValue;
    }

    /**
     * Evaluates a JavaScript array expression and returns its elements as strings. The result
     * holder is preset to [] and registered as resultArr before the script runs. Date elements are
     * formatted as dd/MM/yyyy HH:mm:ss with zero-padded fields, and the month is shifted by one
     * because JavaScript months count from zero. All other elements go to JSON.stringify
     * unchanged.
     */
    private static List<String> calcJSArray(JSEnvironment environment, String operand) {
        JSPrimitiveWrapper result = new JSPrimitiveWrapper();
        result.setStringValue("[]");
        environment.changeFieldOnRuntime("resultArr" , result);

        // An empty operand skips the script and gives an empty list.
        if (!operand.isEmpty()){
            String script = String.format(
                    "var arr = %s;\n" +
                            "var arrStr = [];\n" +
                            "arr.forEach(element => {\n" +
                            "if (element instanceof Date) {\n" +
                            "   let date, month, year;\n" +
                            "   date = element.getDate();\n" +
                            "   month = element.getMonth() + 1;\n" +
                            "   year = element.getFullYear();\n"  +
                            "   hours = element.getHours();\n" +
                            "   minutes = element.getMinutes();\n" +
                            "   seconds = element.getSeconds();\n" +

                            "   date = date.toString().padStart(2, '0');\n" +
                            "   month = month.toString().padStart(2, '0');" +
                            "   hours = hours.toString().padStart(2, '0');" +
                            "   minutes = minutes.toString().padStart(2, '0');" +
                            "   seconds = seconds.toString().padStart(2, '0');" +

                            "   arrStr.push(date + '/' + month + '/' + year + ' ' + hours + ':' + minutes + ':' + seconds);\n" +
                            "}\n" +
                            "else\n" +
                            "   arrStr.push(element);\n" +
                            "});\n" +
                            "resultArr.setStringValue(JSON.stringify(arrStr));", operand);

            environment.compileScript(script);
            // The JSON text is parsed back and flattened, so the returned strings follow the
            // array's order.
            return getCompletionValueFromArray(Converter.fromJSON(ArrayList.class, result.getStringValue()));
        }

        return new ArrayList<>(0);
    }

    /**
     * Flattens nested lists depth first and turns each leaf into Objects.toString(leaf). A null
     * element therefore becomes the string null, which the IN and NOTIN checks look for. A null
     * list gives an empty result.
     */
    private static List<String> getCompletionValueFromArray(ArrayList arr) {
        List<String> result = new ArrayList<>();
        if (arr == null) {
            return result;
        }

        for (Object obj: arr) {
            if (obj instanceof ArrayList) {
                result.addAll(getCompletionValueFromArray((ArrayList) obj));
            } else {
                result.add(Objects.toString(obj));
            }
        }

        return result;
    }

    /**
     * Backticks around an alias, as in `name`, are removed before the lookup. The caller treats a
     * null result as "no such field".
     */
    private static CField findCFieldByAlias(String alias, CustomObject co) {
        return co.getCopyCustomFieldBy(alias.trim().replace("`", ""));
    }

    /**
     * Folds a postfix token list on a Boolean stack: each operand is pushed through
     * getBoolByToken, and each operator pops two values and pushes its result. Example: [true,
     * false, ^^] pushes true and false, then ^^ pops both and pushes false, which is returned. An
     * empty list, or an operator without two operands below it, throws EmptyStackException. Extra
     * values left under the top are ignored.
     */
    public static boolean calculate(ArrayList<String> polishTokens) {

        Stack<Boolean> polishStack = new Stack<>();

        for (String token: polishTokens) {
            if (isTokenOperation(token)) {
                // The first pop is the right operand. Both operators are commutative, so the order
                // does not change the result.
                Boolean res = calculateOperation(token, polishStack.pop(), polishStack.pop());
                polishStack.push(res);
            } else {
                polishStack.push(getBoolByToken(token));
            }
        }

        return polishStack.pop();
    }

    private static Boolean calculateOperation(String operation, Boolean op1, Boolean op2) {
        if (operation.equals("^^"))
            return op1 && op2;
        if (operation.equals("^|") || operation.equals("^OR"))
            return op1 || op2;
        return false;
    }

    /**
     * Accepts true in any letter case, (true) after trimming, and exactly 1 without trimming.
     * Every other token, false included, counts as false. The non-short-circuit | evaluates all
     * three tests.
     */
    private static Boolean getBoolByToken(String token) {
        return Boolean.parseBoolean(token.trim()) | token.trim().equals("(true)") | token.equals("1");
    }

    /**
     * Must list the same strings as BOOL_OPERATION_PATTERN and calculateOperation; otherwise an
     * operator token would be pushed as a false operand.
     */
    private static boolean isTokenOperation(String token) {
        return token.equals("^^") || token.equals("^|") || token.equals("^OR");
    }

    /**
     * Returns the condition text with each js: comparison replaced by its evaluated form and
     * everything else kept. Null or empty input gives an empty string, and text without js: comes
     * back unchanged without touching the environment. Unlike matchesFilter, no keywords are
     * rewritten, so only ^^, ^| and ^OR separate comparisons here. The tokens are joined with no
     * separator; the pieces still carry their surrounding spaces, so the spacing around operators
     * survives.
     */
    public static String simplifyJS(String filterCondition, JSEnvironment environment) {

        if (filterCondition == null || filterCondition.length() == 0) {
            return "";
        }

        if (!filterCondition.contains(JS_PREFIX)) {
            return filterCondition;
        }

        // The condition is split on boolean operators only, so any parentheses stay inside the
        // pieces.
        ArrayList<String> tokens = separateExpressionOnToken(filterCondition, BOOL_OPERATION_PATTERN);
        // The holder wraps the caller's environment, so the scripts run in that environment.
        JSEnvironmentHolder holder = new JSEnvironmentHolder(environment);
        ArrayList<String> calcToken = calculateJSExpressionsInTokens(tokens, holder);
        return StringUtils.join(calcToken, "");
    }

    /**
     * Runs the same scan as calculateBoolTokens, but only tokens containing js: are touched, and
     * each becomes rewritten condition text rather than true or false. The local patterns spell
     * out the same operators as the class constants. Here the operator searches run on the
     * brace-stripped element itself.
     */
    private static ArrayList<String> calculateJSExpressionsInTokens(ArrayList<String> tokens, JSEnvironmentHolder holder) {

        ArrayList<String> calcToken = (ArrayList<String>) tokens.clone();
        final String boolOperat = "\\Q^^\\E|\\Q^|\\E|\\Q^OR\\E";
        final String comOpera = "\\Q!=\\E|\\Q<=\\E|\\Q>=\\E|\\QENDSWITH\\E|\\QISNOTNULL\\E|\\QISNULL\\E|\\QNOTIN\\E|\\QNOTLIKE\\E|\\QNOTON\\E|\\QSTARTSWITH\\E";
        final String smplOpera = "\\QON\\E|\\QLIKE\\E|\\Q<\\E|\\QIN\\E|\\Q>\\E|\\Q=\\E";
        Pattern boolPat = Pattern.compile(boolOperat);
        Pattern compositePat = Pattern.compile(comOpera);
        Pattern simplePat = Pattern.compile(smplOpera);

        for (int i = 0; i < calcToken.size(); i++) {

            // Tokens without js:, operator tokens included, are copied through unchanged.
            if (!calcToken.get(i).contains(JS_PREFIX))
            {
                continue;
            }

            Matcher m = boolPat.matcher(calcToken.get(i));
            if (!m.find()) {

                while (calcToken.get(i).startsWith("{") && calcToken.get(i).endsWith("}")) {
                    calcToken.set(i, calcToken.get(i).substring(1, calcToken.get(i).length() - 1 ));
                }

                m = compositePat.matcher(calcToken.get(i));
                if (m.find()) {
                    parseAndCalcJSExpression(holder, calcToken, compositePat, i, m.group());
                } else {
                    m = simplePat.matcher(calcToken.get(i));
                    if (m.find()) {
                        parseAndCalcJSExpression(holder, calcToken, simplePat, i, m.group());
                    }
                }
            }
        }

        return calcToken;
    }

    /**
     * Rebuilds the comparison as left side, operator, right side, with each js: side replaced by
     * the string its script produced. Several right values are written as [v1,v2]; a single value
     * is written bare. Example: x IN js:[1,2] gets its right values from calcJSArray, so the token
     * becomes x IN[...,...] with the two element strings, and the left side keeps its original
     * spacing.
     */
    private static void parseAndCalcJSExpression(JSEnvironmentHolder holder, ArrayList<String> calcToken, Pattern operatPattern, int i, String operation) {
        if (calcToken.get(i).trim().startsWith(ASSERT_PREFIX)){
            parseAndCalcAssertExpression(holder, calcToken, i);
        } else {
            List<String> operands = new ArrayList<>(Arrays.asList(operatPattern.split(calcToken.get(i), 2)));
            // This is read before parseAndCalcRightValues filters operands. An empty left piece
            // therefore stays empty here instead of being replaced by the right side.
            String leftValue =  operands.get(0);
            List<String> arrRightValue = parseAndCalcRightValues(holder, operands);

            StringBuilder sb = new StringBuilder();
            if (leftValue.contains(JS_PREFIX)){
                // parseJSTextWithNull cuts the first three characters, so this path expects the
                // left piece to begin exactly with js:, with no leading spaces.
                sb.append(OperationCommander.parseJSTextWithNull(holder.getEnvironment(), leftValue));
            } else {
                sb.append(leftValue);
            }
            sb.append(operation);
            if (arrRightValue.size() > 1){
                sb.append("[");
            }
            for (int j = 0; j < arrRightValue.size(); j++){
                String rightValue =  String.valueOf(arrRightValue.get(j));
                // js:null, with any spacing, is copied as text instead of being run as the script
                // null.
                if (rightValue.contains(JS_PREFIX) && !isJsNull(rightValue)){
                    sb.append(OperationCommander.parseJSTextWithNull(holder.getEnvironment(), rightValue));
                } else {
                    sb.append(rightValue);
                }
                if (j + 1 < arrRightValue.size()) {
                    sb.append(",");
                }
            }
            if (arrRightValue.size() > 1){
                sb.append("]");
            }
            calcToken.set(i, sb.toString());
        }
    }

    /**
     * All whitespace is ignored, so js: null and js:null both match.
     */
    private static boolean isJsNull(String value) {
        return value.replaceAll("\\s+", "").equals(JS_NULL);
    }

    /**
     * Turns js:true = <expr> into true =<value>, where value is the string the script produced, or
     * js:null when it stored none. The remainder after the prefix must itself begin with js:,
     * because parseJSTextWithNull drops its first three characters. A token of that shape later
     * takes the boolean-literal branch of parseAndCalcExpression.
     */
    private static void parseAndCalcAssertExpression(JSEnvironmentHolder holder, ArrayList<String> calcToken, int i) {
        String token = calcToken.get(i).trim();
        token = token.substring(ASSERT_PREFIX.length());
        String rightValue = OperationCommander.parseJSTextWithNull(holder.getEnvironment(), token.trim());
        calcToken.set(i, ASSERT_PREFIX.replace("js:", "") + rightValue);
    }

    /**
     * Comparators chosen by field type. Each Calc method returns "true" or "false" as a string so
     * the result can stand in the token list. A value starting with js: is evaluated through the
     * holder's environment at the moment it is read, and most operators a type does not support
     * let the record pass with true.
     */
    public static class OperationCommander {

        /**
         * Decides one comparison for a real field. Dynamic values are applied to the field before
         * anything reads it. ISNULL and ISNOTNULL are answered from field.isEmpty() for every
         * type, before the type dispatch. Every other operator compares the field value, with null
         * turned into an empty string, against the right values. Types without a branch give true,
         * and the four listed unsupported types throw StatusException.
         */
        static String calculateExpression(JSEnvironmentHolder holder, CField field, CustomFillParameterHolder instance, List<String> rightValues, String operation) throws StatusException {
            COFieldHelper.findAndApplyDynamic(field, instance);

            boolean fieldEmpty = field.isEmpty();

            switch (operation) {
                case "ISNULL":
                    return Boolean.toString(fieldEmpty);
                case "ISNOTNULL":
                    return Boolean.toString(!fieldEmpty);
                default:

                    List<String> leftValues = new ArrayList<>(1);
                    leftValues.add(field.getValue() == null ? "" : field.getValue());

                    switch (field.getType()) {
                        case INTEGER:
                        case REFERENCE:
                        case PRIMARY_KEY:
                            return CalcIntValue(holder, leftValues, rightValues, operation);
                        case AUTONUMBER:
                            // An AUTONUMBER is compared as a number only when its typed value is
                            // an integer string. Otherwise, including when it is empty, text
                            // comparison is used.
                            if(!fieldEmpty && StringUtils.isInteger(field.getValueBySpecifyType().toString())) {
                               return CalcIntValue(holder, leftValues, rightValues, operation);
                            }
                            else {
                               return CalcTextValue(holder, leftValues, rightValues, operation);
                            }
                        case TEXT:
                            return CalcTextValue(holder, leftValues, rightValues, operation);
                        case BOOLEAN:
                            return CalcBoolValue(holder, leftValues, rightValues, operation);
                        case DATETIME:
                            return CalcDateValue(holder, leftValues, rightValues, operation);
                        case FLOAT:
                            return CalcFloatValue(holder, leftValues, rightValues, operation);
                        case ENUM:
                            // The cast requires an ENUM field to be a CFArray; any other class
                            // would throw ClassCastException here.
                            CFArrayType arrayType = ((CFArray) field).getSubType();
                            if (arrayType == CFArrayType.INT_VALUE){
                                return CalcEnumNumValue(holder, (CFArray)field, leftValues, rightValues, operation);
                            } else if (arrayType == CFArrayType.STRING_VALUE){
                                return CalcEnumStrValue(holder, leftValues, (CFArray)field, rightValues, operation);
                            }
                        case REFERENCE_TO_LIST:
                            return CalcRTLValue(holder, (CFReferenceToList) field, rightValues, operation);
                        case JOURNAL:
                            throw new StatusException("Not support JOURNAL in filters");
                        case DATA_TEMPLATE:
                            throw new StatusException("Not support DATA_TEMPLATE in filters");
                        case DATA_VISUAL:
                            throw new StatusException("Not support DATA_VISUAL in filters");
                        case UNKNOWN:
                            throw new StatusException("Not support UNKNOWN in filters");
                        default:
                            return Boolean.toString(true);
                    }
            }
        }

        /**
         * Both sides become a Boolean or null: true or false in any case, or a js: value run as a
         * script; anything else is null. Two nulls count as equal, so an unreadable left side
         * matches an unreadable right side under =. Only = and != are decided; other operators
         * give true. Both lists need a first element, which is read without a check. Example: left
         * TRUE with right false gives "false" for =.
         */
        public static String CalcBoolValue(JSEnvironmentHolder holder, List<String> leftValues, List<String> rightValues, String operation) {
            Boolean left = parseBooleanWithNull(holder, leftValues.get(0));
            Boolean right = parseBooleanWithNull(holder, rightValues.get(0));
            switch (operation) {
                case "=":
                    if(left == null){
                        return Boolean.toString(right == null);
                    }
                    else{
                        return Boolean.toString(left.equals(right));
                    }
                case "!=":
                    if(left == null){
                        return Boolean.toString(right != null);
                    }
                    else{
                        return Boolean.toString(!left.equals(right));
                    }
                default:
                    return Boolean.toString(true);
            }
        }

        /**
         * Operands are parsed with parseIntWithNull, which drops any fraction, so 3.9 = 3 is true.
         * STARTSWITH, ENDSWITH and NOTLIKE do not filter, and LIKE compares the texts by
         * substring. The ordering operators give false when either side is missing, while = treats
         * two nulls as equal and != treats a single null as unequal.
         */
        public static String CalcIntValue(JSEnvironmentHolder holder, List<String> leftValues, List<String> rightValues, String operation) {
            switch (operation) {
                case "STARTSWITH":
                case "ENDSWITH":
                case "NOTLIKE":
                    return Boolean.toString(true);
                case "LIKE":
                    String leftStr = parseTextWithNull(holder, leftValues.get(0));
                    String rightStr = parseTextWithNull(holder, rightValues.get(0));
                    if(leftStr != null && rightStr != null){
                        return Boolean.toString(leftStr.contains(rightStr));
                    }
                    else{
                        return Boolean.toString(true);
                    }
                case "=":
                    if (rightValues.isEmpty() || leftValues.isEmpty()){
                        return Boolean.toString(false);
                    }
                    Integer left = parseIntWithNull(holder, leftValues.get(0));
                    Integer right = parseIntWithNull(holder, rightValues.get(0));
                    if(left == null){
                        return Boolean.toString(right == null);
                    }
                    else{
                        return Boolean.toString(left.equals(right));
                    }
                case "!=":
                    if (rightValues.isEmpty() || leftValues.isEmpty()){
                        return Boolean.toString(false);
                    }
                    left = parseIntWithNull(holder, leftValues.get(0));
                    right = parseIntWithNull(holder, rightValues.get(0));
                    if (left == null){
                        return Boolean.toString(right != null);
                    }
                    else{
                        return Boolean.toString(!left.equals(right));
                    }
                case ">":
                    if (rightValues.isEmpty() || leftValues.isEmpty()){
                        return Boolean.toString(false);
                    }
                    left = parseIntWithNull(holder, leftValues.get(0));
                    right = parseIntWithNull(holder, rightValues.get(0));
                    if (left == null || right == null){
                        return Boolean.toString(false);
                    }
                    else{
                        return Boolean.toString(left > right);
                    }
                case "<":
                    if (rightValues.isEmpty() || leftValues.isEmpty()){
                        return Boolean.toString(false);
                    }
                    left = parseIntWithNull(holder, leftValues.get(0));
                    right = parseIntWithNull(holder, rightValues.get(0));
                    if (left == null || right == null) {
                        return Boolean.toString(false);
                    }
                    else{
                        return Boolean.toString(left < right);
                    }
                case ">=":
                    if (rightValues.isEmpty() || leftValues.isEmpty()){
                        return Boolean.toString(false);
                    }
                    left = parseIntWithNull(holder, leftValues.get(0));
                    right = parseIntWithNull(holder, rightValues.get(0));
                    if (left == null || right == null)
                        return Boolean.toString(false);
                    else
                        return Boolean.toString(left >= right);
                case "<=":
                    if (rightValues.isEmpty() || leftValues.isEmpty()){
                        return Boolean.toString(false);
                    }
                    left = parseIntWithNull(holder, leftValues.get(0));
                    right = parseIntWithNull(holder, rightValues.get(0));
                    if (left == null || right == null)
                        return Boolean.toString(false);
                    else
                        return Boolean.toString(left <= right);
                // Right values that are not numbers are dropped. A null left side, which is what
                // an empty field parses to, is tested against the literal string null among the
                // original right values. Example: right values [1, 2, x] and left 2.0 give the
                // integers [1, 2] and 2, so IN is true.
                case "IN":
                case "NOTIN":
                    List<Integer> rightIntValues = new ArrayList<>(rightValues.size());
                    for (String item: rightValues) {
                        if (parseIntWithNull(holder, item) == null){
                            continue;
                        }
                        rightIntValues.add(parseIntWithNull(holder, item));
                    }
                    Integer leftInt = parseIntWithNull(holder, leftValues.get(0));

                    if (operation.equals("NOTIN")) {

                        if (leftInt == null) {
                            return Boolean.toString(!(rightValues.contains("null")));
                        }

                        return Boolean.toString(!rightIntValues.contains(leftInt));
                    }
                    else
                    {
                        if (leftInt == null) {
                            return Boolean.toString(rightValues.contains("null"));
                        }

                        return Boolean.toString(rightIntValues.contains(leftInt));
                    }
                default:
                    return Boolean.toString(true);
            }
        }

        /**
         * The float counterpart of CalcIntValue, with no truncation. >= and <= combine compareTo
         * with equals. ON never matches, and the text operators do not filter.
         */
        public static String CalcFloatValue(JSEnvironmentHolder holder, List<String> leftValues, List<String> rightValues, String operation){
            switch (operation) {
                case "=":
                    Float left = parseFloatWithNull(holder, leftValues.get(0));
                    Float right = parseFloatWithNull(holder, rightValues.get(0));
                    if (left == null){
                        return Boolean.toString(right == null);
                    }
                    else{
                        return Boolean.toString(left.equals(right));
                    }
                case "!=":
                    left = parseFloatWithNull(holder, leftValues.get(0));
                    right = parseFloatWithNull(holder, rightValues.get(0));
                    if(left==null){
                        return Boolean.toString(right!=null);
                    }
                    else {
                        return Boolean.toString(!left.equals(right));
                    }
                case ">=":
                    left = parseFloatWithNull(holder, leftValues.get(0));
                    right = parseFloatWithNull(holder, rightValues.get(0));
                    if (left == null || right == null){
                        return Boolean.toString(false);
                    }
                    else{
                        return Boolean.toString(left.compareTo(right) > 0 || left.equals(right));

                    }
                case ">":
                    left = parseFloatWithNull(holder, leftValues.get(0));
                    right = parseFloatWithNull(holder, rightValues.get(0));
                    if (left == null || right == null){
                        return Boolean.toString(false);
                    }
                    else{
                        return Boolean.toString(left.compareTo(right) > 0);
                    }
                case "<=":
                    left = parseFloatWithNull(holder, leftValues.get(0));
                    right = parseFloatWithNull(holder, rightValues.get(0));
                    if (left == null || right == null){
                        return Boolean.toString(false);
                    }
                    else{
                        return Boolean.toString(left.compareTo(right) < 0 || left.equals(right));
                    }
                case "<":
                    left = parseFloatWithNull(holder, leftValues.get(0));
                    right = parseFloatWithNull(holder, rightValues.get(0));
                    if (left == null || right == null){
                        return Boolean.toString(false);
                    }
                    else{
                        return Boolean.toString(left.compareTo(right) < 0);
                    }
                case "IN":
                case "NOTIN":
                    List<Float> rightFloatValues = new ArrayList<>(rightValues.size());

                    Float parseVal = null;
                    // For NOTIN, the first right value that is not a float ends the method with
                    // true before the left side is examined, so NOTIN (1, abc) is true for every
                    // left value. For IN such values are skipped.
                    for (String item: rightValues) {
                        parseVal = parseFloatWithNull(holder, item);
                        if (parseVal == null) {
                            if (operation.equals("NOTIN")) {
                                return Boolean.toString(true);
                            }

                            continue;
                        }

                        rightFloatValues.add(parseVal);
                    }

                    Float leftFloat = parseFloatWithNull(holder, leftValues.get(0));
                    if (operation.equals("NOTIN")) {
                        if (leftFloat == null) {
                            return Boolean.toString(!(rightValues.contains("null")));
                        }

                        return Boolean.toString(!(rightFloatValues.contains(leftFloat)));
                    }
                    else
                    {
                        if (leftFloat == null) {
                            return Boolean.toString(rightValues.contains("null"));
                        }

                        return Boolean.toString(rightFloatValues.contains(leftFloat));
                    }
                case "ON":
                    return Boolean.toString(false);
                case "STARTSWITH":
                case "ENDSWITH":
                case "LIKE":
                case "NOTLIKE":
                    return Boolean.toString(true);
                default:
                    return Boolean.toString(true);
            }
        }

        /**
         * Right values that cannot be parsed as dates are dropped. When the left side is missing
         * or no right date remains, the result is right.isEmpty(): true when no right date parsed,
         * whatever the left side, and false when there are right dates but no left date. ON and
         * NOTON take one date for a same-day test or two dates for a day range. The ordering
         * operators use only the first right date.
         */
        static String CalcDateValue(JSEnvironmentHolder holder, List<String> leftValues, List<String> rightValues, String operation){
            Date left = parseDateWithNull(holder, leftValues.get(0));
            List<Date> right = new ArrayList<>(rightValues.size());

            for (String rightValue: rightValues) {
                Date date = parseRightValueDate(holder, rightValue);
                if (date != null) {
                    right.add(date);
                }
            }

            if (left != null && !right.isEmpty()) {
                switch (operation){
                    case "ON":
                        if (right.size() == 1){
                            return Boolean.toString(DateUtils.isDayAndYearSame(left, right.get(0)));
                        }
                        else if (right.size() == 2) {
                            return Boolean.toString(DateUtils.isDayBetween(left, right.get(0), right.get(1)));
                        }
                    case "NOTON":
                        if (right.size() == 1){
                            return Boolean.toString(!(DateUtils.isDayAndYearSame(left, right.get(0))));
                        }
                        else if (right.size() == 2) {
                            return Boolean.toString(!(DateUtils.isDayBetween(left, right.get(0), right.get(1))));
                        }
                    case "<":
                        return Boolean.toString(left.compareTo(right.get(0)) < 0);
                    case ">":
                        return Boolean.toString(left.compareTo(right.get(0)) > 0);
                    case "<=":
                        return Boolean.toString(left.compareTo(right.get(0)) <= 0);
                    case ">=":
                        return Boolean.toString(left.compareTo(right.get(0)) >= 0);
                    default:
                        return Boolean.toString(true);
                }
            }

            return Boolean.toString(right.isEmpty());
        }

        /**
         * Compares the first left and first right values as exact, case-sensitive strings after
         * js: evaluation. A null or empty left counts as missing, so = is then true only when the
         * right is null or evaluated to js:null. IN and NOTIN look for the left among all right
         * values with equals, and a null left is matched by the literal string null. STARTSWITH,
         * ENDSWITH, LIKE and NOTLIKE let a missing side pass.
         */
        static String CalcTextValue(JSEnvironmentHolder holder, List<String> leftValues, List<String> rightValues, String operation) {
            switch (operation) {
                case "=":
                    String left = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    String right = parseTextWithNull(holder, CollectionUtils.firstOrNull(rightValues));
                    if (left == null || left.isEmpty()) {
                        return Boolean.toString(right == null || JS_NULL.equals(right));
                    } else {
                        return Boolean.toString(left.equals(right));
                    }

                case "!=":
                    left = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    right = parseTextWithNull(holder, CollectionUtils.firstOrNull(rightValues));
                    if (left == null || left.isEmpty()) {
                        return Boolean.toString(right != null && !JS_NULL.equals(right));
                    } else {
                        return Boolean.toString(!left.equals(right));
                    }
                case "ISNULL":
                    left = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    return Boolean.toString(left == null || left.isEmpty());
                case "ISNOTNULL":
                    left = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    return Boolean.toString(left != null && !left.isEmpty());
                case "IN":
                    left = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));

                    if (left != null && rightValues.contains(left)) {

                        return Boolean.toString(true);
                    }

                    if (left == null && rightValues.contains("null")) {
                        return Boolean.toString(true);
                    }

                    return Boolean.toString(false);

                case "NOTIN":
                    left = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));

                    if (left != null && !rightValues.contains(left)) {

                        return Boolean.toString(true);
                    }

                    if (left == null && !rightValues.contains("null")) {
                        return Boolean.toString(true);
                    }

                    return Boolean.toString(false);

                case "STARTSWITH":
                    left = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    right = parseTextWithNull(holder, CollectionUtils.firstOrNull(rightValues));
                    if (left == null || right == null) {
                        return Boolean.toString(true);
                    } else {
                        return Boolean.toString(left.startsWith(right));
                    }
                case "ENDSWITH":
                    left = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    right = parseTextWithNull(holder, CollectionUtils.firstOrNull(rightValues));
                    if (left == null || right == null) {
                        return Boolean.toString(true);
                    } else {
                        return Boolean.toString(left.endsWith(right));
                    }
                case "LIKE":
                    left = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    right = parseTextWithNull(holder, CollectionUtils.firstOrNull(rightValues));
                    if (left == null || right == null) {
                        return Boolean.toString(true);
                    } else {
                        return Boolean.toString(left.contains(right));
                    }
                case "NOTLIKE":
                    left = parseTextWithNull(holder, CollectionUtils.firstOrNull(leftValues));
                    right = parseTextWithNull(holder, CollectionUtils.firstOrNull(rightValues));
                    if (left == null || right == null) {
                        return Boolean.toString(true);
                    } else {
                        return Boolean.toString(!left.contains(right));
                    }
                default:
                    return Boolean.toString(true);
            }
        }

        /**
         * Only a value starting with js: is run. Anything else, null included, is returned as it
         * is.
         */
        static String parseTextWithNull(JSEnvironmentHolder holder, String s){
            if (s != null && s.startsWith(JS_PREFIX)) {
                return parseJSTextWithNull(holder.getEnvironment(), s);
            }
            return s;
        }

        /**
         * Registers a fresh holder as resultText, then runs resultText.setStringValue(<expr>) with
         * js: and one trailing semicolon removed; for example js:a.name; runs
         * resultText.setStringValue(a.name). A stored null becomes the js:null sentinel, while
         * nothing left after js: returns null without running a script. The registration must come
         * first because the script refers to the holder by name.
         */
        static String parseJSTextWithNull(JSEnvironment environment, String js){
            JSPrimitiveWrapper result = new JSPrimitiveWrapper();
            environment.changeFieldOnRuntime("resultText" , result);
            js = js.substring(3);
            if (!js.isEmpty()){
                String script = String.format("resultText.setStringValue(%s)", removeLastSemicolon(js));
                environment.compileScript(script);
                return result.getStringValue() == null ? JS_NULL : result.getStringValue();
            } else {
                return null;
            }
        }

        /**
         * Only one semicolon is removed. Left in place, it would sit inside the call's parentheses
         * and the generated script would not parse.
         */
        private static String removeLastSemicolon(String str) {
            if (str != null && str.endsWith(";")) {
                return str.substring(0, str.length() - 1);
            } else {
                return str;
            }
        }

        /**
         * Double quotes are removed from every value in both lists in place, so the caller's lists
         * change too. = and != compare as floats and treat two nulls as equal, so 2 and 2.0 are
         * equal; the ordering operators truncate to integers as CalcIntValue does. LIKE and
         * NOTLIKE search the field's visual value, ignoring case, for all right values joined by
         * comma and space. Operators without a case fall out of the switch to true.
         */
        public static String CalcEnumNumValue(JSEnvironmentHolder holder, CFArray field, List<String> leftValues, List<String> rightValues, String operation){
            Float left, right;
            for (int i = 0; i < leftValues.size(); i++){
                leftValues.set(i, leftValues.get(i).replaceAll("\"", ""));
            }
            for (int i = 0; i < rightValues.size(); i++){
                rightValues.set(i, rightValues.get(i).replaceAll("\"", ""));
            }

            switch (operation){
                case "STARTSWITH":
                case "ENDSWITH":
                    return Boolean.toString(true);
                case "ISNULL":
                    Integer leftNum = parseIntWithNull(holder, leftValues.get(0));
                    return Boolean.toString(leftNum == null);
                case "ISNOTNULL":
                    leftNum = parseIntWithNull(holder, leftValues.get(0));
                    return Boolean.toString(leftNum != null);
                case "LIKE":
                    String leftStr = parseTextWithNull(holder, field.getVisualValue());
                    String rightStr = StringUtils.join(rightValues, ", ");
                    if (leftStr != null && rightStr != null) {
                        return Boolean.toString(StringUtils.containsIgnoreCase(leftStr, rightStr));
                    }
                    else {
                        return Boolean.toString(false);
                    }
                case "NOTLIKE":
                    leftStr = parseTextWithNull(holder, field.getVisualValue());
                    rightStr = StringUtils.join(rightValues, ", ");
                    if (leftStr != null && rightStr != null) {
                        return Boolean.toString(!StringUtils.containsIgnoreCase(leftStr, rightStr));
                    }
                    else {
                        return Boolean.toString(true);
                    }
                case "=":
                    left = parseFloatWithNull(holder, leftValues.get(0));
                    right = parseFloatWithNull(holder, rightValues.get(0));
                    return Boolean.toString(Objects.equals(left, right));
                case "!=":
                    left = parseFloatWithNull(holder, leftValues.get(0));
                    right = parseFloatWithNull(holder, rightValues.get(0));
                    return Boolean.toString(!Objects.equals(left, right));
                case ">":
                    if (rightValues.isEmpty() || leftValues.isEmpty()){
                        return Boolean.toString(false);
                    }
                    Integer left_n = parseIntWithNull(holder, leftValues.get(0));
                    Integer right_n = parseIntWithNull(holder, rightValues.get(0));

                    if (left_n == null || right_n == null){
                        return Boolean.toString(false);
                    }
                    else {
                        return Boolean.toString(left_n > right_n);
                    }

                case "<":
                    if (rightValues.isEmpty() || leftValues.isEmpty()){
                        return Boolean.toString(false);
                    }
                    left_n = parseIntWithNull(holder, leftValues.get(0));
                    right_n = parseIntWithNull(holder, rightValues.get(0));

                    if (left_n == null || right_n == null) {
                        return Boolean.toString(false);
                    }
                    else {
                        return Boolean.toString(left_n < right_n);
                    }
                case ">=":
                    if (rightValues.isEmpty() || leftValues.isEmpty()){
                        return Boolean.toString(false);
                    }
                    left_n = parseIntWithNull(holder, leftValues.get(0));
                    right_n = parseIntWithNull(holder, rightValues.get(0));

                    if (left_n == null || right_n == null)
                        return Boolean.toString(false);
                    else
                        return Boolean.toString(left_n >= right_n);
                case "<=":
                    if (rightValues.isEmpty() || leftValues.isEmpty()){
                        return Boolean.toString(false);
                    }
                    left_n = parseIntWithNull(holder, leftValues.get(0));
                    right_n = parseIntWithNull(holder, rightValues.get(0));

                    if (left_n == null || right_n == null)
                        return Boolean.toString(false);
                    else
                        return Boolean.toString(left_n <= right_n);
                // For NOTIN, the first right value that is not an integer returns true at once;
                // for IN such a value is skipped.
                case "IN":
                case "NOTIN":

                    List<Integer> rightIntValues = new ArrayList<>(rightValues.size());
                    for (String item: rightValues) {
                        if (parseIntWithNull(holder, item) == null){
                            if (operation.equals("NOTIN")) {
                                return Boolean.toString(true);
                            }
                            else {
                                continue;
                            }
                        }
                        rightIntValues.add(parseIntWithNull(holder, item));
                    }

                    Integer leftInt = parseIntWithNull(holder, leftValues.get(0));

                    if (operation.equals("NOTIN")) {

                        if (leftInt == null) {
                            return Boolean.toString(!(rightValues.contains("null")));
                        }

                        return Boolean.toString(!rightIntValues.contains(leftInt));
                    }
                    else
                    {
                        if (leftInt == null) {
                            return Boolean.toString(rightValues.contains("null"));
                        }

                        return Boolean.toString(rightIntValues.contains(leftInt));
                    }
            }

            return Boolean.toString(true);
        }

        /**
         * Double quotes are stripped from the left values, and both double and single quotes from
         * the right values, in place. Empty lists give false before any operator is checked. For =
         * and !=, a right value of null tests for an empty left. The other operators compare the
         * first values exactly, except LIKE and NOTLIKE, which search the visual value as
         * CalcEnumNumValue does.
         */
        static String CalcEnumStrValue(JSEnvironmentHolder holder, List<String> leftValues, CFArray field, List<String> rightValues, String operation){

            for (int i = 0; i < leftValues.size(); i++){
                leftValues.set(i, leftValues.get(i).replaceAll("\"", ""));
            }

            for (int i = 0; i < rightValues.size(); i++){
                rightValues.set(i, rightValues.get(i).replaceAll("\"", "").replaceAll("'", ""));
            }
            if (leftValues.size() == 0 || rightValues.size() == 0){
                return Boolean.toString(false);
            }

            switch (operation){
                case "=":
                    if ("null".equals(rightValues.get(0))){
                        return Boolean.toString(leftValues.get(0).isEmpty());
                    } else {
                        return Boolean.toString(leftValues.get(0).equals(rightValues.get(0)));
                    }
                case "!=":
                    if ("null".equals(rightValues.get(0))){
                        return Boolean.toString(!leftValues.get(0).isEmpty());
                    } else {
                        return Boolean.toString(!leftValues.get(0).equals(rightValues.get(0)));
                    }
                case "STARTSWITH":
                    if (leftValues.get(0) == null || rightValues.get(0) == null){
                        return Boolean.toString(true);
                    } else {
                        return Boolean.toString(leftValues.get(0).startsWith(rightValues.get(0)));
                    }
                case "ENDSWITH":
                    if (leftValues.get(0) == null || rightValues.get(0) == null){
                        return Boolean.toString(true);
                    } else {
                        return Boolean.toString(leftValues.get(0).endsWith(rightValues.get(0)));
                    }
                case "LIKE":
                    String leftStr = parseTextWithNull(holder, field.getVisualValue());
                    String rightStr = StringUtils.join(rightValues, ", ");
                    if (leftStr != null && rightStr != null) {
                        return Boolean.toString(StringUtils.containsIgnoreCase(leftStr, rightStr));
                    }
                    else {
                        return Boolean.toString(false);
                    }
                case "NOTLIKE":
                    leftStr = parseTextWithNull(holder, field.getVisualValue());
                    rightStr = StringUtils.join(rightValues, ", ");
                    if (leftStr != null && rightStr != null) {
                        return Boolean.toString(!StringUtils.containsIgnoreCase(leftStr, rightStr));
                    }
                    else {
                        return Boolean.toString(true);
                    }
                case "ISNULL":
                    return Boolean.toString(leftValues.get(0) == null);
                case "ISNOTNULL":
                    return Boolean.toString(leftValues.get(0) != null);
                case "IN":
                    if (leftValues.get(0) == null) {
                        return Boolean.toString(rightValues.contains("null"));
                    }

                    return Boolean.toString(rightValues.contains(leftValues.get(0)));
                case "NOTIN":
                    if (leftValues.get(0) == null) {
                        return Boolean.toString(!(rightValues.contains("null")));
                    }

                    return Boolean.toString(!rightValues.contains(leftValues.get(0)));
                default:
                    return Boolean.toString(true);
            }
        }

        /**
         * Compares a list-valued field, read as integers from its stored text such as 1,2,3 or
         * [1,2,3], against the right values. = needs equal sizes and every right id in the left
         * set, so [1,2] = [2,1] is true and [1,1] = [1,2] is false. IN needs every left id among
         * the right ids, and NOTIN needs no shared id. LIKE and NOTLIKE search the visual value,
         * and any other operator throws StatusException.
         */
        static String CalcRTLValue(JSEnvironmentHolder holder, CFReferenceToList field, List<String> rightValues, String operation) throws StatusException {

            switch (operation){
                case "=":
                {
                    String fieldValue = field.getValue() != null ? field.getValue() : "";
                    List<Integer> lefts = parseIntArrayWithNull(fieldValue);
                    List<Integer> rights = parseIntArrayWithNull(holder, rightValues);

                    if ((lefts == null) || (rights == null)){
                        // lefts == rights compares references. At least one side is null here, so
                        // the result is true only when both are null.
                        return Boolean.toString(lefts == rights);
                    } else {

                        if (lefts.size() != rights.size()) {
                            return Boolean.toString(false);
                        }

                        Set<Integer> leftSet = new HashSet<>(lefts);
                        boolean res = leftSet.containsAll(rights);
                        return Boolean.toString(res);
                    }
                }
                case "!=":
                {
                    String fieldValue = field.getValue() != null ? field.getValue() : "";
                    List<Integer> lefts = parseIntArrayWithNull(fieldValue);
                    List<Integer> rights = parseIntArrayWithNull(holder, rightValues);
                    if ((lefts == null) && (rights == null)){
                        return Boolean.toString(false);
                    } else if ((lefts == null) || (rights == null)) {
                        return Boolean.toString(true);
                    }

                    if (lefts.size() != rights.size()) {
                        return Boolean.toString(true);
                    }

                    Set<Integer> leftSet = new HashSet<>(lefts);
                    boolean res = leftSet.containsAll(rights);
                    return Boolean.toString(!res);
                }
                case "IN":
                {
                    String fieldValue = field.getValue() != null ? field.getValue() : "";
                    List<Integer> lefts = parseIntArrayWithNull(fieldValue);
                    List<Integer> rights = parseIntArrayWithNull(holder, rightValues);

                    // An empty or null list on either side makes IN false; the NOTIN case below
                    // makes the same situation true.
                    if ((CollectionUtils.isNullOrEmpty(lefts)) || (CollectionUtils.isNullOrEmpty(rights))){
                        return Boolean.toString(false);
                    } else {
                        Set<Integer> rightsSet = new HashSet<>(rights);
                        boolean leftAllFound = rightsSet.containsAll(lefts);
                        return Boolean.toString(leftAllFound);
                    }
                }
                case "NOTIN":
                {
                    String fieldValue = field.getValue() != null ? field.getValue() : "";
                    List<Integer> lefts = parseIntArrayWithNull(fieldValue);
                    List<Integer> rights = parseIntArrayWithNull(holder, rightValues);

                    if ((CollectionUtils.isNullOrEmpty(lefts)) || (CollectionUtils.isNullOrEmpty(rights))){
                        return Boolean.toString(true);
                    } else {
                        boolean containsAny = CollectionUtils.containsAny(lefts, rights);
                        return Boolean.toString(!containsAny);
                    }
                }
                case "LIKE":
                {
                    String leftStr = parseTextWithNull(holder, field.getVisualValue());
                    String rightStr = parseTextWithNull(holder, CollectionUtils.firstOrNull(rightValues));

                    if (leftStr != null && rightStr != null) {
                        return Boolean.toString(leftStr.contains(rightStr));
                    }
                    else {
                        return Boolean.toString(false);
                    }
                }
                case "NOTLIKE":
                {
                    String leftStr = parseTextWithNull(holder, field.getVisualValue());
                    String rightStr = parseTextWithNull(holder, CollectionUtils.firstOrNull(rightValues));

                    if (leftStr != null && rightStr != null){
                        return Boolean.toString(!leftStr.contains(rightStr));
                    } else {
                        return Boolean.toString(true);
                    }
                }
                case "STARTSWITH":
                case "ENDSWITH":
                default:
                    throw new StatusException("Not support " + operation + " in filters for RTL fields");
            }
        }

        /**
         * A single right value is parsed as text, so 1, 2 (which is how IN (1, 2) arrives) yields
         * several ids, and a js: prefix is only cut off, not run. When there are several values,
         * each is parsed as a number, js: values are evaluated, and values that are not numbers
         * are dropped.
         */
        private static List<Integer> parseIntArrayWithNull(JSEnvironmentHolder holder, List<String> values) {
            if (values == null || values.isEmpty()){
                return null;
            } else if (values.size() == 1) {
                return parseIntArrayWithNull(values.get(0));
            }

            List<Integer> intValues = new ArrayList<>(values.size());

            for (String item: values) {
                if (parseIntWithNull(holder, item) != null) {
                    intValues.add(parseIntWithNull(holder, item));
                }
            }

            return intValues;
        }

        /**
         * Accepts a bare comma list of digits, which is wrapped in brackets (1, 2 becomes [1, 2]),
         * or JSON array text, after cutting a leading js:. Empty text and null in any case give
         * null. Text that is not valid JSON is logged and gives an empty list, so callers can tell
         * a missing value from an unreadable one. The regex only accepts digits, so negative
         * numbers must already be in brackets.
         */
        private static List<Integer> parseIntArrayWithNull(String value) {

            String regex = "^(?:\\d+,\\s*)*\\d+$";
            if (value.startsWith(JS_PREFIX)){
                value = value.substring(3);
            }

            if (Pattern.matches(regex, value)) {
                value = "[" + value + "]";
            }

            if (value.isEmpty() || value.equalsIgnoreCase("null")){
                return null;
            } else {
                try {
                    Integer[] array = Converter.fromJSON(Integer[].class, value);
                    if (array == null) {
                        return null;
                    }

                    return Arrays.asList(array);
                } catch (JsonSyntaxException ex) {
                    log.toError(ex);
                    return Collections.emptyList();
                }
            }
        }

        /**
         * Plain text is parsed as a double and then cast, so 7.9 gives 7 and -7.9 gives -7. Values
         * beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE, and NaN gives 0. Text that
         * is not a number, including the word null, gives null, and so does a null argument.
         */
        public static Integer parseIntWithNull(JSEnvironmentHolder holder, String number){
            if (number != null && number.startsWith(JS_PREFIX)){
                return parseJSIntWithNull(holder.getEnvironment(), number);
            }
            Integer integer = null;
            if (number != null) {
                try {
                    integer = (int) Double.parseDouble(number);
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }

            return integer;
        }

        /**
         * js:null and a bare js: return null without running a script. Otherwise
         * resultInt.setIntValue(<expr>) runs, and the holder's int value is returned.
         */
        static Integer parseJSIntWithNull(JSEnvironment environment, String js){
            JSPrimitiveWrapper result = new JSPrimitiveWrapper();
            environment.changeFieldOnRuntime("resultInt" , result);
            js = js.substring(3);
            if (!js.isEmpty() && !js.equalsIgnoreCase("null")){
                String script = String.format("resultInt.setIntValue(%s)", removeLastSemicolon(js));
                environment.compileScript(script);
                return result.getIntValue();
            } else {
                return null;
            }
        }

        /**
         * The literals true and false in any case map to a Boolean, and js: values are run.
         * Anything else, null included, is null.
         */
        public static Boolean parseBooleanWithNull(JSEnvironmentHolder holder, String s){
            if (s != null && s.startsWith(JS_PREFIX)){
                return parseJSBooleanWithNull(holder.getEnvironment(), s);
            }
            if (s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
                return Boolean.valueOf(s);
            }
            return null;
        }

        /**
         * Unlike the int and float variants, js:null is run as a script here.
         */
        static Boolean parseJSBooleanWithNull(JSEnvironment environment, String js){
            JSPrimitiveWrapper result = new JSPrimitiveWrapper();
            environment.changeFieldOnRuntime("resultBool" , result);
            js = js.substring(3);
            if (!js.isEmpty()){
                String script = String.format("resultBool.setBoolValue(%s)", removeLastSemicolon(js));
                environment.compileScript(script);
                return result.getBoolValue();
            } else {
                return null;
            }
        }

        /**
         * Every exception from Float.parseFloat is caught, so text that is not a number gives
         * null; a null argument also gives null.
         */
        public static Float parseFloatWithNull(JSEnvironmentHolder holder, String s){
            if (s != null && s.startsWith(JS_PREFIX)){
                return parseJSFloatWithNull(holder.getEnvironment(), s);
            }
            Float result = null;
            if (s != null) {
                try {
                    result = Float.parseFloat(s);
                } catch (Exception ignored) {
                    return null;
                }
            }
            return result;
        }

        /**
         * As with parseJSIntWithNull, js:null and a bare js: return null without running a script.
         */
        static Float parseJSFloatWithNull(JSEnvironment environment, String js){
            JSPrimitiveWrapper result = new JSPrimitiveWrapper();
            environment.changeFieldOnRuntime("resultFloat" , result);
            js = js.substring(3);
            if (!js.isEmpty() && !js.equalsIgnoreCase("null")){
                String script = String.format("resultFloat.setFloatValue(%s)", removeLastSemicolon(js));
                environment.compileScript(script);
                return result.getFloatValue();
            } else {
                return null;
            }
        }

        /**
         * Any exception while parsing, whether from the script or from the plain-text parser, is
         * swallowed and gives null.
         */
        public static Date parseDateWithNull(JSEnvironmentHolder holder, String s){
            Date date = null;
            try {
                if (s != null && s.startsWith(JS_PREFIX)){
                    date = parseJSDateWithNull(holder.getEnvironment(), s);
                }
                else {
                    date = com.lanberix.streamline.domain.util.DateUtils.INSTANCE.tryParseDate(s);
                }
            } catch (Exception ignored) {
                return null;
            }
            return date;
        }

        /**
         * Exposes an AtomicReference as resultDate so the script can store a value of any kind
         * with set. A value that is not a string goes to JSEnvironmentUtils as a native date. A
         * string has its format detected and is parsed with Locale.UK; a format that is not
         * detected, or a failed parse, gives null, and a failed parse is also logged.
         */
        static Date parseJSDateWithNull(JSEnvironment environment, String js){
            AtomicReference<Object> result = new AtomicReference<>();
            environment.changeFieldOnRuntime("resultDate" , result);
            js = js.substring(3);
            if (!js.isEmpty()){
                String script = String.format("resultDate.set(%s)", removeLastSemicolon(js));
                environment.compileScript(script);
                if (!(result.get() instanceof String)){
                    return JSEnvironmentUtils.getDateFromNativeDate(environment.getServer(), result.get());
                }
                String pattern = DateUtils.determineDateFormat(result.get().toString());
                if (pattern != null){
                    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.UK);
                    try {
                        return format.parse(result.get().toString());
                    } catch (ParseException e) {
                        CustomFilterHelperCO2.log.toError(e);
                    }
                }
            }
            return null;
        }

        /**
         * Empty text gives null, and js: text is run as a script. Plain text is tried against the
         * configured date_time_format (converted from ECMAScript style), then dd/MM/yyyy HH:mm:ss,
         * then dd/MM/yyyy, and the first that parses wins. The longer pattern comes first because
         * SimpleDateFormat.parse(String) stops at the end of its pattern and ignores trailing
         * text, so dd/MM/yyyy would accept a full timestamp and drop its time.
         */
        public static Date parseRightValueDate(JSEnvironmentHolder holder, String strValue) {
            if (TextUtils.isEmpty(strValue)) {
                return null;
            }

            if (strValue.startsWith(JS_PREFIX)) {
                return parseJSDateWithNull(holder.getEnvironment(), strValue);
            }

            List<SimpleDateFormat> supportedFormats = new ArrayList<>();
            // The configured format is read on every call rather than kept in a field.
            ConfigProviderImpl configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
            final String format = configProvider.getStringBy("date_time_format");
            if (!TextUtils.isEmpty(format)){
                supportedFormats.add(new SimpleDateFormat(Converter.fromECMAScriptToSDFPattern(format), Locale.UK));
            }
            supportedFormats.add(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.UK));
            supportedFormats.add(new SimpleDateFormat("dd/MM/yyyy", Locale.UK));

            for (SimpleDateFormat pattern: supportedFormats) {
                try {
                    return pattern.parse(strValue);
                } catch (ParseException ignored) {
                }
            }

            return null;
        }
    }
}
