package dravavia.se.dravavia.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import dravavia.se.dravavia.Activity.Items.SettingObject;

/**
 * A unit's settings as GetUnitSettingsForUnit sends them: one list per SettingType name, each entry
 * holding id, name, value and readOnly. addData throws NullPointerException for a missing profile.
 */
public class UnitSettingsProfile {
    private HashMap<String, List<SettingObject>> mSettings = new HashMap<>();

    public void addData(JSONObject profile) {
        for (SettingObject.SettingType type : SettingObject.SettingType.values()) {
            List<SettingObject> settings = new ArrayList<>();
            JSONArray jsonArray = (JSONArray) profile.get(type.toString());
            if (jsonArray != null) {
                for (Object o : jsonArray) {
                    JSONObject jsonObject = (JSONObject) o;
                    settings.add(new SettingObject((Long) jsonObject.get("id"), (String) jsonObject.get("name"),
                            (String) jsonObject.get("value"), Boolean.TRUE.equals(jsonObject.get("readOnly"))));
                }
            }
            mSettings.put(type.toString(), settings);
        }
    }

    /**
     * Returns null when the profile holds no setting with that id under that type.
     */
    public SettingObject getSettingValue(int id, String type) {
        List<SettingObject> settings = mSettings.get(type);
        if (settings != null) {
            for (SettingObject setting : settings) {
                if (setting.id == id) {
                    return setting;
                }
            }
        }
        return null;
    }
}
