/*
 * Distinguishes whether a list entry represents a customer or a district.
 */
package dravavia.se.dravavia.Activity.Items;

public enum CustomItemType {
    CustomerItemType,
    DistrictItemType
}
