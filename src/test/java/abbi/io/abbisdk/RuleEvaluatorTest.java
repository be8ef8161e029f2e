/*
 * Every check goes through eval, so each expression is expanded and evaluated in one step. The
 * rule-function test tracks a goal in GoalsManager and sets attributes on UserData. The assertions
 * after those calls in that method depend on that state, so those steps must stay in order.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The segmentation rules that goals and campaign filters rest on, evaluated the way
 * RuleBasedGoalTracker and PromotionFilterEvaluator do: ExpressionParser.expand, then
 * ExpressionEvaluator (Operators over BinaryOperators and RuleRegistry).
 */
@RunWith(RobolectricTestRunner.class)
public class RuleEvaluatorTest {

    /**
     * ExpressionParser.expand runs first, and its output is what ExpressionEvaluator evaluates.
     */
    private static boolean eval(String expression) {
        return ExpressionEvaluator.evaluateExpression(ExpressionParser.expand(expression));
    }

    @Test
    public void comparatorsReadTheirOperandsAsWritten() {
        assertTrue(eval("3 > 2"));
        assertFalse(eval("2 > 3"));
        assertTrue(eval("2 >= 2"));
        assertTrue(eval("1.5 < 2"));
        assertFalse(eval("2 <= 1"));
        // "1.0" equals "1" here, so "=" compares these operands as numbers, not as text.
        assertTrue(eval("1.0 = 1"));
        assertTrue(eval("'gold' == 'gold'"));
        assertTrue(eval("'gold' != 'silver'"));
        assertFalse(eval("'gold' <> 'gold'"));
        assertTrue(eval("'xaby' CONTAINS 'ab'"));
        assertFalse(eval("'ab' CONTAINS 'xaby'"));
        // List CONTAINS ignores order: [b,a,c] holds both a and b, while [a,b] lacks d.
        assertTrue(eval("[b,a,c] contains [a,b]"));
        assertFalse(eval("[a,b] CONTAINS [a,d]"));
        // "|>" is true when any listed position holds true. Position 2 of "false,false,true" is
        // true, but positions 0 and 2 of "false,true,false" are both false.
        assertTrue(eval("'false,false,true' |> '0,2'"));
        assertFalse(eval("'false,true,false' |> '0,2'"));
    }

    @Test
    public void precedenceAndGrouping() {
        // && binds tighter than ||, so 1 || (0 && 0) is true, while the grouped (1 || 0) && 0 is
        // false.
        assertTrue(eval("1 || 0 && 0"));
        assertFalse(eval("(1 || 0) && 0"));
        // 2 > 1 is evaluated first, and its true result equals 1.
        assertTrue(eval("2 > 1 == 1"));
        assertTrue(eval("[a,b] CONTAINS 'a' && 'x' == 'x'"));
        assertFalse(eval("TRUE && FALSE"));
        assertTrue(eval("NOT(3 < 2) && NOT(FALSE)"));
        assertFalse(eval("NOT(1 || 0)"));
    }

    @Test
    public void ruleFunctionsAndUserAttributes() {
        long now = System.currentTimeMillis();
        // TIME_METRIC is true when the current time falls between its two bounds. The first window
        // spans from one minute before now to one minute after, and the second lies wholly in the
        // future.
        assertTrue(eval("TIME_METRIC(" + (now - 60000) + ", " + (now + 60000) + ")"));
        assertFalse(eval("TIME_METRIC(" + (now + 60000) + ", " + (now + 120000) + ")"));
        char[] week = new char[168];
        Arrays.fill(week, '1');
        // The argument is 168 characters long, 7 × 24. All '1' gives true whatever the current
        // time, and all '0' gives false.
        assertTrue(eval("SCHEDULE(" + new String(week) + ")"));
        Arrays.fill(week, '0');
        assertFalse(eval("SCHEDULE(" + new String(week) + ")"));

        // Exactly one "signed_up" is tracked, so the count "> 0" holds, "> 1" does not, and
        // GOAL_COUNT equals 1.
        GoalsManager.getInstance().trackEvent("signed_up", null, "API");
        assertTrue(eval("GOAL_REACHED(" + goal("{\"name\":\"signed_up\",\"session\":\"any\",\"operator\":\">\",\"value\":\"0\"}") + ")"));
        assertFalse(eval("GOAL_REACHED(" + goal("{\"name\":\"signed_up\",\"session\":\"any\",\"operator\":\">\",\"value\":\"1\"}") + ")"));
        assertTrue(eval("GOAL_COUNT(signed_up) == 1"));

        // Before the attribute is set, APP(tier) does not equal 'gold'.
        assertFalse(eval("APP(tier) == 'gold'"));
        UserData.getInstance().getAttributes().setAttribute("tier", "gold");
        UserData.getInstance().getAttributes().setAttribute("seats", 3);
        assertTrue(eval("APP(tier) == 'gold' && APP(seats) >= 3"));
        assertFalse(eval("APP(tier) == 'silver' || APP(seats) > 3"));
    }

    @Test
    public void badExpressionsAndUnknownOperatorsEvaluateFalse() {
        // Each would be true if the evaluator skipped the faulty part.
        for (String bad : new String[]{"1 ||", "(1 || 0", "1 1", "'gold == 'gold'", "1 || 1 + 1",
                "1 || 1 LIKE 1", "1 || 1 === 1", "1 || FOO(1)", "NOT(0, 0)", "TIME_METRIC(0)"}) {
            // The expression is the assertion message, so a failure names the input that evaluated
            // true.
            assertFalse(bad, eval(bad));
        }
        assertTrue("an empty expression is no filter", eval(""));
    }

    private static String goal(String json) {
        // NO_WRAP keeps the encoded goal on one line inside the function's parentheses.
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }
}
