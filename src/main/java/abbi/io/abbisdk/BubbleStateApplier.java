package abbi.io.abbisdk;

/**
 * Applies a bubble state to the overlay's views
 */
public interface BubbleStateApplier {

    /**
     * Sets up the child views of the overlay layout
     *
     * @param layout the overlay layout
     */
    void applyLayout(BubbleOverlayLayout layout);

    /**
     * Manages the view state of the precise capture view
     *
     * @param view the view
     */
    void applyCaption(PreciseCaptureView view);

    /**
     * Manages the view state of the label
     *
     * @param tooltip the label view
     */
    void applyLabel(TooltipView tooltip);

    /**
     * Manages view state of the walkthrough progress bar
     *
     * @param view the progress bar
     */
    void applyWalkthrough(ProgressTrackerView view);

    /**
     * Manages the view state of the walkthrough element detail panel
     *
     * @param detail the detail panel
     */
    void applyDetail(WalkThruEditPanel detail);
}
