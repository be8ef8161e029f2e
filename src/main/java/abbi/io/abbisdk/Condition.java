/*
 * Base for conditions that evaluate argument lists; it holds a fixed priority whose sign marks a
 * negative condition.
 */
package abbi.io.abbisdk;

import java.util.List;

public abstract class Condition {

    private int priority;

    public Condition(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isNegative() {
        return priority < 0;
    }

    public abstract Operators.Argument evaluate(List<Operators.Argument> elements);

    /**
     * Enabled and terminal both default to false until a subclass overrides them.
     */
    public boolean isEnabled(){
        return false;
    }

    public boolean isTerminal() {
        return false;
    }
}
