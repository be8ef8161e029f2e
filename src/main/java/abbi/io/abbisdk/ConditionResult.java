/*
 * Maps a yes/no outcome to a branch index through the "yes" or "no" key of the step's next-step
 * map, giving -1 when the map or the key is absent.
 */
package abbi.io.abbisdk;

public class ConditionResult implements StepResult {

    private boolean yes;
    private PromotionStep step;

    public ConditionResult(PromotionStep step, boolean yes) {
        this.yes = yes;
        this.step = step;
    }

    public int getBranchIndex() {
        if (step.getNextStepMap() != null) {
            Integer index = step.getNextStepMap().get(yes ? "yes" : "no");
            if (index != null) {
                return index;
            }
        }
        return -1;
    }
}
