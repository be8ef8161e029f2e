/*
 * Builds a lookup table from operator symbols to Operator objects, each of which takes two operand
 * strings and returns 1 for true or 0 for false. Every Operator carries a priority number and a
 * flag that says whether it accepts bracketed list operands. None of these evaluate methods lets
 * an exception escape: parse failures fall back to 0 or to string comparison, or are logged and
 * then give 0. Each call to createOperators returns a new map.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

public class BinaryOperators {
    public static Map<String, Operator> createOperators() {
        // CASE_INSENSITIVE_ORDER lets "contains" or "Contains" find the CONTAINS entry; the symbol
        // keys are unaffected.
        return new TreeMap<String, Operator>(String.CASE_INSENSITIVE_ORDER){{
            // Only CONTAINS sets the list-operand flag, and its priority of 30 is the highest in
            // the table; && has 4, || has 2, equality has 7 and ordering and |> have 10.
            put("CONTAINS", new Operator(30, true) {
                @Override
                @NonNull
                public Integer evaluate(String left, String right) {
                    // When either side is bracketed this is a subset test: every left element must
                    // equal some right element after unquoting, which also trims. For example,
                    // left "[a, 'b']" with right "[\"a\",b,c]" gives 1, while left "[a,d]" gives
                    // 0. A bare value on one side counts as a one-element list.
                    try {
                        left = unquote(left);
                        right = unquote(right);
                        if (isBracketedList(left) || isBracketedList(right)) {
                            // "[]" splits into one empty element, so on the left it only matches a
                            // right list that also holds an empty element.
                            final String[] leftList = isBracketedList(left) ?
                                    left.substring(1, left.length() - 1).split(",") :
                                    new String[] { left };
                            final String[] rightList = isBracketedList(right) ?
                                    right.substring(1, right.length() - 1).split(",") :
                                    new String[] { right };
                            for (String lValue : leftList) {
                                String lValueStr = unquote(lValue);
                                boolean containsValue = false;
                                for (String rValue : rightList) {
                                    if (unquote(rValue).equals(lValueStr)) {
                                        containsValue = true;
                                        break;
                                    }
                                }
                                if (!containsValue) {
                                    return 0;
                                }
                            }
                            return 1;
                        } else {
                            // Without brackets this is a substring test: left "app" with right
                            // "apple" gives 1.
                            return right.contains(left) ? 1 : 0;
                        }
                    } catch (Exception ex) {
                        // A null operand makes unquote throw on trim; that and any other failure
                        // is logged and counts as false.
                        Logger.logError(ex.getMessage());
                    }
                    return 0;
                }
            });
            put("&&", new Operator(4, false) {
                @Override
                @NonNull
                public Integer evaluate(String left, String right) {
                    try {
                        // Any nonzero number counts as true, so "1" and "0.5" give 1; an
                        // unparseable or null operand gives 0.
                        double l = Double.parseDouble(left), r = Double.parseDouble(right);
                        return l != 0 && r != 0 ? 1 : 0;
                    } catch (Exception e) {
                        return 0;
                    }
                }
            });
            put("||", new Operator(2, false) {
                @Override
                @NonNull
                public Integer evaluate(String left, String right) {
                    try {
                        double l = Double.parseDouble(left), r = Double.parseDouble(right);
                        return l != 0 || r != 0 ? 1 : 0;
                    } catch (Exception e) {
                        return 0;
                    }
                }
            });
            put(">", new Operator(10, false) {
                @Override
                @NonNull
                public Integer evaluate(String left, String right) {
                    try {
                        double l = Double.parseDouble(left), r = Double.parseDouble(right);
                        // These four comparisons test the right operand against the left, so
                        // evaluate("3", "5") on ">" returns 1 because 5 > 3.
                        return r > l ? 1 : 0;
                    } catch (Exception e) {
                        return 0;
                    }
                }
            });
            put(">=", new Operator(10, false) {
                @Override
                @NonNull
                public Integer evaluate(String left, String right) {
                    try {
                        double l = Double.parseDouble(left), r = Double.parseDouble(right);
                        return r >= l ? 1 : 0;
                    } catch (Exception e) {
                        return 0;
                    }
                }
            });
            put("<", new Operator(10, false) {
                @Override
                @NonNull
                public Integer evaluate(String left, String right) {
                    try {
                        double l = Double.parseDouble(left), r = Double.parseDouble(right);
                        return r < l ? 1 : 0;
                    } catch (Exception e) {
                        return 0;
                    }
                }
            });
            put("<=", new Operator(10, false) {
                @Override
                @NonNull
                public Integer evaluate(String left, String right) {
                    try {
                        double l = Double.parseDouble(left), r = Double.parseDouble(right);
                        return r <= l ? 1 : 0;
                    } catch (Exception e) {
                        return 0;
                    }
                }
            });
            put("=", new Operator(7, false) {
                @Override
                @NonNull
                public Integer evaluate(String left, String right) {
                    try {
                        // Numeric equality comes first, so "1.0" equals "1". If either side fails
                        // to parse, including null, exact string equality decides: "abc" and "abc"
                        // give 1, and a null left gives 0.
                        return Double.parseDouble(left) == Double.parseDouble(right) ? 1 : 0;
                    } catch (Exception e) {
                        return left != null && left.equals(right) ? 1 : 0;
                    }
                }
            });
            put("==", new Operator(7, false) {
                @Override
                @NonNull
                public Integer evaluate(String left, String right) {
                    try {
                        return Double.parseDouble(left) == Double.parseDouble(right) ? 1 : 0;
                    } catch (Exception e) {
                        return left != null && left.equals(right) ? 1 : 0;
                    }
                }
            });
            put("!=", new Operator(7, false) {
                @Override
                @NonNull
                public Integer evaluate(String left, String right) {
                    try {
                        // "!=" and "<>" are exact negations of "=" and "==", so a null left gives
                        // 1.
                        return Double.parseDouble(left) == Double.parseDouble(right) ? 0 : 1;
                    } catch (Exception e) {
                        return left != null && left.equals(right) ? 0 : 1;
                    }
                }
            });
            put("<>", new Operator(7, false) {
                @Override
                @NonNull
                public Integer evaluate(String left, String right) {
                    try {
                        return Double.parseDouble(left) == Double.parseDouble(right) ? 0 : 1;
                    } catch (Exception e) {
                        return left != null && left.equals(right) ? 0 : 1;
                    }
                }
            });
            put("|>", new Operator(10, false) {
                @Override
                @NonNull
                public Integer evaluate(String left, String right) {
                    try {
                        left = unquote(left);
                        right = unquote(right);
                        // The right operand is a comma-separated list of flags and the left a list
                        // of zero-based indices into it. The result is 1 at the first index whose
                        // flag is exactly "true": left "0,2" with right "false,true,true" gives 1.
                        // Items are not trimmed, so " 2" fails to parse and " true" does not
                        // match.
                        String[] qVariants = right.split(",");
                        String[] selected = left.split(",");
                        for (String selectedIndex : selected) {
                            int index = Integer.parseInt(selectedIndex);

                            if (qVariants[index].equals("true")) {
                                return 1;
                            }
                        }
                    } catch (Exception ex) {
                        // A non-integer or out-of-range index ends the loop here with 0, but only
                        // if no earlier index already matched.
                        Logger.logError(ex.getMessage());
                    }
                    return 0;
                }
            });
        }};
    }

    /**
     * Subclasses implement evaluate and may use unquote and isBracketedList on their operands.
     */
    public abstract static class Operator {
        private int priority;
        private boolean listOperand;

        public Operator(int priority, boolean listOperand) {
            this.priority = priority;
            this.listOperand = listOperand;
        }

        public int getPriority() { return priority; }

        public boolean getListOperand() { return listOperand; }

        @NonNull
        public abstract Integer evaluate(String left, String right);

        @NonNull
        protected String unquote(@NonNull String literal) {
            // Strips one matching pair of single or double quotes, only when the trimmed length is
            // over 2: "'a'" becomes "a", while "''" and a mismatched "'a\"" are returned as they
            // are.
            literal = literal.trim();
            return literal.length() > 2 &&
                    (literal.startsWith("'") && literal.endsWith("'") ||
                            literal.startsWith("\"") && literal.endsWith("\"")) ?
                    literal.substring(1, literal.length() - 1) :
                    literal;
        }

        protected boolean isBracketedList(String literal) {
            // Null-safe, and "[]" counts as a list.
            return literal != null && literal.length() >= 2 && literal.startsWith("[") && literal.endsWith("]");
        }
    }
}
