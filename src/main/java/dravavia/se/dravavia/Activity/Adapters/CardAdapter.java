/*
 * Binds a list of UnitItem records to RecyclerView cards, each showing name, serial, a coloured
 * status dot, a battery icon, an RSSI pattern and two buttons. onBindViewHolder copies the item's
 * data into the reused ViewHolder, and the holder's click listeners later read those copies to
 * open a StatusFragment, a web view or a SettingsFragment through the shared MainActivity and
 * FragmentManager. filter() narrows the caller's list by serial, working from a full copy taken in
 * the constructor, and then asks the RecyclerView to redraw.
 */
package dravavia.se.dravavia.Activity.Adapters;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dravavia.se.dravavia.Activity.Items.PermissionEnum;
import dravavia.se.dravavia.Activity.Items.PermissionItem;
import dravavia.se.dravavia.Activity.Items.UnitItem;
import dravavia.se.dravavia.Activity.MainActivity;
import dravavia.se.dravavia.Activity.SettingsFragment;
import dravavia.se.dravavia.Activity.StatusFragment;
import dravavia.se.dravavia.Activity.UnitStatusList;
import dravavia.se.dravavia.R;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder>
{

    List<UnitItem> mItems;
    List<UnitItem> mAllItems;
    List<Long> mStatusList;
    /**
     * These three are static because the static ViewHolder's listeners cannot reach instance
     * fields; each new adapter overwrites them, so every holder uses the values set by the most
     * recently built adapter.
     */
    private static FragmentManager mFragmentManager;
    private static Context mContext;
    private static MainActivity mainActivity;
    /**
     * Holds the view inflated last by onCreateViewHolder; it is overwritten for every new holder.
     */
    private View convertView;

    /**
     * Holds the views of one card plus copies of the bound unit's data; the listeners read these
     * fields at click time, so a click acts on whatever unit was last bound to this holder.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView deviceName;
        public TextView deviceSerial;
        public TextView rssiView;
        public TextView statusDot;
        public Button statusButton;
        public Button settingsButton;
        public ImageView batteryView;
        public long unitId;
        public String alarmCode;
        public String serial;
        public boolean settingsLocked;
        public Double rssiValue;
        public Double batteryValue;
        public ViewHolder(View v)
        {
            super(v);
            statusDot = (TextView)v.findViewById(R.id.thumbnail);
            deviceName = (TextView)v.findViewById(R.id.device_name);
            deviceSerial = (TextView)v.findViewById(R.id.device_serial);
            rssiView = (TextView)v.findViewById(R.id.rssi_value);
            statusButton = (Button)v.findViewById(R.id.status_button);
            settingsButton = (Button)v.findViewById(R.id.settings_button);
            batteryView = (ImageView)v.findViewById(R.id.battery);

            statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Fragment fragment = new StatusFragment();

                    // Battery and RSSI are put only when known, so a unit without readings yields
                    // a Bundle without those keys.
                    Bundle args = new Bundle();
                    args.putLong("id", unitId);
                    if(batteryValue!=null)
                        args.putDouble("batteryvalue",batteryValue);
                    if(rssiValue!=null)
                        args.putDouble("rssiValue",rssiValue);
                    mainActivity.setActiveFragment(0);
                    mainActivity.hideKeyboard();
                    fragment.setArguments(args);
                    // replace swaps whatever fragment is in frame_container, and addToBackStack
                    // lets the back button undo this replacement.
                    mFragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
                }
            });

            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.hideKeyboard();
                    // The unit id goes to the web view as its decimal string form.
                    mainActivity.showWebViewActivity(String.valueOf(unitId));
                }
            });

            // A long press opens the unit's settings in the app itself.
            settingsButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Fragment fragment = new SettingsFragment();
                    Bundle args = new Bundle();
                    args.putLong("unitId", unitId);
                    args.putString("serialnumber", serial);
                    args.putBoolean("settingsLocked", settingsLocked);
                    fragment.setArguments(args);
                    mainActivity.setActiveFragment(0);
                    mainActivity.hideKeyboard();
                    mFragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
                    // Returning true consumes the long press, so Android does not also fire the
                    // short-click web view.
                    return true;
                }
            });

        }
    }

    /**
     * mItems is the caller's own list, and filter() clears and refills it, so the caller sees the
     * filtered contents. mAllItems is the full copy taken here, and every filter starts from
     * it.
     */
    public CardAdapter(Activity activity, Context context, List items, FragmentManager fragmentManager)
    {

        // The cast requires the activity to be a MainActivity; anything else throws
        // ClassCastException here.
        mainActivity = (MainActivity)activity;
        this.mContext = context;
        this.mFragmentManager = fragmentManager;
        mItems = items;
        this.mAllItems = new ArrayList<>();
        this.mAllItems.addAll(this.mItems);

        mStatusList = new ArrayList<>();

        for(UnitItem device : mItems)
        {
            mStatusList.add(device.getStatus());
        }
    }

    // Filters the shown items by serial number
    public void filter(String charText)
    {
        // Both the query and each serial are lower-cased with the default locale, so matching is
        // case-insensitive; for "ab12" the serials "AB123" and "xab12" both match.
        charText = charText.toLowerCase(Locale.getDefault());
        // Clearing first is required because mItems is refilled from the mAllItems snapshot; an
        // empty query restores that full snapshot.
        mItems.clear();
        if(charText.length() == 0)
        {
            mItems.addAll(mAllItems);
        }
        else
        {
            for(UnitItem unit : mAllItems)
            {
                // getSerial() must not return null for any unit, or this line throws.
                if (unit.getSerial().toLowerCase(Locale.getDefault()).contains(charText))
                    mItems.add(unit);
            }
        }

        // Every card is redrawn because the filter does not track which positions changed.
        notifyDataSetChanged();
    }

    // Create new views ( invoked by the layout manager )
    @Override
    public CardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the card itself; the tag stores the
        // holder on its view.
        convertView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview, parent, false);
        ViewHolder holder = new ViewHolder(convertView);
        convertView.setTag(holder);
        return holder;

    }

    // Replace the contents of a view ( invoked by the layout manager )
    @Override
    public void onBindViewHolder(CardAdapter.ViewHolder holder, int position)
    {
        // The unit fields are all reassigned so the listeners never see a previous unit's id,
        // serial or readings.
        UnitItem unitItemInfo = mItems.get(position);
        holder.deviceName.setText(unitItemInfo.getName());
        holder.deviceSerial.setText(unitItemInfo.getSerial());
        holder.unitId = unitItemInfo.getUnitID();
        holder.alarmCode = unitItemInfo.getAlarmCode();
        holder.serial = unitItemInfo.getSerial();
        holder.batteryValue = unitItemInfo.getBatteryLevel();
        holder.rssiValue = unitItemInfo.getRssi();
        holder.settingsLocked = unitItemInfo.isSettingLocked();
        long statusValue = unitItemInfo.getStatus();

        // When getUnitStatus returns null, statusType stays empty and the switch falls to default,
        // making the dot transparent; a status whose type is "Warning" gives yellow.
        UnitStatusList.UnitStatus status = UnitStatusList.getUnitStatus(statusValue);

        String statusType = "";
        if(status != null)
        {
            statusType = status.type;
        }

        String lastSettingsInfo = unitItemInfo.getLastUnitSettingsInfo();
        long protocolType = unitItemInfo.getProtocolType();

        switch(statusType) {
            case "Ok":
                holder.statusDot.setTextColor(mContext.getResources().getColor(R.color.green1));
                break;
            case "Warning":
                holder.statusDot.setTextColor(mContext.getResources().getColor(R.color.yellow1));
                break;
            case "Error":
                holder.statusDot.setTextColor(mContext.getResources().getColor(R.color.deep_red));
                break;
            case "Progress":
                holder.statusDot.setTextColor(mContext.getResources().getColor(R.color.blue));
                break;
            case "Inactive":
                holder.statusDot.setTextColor(mContext.getResources().getColor(R.color.grey2));
                break;
            case "Scrapped":
                holder.statusDot.setTextColor(mContext.getResources().getColor(R.color.grey2));
                break;
            default:
                holder.statusDot.setTextColor(mContext.getResources().getColor(R.color.transparent));
                break;
        }

        // Battery level is read on a 0–255 scale split into five bands of about 57 each: 100 falls
        // in 85–141 and shows the 50 icon. A value outside every band sets no image here, so the
        // card keeps the icon it had before.
        if(holder.batteryValue!= null)
        {
            if (holder.batteryValue >= 0&&holder.batteryValue <= 27)
                holder.batteryView.setImageResource(R.drawable.iconbattery_p0);
            else if (holder.batteryValue >= 28&&holder.batteryValue <= 84)
                holder.batteryView.setImageResource(R.drawable.iconbattery_p25);
            else if (holder.batteryValue >= 85&&holder.batteryValue <= 141)
                holder.batteryView.setImageResource(R.drawable.iconbattery_p50);
            else if (holder.batteryValue >= 142&&holder.batteryValue <= 198)
                holder.batteryView.setImageResource(R.drawable.iconbattery_p75);
            else if (holder.batteryValue >= 199&&holder.batteryValue <= 255)
                holder.batteryView.setImageResource(R.drawable.iconbattery_p100);
        }
        else
            holder.batteryView.setImageResource(R.drawable.iconbattery_pnull);

        // The settings button is enabled only when the protocol type is 0 and settings info
        // exists; both branches set enabled state and colour explicitly because a reused holder
        // may carry the other state.
        if(protocolType == 0)
        {
            if(lastSettingsInfo == null)
            {
                holder.settingsButton.setEnabled(false);
                holder.settingsButton.setTextColor(mContext.getResources().getColor(R.color.grey2));
            }
            else
            {
                holder.settingsButton.setTextColor(mContext.getResources().getColor(R.color.blue));
                holder.settingsButton.setEnabled(true);
            }
        }
        else
        {
            holder.settingsButton.setEnabled(false);
            holder.settingsButton.setTextColor(mContext.getResources().getColor(R.color.grey2));
        }

        if(holder.rssiValue != null)
        {
            holder.rssiView.setTextColor(Color.BLACK);
            if (holder.rssiValue >= 0&&holder.rssiValue <= 7)
                holder.rssiView.setText("\u25cb\u25cb\u25cb\u25cf");
            else if (holder.rssiValue >= 8&&holder.rssiValue <= 11)
                holder.rssiView.setText("\u25cb\u25cb\u25cf\u25cf");
            else if (holder.rssiValue >= 12&&holder.rssiValue <= 18)
                holder.rssiView.setText("\u25cb\u25cf\u25cf\u25cf");
            else if (holder.rssiValue >= 19&&holder.rssiValue <= 254)
                holder.rssiView.setText("\u25cf\u25cf\u25cf\u25cf");
        }
        else
        {
            holder.rssiView.setTextColor(mContext.getResources().getColor(R.color.grey2));
            holder.rssiView.setText("\u25cb\u25cb\u25cb\u25cb");
        }

        // Only a permission entry whose guid equals ShowRSSIBatteryInOverview changes visibility,
        // and INVISIBLE keeps the views' space. With no list or no such entry, visibility stays as
        // the layout or the previous bind left it.
        if(mainActivity.PermissionsList != null)
        {
            ArrayList<PermissionItem> permissionsListItem = mainActivity.PermissionsList.getPermissionsList();
            for (PermissionItem item : permissionsListItem) {
                if (item.guid.equals(PermissionEnum.ShowRSSIBatteryInOverview.toString())) {
                    holder.batteryView.setVisibility(item.hasPermission ? View.VISIBLE : View.INVISIBLE);
                    holder.rssiView.setVisibility(item.hasPermission ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // Counts mItems, so the size reflects the current filter.
        return mItems.size();
    }
}
