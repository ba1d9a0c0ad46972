package dravavia.se.dravavia.Activity.Items;

import java.util.Comparator;

/**
 * Orders by PId, then by Id; compareTo and compare use the same rule, so sorting naturally or with
 * an instance as Comparator gives one order.
 */
public class CustomListItem implements Comparable<CustomListItem>, Comparator<CustomListItem> {
    /**
     * Virtual link to customer.
     */
    public long PId;
    /**
     * If itemType is of type Customer, PId will be CustomerId and Id will be CustomerId
     * If itemType is of type District, PId will be CustomerId and Id will be DistrictId
     */
    public long Id;
    public String Name;
    public CustomItemType ItemType;
    public boolean ShowOnFilter;

    /**
     * Dummy constructor
     */
    public CustomListItem() {
    }

    public CustomListItem(long parent, long id, String name, CustomItemType itemType) {
        this.PId = parent;
        this.Id = id;
        this.Name = name;
        this.ItemType = itemType;
        // New items always start with ShowOnFilter false.
        this.ShowOnFilter = false;
    }

    @Override
    public int compareTo(CustomListItem another) {
        if (this.PId == another.PId)
            return (int) (this.Id - another.Id);
        else
            return (int) (this.PId - another.PId);
    }

    /**
     * Mirrors compareTo, so an instance can also serve as a Comparator.
     */
    @Override
    public int compare(CustomListItem lhs, CustomListItem rhs) {
        if (lhs.PId == rhs.PId)
            return (int) (lhs.Id - rhs.Id);
        else
            return (int) (lhs.PId - rhs.PId);
    }
}
