package abbi.io.abbisdk;

/**
 * One entry of the view or action path: the element's name and the seconds spent on it.
 */
public class PathElement {
    private final String elementName;
    /**
     * Mutable so the time on an element can be updated while it stays in the path; the name stays
     * fixed.
     */
    private int secondsInElement;

    public PathElement(String elementName, int secondsInElement) {
        this.elementName = elementName;
        this.secondsInElement = secondsInElement;
    }

    public String getElementName() {
        return elementName;
    }

    public int getSecondsInElement() {
        return secondsInElement;
    }

    public void setSecondsInElement(int secondsInElement) {
        this.secondsInElement = secondsInElement;
    }
}
