package com.lanberix.streamline.utils.filters_uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanberix.streamline.co.utils.CustomFilterHelperDefault;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The filter expression rules as CustomFilterHelperDefault.matchesFilter applies them: the
 * comparisons already turned into "true"/"false", then converted to postfix here and evaluated by
 * the helper's calculate.
 */
public class BooleanReversePolishNotationCalculatorTest {

    @Test
    public void andBindsTighterThanOrAndEqualOperatorsGoLeftToRight() {
        assertEquals(Arrays.asList("a", "b", "c", "^^", "^|"), postfix("a", "^|", "b", "^^", "c"));
        assertEquals(Arrays.asList("a", "b", "^^", "c", "^OR"), postfix("a", "^^", "b", "^OR", "c"));
        assertEquals(Arrays.asList("a", "b", "^|", "c", "^OR"), postfix("a", "^|", "b", "^OR", "c"));
        // true OR (false AND false) is true; read left to right it would be false.
        assertTrue(evaluate("true", "^|", "false", "^^", "false"));
        assertFalse(evaluate("false", "^^", "true", "^OR", "false"));
    }

    @Test
    public void parenthesesGroup() {
        assertEquals(Arrays.asList("a", "b", "^|", "c", "^^"), postfix("(", "a", "^|", "b", ")", "^^", "c"));
        assertFalse(evaluate("(", "true", "^|", "false", ")", "^^", "false"));
        assertTrue(evaluate("true", "^^", "(", "false", "^OR", "true", ")"));
    }

    @Test
    public void unbalancedParenthesesAreDroppedAndOperandsPassThrough() {
        assertEquals(Arrays.asList("a", "b", "^^"), postfix("(", "a", "^^", "b"));
        assertEquals(Arrays.asList("a", "b", "^^"), postfix("a", "^^", "b", ")"));
        assertEquals(Arrays.asList("x=1"), postfix("x=1"));
        assertTrue(postfix().isEmpty());
    }

    private static ArrayList<String> postfix(String... tokens) {
        return BooleanReversePolishNotationCalculator.convertToPostfixNotation(Arrays.asList(tokens));
    }

    private static boolean evaluate(String... tokens) {
        return CustomFilterHelperDefault.calculate(postfix(tokens));
    }
}
