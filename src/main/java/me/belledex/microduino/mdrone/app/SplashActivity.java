/*
 * Shows the splash screen, makes sure Bluetooth is on, and after a 2 s delay either opens
 * RobotActivity or, on first run, shows two device choices. The choice is stored under
 * RobotActivity.CONTROL_DEVICE in RobotActivity.PREFS_NAME, the same preference RobotActivity
 * reads to pick tank or drone mode. Delayed steps are posted to mHandler, which onPause clears and
 * onResume posts again.
 */
package me.belledex.microduino.mdrone.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

/**
 * 闪屏Activity
 */
public class SplashActivity extends Activity {


    private View mEnableBLEInfo;
    /**
     * A single handler is used so onPause can remove every pending splash step at once.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mEnableBLEInfo = findViewById(R.id.textInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean enableBle = true;
        // Without an adapter the device has no Bluetooth, so the info text stays and no controller
        // starts. An adapter that is off is asked to enable without waiting for it; enableBle
        // stays true and the controller still starts.
        if (bluetoothAdapter == null) {
            enableBle = false;
        } else if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        if(enableBle) {
            mEnableBLEInfo.setVisibility(View.GONE);
            startController();
        }
        else {
            mEnableBLEInfo.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onPause() {
        // The pending splash step is dropped and onResume posts it again, so Back or a rotation
        // during the splash opens nothing after exit or twice.
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * 选择启动哪个控制界面
     */
    private void startController() {
        final SharedPreferences settings = getSharedPreferences(RobotActivity.PREFS_NAME, MODE_PRIVATE);
        // The default -1 marks a first run, since stored devices are 1 or 2.
        int dev = settings.getInt(RobotActivity.CONTROL_DEVICE, -1);

        final View vLeft = findViewById(R.id.imageLeft);
        final View vRight = findViewById(R.id.imageRight);
        final View vLogo = findViewById(R.id.imageLogo);
        final View vLink = findViewById(R.id.imageLink);
        final View vCenter = findViewById(R.id.lineCenter);

        if(dev < 0) {

            // After the delay the logo is swapped for the two choices. The tag on each tells
            // mListener which device it stands for: true for tank on the left, false for drone on
            // the right.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    vLogo.setVisibility(View.GONE);
                    vLink.setVisibility(View.GONE);

                    vLeft.setVisibility(View.VISIBLE);
                    vLeft.setOnClickListener(mListener);
                    vLeft.setTag(true);

                    vRight.setVisibility(View.VISIBLE);
                    vRight.setOnClickListener(mListener);
                    vRight.setTag(false);

                    vCenter.setVisibility(View.VISIBLE);
                }

            }, 2000L);
        }
        else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // finish removes the splash, so Back from the controller does not return here.
                    Intent mainIntent = new Intent(SplashActivity.this,RobotActivity.class);
                    SplashActivity.this.startActivity(mainIntent);
                    SplashActivity.this.finish();
                }
            }, 2000);
        }
    }

    /**
     * 控制器选择的监听器,根据用户选择的控制器类型，进入不同的操控界面
     */
    View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tag true means tank. The choice is saved before RobotActivity starts so its
            // switchMode reads it.
            Boolean isTank = (Boolean)(v.getTag());
            SharedPreferences settings = getSharedPreferences(RobotActivity.PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            if(isTank) {
                editor.putInt(RobotActivity.CONTROL_DEVICE, RobotActivity.DEVICE_TANK);
            }
            else {
                editor.putInt(RobotActivity.CONTROL_DEVICE, RobotActivity.DEVICE_DRONE);
            }
            editor.apply();

            Intent mainIntent = new Intent(SplashActivity.this,RobotActivity.class);
            SplashActivity.this.startActivity(mainIntent);
            SplashActivity.this.finish();
        }
    };
}
