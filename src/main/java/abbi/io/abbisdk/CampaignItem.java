/*
 * Holds one selectable entry: values fixed at construction (title, visibility, position, icon,
 * type, enablement, description, hidden and pinned flags) plus state the caller changes later
 * through setters (checked, expanded, selected, count and code). No method reads another field
 * except getColor, which derives a colour string from type, and isCodeValid, which tests the
 * current code.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.support.annotation.Nullable;

public class CampaignItem extends ConnectorDirection {

    private String  title;
    private boolean checked;
    private boolean visible;
    private boolean selected;
    /**
     * Not taken by the constructor, so it stays 0 until setCount is called.
     */
    private int     count;
    private Point   position;
    /**
     * Like selected, this defaults to false and changes only through its setter.
     */
    private boolean expanded;
    /**
     * Boxed, so it may be null when the constructor's drawableId argument was null.
     */
    private Integer icon;
    private int     code;
    private int     type;
    private boolean enabled;

    @Nullable
    private String      description;
    private boolean     hidden;
    private boolean     pinned;

    public CampaignItem(int code, String title, boolean checked, boolean visible, Point position, Integer drawableId, int type, boolean enabled, @Nullable String description, boolean hidden, boolean pinned) {
        this.code           = code;
        this.title          = title;
        this.checked        = checked;
        this.visible        = visible;
        this.position       = position;
        this.icon           = drawableId;
        this.type           = type;
        this.enabled        = enabled;
        this.description    = description;
        this.hidden         = hidden;
        this.pinned         = pinned;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getCount() {
        return count;
    }

    public Point getPosition() {
        return position;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public Integer getIcon() {
        return icon;
    }

    @Nullable
    public String getColor() {
        // Maps type to a fixed hex colour string: 0 and 1 each have their own colour, and any
        // other type returns null, which callers must handle.
        switch (this.type) {
            case 0:
                return "#01b768";
            case 1:
                return "#c479a0";
            default:
                return null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Can change code after construction, so the result of isCodeValid can change too.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isCodeValid() {
        // Accepts exactly the codes 6, 0 and 1; for example, code 2 gives false.
        return (code == 6 || code == 0 || code == 1);
    }

    public boolean isPinned() {
        return pinned;
    }
}
