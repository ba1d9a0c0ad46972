/*
 * Records whether a permission, identified by its GUID string, is granted, and can be written with
 * Java serialization.
 */
package dravavia.se.dravavia.Activity.Items;

import java.io.Serializable;

public class PermissionItem implements Serializable{
    public String guid;
    public boolean hasPermission;

    public PermissionItem(String guid, boolean hasPermission){
        this.guid = guid;
        this.hasPermission = hasPermission;
    }
}
