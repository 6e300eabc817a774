package me.belledex.microduino.mdrone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import me.belledex.microduino.ble.BluetoothLeService;

/**
 * Starts the app as a user does, from the launcher, and plays the system's part around it.
 */
final class AppDriver {

    static ActivityController<SplashActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(SplashActivity.class.getName(), info.activityInfo.name);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    static RobotActivity openRobot(int device) {
        return openRobot(device, () -> { });
    }

    /**
     * Saves the device type, launches the app and opens the joypad that the splash starts, with
     * BluetoothLeService bound as the system binds it. afterSplash runs before the joypad opens.
     */
    static RobotActivity openRobot(int device, Runnable afterSplash) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(RobotActivity.PREFS_NAME, 0).edit()
                .putInt(RobotActivity.CONTROL_DEVICE, device).commit();
        SplashActivity splash = launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        afterSplash.run();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(next));
        RobotActivity robot = Robolectric.buildActivity(RobotActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return robot;
    }

    /**
     * Runs the main looper until the condition holds, for five seconds at most: the app's timers
     * and tasks run on threads of their own.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Touches the stick, moves it by dx, dy and, if asked, lets it go.
     */
    static void drag(View stick, int dx, int dy, boolean release) {
        float x = stick.getLeft();
        float y = stick.getTop();
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        if (release) {
            stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The eight channels of a joypad frame, once its header, length and checksum are checked.
     */
    static int[] channels(byte[] frame) {
        assertEquals(22, frame.length);
        assertEquals("$M<", new String(frame, 0, 3));
        assertEquals(16, frame[3]);
        assertEquals((byte) 200, frame[4]);
        byte checksum = 0;
        for (int i = 3; i < 21; i++) {
            checksum ^= frame[i];
        }
        assertEquals(checksum, frame[21]);
        int[] channels = new int[8];
        for (int i = 0; i < 8; i++) {
            channels[i] = (frame[5 + 2 * i] & 0xFF) | (frame[6 + 2 * i] & 0xFF) << 8;
        }
        return channels;
    }
}
