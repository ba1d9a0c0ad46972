/*
 * Drives a unit's settings screen in MainActivity under Robolectric. A long press on a card's
 * settings button opens a table of ten alarm code rows, a volume slider and an interval spinner.
 * Apply lists the edited values in a changes table, and confirm sends them. The helpers settings,
 * alarmCode and changes find the screen, one row's alarm field and the text of the changes table.
 * Each test waits for the table to hold all ten rows before it reads or edits anything.
 */
package dravavia.se.dravavia.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import dravavia.se.dravavia.R;

public class SettingsTest extends AppTestBase {

    /** The unit's settings, opened by a long press on its card's settings button. */
    private static View settings(final MainActivity main, int card) throws InterruptedException {
        card(main, card).findViewById(R.id.settings_button).performLongClick();
        // Opening is asynchronous, so this polls until my_table exists and holds all ten rows.
        // Returning earlier would let alarmCode index rows that are not there yet.
        waitFor(() -> main.findViewById(R.id.my_table) != null && ((TableLayout) main.findViewById(R.id.my_table)).getChildCount() == 10);
        // The screen is whatever now fills frame_container, so callers look up their widgets under
        // it rather than under the whole activity.
        return main.findViewById(R.id.frame_container);
    }

    /**
     * Row 0 is alarm code A and row 9 is alarm code J, as the tests show. Each row has its own
     * alarm_edit_text, so the lookup starts from the row and not from the table.
     */
    private static EditText alarmCode(View settings, int row) {
        return (EditText) ((TableLayout) settings.findViewById(R.id.my_table)).getChildAt(row).findViewById(R.id.alarm_edit_text);
    }

    /**
     * Each inner list is one row of the changes table: the setting's name, its old value and its
     * new value, such as Volume, 5, 7. Every child must be a TableRow of TextViews, or the casts
     * throw.
     */
    private static List<List<String>> changes(MainActivity main) {
        List<List<String>> changes = new ArrayList<>();
        TableLayout table = (TableLayout) main.findViewById(R.id.changes_table);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            List<String> columns = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                columns.add(((TextView) row.getChildAt(j)).getText().toString());
            }
            changes.add(columns);
        }
        return changes;
    }

    @Test
    public void changedSettingsAreConfirmedSentAndShownWhenOpenedAgain() throws Exception {
        signedIn("anna", "anna-pass", "10", "Västerort");
        final MainActivity main = startAppWithUnits();
        View settings = settings(main, 0);
        SeekBar volume = (SeekBar) settings.findViewById(R.id.intensitySlider);
        Spinner interval = (Spinner) settings.findViewById(R.id.row_edit_spinner);
        // The slider's progress is one below the volume shown: progress 4 shows 5, and progress 6
        // later appears as 7 in the changes.
        assertEquals(4, volume.getProgress());
        assertEquals("5", text(settings, R.id.slider_text));
        assertEquals("112", alarmCode(settings, 0).getText().toString());
        assertEquals("24", interval.getSelectedItem());

        // Applying before any edit must give only the no_changes toast.
        settings.findViewById(R.id.apply_button).performClick();
        assertEquals(main.getString(R.string.no_changes), ShadowToast.getTextOfLatestToast());

        volume.setProgress(6);
        alarmCode(settings, 1).setText("90210");
        // Index 3 of the interval spinner is the 48 that the changes table and the reopened screen
        // expect.
        interval.setSelection(3);
        // Runs the work these edits posted to the main looper, such as the spinner's selection
        // callback, so that apply sees every new value.
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.apply_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The rows follow a fixed order (volume, interval, alarm code B), not the order of the
        // edits. Alarm code B's old value is empty.
        assertEquals(Arrays.asList(Arrays.asList("Volume", "5", "7"), Arrays.asList("Hours between test alarms", "24", "48"),
                Arrays.asList("Alarm code B", "", "90210")), changes(main));

        main.findViewById(R.id.confirm_button).performClick();
        // Confirm rebuilds the settings screen, so the view is looked up again. The old reference
        // would still hold the edited widgets and prove nothing.
        waitFor(() -> main.findViewById(R.id.my_table) != null && ((TableLayout) main.findViewById(R.id.my_table)).getChildCount() == 10);
        settings = main.findViewById(R.id.frame_container);
        assertEquals("90210", alarmCode(settings, 1).getText().toString());
        assertEquals(6, ((SeekBar) settings.findViewById(R.id.intensitySlider)).getProgress());
        assertEquals("48", ((Spinner) settings.findViewById(R.id.row_edit_spinner)).getSelectedItem());
    }

    @Test
    public void readOnlyRowsAndLockedUnitsCannotBeEdited() throws Exception {
        signedIn("anna", "anna-pass", "10", "Västerort");
        View settings = settings(startAppWithUnits(), 0);
        assertTrue(alarmCode(settings, 0).isEnabled());
        assertFalse("alarm code J is read-only", alarmCode(settings, 9).isEnabled());
        // For an editable unit the locked_dialog stays GONE.
        assertEquals(View.GONE, settings.findViewById(R.id.locked_dialog).getVisibility());

        // A fresh activity opens card 3, a locked unit: the dialog shows, and the slider, the
        // spinner and even row 0, which is editable on card 0, are disabled.
        View locked = settings(startAppWithUnits(), 3);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.locked_dialog).getVisibility());
        assertFalse(locked.findViewById(R.id.intensitySlider).isEnabled());
        assertFalse(locked.findViewById(R.id.row_edit_spinner).isEnabled());
        assertFalse(alarmCode(locked, 0).isEnabled());
    }

    @Test
    public void anEditTypedBackIsNoChangeAndAFailedSendIsSaid() throws Exception {
        signedIn("anna", "anna-pass", "10", "Västerort");
        MainActivity main = startAppWithUnits();
        View settings = settings(main, 0);
        // Typing 113 and then the loaded 112 again must count as no change, so apply compares
        // values rather than counting edits.
        alarmCode(settings, 0).setText("113");
        alarmCode(settings, 0).setText("112");
        settings.findViewById(R.id.apply_button).performClick();
        assertEquals(main.getString(R.string.no_changes), ShadowToast.getTextOfLatestToast());

        alarmCode(settings, 0).setText("113");
        // This field goes to 13 and back to 12, so it must stay out of the changes table. Alarm
        // code A, 112 to 113, must be the only row.
        EditText hoursToFirst = (EditText) settings.findViewById(R.id.test_alarms_table).findViewById(R.id.row_edit_text);
        hoursToFirst.setText("13");
        hoursToFirst.setText("12");
        assertTrue(settings.findViewById(R.id.apply_button).isClickable());
        settings.findViewById(R.id.apply_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Arrays.asList("Alarm code A", "112", "113")), changes(main));
        // With the server stopped, the send on confirm fails. waitFor polls because the error
        // toast comes only after the request has failed.
        server.stop();
        main.findViewById(R.id.confirm_button).performClick();
        final String error = main.getString(R.string.error_send_settings);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void leavingBeforeTheyLoadOrNoTestAlarmIntervalLeavesTheSettingsWorking() throws Exception {
        signedIn("anna", "anna-pass", "11", "Centrum");
        MainActivity main = startAppWithUnits();
        // Going back before the settings arrive must leave the unit list loadable again, and
        // reopening must then work normally.
        card(main, 0).findViewById(R.id.settings_button).performLongClick();
        backBeforeTheAnswer(main, SettingsFragment.class);
        withUnits(main);

        View settings = settings(main, 0);
        // This unit's alarm code B loads as 90000, and applying with no edits still gives
        // no_changes.
        assertEquals("90000", alarmCode(settings, 1).getText().toString());
        settings.findViewById(R.id.apply_button).performClick();
        assertEquals(main.getString(R.string.no_changes), ShadowToast.getTextOfLatestToast());

        alarmCode(settings, 1).setText("90001");
        settings.findViewById(R.id.apply_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.confirm_button).performClick();
        // The same holds for confirm: leaving before the send is answered must leave the list
        // usable.
        backBeforeTheAnswer(main, ConfirmSettingsFragment.class);
        withUnits(main);
    }
}
