/*
 * Checks the joypad screen with no robot attached: each test opens RobotActivity in tank or drone
 * mode through openRobot, works its views with clicks, touches and drags, and reads the current
 * frame from getMessage decoded by AppDriver.channels. Expected values run from 1000 to 2000, with
 * 1500 for a centred axis and 1000 or 2000 for a released or held action button. Button state
 * shows as the resource a background or image was made from. The drone tests follow how the power
 * and lock buttons change the throttle channel and the frame as a whole.
 */
package me.belledex.microduino.mdrone.app;

import static me.belledex.microduino.mdrone.app.AppDriver.channels;
import static me.belledex.microduino.mdrone.app.AppDriver.drag;
import static me.belledex.microduino.mdrone.app.AppDriver.openRobot;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.belledex.microduino.joypad.JoypadDroneCommand;

@RunWith(RobolectricTestRunner.class)
public class RobotActivityTest {

    /**
     * Buttons show their state through the background and icons through the image, so the caller
     * picks which drawable to read.
     */
    private static int art(View v, boolean background) {
        return shadowOf(background ? v.getBackground() : ((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tankAndDroneModesShowTheirButtons() {
        RobotActivity tank = openRobot(RobotActivity.DEVICE_TANK);
        // Tank mode hides the lock and power buttons, which only the drone uses.
        assertEquals(View.GONE, tank.findViewById(R.id.imageLock).getVisibility());
        assertEquals(View.GONE, tank.findViewById(R.id.imagePower).getVisibility());
        assertEquals(R.drawable.ic_tank, art(tank.findViewById(R.id.imageLogo), true));
        assertEquals(R.drawable.op_drone, art(tank.findViewById(R.id.imageSwitch), true));

        RobotActivity drone = openRobot(RobotActivity.DEVICE_DRONE);
        assertEquals(View.VISIBLE, drone.findViewById(R.id.imageLock).getVisibility());
        assertEquals(View.VISIBLE, drone.findViewById(R.id.imagePower).getVisibility());
        assertEquals(R.drawable.op_lock, art(drone.findViewById(R.id.imageLock), true));
        assertEquals(R.drawable.op_weak, art(drone.findViewById(R.id.imagePower), true));
        assertEquals(R.drawable.ic_drone, art(drone.findViewById(R.id.imageLogo), true));
    }

    @Test
    public void framesHoldTheCurrentChannelsInBothModes() {
        RobotActivity tank = openRobot(RobotActivity.DEVICE_TANK);
        // At rest the four axes are centred and the four buttons are released.
        assertArrayEquals(new int[] {1500, 1500, 1500, 1500, 1000, 1000, 1000, 1000}, channels(tank.getMessage()));
        drag(tank.findViewById(R.id.imageStickRight), 0, -25, false);
        // Dragging the right stick 25 px up raises channel 3 by 250, to 1750.
        assertArrayEquals(new int[] {1500, 1500, 1500, 1750, 1000, 1000, 1000, 1000}, channels(tank.getMessage()));

        RobotActivity drone = openRobot(RobotActivity.DEVICE_DRONE);
        drag(drone.findViewById(R.id.imageStickLeft), 25, 50, false);
        // The drone's left stick moved 25 px right and 50 px down gives roll 1650 and pitch 1200.
        assertArrayEquals(new int[] {1650, 1200, 1500, 1500, 1000, 1000, 1000, 1000}, channels(drone.getMessage()));
    }

    @Test
    public void sticksStayWithinTheirTravelAndRecentreOnRelease() {
        RobotActivity tank = openRobot(RobotActivity.DEVICE_TANK);
        View left = tank.findViewById(R.id.imageStickLeft);
        // A 500 px drag is far past the stick's travel, so both axes stop at 1800.
        drag(left, 500, -500, false);
        int[] held = channels(tank.getMessage());
        assertEquals(1800, held[0]);
        assertEquals(1800, held[1]);
        // Releasing recentres both axes to 1500.
        drag(left, 0, 0, true);
        int[] released = channels(tank.getMessage());
        assertEquals(1500, released[0]);
        assertEquals(1500, released[1]);
        View right = tank.findViewById(R.id.imageStickRight);
        drag(right, -500, 500, true);
        // The right stick recentres on release as well.
        assertEquals(1500, channels(tank.getMessage())[3]);

        RobotActivity drone = openRobot(RobotActivity.DEVICE_DRONE);
        View throttle = drone.findViewById(R.id.imageStickRight);
        // On the drone's throttle stick, release recentres yaw but keeps the throttle at 1800 and
        // the stick at the top.
        drag(throttle, 20, -500, true);
        int[] after = channels(drone.getMessage());
        assertEquals(1500, after[2]);
        assertEquals(1800, after[3]);
        assertEquals(0, throttle.getTop());
    }

    @Test
    public void actionButtonsSendTwoThousandWhileHeld() {
        RobotActivity robot = openRobot(RobotActivity.DEVICE_TANK);
        ImageButton button = robot.findViewById(R.id.imageAction3);
        // Holding Action3 sets channel 6 to 2000 and shows the pressed image.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(2000, channels(robot.getMessage())[6]);
        assertEquals(R.drawable.op_button_pressed, art(button, false));

        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(1000, channels(robot.getMessage())[6]);
        // Released, the image holds no bitmap.
        assertNull(((BitmapDrawable) button.getDrawable()).getBitmap());
    }

    @Test
    public void theSettingButtonSwapsTheSticks() {
        RobotActivity robot = openRobot(RobotActivity.DEVICE_TANK);
        // The setting button swaps the icons and the stick roles.
        robot.findViewById(R.id.imageSetting).performClick();
        assertEquals(R.drawable.ic_camera, art(robot.findViewById(R.id.imageLeftIcon), false));
        assertEquals(R.drawable.ic_move, art(robot.findViewById(R.id.imageRightIcon), false));

        drag(robot.findViewById(R.id.imageStickLeft), 50, 0, false);
        int[] values = channels(robot.getMessage());
        assertEquals(1500, values[0]);
        // After the swap the left stick's horizontal travel drives channel 2, while channel 0
        // stays centred.
        assertEquals(2000, values[2]);
    }

    @Test
    public void dronePowerIsWeakOrStrong() {
        RobotActivity drone = openRobot(RobotActivity.DEVICE_DRONE);
        View power = drone.findViewById(R.id.imagePower);
        View throttle = drone.findViewById(R.id.imageStickRight);
        drag(throttle, 0, 500, false);
        // Weak power: the throttle's lowest value is 1200.
        assertEquals(1200, channels(drone.getMessage())[3]);

        power.performClick();
        assertEquals(R.drawable.op_strong, art(power, true));
        drag(throttle, 0, 500, false);
        // Strong power opens the full range from 1000 to 2000.
        assertEquals(1000, channels(drone.getMessage())[3]);
        drag(throttle, 0, -500, false);
        assertEquals(2000, channels(drone.getMessage())[3]);

        power.performClick();
        assertEquals(R.drawable.op_weak, art(power, true));
    }

    @Test
    public void unlockArmsWaitsAndPlacesTheThrottle() {
        RobotActivity drone = openRobot(RobotActivity.DEVICE_DRONE);
        View lock = drone.findViewById(R.id.imageLock);
        View throttle = drone.findViewById(R.id.imageStickRight);

        // Unlocking shows the unlock art and a dialog; while it shows, the frame is pinned to
        // UNLOCK_CMD even with the throttle pushed up.
        lock.performClick();
        assertEquals(R.drawable.op_unlock, art(lock, true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        drag(throttle, 0, -500, false);
        assertArrayEquals(toInts(JoypadDroneCommand.UNLOCK_CMD), channels(drone.getMessage()));

        // Two seconds later the dialog is gone, the throttle reads NORMAL_CMD[3], 1200, and the
        // stick sits at the bottom of its pad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
        assertEquals(JoypadDroneCommand.NORMAL_CMD[3], channels(drone.getMessage())[3]);
        View pad = (View) throttle.getParent();
        assertEquals(pad.getHeight() - throttle.getHeight(), throttle.getTop());
        drag(throttle, 0, -50, false);
        // From 1200 at the bottom, 50 px up gives 1500.
        assertEquals(1500, channels(drone.getMessage())[3]);

        lock.performClick();
        assertEquals(R.drawable.op_lock, art(lock, true));
        drag(throttle, 0, -500, false);
        // Locking pins the frame to LOCK_CMD whatever the throttle does.
        assertArrayEquals(toInts(JoypadDroneCommand.LOCK_CMD), channels(drone.getMessage()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the lock period, switching to tank frees the throttle, so a full upward drag gives
        // 2000.
        drone.findViewById(R.id.imageSwitch).performClick();
        drag(throttle, 0, -500, false);
        assertEquals(2000, channels(drone.getMessage())[3]);
    }

    /**
     * Widens the command constants so assertArrayEquals can compare them with the int channels.
     */
    private static int[] toInts(short[] values) {
        int[] ints = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            ints[i] = values[i];
        }
        return ints;
    }
}
