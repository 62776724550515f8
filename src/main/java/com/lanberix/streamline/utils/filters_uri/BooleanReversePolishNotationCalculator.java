package com.lanberix.streamline.utils.filters_uri;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Shunting-yard conversion of a filter's boolean tokens into postfix (reverse Polish) order, as
 * CustomFilterHelper*.calculate evaluates it. Operators: "^^" (AND) binds tighter than "^|" and
 * "^OR" (OR); operators of equal precedence are left-associative. Standalone "(" and ")" tokens
 * group; every other token is an operand and is copied through unchanged.
 */
public final class BooleanReversePolishNotationCalculator {

    private static final String AND = "^^";
    private static final String OR = "^|";
    private static final String OR_WORD = "^OR";
    private static final String OPEN = "(";
    private static final String CLOSE = ")";

    private BooleanReversePolishNotationCalculator() {
    }

    public static ArrayList<String> convertToPostfixNotation(List<String> tokens) {
        ArrayList<String> output = new ArrayList<>(tokens.size());
        Deque<String> operators = new ArrayDeque<>();
        for (String token : tokens) {
            if (isOperator(token)) {
                while (!operators.isEmpty() && isOperator(operators.peek())
                        && precedence(operators.peek()) >= precedence(token)) {
                    output.add(operators.pop());
                }
                operators.push(token);
            } else if (OPEN.equals(token)) {
                operators.push(token);
            } else if (CLOSE.equals(token)) {
                while (!operators.isEmpty() && !OPEN.equals(operators.peek())) {
                    output.add(operators.pop());
                }
                if (!operators.isEmpty()) {
                    operators.pop();
                }
            } else {
                output.add(token);
            }
        }
        while (!operators.isEmpty()) {
            String operator = operators.pop();
            if (!OPEN.equals(operator)) {
                output.add(operator);
            }
        }
        return output;
    }

    private static boolean isOperator(String token) {
        return AND.equals(token) || OR.equals(token) || OR_WORD.equals(token);
    }

    private static int precedence(String operator) {
        return AND.equals(operator) ? 2 : 1;
    }
}
