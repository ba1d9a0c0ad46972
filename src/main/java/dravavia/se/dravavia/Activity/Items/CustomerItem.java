/*
 * Pairs a customer id with its name; the natural ordering compares names ignoring case, so the
 * argument must be a CustomerItem with a non-null name.
 */
package dravavia.se.dravavia.Activity.Items;

public class CustomerItem implements Comparable{

    public long CustomerId;
    public String CustomerName;

    public CustomerItem(long customerId, String customerName){
        this.CustomerId = customerId;
        this.CustomerName = customerName;
    }

    // Sorts by customer name, ignoring case
    @Override
    public int compareTo(Object o) {
        return this.CustomerName.compareToIgnoreCase(((CustomerItem)o).CustomerName);
    }
}
