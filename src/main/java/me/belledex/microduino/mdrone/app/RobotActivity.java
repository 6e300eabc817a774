/*
 * Runs the joypad screen for either a tank or a drone. Two StickTouchListener sticks and four
 * touch buttons feed a JoypadCommand, and getMessage returns its composed bytes. The chosen device
 * and each device's last address are kept in the mRobotPrefs SharedPreferences. switchMode,
 * setDeviceAddress, scanBluetooth and endScan all read that file, so the mode must be written
 * before they run. powerChannel and directionChannel point at leftChannel or rightChannel and are
 * swapped by the setting button. The lock and power buttons are shown only in drone mode and keep
 * their on/off state in their view tags.
 */
package me.belledex.microduino.mdrone.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import me.belledex.microduino.joypad.JoypadCommand;
import me.belledex.microduino.joypad.JoypadDroneCommand;
import me.belledex.microduino.joypad.JoypadTankCommand;

/**
 * 操控界面
 */
public class RobotActivity extends AbstractBleControlActivity {

    /**
     * Preference key for the chosen device, DEVICE_TANK or DEVICE_DRONE. SplashActivity writes it
     * on first run and the switch button flips it. switchMode treats any other stored value,
     * including the default 0, as tank.
     */
    public static String CONTROL_DEVICE = "ControlDevice";
    public static int DEVICE_TANK = 1;
    public static int DEVICE_DRONE = 2;

    /**
     * Shared preferences file name; SplashActivity reads and writes the same file.
     */
    public static String PREFS_NAME = "mRobotPrefs";

    private static String AMERICAN_MODE = "AmericanMode";
    /**
     * Keys for the last connected address of each device. endScan writes them and setDeviceAddress
     * reads them, so switching device reconnects to that device's own address.
     */
    private static String TANK_ADDR = "TankAddress";
    private static String DRONE_ADDR = "DroneAddress";

    /**
     * 所有可操作的按钮
     */
    private View actionButton1;
    private View actionButton2;
    private View actionButton3;
    private View actionButton4;

    Button btn;

    /**
     * 所有可操作的拨杆
     */
    private StickTouchListener leftChannel;
    private StickTouchListener rightChannel;
    private StickTouchListener powerChannel;
    private StickTouchListener directionChannel;

    /**
     * 和动作命令相关的按钮的监听器
     */
    View.OnTouchListener mActionListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each action button's tag holds its state: ACTION_ACT while a finger is down and
            // ACTION_IDLE after release or cancel. getMessage reads these tags into channels 4 to
            // 7. Returning true consumes the touch, so the later UP or CANCEL reaches this
            // listener. Other actions such as MOVE write back the tag's current value unchanged.
            Integer value = (Integer)(v.getTag());
            int action = event.getAction();
            ImageButton button = ((ImageButton) v);
            if(action == MotionEvent.ACTION_DOWN) {
                button.setImageResource(R.drawable.op_button_pressed);
                value = JoypadCommand.ACTION_ACT;
            }
            if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                button.setImageBitmap(null);
                value = JoypadCommand.ACTION_IDLE;
            }
            v.setTag(value);
            return true;
        }
    };

    private ImageView mImageLeftIcon;
    private ImageView mImageRightIcon;
    private ImageButton mSwitch;
    private ImageButton mPower;
    private ImageButton mLock;
    private boolean locking = false;
    private View mLeftStick;
    private View mRightStick;
    private View mLogo;

    /**
     * 切换控制设备按钮的监听器
     */
    View.OnClickListener mSwitchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flips the stored device between drone and tank, where anything not drone becomes
            // drone, then rebuilds the screen for it. apply updates the in-memory preferences at
            // once, so switchMode and setDeviceAddress read the new mode. The sticks are dimmed
            // before reconnect starts a connection to the other device's saved address.
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            int controlMode = settings.getInt(RobotActivity.CONTROL_DEVICE, 0);
            SharedPreferences.Editor editor = settings.edit();
            if(controlMode == DEVICE_DRONE) {
                editor.putInt(RobotActivity.CONTROL_DEVICE, DEVICE_TANK);
            }
            else {
                editor.putInt(RobotActivity.CONTROL_DEVICE, DEVICE_DRONE);
            }
            editor.apply();
            switchMode();
            setDeviceAddress();
            connectStateChanged(false);
            reconnect();
        }
    };

    /**
     * 切换控杆位置按钮的监听器
     */
    View.OnClickListener mSettingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is true while the power stick is the right one, as onCreate sets it
            // alongside powerChannel = rightChannel. Each click moves power and direction to the
            // other sticks and swaps their icons.
            Boolean isRight = (Boolean) v.getTag();
            isRight = !isRight;
            // Read from the old power stick before swapping, so drone mode's non-centering
            // throttle and the power travel move to the new power stick.
            boolean autoCenter = powerChannel.getAutoCenter();
            short volume = powerChannel.valueVolume;
            if(isRight) {
                powerChannel = rightChannel;
                directionChannel = leftChannel;
                mImageLeftIcon.setImageResource(R.drawable.ic_move);
                mImageRightIcon.setImageResource(R.drawable.ic_camera);
            }
            else {
                powerChannel = leftChannel;
                directionChannel = rightChannel;
                mImageRightIcon.setImageResource(R.drawable.ic_move);
                mImageLeftIcon.setImageResource(R.drawable.ic_camera);
            }
            // Only when the old power stick did not auto-center is the flag moved. In tank mode
            // both sticks already auto-center, so nothing needs changing.
            if(!autoCenter) {
                powerChannel.setAutoCenter(false);
                directionChannel.setAutoCenter(true);
            }
            // The two sticks swap their travel. For example, with power 500 on the right and
            // direction 300 on the left, the left stick (now power) ends with 500 and the right
            // with 300.
            directionChannel.valueVolume = powerChannel.valueVolume;
            powerChannel.valueVolume = volume;
            v.setTag(isRight);
        }
    };

    /**
     * Encoder for the current device, replaced by switchMode with a new JoypadDroneCommand or
     * JoypadTankCommand. The lock button and getMessage write into it.
     */
    private JoypadCommand command;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot2);

        left = findViewById(R.id.imageStickLeft);

        ((MTankApplication) getApplication()).getDefaultTracker();

        //初始化左侧手柄，返回位置为中心
        leftChannel = new StickTouchListener();
        View v = findViewById(R.id.imageStickLeft);
        // The listener keeps a weak reference to its stick so setX and setY can move the view. By
        // default direction is on the left and power on the right, matching the setting button's
        // initial true tag.
        leftChannel.ownerView = new WeakReference<View>(v);
        v.setOnTouchListener(leftChannel);
        directionChannel = leftChannel;


        //初始化右侧手柄，返回位置为中心
        rightChannel = new StickTouchListener();
        v = findViewById(R.id.imageStickRight);
        rightChannel.ownerView = new WeakReference<View>(v);
        v.setOnTouchListener(rightChannel);
        powerChannel = rightChannel;

        mImageLeftIcon = findViewById(R.id.imageLeftIcon);
        mImageRightIcon = findViewById(R.id.imageRightIcon);

        actionButton1 = findViewById(R.id.imageAction1);
        actionButton1.setOnTouchListener(mActionListener);
        // Each button starts with an ACTION_IDLE tag so getMessage has an Integer to read before
        // the first touch.
        actionButton1.setTag(JoypadCommand.ACTION_IDLE);

        actionButton2 = findViewById(R.id.imageAction2);
        actionButton2.setOnTouchListener(mActionListener);
        actionButton2.setTag(JoypadCommand.ACTION_IDLE);

        actionButton3 = findViewById(R.id.imageAction3);
        actionButton3.setOnTouchListener(mActionListener);
        actionButton3.setTag(JoypadCommand.ACTION_IDLE);

        actionButton4 = findViewById(R.id.imageAction4);
        actionButton4.setOnTouchListener(mActionListener);
        actionButton4.setTag(JoypadCommand.ACTION_IDLE);

        mLeftStick = findViewById(R.id.imageStickLeft);
        mRightStick = findViewById(R.id.imageStickRight);

        mSwitch = findViewById(R.id.imageSwitch);
        mSwitch.setOnClickListener(mSwitchListener);

        v = findViewById(R.id.imageSetting);
        v.setOnClickListener(mSettingListener);
        // true marks the power stick as the right one, matching powerChannel above.
        v.setTag(true);

        mLock = findViewById(R.id.imageLock);
        // Bluetooth and location permissions are requested at runtime with request code 1.
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        "android.permission.BLUETOOTH",
                        "android.permission.BLUETOOTH_ADMIN",
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION"
                },
                1
        );
        mLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // switchMode sets the lock tag to true in drone mode, so the first click unlocks.
                // The button is hidden in tank mode.
                Boolean tag = (Boolean) (v.getTag());
                final Boolean isLock = !tag;
                v.setTag(isLock);
                // locking is raised before resetChannel, so getMessage stops overwriting the
                // channels and compose encodes the lock or unlock command.
                locking = true;
                if(isLock){
                    mLock.setBackgroundResource(R.drawable.op_lock);
                    command.resetChannel(JoypadDroneCommand.LOCK_CMD);
                }else {
                    mLock.setBackgroundResource(R.drawable.op_unlock);
                    command.resetChannel(JoypadDroneCommand.UNLOCK_CMD);
                }
                // The dialog is indeterminate and cannot be cancelled. It blocks further input for
                // the 2000 ms wait before the runnable below dismisses it.
                final ProgressDialog dialog = ProgressDialog.show(RobotActivity.this, null, "waiting....", true, false);
                new Handler().postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        // After a lock, locking stays true, so stick input remains ignored until
                        // the next unlock or mode switch.
                        if(!isLock) {
                            // On unlock the power stick moves to the throttle value in
                            // NORMAL_CMD[3] and locking is cleared. Stick input then drives the
                            // command again from that position.
                            powerChannel.setY(JoypadDroneCommand.NORMAL_CMD[3]);
                            locking = false;
                        }
                        dialog.dismiss();
                    }

                }, 2000L);


            }
        });

        mPower = findViewById(R.id.imagePower);
        mPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switchMode sets the tag to false in drone mode, so the button starts at weak.
                // valueVolume sets how far the power stick's value can move from the center 1500:
                // 300 gives 1200 to 1800, and 500 gives 1000 to 2000. Only the power stick
                // changes.
                Boolean isStrong = (Boolean) (v.getTag());
                isStrong = !isStrong;
                v.setTag(isStrong);
                if(isStrong) {
                    mPower.setBackgroundResource(R.drawable.op_strong);
                    powerChannel.valueVolume=500;
                }
                else {
                    mPower.setBackgroundResource(R.drawable.op_weak);
                    powerChannel.valueVolume=300;

                }
            }
        });

        mLogo = findViewById(R.id.imageLogo);

        switchMode();
    }

    View left;

    void switchMode() {
        // The default 0 for an unset preference falls into the tank branch. locking is cleared
        // because a new command object replaces any lock state.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int controlMode = settings.getInt(RobotActivity.CONTROL_DEVICE, 0);
        boolean isDrone = controlMode == DEVICE_DRONE;
        locking = false;
        if(isDrone) {
            mSwitch.setBackgroundResource(R.drawable.op_tank);
            mLogo.setBackgroundResource(R.drawable.ic_drone);
            mLock.setVisibility(View.VISIBLE);
            mLock.setBackgroundResource(R.drawable.op_lock);
            mLock.setTag(true);
            mPower.setVisibility(View.VISIBLE);
            mPower.setBackgroundResource(R.drawable.op_weak);
            // The drone power stick starts weak and does not auto-center, so the throttle stays
            // where it is released. The lock button shows the lock image with a true tag.
            powerChannel.valueVolume=300;
            mPower.setTag(false);
            powerChannel.setAutoCenter(false);
            command = new JoypadDroneCommand();
        }
        else {
            mSwitch.setBackgroundResource(R.drawable.op_drone);
            mLogo.setBackgroundResource(R.drawable.ic_tank);
            mLock.setVisibility(View.GONE);
            mPower.setVisibility(View.GONE);
            // Tank mode uses the wider travel and recenters both axes of the power stick on
            // release.
            powerChannel.valueVolume=500;
            powerChannel.setAutoCenter(true);
            // A new command is made on each switch, dropping values from the previous device.
            command = new JoypadTankCommand();
        }
    }

    @Override
    protected void scanBluetooth() {
        super.scanBluetooth();

        // The ConnectFragment for the current device is placed over the whole content view and
        // added to the back stack. endScan uses that back stack to tell whether the scan screen is
        // still showing.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int controlMode = settings.getInt(RobotActivity.CONTROL_DEVICE, 0);
        boolean isDrone = controlMode == DEVICE_DRONE;
        ConnectFragment connectFragment = ConnectFragment.newInstance(isDrone);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(android.R.id.content, connectFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    void setDeviceAddress() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int controlMode = settings.getInt(RobotActivity.CONTROL_DEVICE, 0);
        // The address for the current device comes from its own key and is null if never saved.
        // With any other stored mode, the previous currDeviceAddress is kept.
        currDeviceName = "Microduino";
        if(controlMode == DEVICE_TANK) {
            currDeviceAddress = settings.getString(TANK_ADDR, null);
        }
        if(controlMode == DEVICE_DRONE) {
            currDeviceAddress = settings.getString(DRONE_ADDR, null);
        }
    }

    @Override
    protected void endScan() {
        FragmentManager fragmentManager = getFragmentManager();
        // A back stack entry means the scan fragment is still on screen. It is removed and the
        // chosen address is saved for the current device before super.endScan runs. Otherwise
        // there is no fragment to close, so the connection is dropped and the sticks are dimmed.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            try {
                fragmentManager.popBackStack();
            }
            catch(IllegalStateException ex) {
            }
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            int controlMode = settings.getInt(RobotActivity.CONTROL_DEVICE, 0);
            if(controlMode == DEVICE_TANK) {
                editor.putString(TANK_ADDR, currDeviceAddress);
            }
            if(controlMode == DEVICE_DRONE) {
                editor.putString(DRONE_ADDR, currDeviceAddress);
            }
            editor.apply();
            super.endScan();
        }
        else {
            mBluetoothLeService.disconnect();
            connectStateChanged(false);
        }
    }

    @Override
    byte[] getMessage() {
        // While locking, the channels are left untouched, so compose re-encodes whatever
        // resetChannel set. Channels 0 and 1 take the direction stick's X and Y, 2 and 3 take the
        // power stick's, and 4 to 7 take the action button tags.
        if(!locking) {
            command.changeChannel(0, directionChannel.getValueX());
            command.changeChannel(1, directionChannel.getValueY());
            command.changeChannel(2, powerChannel.getValueX());
            command.changeChannel(3, powerChannel.getValueY());
            command.changeChannel(4, (Integer) (actionButton1.getTag()));
            command.changeChannel(5, (Integer) (actionButton2.getTag()));
            command.changeChannel(6, (Integer) (actionButton3.getTag()));
            command.changeChannel(7, (Integer) (actionButton4.getTag()));
        }
        return command.compose();
    }

    public void setLeftHand(boolean isLeft) {
        // Only the role aliases change here. Unlike with the setting button, auto-centering,
        // travel and icons stay with each stick as they are.
        if(isLeft) {
            powerChannel = leftChannel;
            directionChannel = rightChannel;
        }
        else {
            powerChannel = rightChannel;
            directionChannel = leftChannel;
        }
    }

    @Override
    void connectStateChanged(boolean connected) {
        if(connected) {
            // Sticks are drawn at 10% opacity while disconnected.
            mLeftStick.setAlpha(1F);
            mRightStick.setAlpha(1F);
        }
        else {
            mLeftStick.setAlpha(0.1F);
            mRightStick.setAlpha(0.1F);
        }
    }
}
