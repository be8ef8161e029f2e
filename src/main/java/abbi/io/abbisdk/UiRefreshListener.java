/*
 * Callback invoked to refresh the UI after layout changes.
 */
package abbi.io.abbisdk;

public interface UiRefreshListener {
    void refreshUi();
}
