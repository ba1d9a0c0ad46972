/*
 * Shows a searchable list of customers, each followed by its districts, and stores the district
 * the user picks. Two requests through JsonHelpClass fetch customers and districts. The district
 * callback waits on a latch until the customer callback has filled and sorted the customer list.
 * It then merges both into one flat list and hands that to a new adapter on the UI thread. Typing
 * in the search field filters that adapter, and tapping a district row saves its name and id in
 * shared preferences and finishes with RESULT_OK.
 */
package dravavia.se.dravavia.Activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import dravavia.se.dravavia.Activity.Adapters.CustomerDistrictAdapter;
import dravavia.se.dravavia.Activity.Items.CustomItemType;
import dravavia.se.dravavia.Activity.Items.CustomListItem;
import dravavia.se.dravavia.Activity.Items.CustomerItem;
import dravavia.se.dravavia.Activity.Items.DistrictItem;
import dravavia.se.dravavia.R;

public class DistrictActivity extends ListActivity {

    private Toolbar mToolbar;
    private EditText search;
    private Intent mIntent;
    private CustomerDistrictAdapter mCustomerDistrictAdapter;
    /**
     * Holds the activity so the Runnable in the district callback can pass it to the adapter,
     * since this inside that Runnable is the Runnable itself.
     */
    private DistrictActivity mDistrictActivity;

    @Override
    public void onBackPressed() {
        // Back and the toolbar arrow both finish without setResult, so the caller gets
        // RESULT_CANCELED and nothing is stored.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_district);

        mToolbar = (Toolbar) findViewById(R.id.district_tool_bar);
        mToolbar.setNavigationIcon(R.drawable.ic_menu_back);
        mToolbar.setTitle(R.string.logout);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        search = (EditText) findViewById(R.id.district_search_dialog);

        mIntent = getIntent();
        mDistrictActivity = this;

        // These lists are shared by the two callbacks: customers is written by the first and read
        // by the second once the latch opens, and listItems becomes the adapter's data.
        final ArrayList<DistrictItem> districtItems = new ArrayList<>();
        final ArrayList<CustomerItem> customers = new ArrayList<>();
        final List<CustomListItem> listItems = new ArrayList<>();
        // Counted down once the customers are in, whether or not their answer could be read.
        final CountDownLatch customersLoaded = new CountDownLatch(1);

        new JsonHelpClass(this).getCostumers(new JsonHelpClass.LoadJsonCallback() {
            @Override
            public void done(JSONObject jsonObject) {
              try {
                if (jsonObject != null) {
                    JSONObject customersJsonObject = (JSONObject) jsonObject.get("data");
					JSONArray jsonArray = (JSONArray) customersJsonObject.get("customers");

					for (int j = 0; j < jsonArray.size(); j++) {
						JSONObject jo = (JSONObject) jsonArray.get(j);
						String customerNameString = (String) jo.get("customerName");
						// The cast unboxes the parsed number, so a record without customerId
						// throws a NullPointerException, which ends the loop early; the finally
						// block still opens the latch.
						long customerIdLong = (long) jo.get("customerId");
						CustomerItem customerItem =  new CustomerItem(customerIdLong, customerNameString);
						customers.add(customerItem);
					}
				}

                // Customers are ordered by CustomerItem's own natural ordering, which fixes the
                // order of the customer headers in the list.
                Collections.sort(customers);
              } finally {
                customersLoaded.countDown();
              }
            }
        });

        new JsonHelpClass(this).getDistrics(new JsonHelpClass.LoadJsonCallback() {
            @Override
            public void done(JSONObject jsonObject) {
                // The list starts with the customers, so their answer is waited for.
                try {
                    customersLoaded.await();
                } catch (InterruptedException e) {
                    // If the wait is interrupted, the code goes on and builds the list from
                    // whatever customers exist at that moment.
                    e.printStackTrace();
                }
                JSONObject districtsJsonObject = (JSONObject) jsonObject.get("data");
				JSONArray jsonArray = (JSONArray) districtsJsonObject.get("districts");

				for (int j1 = 0; j1 < jsonArray.size(); j1++) {
					JSONObject jo = (JSONObject) jsonArray.get(j1);
					String districtNameString = (String) jo.get("districtName");
					long districtId = (long) jo.get("districtId");
					long customerId = (long) jo.get("customerId");

					DistrictItem districtItem = new DistrictItem(customerId, districtId, districtNameString);
					districtItems.add(districtItem);
				}

                // Sorting here means each customer's districts appear in DistrictItem's natural
                // order beneath it.
                Collections.sort(districtItems);
                // The list is built from the customers that the customers callback collected; each
                // customer is followed by its districts in sorted order.
                for (final CustomerItem customer : customers) {
                    // A parent id of -99 marks a customer header row, which onListItemClick
                    // ignores. For example, customers 1 and 2 with districts belonging to 1, 2 and
                    // 1 give the rows: customer 1, its two districts, customer 2, its one
                    // district. Districts whose customerId matches no customer are left out.
                    CustomListItem customerItem = new CustomListItem(-99, customer.CustomerId, customer.CustomerName, CustomItemType.CustomerItemType);
                    listItems.add(customerItem);

                    // Every district is checked against every customer, so the work grows as
                    // customers times districts.
                    for (DistrictItem district : districtItems) {
                        if (customer.CustomerId == district.CustomerId) {
                            CustomListItem districtItem = new CustomListItem(district.CustomerId, district.DistrictId, district.DistrictName, CustomItemType.DistrictItemType);
                            listItems.add(districtItem);
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter exists only after both answers are in. Until then, typing in
                        // the search field hits a null adapter, and the exception is caught and
                        // printed, so nothing is filtered.
                        mCustomerDistrictAdapter = new CustomerDistrictAdapter(mDistrictActivity, listItems);
                        setListAdapter(mCustomerDistrictAdapter);
                        mCustomerDistrictAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    mCustomerDistrictAdapter.filter(s.toString());
                    mCustomerDistrictAdapter.notifyDataSetChanged();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Keeps the keyboard closed when the screen opens, even if the search field takes focus.
        hideKeyboard(search);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        CustomListItem selectedItem = (CustomListItem) getListAdapter().getItem(position);
        // Only district rows are saved; a tap on a customer header does nothing.
        if (selectedItem.PId != -99) {
            // The district's Id is stored as text under "district", and its name under
            // "districtname".
            saveDistrict(selectedItem.Name, String.valueOf(selectedItem.Id));
        }
    }
    private void hideKeyboard(EditText focusedView) {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //noinspection ConstantConditions
        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    public void saveDistrict(String districtname, String district) {
        SharedPreferences sharedPref =
                getApplicationContext().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("districtname", districtname);
        editor.putString("district", district);
        // commit writes synchronously, so the stored values are in place before finish hands
        // control back to the caller.
        editor.commit();
        Intent myIntent = getIntent();
        // The launching intent is reused as the result, with selectItem set to 1 so the caller can
        // tell that a district was chosen.
        myIntent.putExtra("selectItem", 1);
        setResult(RESULT_OK, myIntent);
        finish();
    }
}
