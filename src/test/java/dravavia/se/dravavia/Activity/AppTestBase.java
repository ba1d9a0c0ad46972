package dravavia.se.dravavia.Activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import dravavia.se.dravavia.R;
import stub.StubServer;

/**
 * Starts the server's stand-in on the port of server_url, with fresh data, for each test; the app
 * starts as Robolectric builds MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    StubServer server;

    @Before
    public void startServer() throws Exception {
        int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
        server = new StubServer(port, "stubs/server/data.json");
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
    }

    /** Stores what an earlier login and district pick leave; a null district leaves it out. */
    static void signedIn(String username, String password, String district, String districtName) {
        SharedPreferences.Editor editor = prefs().edit().putString("username", username).putString("password", password);
        if (district != null) {
            editor.putString("district", district).putString("districtname", districtName);
        }
        editor.commit();
    }

    /** Runs the main looper until the condition holds, for at most 30 s of the app's background work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    static MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The activity that the given one started last, built and shown as Android would. */
    static <T extends Activity> T started(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null || !intent.getComponent().getClassName().equals(cls.getName())) {
            fail("expected " + cls.getSimpleName() + ", got " + intent + (intent == null ? "" : " " + intent.getExtras()));
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The main screen with the unit list of the stored district loaded and its status refreshed. */
    static MainActivity startAppWithUnits() throws InterruptedException {
        return withUnits(startApp());
    }

    static MainActivity withUnits(final MainActivity main) throws InterruptedException {
        waitFor(() -> unitList(main) != null && unitList(main).getAdapter() != null && (unitList(main).getAdapter().getItemCount() == 0
                || card(main, 0) != null && batteryIcon(card(main, 0)) != R.drawable.iconbattery_pnull
                && ((TextView) card(main, 0).findViewById(R.id.thumbnail)).getCurrentTextColor() != 0));
        return main;
    }

    /** Presses back while the request of the screen that main opens waits, then lets its answer come. */
    static void backBeforeTheAnswer(MainActivity main, Class<?> screen) throws InterruptedException {
        PausedExecutorService network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);
        while (!screen.isInstance(main.getFragmentManager().findFragmentById(R.id.frame_container))) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        main.onBackPressed();
        while (!network.hasQueuedTasks()) {
            Thread.sleep(10);
        }
        ShadowPausedAsyncTask.reset();
        network.runAll();
        Thread.sleep(1000);
    }

    /** Fills the login screen's name and password fields. */
    static void type(Activity login, String name, String password) {
        ((EditText) login.findViewById(R.id.editText)).setText(name);
        ((EditText) login.findViewById(R.id.editText2)).setText(password);
    }

    /** Logs in on the login screen that main opened, and hands its result back as Android would. */
    static void logIn(MainActivity main, String username, String password) throws InterruptedException {
        LoginActivity login = started(main, LoginActivity.class);
        type(login, username, password);
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** The district picker that main opened, once its rows have loaded. */
    static DistrictActivity picker(MainActivity main) throws InterruptedException {
        DistrictActivity picker = started(main, DistrictActivity.class);
        waitFor(() -> picker.getListAdapter() != null);
        return picker;
    }

    /** Taps a row of the picker and hands its result back to main. */
    static void pick(MainActivity main, DistrictActivity picker, int row) {
        shadowOf(picker.getListView()).performItemClick(row);
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Taps the toolbar's navigation arrow. */
    static void clickArrow(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    static RecyclerView unitList(Activity main) {
        return (RecyclerView) main.findViewById(R.id.recycler_view);
    }

    static View card(Activity main, int position) {
        RecyclerView.ViewHolder holder = unitList(main).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static int textColor(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getCurrentTextColor();
    }

    static int batteryIcon(View card) {
        return shadowOf(((ImageView) card.findViewById(R.id.battery)).getDrawable()).getCreatedFromResId();
    }
}
