/*
 * Checks the drawer menu: the header holds the stored username, the title rows come after it, and
 * the second title opens the web page.
 */
package dravavia.se.dravavia.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;

import dravavia.se.dravavia.R;

public class DrawerTest extends AppTestBase {

    @Test
    public void theMenuNamesTheUserAndItsSecondRowOpensTheSettingsPage() {
        signedIn("anna", "anna-pass", null, null);
        MainActivity main = startApp();
        // Takes the picker start off the queue so that the next started activity checked is the
        // web page.
        started(main, DistrictActivity.class);
        ((DrawerLayout) main.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.RecyclerView);
        // Three rows: the header plus two titles.
        assertEquals(3, menu.getAdapter().getItemCount());
        assertEquals("anna", text(menu.getChildAt(0), R.id.menu_username));
        assertEquals("Units", text(menu.getChildAt(1), R.id.menu_row_text));
        assertEquals("Settings page", text(menu.getChildAt(2), R.id.menu_row_text));

        menu.getChildAt(0).performClick();
        // Lets 350 ms of main-looper time pass so that any delayed work the tap posts runs before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertNull("the header does nothing", shadowOf(main).getNextStartedActivity());

        menu.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        WebViewActivity page = started(main, WebViewActivity.class);
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The menu gives no "targetUrl" extra, so the page falls back to server_main_url.
        assertEquals(main.getString(R.string.server_main_url), shadowOf(webView).getLastLoadedUrl());
    }
}
