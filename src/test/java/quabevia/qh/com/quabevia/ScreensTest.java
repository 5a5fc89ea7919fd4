/*
 * Robolectric tests of the main screen's drawer and the simple screens it opens, plus the
 * ResourceCache helpers. open clicks a drawer item, takes the intent the main screen started,
 * resolves the activity class from the intent's component name and builds it with that intent, so
 * each test gets a set-up screen of whatever class the item chose. The tests then check which
 * class opened and what the about and switch screens show and do.
 */
package quabevia.qh.com.quabevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import colorcache.ResourceCache;
import host.AndroidHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import scroll.SwitchViewDemoActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    QuabeviaActivity main;

    @Before
    public void start() throws Exception {
        main = AndroidHost.launch();
    }

    Activity open(View item) {
        item.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static Class<Activity> classOf(Intent intent) {
        try {
            // The class is found by name from the intent, so the item itself decides which screen
            // is built.
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A missing class becomes an AssertionError carrying the cause, so the test fails
            // rather than throwing a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void menuOpensTheDrawerWhoseItemsOpenTheirScreens() {
        assertFalse(main.drawerLayout.isDrawerOpen(main.drawerContent));
        main.menuButton.performClick();
        // The drawer slides in as the screen is drawn: draw half a second of frames.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Thirty frames of 16 ms each come to 480 ms of simulated time, drawing the decor view
        // between steps.
        for (int frame = 0; frame < 30; frame++) {
            main.getWindow().getDecorView().draw(canvas);
            AndroidHost.idle(16);
        }
        assertTrue(main.drawerLayout.isDrawerOpen(main.drawerContent));

        // Items and expected screens are parallel arrays: each index must pair a drawer item with
        // the screen it opens.
        View[] items = {main.popDeviceLayout, main.resetPwdLayout, main.qrCodeLayout, main.switchViewLayout, main.aboutLayout};
        Class<?>[] screens = {Popdevice.class, ResetPWD.class, QRCodeActivity.class, SwitchViewDemoActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            Activity screen = open(items[i]);
            assertEquals(screens[i], screen.getClass());
            // Each opened screen is checked to stay open after setup rather than finishing
            // straight away.
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void aboutShowsTheVersionAndClosesOnItsTitle() {
        AboutActivity about = (AboutActivity) open(main.aboutLayout);
        assertEquals("Version 1.0", about.versionText.getText().toString());
        // Tapping the about screen's title bar closes it.
        about.titleBar.performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void switchViewScreenShowsItsSwitch() {
        SwitchViewDemoActivity screen = (SwitchViewDemoActivity) open(main.switchViewLayout);
        assertEquals(View.VISIBLE, screen.switchView.getVisibility());
        screen.switchView.performClick();
        // One click turns the switch on, as it starts unchecked.
        assertTrue(screen.switchView.isChecked());
    }

    @Test
    public void resourceCacheGivesDrawablesAndColourStateLists() {
        assertEquals(R.drawable.lock_default,
                shadowOf(ResourceCache.getDrawable(main, R.drawable.lock_default)).getCreatedFromResId());
        // The colour-state-list lookup must return the resource's colour as its default, black
        // here.
        assertEquals(Color.BLACK, ResourceCache.getColorStateListCompat(main, android.R.color.black).getDefaultColor());
    }
}
