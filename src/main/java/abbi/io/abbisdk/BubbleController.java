/*
 * Operations for opening, closing and expanding or collapsing a bubble.
 */
package abbi.io.abbisdk;

public interface BubbleController {

    void open();
    void close();
    void setExpanded(boolean expanded);
}
