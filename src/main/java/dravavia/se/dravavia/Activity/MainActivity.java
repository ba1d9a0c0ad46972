/*
 * Hosts the app's main screen: a navigation drawer whose RecyclerView menu drives selectItem, and
 * a content frame that shows fragments. onCreate builds the toolbar, drawer and menu. It then
 * sends the user to LoginActivity when no credentials are stored, or to DistrictActivity when no
 * district name is stored, and selects the list. Results from those activities come back through
 * onActivityResult, which refreshes the menu and picks the next screen, or logs out on cancel.
 * Fragments such as StatusFragment call back here for titles, the up arrow, permissions and unit
 * statuses.
 */
package dravavia.se.dravavia.Activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Map;

import org.json.simple.JSONObject;

import dravavia.se.dravavia.Activity.Adapters.ItemClickSupport;
import dravavia.se.dravavia.Activity.Adapters.MenyAdapter;
import dravavia.se.dravavia.Activity.Items.PermissionEnum;
import dravavia.se.dravavia.Activity.Items.PermissionItem;
import dravavia.se.dravavia.R;

public class MainActivity extends AppCompatActivity {
	/**
	 * Request codes that let onActivityResult tell apart the results of LoginActivity,
	 * DistrictActivity and WebViewActivity.
	 */
	public static final int LOGIN_REQUEST = 10;
	public static final int DISTRICTLIST_REQUEST = 20;
	public static final int WEBVIEW_REQUEST = 30;

	private SharedPreferences mPref;
	private RecyclerView.Adapter mAdapter;
	private String TAG = "MainActivity";
	private UnitStatusList mUnitStatusList;
	private Toolbar toolbar;
	private ActionBarDrawerToggle mDrawerToggle;
	private String[] TITLES;
	private ActionBar mActionBar;

	/**
	 * Permissions read by fragments such as StatusFragment; null until the doLogin callback or a
	 * login result fills it.
	 */
	public PermissionsList PermissionsList;

	/**
	 * Which content is shown: 0 for none, 1 for the list. selectItem(1) builds a new ListFragment
	 * only when this is not 1, so resetting it to 0 forces a fresh list; onBackPressed also
	 * branches on it.
	 */
	private int mActiveFragment = 0;
	private boolean displayingInnerFragment = false;

	private DrawerLayout Drawer;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Fabric.with(this, new Crashlytics());

		TITLES = getResources().getStringArray(R.array.titles);

		toolbar = (Toolbar) findViewById(R.id.tool_bar); // Attaching the layout to the toolbar object
		setSupportActionBar(toolbar);
		mActionBar = getSupportActionBar();
		mActionBar.setHomeButtonEnabled(true);

		final RecyclerView mRecyclerView;// Declaring the RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);

		mRecyclerView.setHasFixedSize(true); // Letting the system know that the list objects are of fixed size
		// The myPrefs keys read here and elsewhere are username, password, district and
		// districtname; logout removes all four.
		mPref = getSharedPreferences("myPrefs", MODE_PRIVATE);

		String username = mPref.getString("username", "No username");
		String district = mPref.getString("districtname", "No district");
		// The menu header shows the username and district name as stored at creation time.
		mAdapter = new MenyAdapter(TITLES, username, district, getApplicationContext(), this);
		mRecyclerView.setAdapter(mAdapter); // Setting the adapter to RecyclerView

		final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

        LinearLayout logoutView = (LinearLayout) findViewById(R.id.menu_footer);

		Drawer = (DrawerLayout) findViewById(R.id.DrawerLayout); // Drawer object Assigned to the view

		// The toggle links the drawer to the toolbar's hamburger icon; opening the drawer also
		// hides the soft keyboard.
		mDrawerToggle = new ActionBarDrawerToggle(this, Drawer, toolbar, R.string.openDrawer, R.string.closeDrawer) {
			@Override
			public boolean onOptionsItemSelected(MenuItem item) {
				return super.onOptionsItemSelected(item);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				hideKeyboard();
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}
		};

		Drawer.setDrawerListener(mDrawerToggle);
		// Brings the hamburger icon in line with the drawer's current open or closed state.
		mDrawerToggle.syncState();
		// Used while setUpArrow has replaced the hamburger with an up arrow: a tap goes back, then
		// unlocks the drawer and restores the hamburger, undoing setUpArrow.
		mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
				Drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				mActionBar.setDisplayHomeAsUpEnabled(false);
				mDrawerToggle.setDrawerIndicatorEnabled(true);
			}
		});

		 ItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			   @Override
			   public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
				   // The drawer starts closing first and the selection runs 350 ms later, so the
				   // content swap happens after the close has begun.
				   Drawer.closeDrawer(Gravity.LEFT);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							selectItem(position);
						}
					}, 350);
			   }
		 });

        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

		// Missing credentials lead to login; stored credentials without a district name lead to
		// district selection. In every case the list is selected underneath.
		if (!isUserLogedIn()) {
			login();
		} else if (mPref.getString("districtname", null) == null) {
			showDistrictActivity();
		}

		 selectItem(1);
	}

	/**
	 * Credentials count as present only when both username and password are stored; their values
	 * are not checked here.
	 */
	private boolean isUserLogedIn() {
		mPref = getSharedPreferences("myPrefs", MODE_PRIVATE);
		String username = mPref.getString("username", null);
		String password = mPref.getString("password", null);

		return (username != null && password != null);
	}


	/**
	 * Maps a drawer row to content. Position 0 does nothing, 1 shows the list unless it is already
	 * active, and 2 opens WebViewActivity without a target URL; others are ignored. A new fragment
	 * replaces frame_container, is added to the back stack, and sets the title from
	 * TITLES[position - 1], so position 1 uses TITLES[0].
	 */
	public void selectItem(int position) {
		Fragment fragment = null;
		switch (position) {
			case 0:
				return;
			case 1:
				if (mActiveFragment != 1) {
					fragment = new ListFragment();
					mActiveFragment = 1;
				}
				break;
			case 2:
				Drawer.closeDrawer(Gravity.LEFT);
				Intent intent = new Intent(this, WebViewActivity.class);
				startActivityForResult(intent, WEBVIEW_REQUEST);
				break;
			default:
				break;
		}

		if (fragment != null) {
			// update the main content by replacing fragments
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
			getSupportActionBar().setTitle(TITLES[position - 1]);
		}
	}


    /**
     * The result returns under DISTRICTLIST_REQUEST; a cancel there logs the user out.
     */
    public void showDistrictActivity() {
        Drawer.closeDrawer(Gravity.LEFT);
        Intent intent = new Intent(this, DistrictActivity.class);
        startActivityForResult(intent, DISTRICTLIST_REQUEST);
    }


    public void showWebViewActivity(String unitId) {
        Drawer.closeDrawer(Gravity.LEFT);
        Intent intent = new Intent(this, WebViewActivity.class);
        // No separator is added between the two parts: for unit id 42 the URL is server_main_url
        // followed by "mobile/units/42/settings", so the base string supplies any slash.
        intent.putExtra("targetUrl", getResources().getString(R.string.server_main_url) + String.format("mobile/units/%s/settings", unitId));
        startActivityForResult(intent, WEBVIEW_REQUEST);
    }

	/**
	 * With stored credentials, doLogin is tried first and LoginActivity opens only when it returns
	 * false; without credentials, LoginActivity opens directly.
	 */
	private void login() {
		mPref = getSharedPreferences("myPrefs", MODE_PRIVATE);
		String username = mPref.getString("username", null);
		String password = mPref.getString("password", null);

		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (username != null && password != null) {
			if (!doLogin()) {
				startActivityForResult(intent, LOGIN_REQUEST);
			}
		} else {
			startActivityForResult(intent, LOGIN_REQUEST);
		}
	}

	/**
	 * Asks the server about the CheckPermissions and ShowRSSIBatteryInOverview permissions. When
	 * "ok" is true, the callback stores the returned permission map, then refreshes the menu and
	 * opens district selection or the list on the UI thread. When "ok" is false it shows a
	 * wrong-credentials toast, and a null result does nothing. The method returns whatever
	 * requestStatus[0] holds at the moment it returns.
	 */
	public Boolean doLogin() {
		ArrayList<String> list = new ArrayList<>();
		list.add(PermissionEnum.CheckPermissions.toString());
		list.add(PermissionEnum.ShowRSSIBatteryInOverview.toString());

		// A one-element array, so the anonymous callback can write the status; it starts as false.
		final Boolean[] requestStatus = {false};

		JsonHelpClass jsonHelpClass = new JsonHelpClass(this);
		jsonHelpClass.CheckPermissions(list, new JsonHelpClass.LoadJsonCallback() {
			@Override
			public void done(JSONObject result) {
				if (result != null) {
					final Boolean ok = (Boolean) result.get("ok");
					requestStatus[0] = ok;
					if (ok) {
						JSONObject data = (JSONObject) result.get("data");
						// Permissions accumulate: an existing list gets the new entries appended.
						if (PermissionsList == null) {
							PermissionsList = new PermissionsList();
						}
						PermissionsList.addData((Map) data.get("permissions"));
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								updateAdapter();
								String district = mPref.getString("district", null);
								if (district == null) {
                                    showDistrictActivity();
                                } else {
									selectItem(1);
								}
							}
						});
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getString(R.string.wrong_username_password), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		});
		return requestStatus[0];
	}

    /**
     * Removes the credentials and both district keys. It then restarts the app from its launch
     * intent with CLEAR_TOP and NEW_TASK.
     */
    private void logout() {
        SharedPreferences.Editor editor = mPref.edit();
        editor.remove("username");
        editor.remove("password");
        editor.remove("district");
        editor.remove("districtname");
        editor.apply();

        final Intent i = getBaseContext().getPackageManager().
                getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }


	/**
	 * A missing action bar is logged instead of thrown.
	 */
	public void setActionbarTitle(String title) {
		try {
			getSupportActionBar().setTitle(title);
		} catch (NullPointerException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Makes the menu re-read its data; it is called after permissions or the district change.
	 */
	public void updateAdapter() {
		mAdapter.notifyDataSetChanged();
	}

	public void hideKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * A successful login replaces PermissionsList with the list passed back under
	 * "permissionsList", when extras exist, and refreshes the menu. It then opens district
	 * selection if no "district" is stored, otherwise the list. Cancelling either login or
	 * district selection logs out.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("requestCode", String.valueOf(requestCode));
		switch (requestCode) {
            case LOGIN_REQUEST:
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        PermissionsList = new PermissionsList((ArrayList<PermissionItem>) extras.getSerializable("permissionsList"));
                    }
                    updateAdapter();
                    String district = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).getString("district", null);
                    if (district == null) {
                        showDistrictActivity();
                    } else {
                        selectItem(1);
                    }
                } else {
                    logout();
                }
                break;
            case DISTRICTLIST_REQUEST:
                if (resultCode == RESULT_OK) {
                    // The list may be active already; the chosen district needs a new one.
                    mActiveFragment = 0;
                    selectItem(1);
                    updateAdapter();
                } else {
                    logout();
                }
            // DISTRICTLIST_REQUEST falls through to here, which only breaks.
            default:
                break;
        }
	}

	@Override
	public void setTitle(int i) {
		try {
			getSupportActionBar().setTitle(TITLES[i - 1]);
		} catch (ArrayIndexOutOfBoundsException e) {
			//The requested index does not exist! Ignore it and do nothing.
		}
	}

	public void setActiveFragment(int pos) {
		mActiveFragment = pos;
	}

	/**
	 * UnitStatusList.getUnitStatus is static, so this call reads the shared static status table
	 * whatever mUnitStatusList holds.
	 */
	public UnitStatusList.UnitStatus getUnitStatus(long id) {
		return mUnitStatusList.getUnitStatus(id);
	}


	/**
	 * Switches the toolbar to an up arrow for inner screens. The hamburger is turned off and the
	 * drawer is locked closed, so a swipe cannot open it; the navigation listener set in onCreate
	 * reverses these steps.
	 */
	public void setUpArrow() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		mDrawerToggle.setDrawerIndicatorEnabled(false);
		Drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}


	@Override
	public void onBackPressed() {
		if (Drawer.isDrawerOpen(Gravity.LEFT)) {
			Drawer.closeDrawer(Gravity.LEFT);
		} else {
			FragmentManager fragmentManager = getFragmentManager();
			if (fragmentManager.getBackStackEntryCount() >= 2) {
				Drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				mActionBar.setDisplayHomeAsUpEnabled(false);
				mDrawerToggle.setDrawerIndicatorEnabled(true);
				fragmentManager.popBackStack();

				if (mActiveFragment == 1) {
					showDistrictActivity();
				} else {
					selectItem(1);
				}
			} else if (fragmentManager.getBackStackEntryCount() == 0 || fragmentManager.getBackStackEntryCount() == 1) {
				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.exit_confirmation).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishAffinity();
					}

				}).setNegativeButton(R.string.no, null).show();
			} else {
				super.onBackPressed();
			}
		}
	}

}
