/*
 * Checks where the app starts: LoginActivity with its two text fields and login button when
 * nothing is stored, and DistrictActivity when signedIn gets null for its last two arguments.
 */
package dravavia.se.dravavia.Activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

import dravavia.se.dravavia.R;

public class StartTest extends AppTestBase {

    @Test
    public void startsAtTheLoginWithNothingStoredAndAtTheDistrictPickerWithoutADistrict() {
        LoginActivity login = started(startApp(), LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.editText).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.editText2).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());

        signedIn("anna", "anna-pass", null, null);
        started(startApp(), DistrictActivity.class);
    }
}
