/*
 * Keeps a process-wide static table of unit statuses parsed from a JSON array, looked up by
 * numeric id. addData replaces the whole table. Until addData is first called, lookups return null
 * and isStatusListNull reports true.
 */
package dravavia.se.dravavia.Activity;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UnitStatusList {
    static ArrayList<UnitStatus> unitStatusArrayList;

    /**
     * Each element's id must be a Long, as json-simple yields for integers; status, type and
     * description are read as Strings.
     */
    public static void addData(JSONArray statusArray){
        unitStatusArrayList = new ArrayList<>();
        for(int i = 0; i < statusArray.size(); i++) {
            JSONObject jsonObject = (JSONObject) statusArray.get(i);
            String status = (String) jsonObject.get("status");
            String type = (String) jsonObject.get("type");
            long id = (Long) jsonObject.get("id");
            String description = (String) jsonObject.get("description");

            UnitStatus unitStatus = new UnitStatus(status, type, id, description);
            unitStatusArrayList.add(unitStatus);
        }
    }
    /**
     * A linear search that returns the first entry with this id, or null when none matches or
     * nothing has been loaded.
     */
    public static UnitStatus getUnitStatus(long id) {
        if(unitStatusArrayList != null) {
            for (UnitStatus u : unitStatusArrayList) {
                if (u.id == id) {
                    return u;
                }
            }
        }
        return null;
    }
    public static boolean isStatusListNull() {
        return unitStatusArrayList == null;
    }
    public static class UnitStatus {
        UnitStatus(String status, String type, long id, String description) {
            this.status = status;
            this.type = type;
            this.id = id;
            this.description = description;
        }
        public String status;
        public String type;
        public long id;
        public String description;
    }
}
