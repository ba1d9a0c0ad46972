/*
 * Shows one unit's detail screen: status text and colored dot, last contact time, battery icon and
 * signal dots. The arguments supply the unit id and the battery and RSSI values, which are drawn
 * at once. Status, serial number and last contact arrive later from JsonHelpClass.getUnit and are
 * applied on the UI thread. Descriptions and types come from the shared UnitStatusList, and the
 * ShowRSSIBatteryInOverview permission in MainActivity decides whether the battery and signal
 * views are visible.
 */
package dravavia.se.dravavia.Activity;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.simple.JSONObject;

import dravavia.se.dravavia.Activity.Items.PermissionEnum;
import dravavia.se.dravavia.Activity.Items.PermissionItem;
import dravavia.se.dravavia.R;

public class StatusFragment extends Fragment{
    /**
     * The request callback sets date, status and mSerialNumber, and the UI runnable reads them; a
     * null status means the unit was not read.
     */
    private String date;
    private Long status;
    private Double mBatteryValue, mRssiValue;
    private RelativeLayout rootView;
    private JSONObject unitObject;
    private String mSerialNumber;
    private long mId;
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (RelativeLayout) inflater.inflate(R.layout.status, container, false);

        final TextView statusText = (TextView) rootView.findViewById(R.id.status_value);
        final TextView lastContactText = (TextView) rootView.findViewById(R.id.last_contact_value);
        final TextView statusDot = (TextView) rootView.findViewById(R.id.status_dot);

        final ImageView batteryView = (ImageView) rootView.findViewById(R.id.battery_value);
        final TextView rssi = (TextView) rootView.findViewById(R.id.signal_strength_value);
        final TextView rssiText = (TextView) rootView.findViewById(R.id.signal_text);
        final TextView batteryText = (TextView) rootView.findViewById(R.id.lastest_values_text);

        Bundle bundle = this.getArguments();
        ((MainActivity)getActivity()).setUpArrow();
        if (bundle != null) {
            mId = bundle.getLong("id", 0);
            // A missing value reads as -1, which selects the empty battery icon below.
            mBatteryValue = bundle.getDouble("batteryvalue", -1);
            mRssiValue = bundle.getDouble("rssiValue", -1);
            JsonHelpClass jsonHelpClass = new JsonHelpClass(getActivity());
            // Serial number, status and last contact come from this request. Parse errors are only
            // printed; the UI update below shows nothing when the status was not read.
            jsonHelpClass.getUnit(mId, new JsonHelpClass.LoadJsonCallback() {
                @Override
                public void done(JSONObject result) {
                    if (result != null) {
                        try {
                            JSONObject dataObject = (JSONObject) result.get("data");
                             unitObject = (JSONObject) dataObject.get("unit");

                            mSerialNumber = (String) unitObject.get("serialNumber");
                            status = (Long) unitObject.get("status");
                            String lastContact = (String) unitObject.get("lastContact");

                            date = getDate(lastContact);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The Thread serves only as a Runnable: runOnUiThread calls its run() on
                        // the UI thread, and the thread itself is never started. It shows the unit
                        // only when its status was read and the screen is still shown.
                        getActivity().runOnUiThread(new Thread(new Runnable() {
                            public void run() {
                                // getActivity() is null once the fragment is detached, so the
                                // update is dropped in that case.
                                if (status == null || getActivity() == null) {
                                    return;
                                }
                                ((MainActivity) getActivity()).setActionbarTitle(mSerialNumber);
                                statusText.setText(getStatusString(status));
                                if (date != null) {
                                    Log.i("date", date);
                                    lastContactText.setText(date);
                                }
                                String statusType = "";
                                // The status type picks the dot color; an unknown id yields "" and
                                // falls to the transparent default.
                                UnitStatusList.UnitStatus u = UnitStatusList.getUnitStatus(status);
                                if (u != null) {
                                    statusType = u.type;
                                }
                                // For example, type "Warning" gives yellow1, while "Inactive" and
                                // "Scrapped" share grey2.
                                switch (statusType) {
                                    case "Ok":
                                        statusDot.setTextColor(getActivity().getResources().getColor(R.color.green1));
                                        break;
                                    case "Warning":
                                        statusDot.setTextColor(getActivity().getResources().getColor(R.color.yellow1));
                                        break;
                                    case "Error":
                                        statusDot.setTextColor(getActivity().getResources().getColor(R.color.deep_red));
                                        break;
                                    case "Progress":
                                        statusDot.setTextColor(getActivity().getResources().getColor(R.color.blue));
                                        break;
                                    case "Inactive":
                                        statusDot.setTextColor(getActivity().getResources().getColor(R.color.grey2));
                                        break;
                                    case "Scrapped":
                                        statusDot.setTextColor(getActivity().getResources().getColor(R.color.grey2));
                                        break;
                                    default:
                                        statusDot.setTextColor(getActivity().getResources().getColor(R.color.transparent));
                                }
                            }
                        }));
                    } else Log.e("status", "result is null");
                }
            });
        }

        // The battery value falls into five bands over 0..255, each about 57 wide: 100 lies in
        // 85..141 and shows iconbattery_p50. Any negative value shows iconbattery_pnull, and a
        // value above 255 matches no band, so the layout's image stays.
        if(mBatteryValue < 0) {
            batteryView.setImageResource(R.drawable.iconbattery_pnull);
        }
        else if (mBatteryValue >= 0 && mBatteryValue <= 27) {
            batteryView.setImageResource(R.drawable.iconbattery_p0);
        }
        else if (mBatteryValue >= 28 && mBatteryValue <= 84) {
            batteryView.setImageResource(R.drawable.iconbattery_p25);
        }
        else if (mBatteryValue >= 85 && mBatteryValue <= 141) {
            batteryView.setImageResource(R.drawable.iconbattery_p50);
        }
        else if (mBatteryValue >= 142 && mBatteryValue <= 198) {
            batteryView.setImageResource(R.drawable.iconbattery_p75);
        }
        else if (mBatteryValue >= 199 && mBatteryValue <= 255) {
            batteryView.setImageResource(R.drawable.iconbattery_p100);
        }

        // RSSI maps to filled dots: 0..7 gives one, 8..11 two, 12..18 three and 19..254 four, so
        // 10 shows two. Values outside these bands, such as the -1 default, keep the layout text
        // but turn it black. A null value shows four empty grey dots.
        if(mRssiValue != null) {
            rssi.setTextColor(Color.BLACK);
            if (mRssiValue >= 0 && mRssiValue <= 7) {
                rssi.setText("○○○●");
            }
            else if (mRssiValue >= 8 && mRssiValue <= 11) {
                rssi.setText("○○●●");
            }
            else if (mRssiValue >= 12 && mRssiValue <= 18) {
                rssi.setText("○●●●");
            }
            else if (mRssiValue >= 19 && mRssiValue <= 254) {
                rssi.setText("●●●●");
            }
        }
        else {
            rssi.setTextColor(getResources().getColor(R.color.grey2));
            rssi.setText("○○○○");
        }

        // Only the ShowRSSIBatteryInOverview entry matters: when it is not granted, the four
        // battery and signal views become INVISIBLE, which keeps their space. With no permission
        // list or no such entry, the layout's visibility stays.
        if (((MainActivity)getActivity()).PermissionsList != null) {
            ArrayList<PermissionItem> permissionsList = ((MainActivity)getActivity()).PermissionsList.getPermissionsList();
            for (PermissionItem item : permissionsList) {
                if (item.guid.equals(PermissionEnum.ShowRSSIBatteryInOverview.toString())) {
                    batteryText.setVisibility(item.hasPermission ? View.VISIBLE : View.INVISIBLE);
                    batteryView.setVisibility(item.hasPermission ? View.VISIBLE : View.INVISIBLE);
                    rssiText.setVisibility(item.hasPermission ? View.VISIBLE : View.INVISIBLE);
                    rssi.setVisibility(item.hasPermission ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
        return rootView;
    }

    /**
     * Parses a lastContact value in yyyy-MM-dd'T'HH:mm:ss form in the device's default time zone.
     * It returns the result formatted with a medium date and a short time in the default locale.
     */
    private String getDate(String input) {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.getDefault());
        Date date = null;
        try {
            date = in.parse(input);
        } catch (ParseException e) {
            Log.e("StatusFragment", "date = null");
        }
        DateFormat out = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        return out.format(date);
    }

    /**
     * Looks up the status id through MainActivity and returns its description, or an empty string
     * for an unknown id.
     */
    private String getStatusString(long i) {
        UnitStatusList.UnitStatus u = ((MainActivity)getActivity()).getUnitStatus(i);
        return u != null ? u.description : "";
    }
}
