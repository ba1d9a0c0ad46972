/*
 * Checks the pages a unit card leads to. The status button opens a status screen, which the
 * toolbar's up arrow leaves. A short press on the settings button opens a WebView page. The scan
 * button starts a zxing scan for a result and turns the scanned serial into that unit's settings
 * page or a toast. settingsPage builds the expected URL from server_main_url and a unit id.
 * loadedUrl takes the WebViewActivity that main started and reads the last URL that its first
 * content child loaded.
 */
package dravavia.se.dravavia.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import dravavia.se.dravavia.R;

public class UnitPagesTest extends AppTestBase {

    private static String settingsPage(Activity main, String unitId) {
        // Plain concatenation: unit 100 gives server_main_url followed by
        // mobile/units/100/settings.
        return main.getString(R.string.server_main_url) + "mobile/units/" + unitId + "/settings";
    }

    private static String loadedUrl(Activity main) {
        WebViewActivity page = started(main, WebViewActivity.class);
        // The first child of the activity's content view must be the WebView, or the cast throws.
        return shadowOf((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void theStatusButtonShowsTheUnitAndTheUpArrowReturnsToTheList() throws Exception {
        signedIn("anna", "anna-pass", "10", "Västerort");
        final MainActivity main = startAppWithUnits();
        card(main, 0).findViewById(R.id.status_button).performClick();
        // The title becoming the serial AB1001 marks that the status screen has loaded; the checks
        // below depend on that.
        waitFor(() -> "AB1001".equals(main.getSupportActionBar().getTitle()));
        View status = main.findViewById(R.id.frame_container);
        assertEquals("Working", text(status, R.id.status_value));
        // Only the year is checked, so the exact format of last contact does not matter.
        assertTrue(text(status, R.id.last_contact_value).contains("2026"));
        assertEquals(main.getResources().getColor(R.color.green1), textColor(status, R.id.status_dot));
        // getCreatedFromResId gives the resource id the drawable was made from, so this compares
        // ids, not pixels.
        assertEquals(R.drawable.iconbattery_p100, shadowOf(((ImageView) status.findViewById(R.id.battery_value)).getDrawable()).getCreatedFromResId());
        assertEquals("\u25cf\u25cf\u25cf\u25cf", text(status, R.id.signal_strength_value));

        // The up arrow must bring back a ListFragment in frame_container with its units loaded
        // again.
        clickArrow((Toolbar) main.findViewById(R.id.tool_bar));
        withUnits(main);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof ListFragment);

        // Leaving before the unit arrives, or a unit that the server no longer gives, shows nothing.
        card(main, 0).findViewById(R.id.status_button).performClick();
        backBeforeTheAnswer(main, StatusFragment.class);
        withUnits(main);
        // commit writes the other password at once, so the next status request carries credentials
        // that no longer match.
        prefs().edit().putString("password", "changed elsewhere").commit();
        card(main, 0).findViewById(R.id.status_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling, sleeping and idling again gives the background request time to end and then runs
        // its posted result before the assert.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(main.findViewById(R.id.frame_container), R.id.status_value));
    }

    @Test
    public void theSettingsButtonOpensTheUnitsSettingsPage() throws Exception {
        signedIn("anna", "anna-pass", "10", "Västerort");
        MainActivity main = startAppWithUnits();
        // A plain click, unlike the long press that opens the editable settings in SettingsTest,
        // opens the web page. Card 0 is unit 100.
        card(main, 0).findViewById(R.id.settings_button).performClick();
        assertEquals(settingsPage(main, "100"), loadedUrl(main));
    }

    @Test
    public void aScannedSerialOfTheListOpensItsSettingsPageOnce() throws Exception {
        signedIn("anna", "anna-pass", "10", "Västerort");
        MainActivity main = startAppWithUnits();
        main.findViewById(R.id.scan_button).performClick();
        // The scan must be started for a result with request code 0 and the zxing SCAN action.
        // Clearing the queue leaves only the pages that later checks expect.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(0, scan.requestCode);
        shadowOf(main).clearNextStartedActivities();

        // The scanner's answer comes back as AB1001 under SCAN_RESULT. A serial on the list opens
        // its page at once, since loadedUrl is read without waiting.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "AB1001"));
        assertEquals(settingsPage(main, "100"), loadedUrl(main));
        // Time enough for an answer from the server: no second page follows.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aScannedSerialWithoutSettingsOrOnlyKnownToTheServerIsSaidOrOpened() throws Exception {
        signedIn("anna", "anna-pass", "10", "Västerort");
        final MainActivity main = startAppWithUnits();
        // serial, then the toast it gives or the unit whose page it opens
        String[][] scans = {{"AB1002", main.getString(R.string.no_settings)}, {"CD2002", main.getString(R.string.no_settings)},
                {"ZZ9999", main.getString(R.string.unit_not_found)}, {"EF3001", "110"}};
        for (final String[] scanned : scans) {
            // Reset, so that a toast from the previous scan cannot satisfy this scan's wait.
            ShadowToast.reset();
            main.findViewById(R.id.scan_button).performClick();
            Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
            shadowOf(main).clearNextStartedActivities();
            shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scanned[0]));
            // The three-character entries are unit ids, so the length decides whether a page or a
            // toast is expected.
            if (scanned[1].length() == 3) {
                // EF3001 is not on the list, so its page opens only after an answer arrives. The
                // test therefore waits for a started activity before reading the URL.
                waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
                assertEquals(settingsPage(main, scanned[1]), loadedUrl(main));
            } else {
                waitFor(() -> scanned[1].equals(ShadowToast.getTextOfLatestToast()));
            }
        }
    }
}
