package dravavia.se.dravavia.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import dravavia.se.dravavia.Activity.Items.CustomListItem;
import dravavia.se.dravavia.R;

public class DistrictTest extends AppTestBase {

    private static List<String> rows(DistrictActivity picker) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = picker.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((CustomListItem) adapter.getItem(i)).Name);
        }
        return rows;
    }

    @Test
    public void pickingADistrictShowsItsUnitsAndNamesItInTheMenu() throws Exception {
        // A stored login with no district makes the app open the picker.
        signedIn("anna", "anna-pass", null, null);
        MainActivity main = startApp();
        DistrictActivity picker = picker(main);
        assertEquals(Arrays.asList("Alvik Omsorg", "Hamnen", "Norrby kommun", "Centrum", "Västerort"), rows(picker));

        // Row 2 is a customer row, not a district, so tapping it leaves the picker open.
        shadowOf(picker.getListView()).performItemClick(2);
        assertFalse("a customer row does nothing", picker.isFinishing());
        // Row 3, "Centrum", is a district; picking it stores its id "11".
        pick(main, picker, 3);
        assertEquals("11", prefs().getString("district", null));
        withUnits(main);
        assertEquals("EF3001", text(card(main, 0), R.id.device_serial));
        assertEquals(2, unitList(main).getAdapter().getItemCount());

        // R.id.RecyclerView is the drawer menu, not the unit list; its header reads the stored
        // name and district anew.
        View header = ((RecyclerView) main.findViewById(R.id.RecyclerView)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("anna", text(header, R.id.menu_username));
        assertEquals("Centrum", text(header, R.id.menu_district));
    }

    @Test
    public void theSearchFieldShowsMatchingDistrictsWithTheirCustomer() throws Exception {
        signedIn("anna", "anna-pass", null, null);
        DistrictActivity picker = picker(startApp());
        EditText search = (EditText) picker.findViewById(R.id.district_search_dialog);
        // The match ignores case, and a matching district comes with its customer row above it.
        search.setText("CENT");
        assertEquals(Arrays.asList("Norrby kommun", "Centrum"), rows(picker));
        // a matching customer shows all of its districts
        search.setText("norrby");
        assertEquals(Arrays.asList("Norrby kommun", "Centrum", "Västerort"), rows(picker));
        // Clearing the search brings back all five rows.
        search.setText("");
        assertEquals(5, rows(picker).size());
    }

    @Test
    public void backFromTheListReopensThePickerWhoseArrowLogsOut() throws Exception {
        signedIn("anna", "anna-pass", null, null);
        MainActivity main = startApp();
        // Row 4 picks "Västerort", so main has a district and loads its units.
        pick(main, picker(main), 4);
        withUnits(main);

        main.onBackPressed();
        DistrictActivity picker = picker(main);
        clickArrow((Toolbar) picker.findViewById(R.id.district_tool_bar));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        // Handing the cancel to main clears the stored password, and main starts itself anew.
        shadowOf(main).receiveResult(picker.getIntent(), Activity.RESULT_CANCELED, null);
        assertNull(prefs().getString("password", null));
        started(main, MainActivity.class);
    }
}
