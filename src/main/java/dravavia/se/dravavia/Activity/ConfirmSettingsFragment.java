/*
 * Makes one pass over the arguments that builds a table row for each change and an object keyed by
 * setting id that holds the values to send. The confirm button sends that object for the unit.
 * When the answer comes, the fragment goes back to the previous screen on success or shows a toast
 * on failure. Reading the arguments assumes they were set.
 */
package dravavia.se.dravavia.Activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.simple.JSONObject;

import dravavia.se.dravavia.R;

/**
 * Lists the changes that SettingsFragment hands on ("changes": {label, old value, new value,
 * setting id} each, "oldVolume" and "newVolume" when the volume changed, "unitId") and sends them
 * when confirmed. The volume goes back to the zero-based scale that the unit stores.
 */
public class ConfirmSettingsFragment extends Fragment {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.confirm_settings, container, false);
        TableLayout table = (TableLayout) rootView.findViewById(R.id.changes_table);
        final Bundle bundle = getArguments();
        final JSONObject settingValues = new JSONObject();

        // The volume is shown one-based and sent zero-based: a new volume of 5 goes out as "4".
        if (bundle.containsKey("newVolume")) {
            addRow(table, getString(R.string.volume), String.valueOf(bundle.getInt("oldVolume")), String.valueOf(bundle.getInt("newVolume")));
            settingValues.put(String.valueOf(SettingsFragment.SettingId.SpeakerVolume.value), String.valueOf(bundle.getInt("newVolume") - 1));
        }
        // Each entry is {label, old value, new value, setting id}; a later entry with the same id
        // overwrites an earlier value.
        for (String[] change : (ArrayList<String[]>) bundle.getSerializable("changes")) {
            addRow(table, change[0], change[1], change[2]);
            settingValues.put(change[3], change[2]);
        }

        rootView.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new JsonHelpClass(getActivity()).updateUnitSettingProfile(String.valueOf(bundle.getLong("unitId")), settingValues.toJSONString(), new JsonHelpClass.LoadJsonCallback() {
                    @Override
                    public void done(JSONObject result) {
                        // Only a Boolean true under "ok" counts as success; a null result, or a
                        // string "true", counts as failure.
                        final boolean ok = result != null && Boolean.TRUE.equals(result.get("ok"));
                        // The callback is not assumed to run on the UI thread, so the back stack
                        // and the toast are used from a posted Runnable.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // By the time the answer arrives the fragment may be detached, for
                                // example after back was pressed, and the activity is then gone.
                                if (getActivity() == null) {
                                    return;
                                }
                                if (ok) {
                                    // Back to the settings screen, which loads the unit's settings anew.
                                    getFragmentManager().popBackStack();
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), R.string.error_send_settings, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });
        return rootView;
    }

    /**
     * Each string becomes one TextView in order, so a row reads label, old value, new value.
     */
    private void addRow(TableLayout table, String... columns) {
        TableRow row = new TableRow(getActivity());
        for (String column : columns) {
            TextView text = new TextView(getActivity());
            text.setText(column);
            text.setTextColor(getResources().getColor(R.color.text_black));
            row.addView(text);
        }
        table.addView(row);
    }
}
