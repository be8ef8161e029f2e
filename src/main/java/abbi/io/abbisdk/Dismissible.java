package abbi.io.abbisdk;

/**
 * Exposes dismiss method of a component
 */
public interface Dismissible {
    /**
     * Dismisses this component.
     */
    void dismiss();
}
