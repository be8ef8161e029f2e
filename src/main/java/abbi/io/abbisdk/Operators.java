/*
 * evaluate makes one pass over the text to build tokens, then a new Parser walks them once. It
 * computes as it goes instead of building a tree: each operator or function is reduced at once to
 * an Argument whose text feeds the next step. Function names are looked up twice. Tokenizing
 * rejects unknown names and cuts out the raw argument of a terminal rule. Parsing checks the
 * argument count and runs the rule. The comparators map is built once per class, and the functions
 * map once per Operators instance.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Evaluates segmentation expressions built from the comparators of BinaryOperators, the rule
 * functions of RuleRegistry, parentheses and the words TRUE and FALSE (1 and 0). Values travel as
 * text: a number keeps its digits, a quoted string keeps its quotes, and a bracketed list such as
 * [a,b] or any other bare word stays as written. A terminal rule takes the whole text between its
 * parentheses as its one argument. The result is a number; 1 or more counts as true. A bad
 * expression, an unknown operator or function, or a wrong argument count throws.
 */
public class Operators {

    /**
     * Static and shared by every instance; the tokenizer also reads its keys to decide whether a
     * bare word is an operator.
     */
    public static final Map<String, BinaryOperators.Operator> comparators = BinaryOperators.createOperators();

    private final Map<String, Condition> functions = RuleRegistry.createOperators();

    public interface Argument {
        String getValue();
    }

    /**
     * Trailing tokens are rejected: "1 2" parses "1" and then throws on the leftover "2". An empty
     * expression throws from parsePrimary, and a result that is not numeric text, such as a lone
     * quoted string, fails in parseDouble.
     */
    public double evaluate(@NonNull String expression) {
        Parser parser = new Parser(tokenize(expression));
        Argument result = parser.parseExpression(0);
        if (parser.pos < parser.tokens.size()) {
            throw new IllegalArgumentException("Unexpected token: " + parser.tokens.get(parser.pos).text);
        }
        return Double.parseDouble(result.getValue());
    }

    private static final class Token {
        static final int VALUE = 0, FUNCTION = 1, OPERATOR = 2, OPEN = 3, CLOSE = 4, COMMA = 5;
        final int type;
        final String text;

        Token(int type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    private static final class Value implements Argument {
        private final String value;

        Value(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * '.' and '-' count as word characters, so "1.5", "-3" and "a-b" each stay a single word.
     */
    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-';
    }

    @NonNull
    private List<Token> tokenize(@NonNull String s) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(') {
                tokens.add(new Token(Token.OPEN, "("));
                i++;
            } else if (c == ')') {
                tokens.add(new Token(Token.CLOSE, ")"));
                i++;
            } else if (c == ',') {
                tokens.add(new Token(Token.COMMA, ","));
                i++;
            } else if (c == '\'' || c == '"' || c == '[') {
                // There is no escaping: a quoted value ends at the next matching quote, and a list
                // ends at the first ']', so a list cannot hold a nested list.
                int end = s.indexOf(c == '[' ? ']' : c, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("Unclosed " + c + " at " + i);
                }
                // The delimiters are kept, so 'abc' reaches the comparators with its quotes.
                tokens.add(new Token(Token.VALUE, s.substring(i, end + 1)));
                i = end + 1;
            } else if (isWordChar(c) || (c == '!' && i + 1 < s.length() && Character.isLetter(s.charAt(i + 1)))) {
                int start = i++;
                while (i < s.length() && isWordChar(s.charAt(i))) {
                    i++;
                }
                String word = s.substring(start, i);
                // Whitespace is skipped here only to look ahead, so "name (" still counts as a
                // call.
                int next = i;
                while (next < s.length() && Character.isWhitespace(s.charAt(next))) {
                    next++;
                }
                if (next < s.length() && s.charAt(next) == '(') {
                    Condition function = functions.get(word);
                    if (function == null) {
                        throw new IllegalArgumentException("Unknown function: " + word);
                    }
                    tokens.add(new Token(Token.FUNCTION, word));
                    // For a terminal rule, everything up to the first ')' becomes one untouched
                    // VALUE, so "f(a, b)" gives the single argument "a, b" and "f()" gives one
                    // empty argument. A non-terminal call adds only its name; its '(' is read on
                    // the next loop.
                    if (function.isTerminal()) {
                        int end = s.indexOf(')', next);
                        if (end < 0) {
                            throw new IllegalArgumentException("Unclosed ( after " + word);
                        }
                        tokens.add(new Token(Token.OPEN, "("));
                        tokens.add(new Token(Token.VALUE, s.substring(next + 1, end).trim()));
                        tokens.add(new Token(Token.CLOSE, ")"));
                        i = end + 1;
                    }
                } else if (comparators.containsKey(word)) {
                    tokens.add(new Token(Token.OPERATOR, word));
                } else if (word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false")) {
                    tokens.add(new Token(Token.VALUE, word.equalsIgnoreCase("true") ? "1" : "0"));
                } else {
                    // Anything else, numbers included, stays as written.
                    tokens.add(new Token(Token.VALUE, word));
                }
            } else {
                // The longest run of operator characters that names a comparator, so "&&!VIEW"
                // gives "&&" and then "!VIEW".
                int end = i;
                // The run first grows over every operator character, and the loop below then gives
                // characters back one at a time until the prefix is a key.
                while (end < s.length() && "&|<>=!".indexOf(s.charAt(end)) >= 0) {
                    end++;
                }
                while (end > i && !comparators.containsKey(s.substring(i, end))) {
                    end--;
                }
                // No prefix is a key; a character outside the set, such as '+', lands here at
                // once.
                if (end == i) {
                    throw new IllegalArgumentException("Unknown operator at " + i + ": " + c);
                }
                tokens.add(new Token(Token.OPERATOR, s.substring(i, end)));
                i = end;
            }
        }
        return tokens;
    }

    private final class Parser {
        final List<Token> tokens;
        /**
         * Index of the next unread token, advanced by both parse methods and checked by evaluate
         * when they return.
         */
        int pos = 0;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        /**
         * Precedence climbing over the comparator priorities; equal priorities group to the left.
         */
        Argument parseExpression(int minPriority) {
            Argument left = parsePrimary();
            // The loop also stops at ')' and ',', so a group or an argument list ends without any
            // special check.
            while (pos < tokens.size() && tokens.get(pos).type == Token.OPERATOR) {
                // Never null, because the tokenizer makes OPERATOR tokens only from keys of this
                // map.
                BinaryOperators.Operator operator = comparators.get(tokens.get(pos).text);
                // A weaker operator is left for the caller that accepts its priority.
                if (operator.getPriority() < minPriority) {
                    break;
                }
                pos++;
                // Asking for priority + 1 makes the right side stop at an operator of equal
                // priority, so "x o y o z" becomes (x o y) o z. A stronger operator to the right
                // is taken into the right side instead.
                Argument right = parseExpression(operator.getPriority() + 1);
                String leftValue = left.getValue();
                String rightValue = right.getValue();
                // The comparators take the right-hand operand first: "a > b" is evaluate(b, a),
                // and "x CONTAINS y" tests whether x holds y.
                left = new Value(String.valueOf(operator.evaluate(rightValue, leftValue)));
            }
            return left;
        }

        Argument parsePrimary() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Unexpected end of expression");
            }
            // The token is consumed before the switch, so each case starts at the token after it.
            Token token = tokens.get(pos++);
            switch (token.type) {
                case Token.VALUE:
                    return new Value(token.text);
                // Inside parentheses the minimum priority drops back to 0, so any operator may
                // appear.
                case Token.OPEN: {
                    Argument inner = parseExpression(0);
                    expect(Token.CLOSE);
                    return inner;
                }
                case Token.FUNCTION: {
                    expect(Token.OPEN);
                    List<Argument> arguments = new ArrayList<>();
                    // "f()" of a non-terminal function gives zero arguments.
                    if (pos < tokens.size() && tokens.get(pos).type == Token.CLOSE) {
                        pos++;
                    } else {
                        arguments.add(parseExpression(0));
                        while (pos < tokens.size() && tokens.get(pos).type == Token.COMMA) {
                            pos++;
                            arguments.add(parseExpression(0));
                        }
                        expect(Token.CLOSE);
                    }
                    Condition function = functions.get(token.text);
                    // The function's priority serves as its argument count: a rule with priority 2
                    // called as f(a) throws "takes 2 argument(s), got 1".
                    if (arguments.size() != function.getPriority()) {
                        throw new IllegalArgumentException(token.text + " takes " + function.getPriority() + " argument(s), got " + arguments.size());
                    }
                    // The rule's own Argument is returned, so its value can feed an operator like
                    // any other value.
                    return function.evaluate(arguments);
                }
                default:
                    // A value was expected: a ')', ',' or operator here, as in "()" or "> 1", ends
                    // the parse.
                    throw new IllegalArgumentException("Unexpected token: " + token.text);
            }
        }

        /**
         * Consumes the token only when it has the required type.
         */
        private void expect(int type) {
            if (pos >= tokens.size() || tokens.get(pos).type != type) {
                throw new IllegalArgumentException("Unexpected " + (pos < tokens.size() ? "token: " + tokens.get(pos).text : "end of expression"));
            }
            pos++;
        }
    }
}
