/*
 * Shows the units of the district saved in shared preferences as cards in a RecyclerView, and
 * keeps the status, battery level and signal strength of the visible cards current. onCreateView
 * reads the district and asks JsonHelpClass for its units. The callback builds the shared `list`
 * of UnitItem, and once `list` is set the code wires a CardAdapter, scroll and layout listeners
 * and a status-list request. updateList sends the serials of the visible units that are not
 * scrapped to checkUnitStatus and writes the answers back into `list`. It runs after the first
 * layout, whenever scrolling stops, and on the Timer that onResume starts and onPause and
 * onDestroyView stop. The search field filters the adapter, and a scanned barcode opens the web
 * view for the matching unit, asking the server by serial number when the unit is not in `list`.
 */
package dravavia.se.dravavia.Activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import dravavia.se.dravavia.Activity.Adapters.CardAdapter;
import dravavia.se.dravavia.Activity.Adapters.RecyclerViewPositionHelper;
import dravavia.se.dravavia.Activity.Items.UnitItem;
import dravavia.se.dravavia.R;

public class ListFragment extends Fragment {

    RecyclerView mRecyclerView;
    private View rootView;
    private EditText searchField;
    /**
     * Units of the district, null until the load callback assigns it; the waiting runnable and
     * updateList treat null as not loaded yet, and updateList's callback writes refreshed items
     * back into it by position.
     */
    private List<UnitItem> list;
    CardAdapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    RecyclerViewPositionHelper mRecyclerViewHelper;
    /**
     * Adapter positions of the visible cards, recomputed by each updateList call, with a helper
     * result of -1 replaced by 0.
     */
    int firstVisibleItem, lastVisibleItem;
    /**
     * Serials sent in the latest status request: the visible units that are not scrapped, rebuilt
     * on each updateList call.
     */
    private ArrayList<String> activeList;
    private Timer timer;
    private TimerTask timerTask;
    private TextView mEmptyView;
    /**
     * Delay before the first timer refresh and the period between refreshes, in milliseconds;
     * 30000 gives one refresh every 30 seconds.
     */
    private int TIME = 30000;
    /**
     * A Handler built with no Looper argument binds to the looper of the thread that creates the
     * fragment; the timer task posts through it so updateList leaves the Timer's own thread.
     */
    final Handler handler = new Handler();


    @Override
    public void onResume() {
        super.onResume();
        // A fresh Timer is made on each resume and cancelled in onPause, so refreshing runs only
        // while the fragment is in the foreground.
        startTimer();
        getActivity().setTitle(1); // set the window title

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // stopTimerTask clears the field after cancelling, so this second stop after onPause does
        // nothing.
        stopTimerTask();

    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimerTask();
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.list, container, false);
        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        searchField = (EditText) rootView.findViewById(R.id.search_edittext);
        mEmptyView= (TextView) rootView.findViewById(R.id.empty_view);
        rootView.findViewById(R.id.scan_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The barcode scanner hands its result to onActivityResult with request code 0.
                startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 0);
            }
        });


        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        ((MainActivity) getActivity()).setActiveFragment(1); // we are in FragmentOne

        String d;
        Context context = getActivity().getApplicationContext();
        // The same "myPrefs" file in which LoginActivity keeps the saved username and password.
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPrefs", context.MODE_PRIVATE);
        // "-99" is the default returned when no district has been saved.
        d = sharedPreferences.getString("district", "-99");


        // With no district saved, the view is returned with no adapter, no scroll listeners and no
        // search listeners set up.
        if (d == "-99"){
            stopTimerTask();
            return rootView;

        }else {

            JsonHelpClass jsonHelper = new JsonHelpClass(getActivity());
            // done receives the parsed answer, or null, and fills a local list before publishing
            // it to the field.
            jsonHelper.getUnitsForDistrict(d, new JsonHelpClass.LoadJsonCallback() {
                @Override
                public void done(JSONObject result) {
                    // The list is published once it is filled, and empty when loading fails, so
                    // the wait below always ends.
                    List<UnitItem> units = new ArrayList<UnitItem>();
                    if (result != null) {
                        try {

                            // Expected shape is {"data":{"units":[...]}}; a missing key or wrong
                            // type throws inside the try and ends up in the catch below.
                            JSONObject dataObject = (JSONObject) result.get("data");
                            JSONArray jsonArray = (JSONArray) dataObject.get("units");

                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                                // json-simple gives JSON integers as Long and true/false as
                                // Boolean, so these casts match its types; any other type throws
                                // ClassCastException and stops the loop.
                                UnitItem unitItem = new UnitItem();

                                unitItem.setName((String) jsonObject.get("productTypeName"));
                                unitItem.setSerial((String) jsonObject.get("serialNumber"));
                                unitItem.setAlarmCode((String) jsonObject.get("alarmCode"));
                                unitItem.setUnitID((Long) jsonObject.get("unitId"));
                                unitItem.setProtocolType((Long) jsonObject.get("protocolType"));
                                unitItem.setSettingLocked((Boolean) jsonObject.get("settingsLocked"));
                                unitItem.setUnitSettingsUpToDate((Boolean) jsonObject.get("unitSettingsUpToDate"));
                                unitItem.setLastUnitSettingsInfo((String) jsonObject.get("lastSettingsInfo"));

                                // Unboxing throws NullPointerException when "status" is absent,
                                // which stops parsing at this unit.
                                long status = (Long) jsonObject.get("status");
                                unitItem.setStatus(status);

                                // A status of 3 or 4 marks the unit as scrapped, so updateList
                                // leaves it out of status requests and clears its rssi and battery
                                // level.
                                if(status == 3 || status == 4){
                                    unitItem.setScrapped(true);
                                }

                                units.add(unitItem);

                            }






                        } catch (Exception e) {
                            // After a failure, units keeps the entries parsed before the failing
                            // one, and those are still published below.
                            e.printStackTrace();
                            final String error;
                            if (result != null){
                                // String.valueOf turns a missing "errorString" into the text
                                // "null" instead of throwing.
                                error = String.valueOf( result.get("errorString"));

                            }else{
                                error = "no result";

                            }

                            // Toasts go through runOnUiThread so they are shown on the main
                            // thread, whichever thread calls done.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {

                                    Toast.makeText(getActivity().getApplicationContext(),
                                            "Get Units For District "+error , Toast.LENGTH_SHORT).show();

                                }
                            });


                        }


                    }else{

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {

                                Toast.makeText(getActivity().getApplicationContext(),
                                        "Get Units For District returns null" , Toast.LENGTH_SHORT).show();

                            }
                        });

                    }
                    list = units;

                    }





            });

            // If done already ran before this point, `list` is set and the else branch wires the
            // adapter straight away; otherwise the runnable below waits for it.
            if (list == null) {
                getActivity().runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // wait until the units for the district have been loaded
                        while (list == null) {
                            try {
                                // Polls every 3000 ms; an interruption is printed and the loop
                                // keeps polling.
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                        if (list != null) {
                            // The adapter is built on `list` only after it has been published; the
                            // search filter and the status refresh both go through mAdapter.
                            mAdapter = new CardAdapter(getActivity(), getActivity().getApplicationContext(), list, getFragmentManager());

                            // Re-checks emptiness after every notifyDataSetChanged, including
                            // those made by filtering, so the empty view follows the shown items.
                            mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                                        @Override
                                        public void onChanged() {
                                            super.onChanged();
                                            checkAdapterIsEmpty();
                                        }
                                    }
                            );

                            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                    // Refreshes only once scrolling stops, not on every scroll
                                    // frame, so one status request covers the range where the list
                                    // came to rest.
                                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {


                                        updateList();

                                    }
                                    super.onScrollStateChanged(recyclerView, newState);
                                }
                            });

                            mRecyclerView.setAdapter(mAdapter);
                            checkAdapterIsEmpty();
                            // The first refresh waits for the first layout, which tells the visible cards.
                            mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    updateList();
                                }
                            });

                            // Fetches the status list once the adapter is in place; updateList
                            // asks again for as long as UnitStatusList reports none.
                            getUnitStatusList();



                        }
                    }
                }));
            } else {
                // Same wiring as in the waiting runnable, used when `list` was already filled
                // before this check.
                mAdapter = new CardAdapter(getActivity(), getActivity().getApplicationContext(), list, getFragmentManager());

                mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                            @Override
                            public void onChanged() {
                                super.onChanged();
                                checkAdapterIsEmpty();
                            }
                        }
                );

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {


                            updateList();

                        }
                        super.onScrollStateChanged(recyclerView, newState);
                    }
                });

                mRecyclerView.setAdapter(mAdapter);
                checkAdapterIsEmpty();
                // The first refresh waits for the first layout, which tells the visible cards.
                mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        updateList();
                    }
                });

                getUnitStatusList();
            }

            searchField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    try {


                        // Each change filters the adapter by the whole text of the field and
                        // redraws; any exception, such as mAdapter still being null, is printed
                        // and the keystroke is otherwise ignored.
                        mAdapter.filter(s.toString());
                        mAdapter.notifyDataSetChanged();

                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            searchField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the touch to the EditText's normal handling.
                    return false;
                }
            });


            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done hides the keyboard; returning false still lets the default editor
                    // action run.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        ((MainActivity) getActivity()).hideKeyboard();

                    }
                    return false;
                }
            });

            return rootView;
        }





    }


    private void checkAdapterIsEmpty () {
        // The empty view shows when the adapter has no items, for example when a filter matches
        // nothing, and is hidden otherwise.
        if (mAdapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 0)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String SCAN_RESULT;

                // Without the SCAN_RESULT extra nothing happens.
                if(data.hasExtra("SCAN_RESULT")){
                    SCAN_RESULT = data.getStringExtra("SCAN_RESULT");



                    // Units already loaded are searched first; the first one whose serial equals
                    // the scan ends the method, so the server lookup below runs only when no
                    // loaded unit matches.
                    for (UnitItem unit : list) {

                        if (unit.getSerial().equals(SCAN_RESULT)){

                            Long unitID = unit.getUnitID();
                            boolean locked = unit.isSettingLocked();
                            long protocolType = unit.getProtocolType();
                            String lastSettingInfo = unit.getLastUnitSettingsInfo();

                            // Settings open only when the unit has settings info and protocolType
                            // is 0; otherwise a no_settings toast is shown, and either way the
                            // method returns.
                            if ( lastSettingInfo == null || protocolType != 0){
                                Toast.makeText(getActivity().getApplicationContext(),
                                        R.string.no_settings, Toast.LENGTH_SHORT).show();

                                return;
                            }else {

                                ((MainActivity) getActivity()).showWebViewActivity(String.valueOf(unitID));
                            }


                            return;

                        }


                    }


                    // This local `list` hides the field of the same name and carries only the
                    // scanned serial for the request.
                    final ArrayList<String> list = new ArrayList<String>();
                    list.add(SCAN_RESULT);

                    JsonHelpClass jsonHelper = new JsonHelpClass(getActivity());
                    jsonHelper.getUnitsBySerialNumbers(list, new JsonHelpClass.LoadJsonCallback() {
                        @Override
                        public void done(JSONObject result) {


                            if (result != null) {

                                // Expected answer is {"ok":..., "data":{<scanned serial>:{...}}};
                                // a null result shows nothing.
                                Boolean status = (Boolean) result.get("ok");

                                if (status) {

                                    JSONObject dataObject = (JSONObject) result.get("data");
                                    JSONObject serialObject = (JSONObject) dataObject.get(SCAN_RESULT);

                                    long protocolType = (Long) serialObject.get("protocolType");
                                    String lastSettingInfo = (String) serialObject.get("lastSettingInfo");
                                    Long unitID = (Long) serialObject.get("unitId");
                                    boolean locked = (Boolean) serialObject.get("settingsLocked");

                                    // The same rule as for a locally found unit: no settings info
                                    // or a nonzero protocolType gives the no_settings toast
                                    // instead of the web view.
                                    if ( lastSettingInfo == null || protocolType != 0){
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(getActivity().getApplicationContext(),
                                                        R.string.no_settings, Toast.LENGTH_SHORT).show();

                                            }
                                        });

                                    }else {

                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                ((MainActivity) getActivity()).showWebViewActivity(String.valueOf(unitID));
                                            }
                                        });
                                    }


                                }else{
                                    // When "ok" is false the server did not find the serial, and
                                    // unit_not_found is shown.
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getActivity().getApplicationContext(),
                                                    R.string.unit_not_found, Toast.LENGTH_SHORT).show();

                                        }
                                    });

                                }

                            }

                        }

                    });
                }

            }else if (resultCode == Activity.RESULT_CANCELED)
            {

            }
        }
    }




    /**
     * A new Timer and task are made on each call because java.util.Timer cannot schedule again
     * after cancel.
     */
    public void startTimer() {
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first TIME ms the TimerTask will run every TIME
        timer.schedule(timerTask, TIME, TIME);
    }

    /**
     * Stops the timer, if it's running
     */
    public void stopTimerTask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            // Cancel drops the runs still scheduled, while a run already in progress finishes;
            // clearing the field makes repeated stops harmless.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Initialize the timer task
     */
    public void initializeTimerTask() {
        // TimerTask.run executes on the Timer's background thread, so it only posts updateList to
        // the handler instead of calling it directly.
        timerTask = new TimerTask() {
            public void run() {

                //use a handler to refresh the list on the main thread
                handler.post(new Runnable() {

                    public void run() {

                        updateList();

                    }
                });
            }
        };
    }


    /**
     * Requests the overall status list with a null argument and, on success, hands the "status"
     * array to UnitStatusList; the return value reads UnitStatusList right after the request is
     * sent, and both callers here ignore it.
     */
    private boolean getUnitStatusList(){

        JsonHelpClass jsonHelper = new JsonHelpClass(getActivity());
        jsonHelper.getUnitStatusList(null, new JsonHelpClass.LoadJsonCallback() {
            @Override
            public void done(JSONObject result) {


                if (result != null) {

                    Boolean status = (Boolean) result.get("ok");

                    if (status) {

                        try {


                            JSONObject dataObject = (JSONObject) result.get("data");

                            if(dataObject != null){
                                JSONArray jsonArray = (JSONArray) dataObject.get("status");

                                if (jsonArray != null){

                                    // updateList asks UnitStatusList through isStatusListNull
                                    // whether this array has been stored.
                                    UnitStatusList.addData(jsonArray);


                                }else {
                                    // A missing "status" array, like a missing "data" object
                                    // below, gives the no_status toast.
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getActivity().getApplicationContext(),
                                                    R.string.no_status, Toast.LENGTH_SHORT).show();

                                        }
                                    });

                                }




                            }else {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getActivity().getApplicationContext(),
                                                R.string.no_status, Toast.LENGTH_SHORT).show();

                                    }
                                });

                            }


                        } catch (Exception e) {
                            e.printStackTrace();

                        }


                    }else{

                        // When "ok" is false, the answer's errorString is shown in the toast.
                        final String error  = String.valueOf( result.get("errorString"));

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {

                                Toast.makeText(getActivity().getApplicationContext(),
                                        "Get Unit Status List " + error, Toast.LENGTH_SHORT).show();

                            }
                        });


                    }

                }
            }
            //end of callback
        });

        return !UnitStatusList.isStatusListNull();
    }

    private void updateList(){

        // Runs only on a loaded, non-empty list; until then the timer, scroll and layout calls do
        // nothing.
        if (list != null && list.size() > 0) {
            if (UnitStatusList.isStatusListNull()){
                getUnitStatusList();

            }


            // The helper is rebuilt from the current RecyclerView on each call, so positions
            // reflect the latest layout.
            mRecyclerViewHelper = RecyclerViewPositionHelper.createHelper(mRecyclerView);

            // A result of -1 when no card is visible becomes 0, so the range shrinks to item 0;
            // for example first 0 and last 0 check one unit.
            firstVisibleItem = (mRecyclerViewHelper.findFirstVisibleItemPosition() > -1) ? mRecyclerViewHelper.findFirstVisibleItemPosition() : 0;
            lastVisibleItem = (mRecyclerViewHelper.findLastVisibleItemPosition() > -1) ? mRecyclerViewHelper.findLastVisibleItemPosition() : 0;



            activeList = new ArrayList<String>();

            try {


                // The range is inclusive: first 3 and last 7 check five units, and only those that
                // are not scrapped add their serial.
                for (int i = firstVisibleItem; i <= lastVisibleItem; i++)  {

                    UnitItem item = list.get(i);

                    if (!item.isScrapped()){

                        activeList.add(list.get(i).getSerial());
                    }


                }




                // The answer updates the range that was asked for, even if a later refresh moves it.
                final int first = firstVisibleItem, last = lastVisibleItem;
                JsonHelpClass jsonHelper = new JsonHelpClass(getActivity());
                jsonHelper.checkUnitStatus(activeList, new JsonHelpClass.LoadJsonCallback() {
                    @Override
                    public void done(JSONObject result) {


                        // The answer's "data" object is keyed by serial, one entry per serial in
                        // activeList.
                        JSONObject dataObject = (JSONObject) result.get("data");

                        // Walks the same inclusive range as the request, since i < last + 1 is i
                        // <= last.
                        for (int i = first; i < last + 1; i++) {

                            UnitItem item = list.get(i);

                            // Scrapped units were not asked about, so their signal and battery
                            // values are cleared instead of looked up.
                            if (item.isScrapped()){
                                item.setRssi(null);
                                item.setBatteryLevel(null);

                                list.set(i, item);



                            }else{
                                // Status, battery level and rssi replace the item's values; status
                                // may move a unit into or out of the 3-or-4 range that other code
                                // reads.
                                JSONObject serialObject = (JSONObject) dataObject.get(item.getSerial());

                                Long status = (Long) serialObject.get("status");
                                Double batterylevel = (Double) serialObject.get("batteryLevel");
                                Double rssi = (Double) serialObject.get("rssi");


                                item.setRssi(rssi);
                                item.setStatus(status);
                                item.setBatteryLevel(batterylevel);

                                list.set(i, item);


                            }




                        }


                        // getActivity returns null once the fragment is detached; the data in
                        // `list` is still updated, but no redraw is posted.
                        if(getActivity() != null){
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    if (mAdapter != null){
                                        mAdapter.notifyDataSetChanged();

                                    }

                                }

                            });
                        }

                    }
                });


            }catch (ArrayIndexOutOfBoundsException e){
                e.printStackTrace();
            }



        }

    }



}
