/*
 * Maps a numeric step type to a newly created handler; types 0, 1 and any unknown value all give a
 * DialogStep. A fresh instance per call keeps per-step state, such as WaitForStepHandler's state
 * map, from being shared between steps.
 */
package abbi.io.abbisdk;

public class StepHandlerFactory {

    /**
     * Creates the step handler for the given step type.
     */
    public static StepHandler create(int stepType) {
        StepHandler step;

        switch (stepType) {
            case 0:
                step = new DialogStep();
                break;
            case 1:
                step = new DialogStep();
                break;
            case 2:
                step = new PauseStep();
                break;
            case 3:
                step = new WaitForStepHandler();
                break;
            case 4:
                step = new SetUserAttributeStep();
                break;
            case 5:
                step = new SplitStepHandler();
                break;
            case 6:
                step = new SkipStep();
                break;
            case 7:
                step = new NullStep();
                break;
            default:
                step = new DialogStep();
                break;
        }

        return step;
    }
}
