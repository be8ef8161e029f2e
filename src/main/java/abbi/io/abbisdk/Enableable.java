/*
 * Declares one method, setIsEnabled, taking a boolean flag.
 */
package abbi.io.abbisdk;

public interface Enableable {
    void setIsEnabled(boolean enable);
}
