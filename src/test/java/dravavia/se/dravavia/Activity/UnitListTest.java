/*
 * Checks the unit list in MainActivity: which cards a district shows, each card's name, dot
 * colour, battery icon, signal text and settings button, filtering by serial through the search
 * field, hiding battery and signal for a user without the permission, and the empty view. serials
 * reads the serial of each card up to the adapter's item count, so it reflects what the list holds
 * at that moment, filtered or not.
 */
package dravavia.se.dravavia.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import dravavia.se.dravavia.R;

public class UnitListTest extends AppTestBase {

    private static List<String> serials(MainActivity main) {
        List<String> serials = new ArrayList<>();
        for (int i = 0; i < unitList(main).getAdapter().getItemCount(); i++) {
            serials.add(text(card(main, i), R.id.device_serial));
        }
        return serials;
    }

    @Test
    public void theDistrictsUnitsShowTheirStatusBatteryAndSignal() throws Exception {
        signedIn("anna", "anna-pass", "10", "Västerort");
        MainActivity main = startAppWithUnits();
        // The order is not sorted by serial: AB1003 comes after CD2001.
        assertEquals(Arrays.asList("AB1001", "AB1002", "CD2001", "AB1003"), serials(main));

        // name, dot colour, battery icon, signal dots and settings button, as the server's values give them
        Object[][] cards = {
                {"Safety alarm S1", R.color.green1, R.drawable.iconbattery_p100, "\u25cf\u25cf\u25cf\u25cf", true},
                {"Safety alarm S1", R.color.yellow1, R.drawable.iconbattery_p50, "\u25cb\u25cb\u25cf\u25cf", false},
                {"Door sensor D2", R.color.deep_red, R.drawable.iconbattery_p0, "\u25cb\u25cb\u25cb\u25cf", false},
                {"Safety alarm S1", R.color.grey2, R.drawable.iconbattery_pnull, "\u25cb\u25cb\u25cb\u25cb", true}};
        for (int i = 0; i < cards.length; i++) {
            View card = card(main, i);
            assertEquals(cards[i][0], text(card, R.id.device_name));
            assertEquals(main.getResources().getColor((Integer) cards[i][1]), textColor(card, R.id.thumbnail));
            // The icons are compared by resource entry name, so a failure reads as a name such as
            // iconbattery_p50 and names the card.
            assertEquals("card " + i, main.getResources().getResourceEntryName((Integer) cards[i][2]), main.getResources().getResourceEntryName(batteryIcon(card)));
            assertEquals(cards[i][3], text(card, R.id.rssi_value));
            // Here only the first and last cards have an enabled settings button.
            assertEquals(cards[i][4], card.findViewById(R.id.settings_button).isEnabled());
            // For this user the battery view stays VISIBLE, unlike bertil's in the permission
            // test.
            assertEquals(View.VISIBLE, card.findViewById(R.id.battery).getVisibility());
        }
    }

    @Test
    public void theSearchFieldFiltersTheCardsBySerialIgnoringCase() throws Exception {
        signedIn("anna", "anna-pass", "10", "Västerort");
        MainActivity main = startAppWithUnits();
        EditText search = (EditText) main.findViewById(R.id.search_edittext);
        // ab100 keeps all three AB serials, so case is ignored; cD keeps only CD2001; empty text
        // brings back all four. Each check waits because the adapter updates after the text
        // changes.
        search.setText("ab100");
        waitFor(() -> unitList(main).getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("AB1001", "AB1002", "AB1003"), serials(main));
        search.setText("cD");
        waitFor(() -> unitList(main).getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("CD2001"), serials(main));
        search.setText("");
        waitFor(() -> unitList(main).getAdapter().getItemCount() == 4);
    }

    @Test
    public void batteryAndSignalAreHiddenWithoutThePermission() throws Exception {
        MainActivity main = startApp();
        // bertil signs in through the login screen instead of signedIn and then picks from the
        // district picker. His cards keep battery and signal INVISIBLE, which holds their space,
        // rather than GONE.
        logIn(main, "bertil", "bertil-pass");
        pick(main, picker(main), 4);
        View card = card(withUnits(main), 0);
        assertEquals(View.INVISIBLE, card.findViewById(R.id.battery).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.rssi_value).getVisibility());
    }

    @Test
    public void aDistrictWithoutUnitsOrWhoseUnitsCannotLoadShowsTheEmptyView() throws Exception {
        signedIn("anna", "anna-pass", "20", "Hamnen");
        MainActivity main = startAppWithUnits();
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());

        // District 10 shows units in the other tests. With the server stopped it must show the
        // same empty view as a district with no units, so a failed load ends there too.
        server.stop();
        signedIn("anna", "anna-pass", "10", "Västerort");
        main = startAppWithUnits();
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
    }
}
