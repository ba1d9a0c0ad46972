package dravavia.se.dravavia.Activity.Items;

/**
 * One setting of a unit's settings profile as the server sends it. The type names are the keys of
 * the profile's lists.
 */
public class SettingObject {
    public enum SettingType {
        arrayType,
        numericstringType,
        numericType
    }

    public long id;
    public String name;
    public String value;
    public boolean readOnly;

    public SettingObject(long id, String name, String value, boolean readOnly) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.readOnly = readOnly;
    }
}
