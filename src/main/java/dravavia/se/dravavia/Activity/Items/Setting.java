package dravavia.se.dravavia.Activity.Items;

/**
 * One editable row of the unit settings screen. The new value starts as the stored one, so a row
 * that is never edited does not count as a change.
 */
public class Setting {
    private String description;
    private String oldValue;
    private String newValue;
    private int id;
    private boolean locked;
    private boolean changed;

    public Setting(String description, String oldValue, int id, boolean locked) {
        this.description = description;
        this.oldValue = oldValue;
        this.newValue = oldValue;
        this.id = id;
        this.locked = locked;
    }

    public String getDescription() {
        return description;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public int getId() {
        return id;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
