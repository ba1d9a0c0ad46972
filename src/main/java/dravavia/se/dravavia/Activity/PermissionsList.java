/*
 * Holds the user's permissions as PermissionItem objects, each a GUID with a granted flag. It is
 * filled either from a server map through addData or by copying the list that login passes back.
 */
package dravavia.se.dravavia.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dravavia.se.dravavia.Activity.Items.PermissionItem;

public class PermissionsList {
    private ArrayList<PermissionItem> mPermissions;

    public PermissionsList () {
        mPermissions = new ArrayList<PermissionItem>();
    }

    public PermissionsList (ArrayList<PermissionItem> permissions) {
        mPermissions = new ArrayList<PermissionItem>(permissions);
    }

    /**
     * Each key is a permission GUID and each value must be a Boolean. Entries are appended, so
     * repeated calls keep duplicates.
     */
    public void addData (Map permissionsArray) {
        List<String> permissionsGuid = new ArrayList<String>(permissionsArray.keySet());

        for (String guid: permissionsGuid) {
            boolean hasPermission = (Boolean) permissionsArray.get(guid);
            mPermissions.add(new PermissionItem(guid, hasPermission));
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<PermissionItem> getPermissionsList () {
        return mPermissions;
    }
}
