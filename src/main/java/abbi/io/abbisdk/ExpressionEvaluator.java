/*
 * Turns a segmentation expression into a yes/no answer using one shared Operators instance. An
 * empty expression is true and a numeric result of 1 or more is true. A result below 1, an
 * evaluation error, or a null expression (which throws on isEmpty and is caught) gives false.
 */
package abbi.io.abbisdk;

public class ExpressionEvaluator {
    private static Operators evaluator = new Operators();

    public static boolean evaluateExpression(String exp) {
        boolean res = false;
        try {
            if (exp.isEmpty()) {
                Logger.logVerboseWithCategory(Logger.LogTag.SEGMENTATION, "Expression is empty, return true");
                return true;
            }
            try {
                double val = evaluator.evaluate(exp);
                if (val >= 1) {
                    res = true;
                }
                Logger.logVerboseWithCategory(Logger.LogTag.SEGMENTATION, "Expression before eval: %s\nExpression after eval: %s", exp, res);
            } catch (Exception e) {
                Logger.logErrorWithCategory(Logger.LogTag.SEGMENTATION, "Failed to eval : " + e.getLocalizedMessage());
            }
        } catch (Exception ex) {
            Logger.printIfDebug(ex);
            Logger.logErrorWithCategory(Logger.LogTag.SEGMENTATION, "===ERR eval " + exp + " , " + ex.getLocalizedMessage());
        }
        return res;
    }


}
