package abbi.io.abbisdk;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRule extends Condition {
    public BaseRule(int arity) { super(arity); }

    @NonNull
    public abstract Integer apply(List<Integer> operands);

    @NonNull
    public Integer applyLazy(List<Argument> operands) {
        return 0;
    }

    @NonNull
    @Override
    public Argument evaluate(@NonNull final List<Argument> operands) {
        // The mode is fixed when evaluate runs. Operand values are read now even on the lazy path,
        // and the result is recomputed on every getValue call.
        final boolean supportsLazy = isEnabled();
        List<Integer> integerList = new ArrayList<>();
        for (Argument operand : operands) {
            integerList.add(operand.getValue());
        }
        final List<Integer> finalIntegerList = integerList;
        return new Argument() {
            @NonNull
            @Override
            public Integer getValue() {
                return supportsLazy ? applyLazy(operands) : apply(finalIntegerList);
            }
        };
    }
}
