/*
 * Robolectric tests that drive the splash screen through its Bluetooth and first-run paths. Each
 * test launches the activity with AppDriver.launch() and then calls waitSplash() so delayed splash
 * work can run. It then checks view visibility, the next started activity and the saved
 * control-device preference. Tests that preset the preference do so before launching, so the
 * activity reads it during startup.
 */
package me.belledex.microduino.mdrone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The main looper is paused, so this advances its clock by two seconds and runs every task
     * posted with a delay of up to two seconds before the assertions that follow.
     */
    private static void waitSplash() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void withoutBluetoothTheInfoStaysAndNothingStarts() {
        // With no supported adapter, the info text must stay up and no activity may start, even
        // after the splash delay has passed.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SplashActivity splash = AppDriver.launch().get();
        waitSplash();

        assertEquals(View.VISIBLE, splash.findViewById(R.id.textInfo).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.imageLeft).getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void anAdapterThatIsOffIsEnabledAndTheControllerStarts() {
        // The adapter is off before launch, and the check comes before waitSplash(), so enabling
        // must happen during launch itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SplashActivity splash = AppDriver.launch().get();

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(View.GONE, splash.findViewById(R.id.textInfo).getVisibility());
        waitSplash();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.imageLeft).getVisibility());
    }

    @Test
    public void firstRunOffersTankAndDroneAndSavesTheChoice() {
        SplashActivity splash = AppDriver.launch().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.imageLogo).getVisibility());
        waitSplash();

        assertEquals(View.GONE, splash.findViewById(R.id.imageLogo).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.imageLink).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.imageLeft).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.lineCenter).getVisibility());
        // Tapping imageRight must store DEVICE_DRONE; the -1 default makes the check fail if
        // nothing was written.
        splash.findViewById(R.id.imageRight).performClick();

        assertEquals(RobotActivity.DEVICE_DRONE, splash.getSharedPreferences(RobotActivity.PREFS_NAME, 0)
                .getInt(RobotActivity.CONTROL_DEVICE, -1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RobotActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterRunsGoStraightToTheJoypad() {
        // commit() writes synchronously, so the stored tank choice is in place before the activity
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(RobotActivity.PREFS_NAME, 0).edit()
                .putInt(RobotActivity.CONTROL_DEVICE, RobotActivity.DEVICE_TANK).commit();
        SplashActivity splash = AppDriver.launch().get();
        // Nothing has started yet, because opening the joypad waits for the splash delay.
        assertNull(shadowOf(splash).getNextStartedActivity());
        waitSplash();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RobotActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The logo stays visible because a saved choice skips the chooser that would hide it.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.imageLogo).getVisibility());
    }

    @Test
    public void backDuringTheSplashOpensNothing() {
        RuntimeEnvironment.getApplication().getSharedPreferences(RobotActivity.PREFS_NAME, 0).edit()
                .putInt(RobotActivity.CONTROL_DEVICE, RobotActivity.DEVICE_TANK).commit();
        ActivityController<SplashActivity> controller = AppDriver.launch();
        // Back is pressed and the activity destroyed before the delay ends, so the pending start
        // must never fire.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        waitSplash();

        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
