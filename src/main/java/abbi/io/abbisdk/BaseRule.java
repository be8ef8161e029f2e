package abbi.io.abbisdk;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import abbi.io.abbisdk.Operators.Argument;

public abstract class BaseRule extends Condition {
    public BaseRule(int arity) { super(arity); }

    @NonNull
    public abstract Integer combine(List<Integer> operands);

    @NonNull
    public Integer compute(List<Argument> operands) {
        return 0;
    }

    @NonNull
    @Override
    public Argument evaluate(@NonNull final List<Argument> operands) {
        // The mode is fixed when evaluate runs. On the plain path operand values are read and
        // parsed now; the lazy path hands the text on. The result is recomputed on every getValue
        // call.
        final boolean supportsLazy = isEnabled();
        List<Integer> integerList = new ArrayList<>();
        if (!supportsLazy) {
            for (Argument operand : operands) {
                integerList.add(Integer.valueOf(operand.getValue()));
            }
        }
        final List<Integer> finalIntegerList = integerList;
        return new Argument() {
            @NonNull
            @Override
            public String getValue() {
                return String.valueOf(supportsLazy ? compute(operands) : combine(finalIntegerList));
            }
        };
    }
}
