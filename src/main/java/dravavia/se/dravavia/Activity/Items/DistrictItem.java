/*
 * Pairs a district id and name with its owning customer id; sorting groups districts by customer
 * and orders names within each group.
 */
package dravavia.se.dravavia.Activity.Items;

public class DistrictItem implements Comparable{
    public long CustomerId;
    public String DistrictName;
    public long DistrictId;

    public DistrictItem(long customerId, long districtId, String districtName){
        CustomerId = customerId;
        DistrictName = districtName;
        DistrictId = districtId;
    }

    // Sorts by customer id, then by district name ignoring case
    @Override
    public int compareTo(Object o) {
        // Customer ids 3 and 5 give -1 whatever the names; equal ids fall back to a
        // case-insensitive name comparison.
        return this.CustomerId == (((DistrictItem)o).CustomerId) ? this.DistrictName.compareToIgnoreCase(((DistrictItem)o).DistrictName)
                : this.CustomerId < (((DistrictItem)o).CustomerId)?-1:1;
    }
}
