/*
 * Shows and edits one unit's settings. It fetches the unit's settings by id, then fills a volume
 * slider and three tables: test alarm timing, ten lettered alarm codes and a link reload value. On
 * apply it passes the changed values to a confirmation screen. Each row's listener updates its
 * Setting entry (old value, new value, id, changed mark) and recomputes one flag for its group;
 * those flags and the slider baseline decide whether the apply button is blue and clickable or
 * grey. onCreateView must run first, because the row builders and listeners rely on the inflater,
 * tables and button it stores, and the lists exist only after the fetch callback has run.
 */
package dravavia.se.dravavia.Activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONObject;

import dravavia.se.dravavia.Activity.Items.Setting;
import dravavia.se.dravavia.Activity.Items.SettingObject;
import dravavia.se.dravavia.R;

/**
 * Acts as listener for its own volume slider. The row builders, the slider listener and the apply
 * handler all share the Setting lists and the change flags held in the fields below.
 */
public class SettingsFragment extends Fragment implements SeekBar.OnSeekBarChangeListener{

    /**
     * Maps each setting on this screen to the numeric id used to look it up in the fetched profile
     * and to tag the change sent on apply. The ids are not consecutive, so each constant stores
     * its id explicitly instead of relying on ordinal().
     */
    public enum SettingId {
        SpeakerVolume(1),
        GSMAlarmCodeA(0x43),
        GSMAlarmCodeB(0x49),
        GSMAlarmCodeC(0x4f),
        GSMAlarmCodeD(0x55),
        GSMAlarmCodeE(0x5b),
        GSMAlarmCodeF(0x61),
        GSMAlarmCodeG(0x67),
        GSMAlarmCodeH(0x6d),
        GSMAlarmCodeI(0x73),
        GSMAlarmCodeJ(0x79),
        TestAlarmHoursToFirst(0x117),
        TestAlarmHoursBetween(0x116),
        LinkTestAlarmReload(0x11d);
        /**
         * Read directly by the fragment. For example, GSMAlarmCodeB.value is 0x49, which is 73, so
         * it becomes the string "73" in a change array.
         */
        int value;

        SettingId(int value) {
            this.value = value;
        }
    }

    /**
     * Zero-based slider. Its progress is always shown to the user plus one.
     */
    private SeekBar mSeekBar;
    private Spinner mSpinner;
    /**
     * Zero-based baseline volume taken from the profile. Any slider progress that differs from it
     * counts as a volume change.
     */
    private int mVolume;
    private TextView mSliderProgress;
    private Button mApplyButton;
    /**
     * Change flags, one per group. Each group's listener recomputes only its own flag but checks
     * the others before greying the apply button, so the button stays active while any flag is
     * set.
     */
    private boolean mVolumeChanged = false;
    private boolean mAlarmChanged = false;
    private boolean mTimeChanged = false;
    private boolean mLinkChanged = false;
    private boolean mRechargeChanged = false;
    /**
     * Shown as the action bar title once the rows are built.
     */
    private String mSerialNumber;
    private ArrayAdapter adapter;
    private JSONObject mProfileObject;
    private FragmentManager mFragmentManager;
    /**
     * Rebuilt on every apply click. It holds four-string arrays: description, old value, new value
     * and id.
     */
    private ArrayList listToSend;
    /**
     * In these three lists an entry's index equals the row id passed to its row builder, and the
     * listeners use that id to reach their entry with get(id).
     */
    private List<Setting> mTestAlarmList;
    private List<Setting> mAlarmCodeList;
    private List<Setting> mAlarmRechargeList;
    /**
     * Taken from the arguments, with 0 when absent. It selects which unit's settings are fetched
     * and is forwarded to the confirmation screen.
     */
    private long mUnitId;
    /**
     * Set only from the arguments. Each row builder disables its input when it is true, and
     * lockSetting applies it again after all rows exist.
     */
    private boolean mSettingsLocked;
    private LinearLayout lockedDialog;
    /**
     * Kept from onCreateView because the row builders run later, inside the fetch callback, and
     * inflate from it.
     */
    private LayoutInflater inflater;

    /**
     * Typed as LinearLayout but assigned a TableLayout, which is a LinearLayout subclass; only
     * addView is called on it.
     */
    private LinearLayout testalarmTable;
    private TableLayout alarmcodeTable;
    private TableLayout rechargeTable;
    /**
     * Fetched alarm code settings. Only their value and readOnly fields are copied into the
     * Setting entries.
     */
    private SettingObject mAlarmcodeObjectA;
    private SettingObject mAlarmcodeObjectB;
    private SettingObject mAlarmcodeObjectC;
    private SettingObject mAlarmcodeObjectD;
    private SettingObject mAlarmcodeObjectE;
    private SettingObject mAlarmcodeObjectF;
    private SettingObject mAlarmcodeObjectG;
    private SettingObject mAlarmcodeObjectH;
    private SettingObject mAlarmcodeObjectI;
    private SettingObject mAlarmcodeObjectJ;
    /**
     * Shares its name with the enum constant. SettingId.TestAlarmHoursToFirst means the enum
     * constant, while the bare name means this field.
     */
    private SettingObject TestAlarmHoursToFirst;
    private SettingObject TestAlarmHoursBetween;
    private int newLinkValueInt;
    private String oldLinkValue;
    private String newLinkValue;
    private Setting linkSetting;

    /**
     * Input arrives through the arguments keys settingsLocked, unitId and serialnumber, which
     * onCreateView reads.
     */
    public SettingsFragment() {
        // Required empty public constructor
    }


    /**
     * Wires the static views, the slider and the apply button right away, then starts the fetch
     * whose callback builds the lists and rows later. Until that callback finishes, mTestAlarmList
     * is null and apply shows an error toast instead of navigating.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout rootView = (LinearLayout) inflater.inflate(
                R.layout.settings, container, false);
        lockedDialog = (LinearLayout) rootView.findViewById(R.id.locked_dialog);
        this.inflater = inflater;
        ((MainActivity) getActivity()).setUpArrow();
        mFragmentManager = getFragmentManager();
        mSliderProgress = (TextView) rootView.findViewById(R.id.slider_text);
        mSeekBar = (SeekBar) rootView.findViewById(R.id.intensitySlider);
        // Slider moves, including programmatic ones, arrive at onProgressChanged below.
        mSeekBar.setOnSeekBarChangeListener(this);
        this.testalarmTable = (TableLayout) rootView.findViewById(R.id.test_alarms_table);
        this.alarmcodeTable = (TableLayout) rootView.findViewById(R.id.my_table);
        this.rechargeTable = (TableLayout) rootView.findViewById(R.id.link_test_table);
        mApplyButton = (Button) rootView.findViewById(R.id.apply_button);
        Bundle bundle = getArguments();
        // Starts non-null so the field holds a list before the first apply click replaces it.
        listToSend = new ArrayList();
        // Without arguments no fetch is started, so the lists stay null and apply can only report
        // an error.
        if(bundle != null){
            mSettingsLocked = bundle.getBoolean("settingsLocked",false);
            mUnitId = bundle.getLong("unitId",0);
            mSerialNumber = bundle.getString("serialnumber", "");
            //Hämta ut json data som kommer från servern.
            JsonHelpClass jsonHelpClass = new JsonHelpClass(getActivity());
            // The callback may receive a null result. In that case no list is built.
            jsonHelpClass.getUnitSettingsForUnit(mUnitId, new JsonHelpClass.LoadJsonCallback() {
                @Override
                public void done(JSONObject result) {
                    // Any exception thrown before the UI step, such as a failed cast on the JSON,
                    // is only printed, and no rows are built.
                    try
                    {
                        if(result != null) {
                            Log.i("result", result.toJSONString());
                            // Expects the shape {"data": {"settings": ...}}, with the profile held
                            // under settings.
                            JSONObject dataObject = (JSONObject) result.get("data");
                            mProfileObject = (JSONObject) dataObject.get("settings");
                            UnitSettingsProfile unitSettingsProfile = new UnitSettingsProfile();
                            try {
                                // A NullPointerException while loading the profile locks the
                                // screen, but the lookups below still read from this profile.
                                unitSettingsProfile.addData(mProfileObject);
                            } catch (NullPointerException e) {
                                lockSetting(true);
                            }


                            // Each lookup pairs a SettingId value with a SettingType name. Volume
                            // uses the array type, the alarm codes use the numeric string type,
                            // and the test alarm and link values use the numeric type.
                            SettingObject speakerVolumeObject =
                                    unitSettingsProfile.getSettingValue(
                                            SettingId.SpeakerVolume.value,
                                            SettingObject.SettingType.arrayType.toString());

                               mAlarmcodeObjectA = unitSettingsProfile.getSettingValue(
                                    SettingId.GSMAlarmCodeA.value,
                                    SettingObject.SettingType.numericstringType.toString());
                               mAlarmcodeObjectB = unitSettingsProfile.getSettingValue(
                                    SettingId.GSMAlarmCodeB.value,
                                    SettingObject.SettingType.numericstringType.toString());
                               mAlarmcodeObjectC = unitSettingsProfile.getSettingValue(
                                    SettingId.GSMAlarmCodeC.value,
                                    SettingObject.SettingType.numericstringType.toString());
                               mAlarmcodeObjectD = unitSettingsProfile.getSettingValue(
                                    SettingId.GSMAlarmCodeD.value,
                                    SettingObject.SettingType.numericstringType.toString());
                               mAlarmcodeObjectE = unitSettingsProfile.getSettingValue(
                                    SettingId.GSMAlarmCodeE.value,
                                    SettingObject.SettingType.numericstringType.toString());
                               mAlarmcodeObjectF = unitSettingsProfile.getSettingValue(
                                    SettingId.GSMAlarmCodeF.value,
                                    SettingObject.SettingType.numericstringType.toString());
                               mAlarmcodeObjectG = unitSettingsProfile.getSettingValue(
                                    SettingId.GSMAlarmCodeG.value,
                                    SettingObject.SettingType.numericstringType.toString());
                               mAlarmcodeObjectH = unitSettingsProfile.getSettingValue(
                                    SettingId.GSMAlarmCodeH.value,
                                    SettingObject.SettingType.numericstringType.toString());
                               mAlarmcodeObjectI = unitSettingsProfile.getSettingValue(
                                    SettingId.GSMAlarmCodeI.value,
                                    SettingObject.SettingType.numericstringType.toString());
                               mAlarmcodeObjectJ = unitSettingsProfile.getSettingValue(
                                    SettingId.GSMAlarmCodeJ.value,
                                    SettingObject.SettingType.numericstringType.toString());

                            // Order matters here. Index 0 (hours to first) gets a text field and
                            // index 1 (hours between) gets a spinner in addTestAlarmRow.
                            mTestAlarmList = new ArrayList<>();

                            // Test Alarm Settings
                            TestAlarmHoursToFirst = unitSettingsProfile.getSettingValue(
                                    SettingId.TestAlarmHoursToFirst.value, SettingObject.SettingType.numericType.toString());
                            TestAlarmHoursBetween = unitSettingsProfile.getSettingValue(
                                    SettingId.TestAlarmHoursBetween.value, SettingObject.SettingType.numericType.toString());

                            //Första raden i testlarm tabellen
                            mTestAlarmList.add(new Setting(TestAlarmHoursToFirst.name, TestAlarmHoursToFirst.value, SettingId.TestAlarmHoursToFirst.value, TestAlarmHoursToFirst.readOnly));

                            //Andra raden i testlarm tabellen
                            mTestAlarmList.add(new Setting(TestAlarmHoursBetween.name, TestAlarmHoursBetween.value, SettingId.TestAlarmHoursBetween.value, TestAlarmHoursBetween.readOnly));

                            //Link test settings
                            SettingObject linkAlarmReload = unitSettingsProfile.getSettingValue(
                                        SettingId.LinkTestAlarmReload.value, SettingObject.SettingType.numericType.toString());
                            // The link reload value goes into a one-entry list so the recharge
                            // table can use the same index-based row and listener path as the
                            // other groups.
                            Setting linkAlarmReloadSetting = new Setting(linkAlarmReload.name, linkAlarmReload.value, SettingId.LinkTestAlarmReload.value,linkAlarmReload.readOnly);

                            mAlarmRechargeList = new ArrayList<>();
                            mAlarmRechargeList.add(linkAlarmReloadSetting);

                            // Indexes 0 to 9 hold codes A to J. The letter is the description
                            // shown after the address label, and the id comes from the matching
                            // enum constant.
                            mAlarmCodeList = new ArrayList<>();

                            //Adress A
                            mAlarmCodeList.add(new Setting("A", mAlarmcodeObjectA.value, SettingId.GSMAlarmCodeA.value,mAlarmcodeObjectA.readOnly));

                            //Adress B
                            mAlarmCodeList.add(new Setting("B", mAlarmcodeObjectB.value, SettingId.GSMAlarmCodeB.value,mAlarmcodeObjectB.readOnly));

                            //Adress C
                            mAlarmCodeList.add(new Setting("C", mAlarmcodeObjectC.value, SettingId.GSMAlarmCodeC.value,mAlarmcodeObjectC.readOnly));

                            //Adress D
                            mAlarmCodeList.add(new Setting("D", mAlarmcodeObjectD.value,SettingId.GSMAlarmCodeD.value,mAlarmcodeObjectD.readOnly));

                            //Adress E
                            mAlarmCodeList.add(new Setting("E", mAlarmcodeObjectE.value,SettingId.GSMAlarmCodeE.value,mAlarmcodeObjectE.readOnly));
                            //Adress F
                            mAlarmCodeList.add(new Setting("F", mAlarmcodeObjectF.value,SettingId.GSMAlarmCodeF.value,mAlarmcodeObjectF.readOnly));
                            //Adress G
                            mAlarmCodeList.add(new Setting("G", mAlarmcodeObjectG.value,SettingId.GSMAlarmCodeG.value,mAlarmcodeObjectG.readOnly));
                            //Adress H
                            mAlarmCodeList.add(new Setting("H", mAlarmcodeObjectH.value,SettingId.GSMAlarmCodeH.value,mAlarmcodeObjectH.readOnly));
                            //Adress I
                            mAlarmCodeList.add(new Setting("I", mAlarmcodeObjectI.value,SettingId.GSMAlarmCodeI.value,mAlarmcodeObjectI.readOnly));
                            //Adress J
                            mAlarmCodeList.add(new Setting("J", mAlarmcodeObjectJ.value,SettingId.GSMAlarmCodeJ.value,mAlarmcodeObjectJ.readOnly));
                            // The stored volume becomes zero-based SeekBar progress and is the
                            // baseline for volume change detection. A null or blank value falls back to 0.
                            // A value that does not parse as an integer throws, and the outer
                            // catch only logs it.
                            mVolume=Integer.parseInt(String.valueOf(speakerVolumeObject.value!=null && speakerVolumeObject.value.trim().length() > 0 ? speakerVolumeObject.value : 0));
                            // When this changes the slider position, onProgressChanged runs with
                            // progress equal to mVolume, so the volume is not marked as changed.
                            mSeekBar.setProgress(mVolume);
                        }

                        // runOnUiThread calls run() on the UI thread directly, so the Thread
                        // wrapper here never starts a thread of its own. Rows are only built after
                        // every list above has been filled, and only while the screen is still shown.
                        getActivity().runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may have been detached by the time this runs, and
                                // then getActivity() is null.
                                if (getActivity() == null) {
                                    return;
                                }
                                try {

                                    // Interval options are trimmed and blanks are dropped so the
                                    // spinner's getPosition can match the stored value exactly.
                                    // For example, " 24 " becomes "24".
                                    List<String> Lines = new ArrayList<>();

                                    for ( String st : Arrays.asList(getResources().getStringArray(R.array.testAlarmInterval))){
                                        if (st != null && st.trim().length() > 0) {
                                            Lines.add(st.trim());
                                        }
                                    }


                                    // Rows are added in list order, and each list index is passed
                                    // as the row id.
                                    for (int i = 0; i < mTestAlarmList.size(); i++) {
                                        addTestAlarmRow(i, mTestAlarmList.get(i).isLocked(), mTestAlarmList.get(i).getDescription(), mTestAlarmList.get(i).getOldValue(), Lines, container);
                                    }
                                    for (int i = 0; i < mAlarmCodeList.size(); i++) {
                                        addAlarmCodeRow(i, mAlarmCodeList.get(i).isLocked(), mAlarmCodeList.get(i).getDescription(), mAlarmCodeList.get(i).getOldValue());
                                    }
                                    for (int i = 0; i < mAlarmRechargeList.size(); i++) {
                                        addRechargeRow(i, mAlarmRechargeList.get(i).isLocked(), mAlarmRechargeList.get(i).getDescription(), mAlarmRechargeList.get(i).getOldValue());
                                    }
                                    ((MainActivity) getActivity()).setActionbarTitle(mSerialNumber);
                                    // Runs after the rows so that the spinner created for test
                                    // alarm row 1 exists and can be disabled.
                                    lockSetting(mSettingsLocked);
                                } catch (NullPointerException n) {
                                    // A null value during row building stops at the current row.
                                    // Rows already added stay on screen.
                                    n.printStackTrace();
                                }
                            }
                        }));
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

        } else{
            Log.e("Settings", "Bundle is null");
        }

        // Collects the changes and opens the confirmation screen only if a change flag is set. The
        // flags are cleared before navigating.
        mApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] sendStringArray;
                // A fresh list on each click keeps repeated presses from piling up earlier
                // changes.
                listToSend = new ArrayList();
                Fragment fragment = new ConfirmSettingsFragment();
                Bundle bundle = new Bundle();

                // Volume keys are added only when the slider differs from the baseline, and both
                // values are shifted to the one-based scale shown. For example, progress 4 against
                // baseline 2 gives oldVolume 3 and newVolume 5.
                if (mSeekBar.getProgress() != mVolume){

                    bundle.putInt("oldVolume", mVolume+1);
                    bundle.putInt("newVolume", mSeekBar.getProgress()+1);

                }
                // A null list means the fetch has not filled the lists, so the error toast below
                // is shown.
                if(mTestAlarmList!= null){
                    for (Setting testAlarmSetting : mTestAlarmList){
                        // TextUtils.equals accepts null on either side. The two loops below call
                        // equals on the old value directly, so they need it non-null.
                        if(!TextUtils.equals(testAlarmSetting.getOldValue(), testAlarmSetting.getNewValue())){
                            // Change array layout: description, old value, new value, and the
                            // setting id as a decimal string.
                            sendStringArray = new String[]{testAlarmSetting.getDescription(), testAlarmSetting.getOldValue(), testAlarmSetting.getNewValue(), String.valueOf(testAlarmSetting.getId())};
                            listToSend.add(sendStringArray);
                        }
                    }
                    for (Setting alarmCodeSetting : mAlarmCodeList){
                        if (!alarmCodeSetting.getOldValue().equals(alarmCodeSetting.getNewValue())){
                            // The alarm code label is put before the letter so the confirmation
                            // screen shows "<label> B" and not a bare "B".
                            sendStringArray = new String[]{getString(R.string.alarmcode) + " " + alarmCodeSetting.getDescription(), alarmCodeSetting.getOldValue() ,alarmCodeSetting.getNewValue(),String.valueOf(alarmCodeSetting.getId())};
                            listToSend.add(sendStringArray);
                        }
                    }
                    for (Setting alarmReChargeSetting: mAlarmRechargeList){
                        if (!alarmReChargeSetting.getOldValue().equals(alarmReChargeSetting.getNewValue())){
                            sendStringArray = new String[]{alarmReChargeSetting.getDescription(), alarmReChargeSetting.getOldValue(), alarmReChargeSetting.getNewValue(), String.valueOf(alarmReChargeSetting.getId())};
                            listToSend.add(sendStringArray);
                        }
                    }
                    // The same list object is stored under both "changes" and "test".
                    bundle.putStringArrayList("changes", listToSend);

                    // Navigation depends on the flags, not on listToSend. A volume-only change
                    // navigates with an empty changes list and only the volume keys.
                    if(mVolumeChanged|| mAlarmChanged|| mLinkChanged|| mTimeChanged|| mRechargeChanged) {
                        mVolumeChanged = false;
                        mAlarmChanged = false;
                        mLinkChanged = false;
                        mTimeChanged = false;
                        mRechargeChanged = false;
                        // Closes the soft keyboard left open by a focused field before the
                        // fragment is replaced.
                        View view = getActivity().getCurrentFocus();
                        if (view != null)
                        {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        bundle.putStringArrayList("test", listToSend);
                        bundle.putLong("unitId", mUnitId);
                        fragment.setArguments(bundle);
                        // Adding to the back stack lets Back return to this screen.
                        mFragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
                    } else{
                        // No group flag is set, so nothing is sent.
                        Toast.makeText(getActivity().getApplicationContext(),R.string.no_changes,Toast.LENGTH_SHORT).show();

                    }

                }else {
                    Toast.makeText(getActivity().getApplicationContext(),R.string.error_send_settings,Toast.LENGTH_SHORT).show();

                }
            }
        });
        return rootView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Shows a one-based value, so progress 0 displays as 1.
        mSliderProgress.setText(String.valueOf(progress + 1));
        // Reads the field's slider, which is the only bar attached to this listener, and compares
        // it with the loaded baseline.
        if (mSeekBar.getProgress() != mVolume){
            mApplyButton.setClickable(true);
            mApplyButton.setBackgroundColor(getResources().getColor(R.color.blue));
            mVolumeChanged = true;
        }else if(!mAlarmChanged && !mLinkChanged && !mTimeChanged && !mRechargeChanged){
            mApplyButton.setClickable(false);
            mApplyButton.setBackgroundColor(getResources().getColor(R.color.grey2));
            mVolumeChanged = false;
        }else{
            mVolumeChanged = false;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Works one way only. true disables the inputs and shows the notice, and false does nothing,
     * so nothing here re-enables the screen. It is called from the fetch callback, so the view
     * changes go through runOnUiThread.
     */
    private void lockSetting(boolean isLocked){
        if(isLocked) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSeekBar.setEnabled(false);
                    // The spinner exists only after test alarm row 1 is built, so an earlier call
                    // leaves it untouched.
                    if (mSpinner != null) {
                        mSpinner.setEnabled(false);
                    }
                    mApplyButton.setBackgroundColor(getResources().getColor(R.color.grey2));
                    mApplyButton.setClickable(false);
                    lockedDialog.setVisibility(View.VISIBLE);

                }
            });
        }
    }

    /**
     * id is both the row's view id and the index into mAlarmCodeList. value is the stored code
     * that every edit is compared with.
     */
    private void addAlarmCodeRow(final int id, boolean isLocked, String description, final String value){
        TableRow tr_1 = (TableRow)inflater.inflate(R.layout.alarmcode_edit_view,null);
        TextView desc = (TextView) tr_1.findViewById(R.id.alarm_edit_desc);
        final EditText edit = (EditText) tr_1.findViewById(R.id.alarm_edit_text);

        tr_1.setId(id);
        desc.setText(getResources().getString(R.string.address) + " " + description);
        // The text is set before the watcher is attached, so the initial fill does not mark the
        // row as changed.
        edit.setText(value);
        if(isLocked||mSettingsLocked){
            // A locked field with no stored value shows a dash instead of staying blank.
            if(edit.getText().toString().equals("")){
                edit.setText("—");
            }
            edit.setEnabled(false);
            edit.setBackgroundColor(getResources().getColor(R.color.white2));
        }
        alarmcodeTable.addView(tr_1);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Compares with the stored code. For example, with stored "1234", typing "12345"
                // marks the row changed, and deleting back to "1234" clears the mark.
                if (value.equals(s.toString())){
                    mAlarmCodeList.get(id).setChanged(false);
                }else{
                    mAlarmCodeList.get(id).setChanged(true);
                }
                // The first changed entry sets the flag and ends the loop. Otherwise each pass
                // writes false, so the flag ends false when every entry is unchanged.
                for (Setting alarmcodeSetting : mAlarmCodeList){
                    if (alarmcodeSetting.isChanged()){
                        mAlarmChanged = true;
                        break;
                    }else{
                        mAlarmChanged = false;
                    }
                }
                // One changed group is enough to enable the button, but disabling it needs every
                // other flag clear.
                if(mAlarmChanged) {
                    mApplyButton.setBackgroundColor(getResources().getColor(R.color.blue));
                    mApplyButton.setClickable(true);
                }else if(!mVolumeChanged && !mLinkChanged && !mTimeChanged && !mRechargeChanged){
                    mApplyButton.setBackgroundColor(getResources().getColor(R.color.grey2));
                    mApplyButton.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores the latest text as the new value after every edit. Apply reads it from
                // here.
                mAlarmCodeList.get(id).setNewValue(s.toString());

            }
        });
    }

    /**
     * Row 0 gets a text field. Row 1 gets a spinner of interval options when dataSource has any.
     * Inputs are disabled when the setting is read-only or the screen is locked.
     */
    private void addTestAlarmRow(final int row_id, boolean isLocked, String description, final String values, List<String> dataSource, ViewGroup container){
        TableRow tr = null;

        if(row_id == 1 && dataSource.size() > 0) {
            // The container is passed only for layout parameters; the row is added to the test
            // alarm table later.
            tr = (TableRow) inflater.inflate(R.layout.table_row_with_spinner, container,false);
            mSpinner = (Spinner) tr.findViewById(R.id.row_edit_spinner);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, dataSource);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(dataAdapter);
            if(values != null) {
                // getPosition returns -1 when the stored value is not among the options.
                int spinnerPosition = dataAdapter.getPosition(values);
                mSpinner.setSelection(spinnerPosition);
            }
            if(isLocked||mSettingsLocked){
                mSpinner.setEnabled(false);
                mSpinner.setBackgroundColor(getResources().getColor(R.color.white2));

            }
            // The listener is attached after the selection is set. The spinner can still report
            // that initial selection later, which compares equal and records the stored value as
            // the new value.
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // A null stored value means this row is never marked as changed.
                    if (values == null || values.equals(parent.getSelectedItem().toString())){
                        mTestAlarmList.get(row_id).setChanged(false);
                    }else{
                        mTestAlarmList.get(row_id).setChanged(true);
                    }
                    for (Setting testAlarmList : mTestAlarmList){
                        if (testAlarmList.isChanged()){
                            mTimeChanged = true;
                            break;
                        }else{
                            mTimeChanged = false;
                        }
                    }
                    if(mTimeChanged) {
                        mApplyButton.setBackgroundColor(getResources().getColor(R.color.blue));
                        mApplyButton.setClickable(true);
                    }else if(!mVolumeChanged && !mLinkChanged && !mAlarmChanged && !mRechargeChanged){
                        mApplyButton.setBackgroundColor(getResources().getColor(R.color.grey2));
                        mApplyButton.setClickable(false);
                    }
                    // The selection is recorded as the new value whether or not it differs, and
                    // apply compares it with the old value again.
                    mTestAlarmList.get(row_id).setNewValue(parent.getSelectedItem().toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else if(row_id == 0) {
            // Row 0 uses a plain text field with the same change tracking as the other tables.
            tr = (TableRow) inflater.inflate(R.layout.twolines_edit_view, container, false);
            final EditText edit = (EditText) tr.findViewById(R.id.row_edit_text);
            // A null stored value shows as empty text.
            edit.setText(values != null ? values : "");
            if (isLocked||mSettingsLocked){
                if(edit.getText().toString().equals("")){
                    edit.setText("—");
                }
                edit.setEnabled(false);
                edit.setBackgroundColor(getResources().getColor(R.color.white2));
            }
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reduces to: a null stored value or text equal to it means unchanged.
                    if (values == null || (values != null && values.equals(s.toString()))) {
                        mTestAlarmList.get(row_id).setChanged(false);
                    } else {
                        mTestAlarmList.get(row_id).setChanged(true);
                    }
                    for (Setting testAlarmList : mTestAlarmList){
                        if (testAlarmList.isChanged()){
                            mTimeChanged = true;
                            break;
                        }else{
                            mTimeChanged = false;
                        }
                    }
                    if(mTimeChanged) {
                        mApplyButton.setBackgroundColor(getResources().getColor(R.color.blue));
                        mApplyButton.setClickable(true);
                    }else if(!mVolumeChanged && !mLinkChanged && !mAlarmChanged && !mRechargeChanged)

                    {
                        mApplyButton.setBackgroundColor(getResources().getColor(R.color.grey2));
                        mApplyButton.setClickable(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mTestAlarmList.get(row_id).setNewValue(s.toString());
                }
            });
        }

        // Both row layouts must contain row_edit_desc, because the label is set here for either
        // kind of row.
        final TextView desc = (TextView) tr.findViewById(R.id.row_edit_desc);

        // The view id matches the list index, which is also the index the listeners use.
        tr.setId(row_id);
        desc.setText(description);
        desc.setTextColor(getResources().getColor(R.color.text_black));
        testalarmTable.addView(tr);
    }

    /**
     * Builds a row for the link reload group. It follows the same pattern as the alarm code rows:
     * stored text first, the dash placeholder when locked and empty, then a watcher that tracks
     * changes against the stored value.
     */
    private void addRechargeRow(final int id, boolean isLocked, String description, final String values){
        TableRow tr = (TableRow)inflater.inflate(R.layout.twolines_edit_view,null);
        TextView desc = (TextView) tr.findViewById(R.id.row_edit_desc);
        final EditText edit = (EditText) tr.findViewById(R.id.row_edit_text);
        tr.setId(id);
        desc.setText(description);
        desc.setTextColor(getResources().getColor(R.color.text_black));
        edit.setText(values);
        if(isLocked||mSettingsLocked){
            if(edit.getText().toString().equals("")){
                edit.setText("—");
            }
            edit.setEnabled(false);
            edit.setBackgroundColor(getResources().getColor(R.color.white2));
        }
        rechargeTable.addView(tr);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Typing back the stored value clears the mark.
                if (values.equals(s.toString())){
                    mAlarmRechargeList.get(id).setChanged(false);
                }else{
                    mAlarmRechargeList.get(id).setChanged(true);
                }
                // Recomputes the group flag the same way as the alarm code rows. The first changed
                // entry wins, and otherwise the flag ends false.
                for (Setting alarmreChargeList : mAlarmRechargeList){
                    if (alarmreChargeList.isChanged()){
                        mRechargeChanged = true;
                        break;
                    }else{
                        mRechargeChanged = false;
                    }
                }
                // A changed entry enables apply. The grey state is restored only when the volume,
                // link, alarm code and test alarm flags are all clear.
                if(mRechargeChanged) {
                    mApplyButton.setBackgroundColor(getResources().getColor(R.color.blue));
                    mApplyButton.setClickable(true);
                }else if(!mVolumeChanged && !mLinkChanged && !mAlarmChanged && !mTimeChanged){
                    mApplyButton.setBackgroundColor(getResources().getColor(R.color.grey2));
                    mApplyButton.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores the edited text as the new value, which the apply handler compares with
                // the old value.
                mAlarmRechargeList.get(id).setNewValue(s.toString());

            }
        });
    }

}
