/*
 * Shows customers and districts as one list with two row layouts and filters it by name while
 * keeping each district's parent customer visible. filter() sets the ShowOnFilter flag on items of
 * the original list, then builds mData from the flagged items in their original order; getCount,
 * getItem and getView all read mData. The flags live on the items themselves, so a filter result
 * stays until the next call.
 */
package dravavia.se.dravavia.Activity.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dravavia.se.dravavia.Activity.DistrictActivity;
import dravavia.se.dravavia.Activity.Items.CustomItemType;
import dravavia.se.dravavia.Activity.Items.CustomListItem;
import dravavia.se.dravavia.R;

public class CustomerDistrictAdapter extends ArrayAdapter<CustomListItem> implements Filterable
{

    /**
     * mData begins as the same list object as mOriginalData and becomes a new list after each
     * filter.
     */
    private ArrayList<CustomListItem> mData;
    private final ArrayList<CustomListItem> mOriginalData;
    private LayoutInflater mInflater;
    private final DistrictActivity mDistrictActivity;

    public CustomerDistrictAdapter(Context context, List<CustomListItem> data)
    {
        super(context, R.layout.district_rowitem, data);
        // The casts require the list to be an ArrayList and the context to be a DistrictActivity,
        // or construction throws ClassCastException.
        mOriginalData = (ArrayList<CustomListItem>) data;
        mDistrictActivity = (DistrictActivity)context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mData = (ArrayList<CustomListItem>)data;
    }

    // Filters by name; a matching district also shows its customer,
    // a matching customer also shows the districts following it
    public void filter(String charText)
    {
        charText = charText.toLowerCase(Locale.getDefault());

        if(charText.length() == 0)
        {
            for(CustomListItem listItem: mOriginalData)
                listItem.ShowOnFilter = true;
        }
        else
        {
            // Every flag is cleared first so only items matched by this query are shown.
            resetmData();
            // selected_pid holds the Id of the latest matching customer; any later item whose PId
            // equals it is shown, which is how a customer's districts follow it in list order.
            long selected_pid = -98;
            // Example: customer "North" followed by districts A and B whose PId is North's Id; the
            // query "nor" flags North and sets selected_pid, then flags A and B through their PId.
            for(CustomListItem listItem: mOriginalData)
            {
                if(listItem.Name.toLowerCase(Locale.getDefault()).contains(charText) || listItem.PId == selected_pid)
                {
                    // An item already flagged is skipped, so a customer flagged earlier by one of
                    // its districts does not become selected_pid.
                    if(listItem.ShowOnFilter)
                        continue;
                    listItem.ShowOnFilter = true;

                    if(listItem.ItemType == CustomItemType.DistrictItemType)
                    {
                        // Searches for the customer whose Id equals this district's PId and flags
                        // it; the loop stops at the first such customer whether or not it was
                        // already shown.
                        for(CustomListItem item: mOriginalData)
                        {
                            if(item.Id == listItem.PId && item.ShowOnFilter == false && item.ItemType == CustomItemType.CustomerItemType)
                            {
                                item.ShowOnFilter = true;
                                break;
                            }
                            else  if(item.Id == listItem.PId && item.ShowOnFilter == true && item.ItemType == CustomItemType.CustomerItemType)
                            {
                                // already shown
                                break;
                            }
                        }
                    }
                    else if(listItem.ItemType == CustomItemType.CustomerItemType)
                    {
                        selected_pid = listItem.Id;
                    }
                }
            }
        }
        mData = new ArrayList<CustomListItem>();
        for(CustomListItem item: mOriginalData)
        {
            if(item.ShowOnFilter)
                mData.add(item);
        }
        notifyDataSetChanged();
    }

    private void resetmData()
    {
        for(CustomListItem listItem: mOriginalData)
        {
            listItem.ShowOnFilter = false;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two view types match the customer and district row layouts chosen in getView.
        return 2;
    }

    @Override
    public int getCount()
    {
        if(mData != null)
            return mData.size();
        else if(mOriginalData != null)
            return mOriginalData.size();
        else
            return 0;
    }

    @Override
    public CustomListItem getItem(int position)
    {
        CustomListItem item = null;
        if(mData != null)
            item = mData.get(position);
        return item;
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position in the filtered list, not the item's own Id.
        return position;
    }

    public static class ViewHolder
    {
        public TextView name;
        public long id;
        public int position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = new ViewHolder();
        if(convertView != null)
            holder = (ViewHolder)convertView.getTag();
        // A fresh row is inflated on each call for the item's type, so the holder's name view
        // always points at the new row's text view.
        CustomItemType viewType = mData.get(position).ItemType;
        switch (viewType)
        {
            case CustomerItemType:
                    convertView = mInflater.inflate(R.layout.customer_row_item, parent, false);
                    holder.name = (TextView) convertView.findViewById(R.id.costumerName);
                break;
            case DistrictItemType:
                    convertView = mInflater.inflate(R.layout.district_rowitem, parent, false);
                    holder.name = (TextView) convertView.findViewById(R.id.district_name);
                break;
        }
        holder.name.setText(mData.get(position).Name);
        holder.id = mData.get(position).Id;
        holder.position = position;
        convertView.setTag(holder);

        return convertView;

    }

    @Override
    public Filter getFilter()
    {
        return super.getFilter();
    }
}
