package dravavia.se.dravavia.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dravavia.se.dravavia.Activity.Items.PermissionEnum;
import dravavia.se.dravavia.Activity.Items.PermissionItem;
import dravavia.se.dravavia.R;

public class LoginTest extends AppTestBase {

    @Test
    public void doneOnThePasswordLogsInAndOpensTheDistrictPicker() throws Exception {
        MainActivity main = startApp();
        final LoginActivity login = started(main, LoginActivity.class);
        // A non-ASCII name checks that such names go through the login request.
        type(login, "åsa", "åsa-pass");
        ((EditText) login.findViewById(R.id.editText2)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(login.getIntent(), Activity.RESULT_OK, shadowOf(login).getResultIntent());
        started(main, DistrictActivity.class);
        boolean showsBattery = false;
        // The permissions main holds after login must grant ShowRSSIBatteryInOverview.
        for (PermissionItem item : main.PermissionsList.getPermissionsList()) {
            showsBattery |= item.guid.equals(PermissionEnum.ShowRSSIBatteryInOverview.toString()) && item.hasPermission;
        }
        assertTrue(showsBattery);
    }

    @Test
    public void emptyFieldsAreNamedAndAWrongPasswordIsForgotten() throws Exception {
        final LoginActivity login = started(startApp(), LoginActivity.class);
        // Each case is {name, password, assertion message}; messages holds the toast expected for
        // the same index.
        String[][] cases = {{"", "", "forgot_user_pass"}, {"anna", "", "forgot_pass"}, {"", "x", "forgot_user"}};
        int[] messages = {R.string.forgot_user_pass, R.string.forgot_pass, R.string.forgot_user};
        for (int i = 0; i < cases.length; i++) {
            type(login, cases[i][0], cases[i][1]);
            login.findViewById(R.id.login_button).performClick();
            assertEquals(cases[i][2], login.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }

        // A wrong password is rejected only after the server answers, so the toast is awaited.
        type(login, "anna", "wrong");
        login.findViewById(R.id.login_button).performClick();
        final String wrong = login.getString(R.string.wrong_username_password);
        waitFor(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // The password is not stored after a failed login.
        assertNull(prefs().getString("password", null));

        // The stored name fills the field next time; the password does not.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("anna", ((EditText) again.findViewById(R.id.editText)).getText().toString());
        assertEquals("", ((EditText) again.findViewById(R.id.editText2)).getText().toString());
    }

    @Test
    public void theMenuFooterLogsOutAndTheRelaunchedAppShowsTheLogin() throws Exception {
        // District "10", "Västerort", is stored, so main starts on the unit list.
        signedIn("anna", "anna-pass", "10", "Västerort");
        MainActivity main = startAppWithUnits();
        // The footer clears all four stored values.
        main.findViewById(R.id.menu_footer).performClick();

        assertNull(prefs().getString("username", null));
        assertNull(prefs().getString("password", null));
        assertNull(prefs().getString("district", null));
        assertNull(prefs().getString("districtname", null));
        // The relaunched main finds no login and starts the login screen.
        started(started(main, MainActivity.class), LoginActivity.class);
    }

    @Test
    public void backClosesTheDrawerElseAsksBeforeClosingTheApp() {
        signedIn("anna", "anna-pass", null, null);
        MainActivity main = startApp();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.DrawerLayout);
        // With the drawer open, back only closes it and shows no dialog.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Without a drawer, back on both main and the login screen asks before closing.
        for (Activity screen : new Activity[]{startApp(), Robolectric.buildActivity(LoginActivity.class).setup().get()}) {
            ShadowAlertDialog.reset();
            screen.onBackPressed();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.exit_confirmation), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the click's work on the main looper run before finishing is checked.
            shadowOf(getMainLooper()).idle();
            assertTrue(screen.isFinishing());
        }
    }
}
