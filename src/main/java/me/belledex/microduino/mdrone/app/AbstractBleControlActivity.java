/*
 * Base activity that finds a matching BLE device, connects to it and then streams a subclass's
 * message to it on a timer. onCreate binds BluetoothLeService and registers for its broadcasts;
 * when the service connects, scanBluetooth repeats LE scans until the scan callback finds a device
 * that advertises the soft serial service and connects to it. When services are discovered,
 * EnableNotificationTask turns on notifications for the shared RX/TX characteristic, stores it and
 * calls endScan. endScan starts a timer that sends getMessage's bytes through sendMessage in
 * chunks. Subclasses supply the message and react to connection changes through the empty
 * package-private hooks.
 */
package me.belledex.microduino.mdrone.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.belledex.microduino.ble.BleAsyncTask;
import me.belledex.microduino.ble.BluetoothLeService;
import me.belledex.microduino.ble.GattUtils;
import me.belledex.microduino.ble.MyGattCharacteristic;
import me.belledex.microduino.ble.MyGattService;
import me.belledex.microduino.joypad.JoypadCommand;

public abstract class AbstractBleControlActivity extends Activity {

    private static final String TAG = AbstractBleControlActivity.class.getSimpleName();
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";

    /**
     * Intervals are in milliseconds; BLE_MSG_BUFFER_LEN is the largest chunk endScan's timer sends
     * in one write.
     */
    public static int BLE_BLOCK_SEND_INTERVAL = 5;
    public static int BLE_MSG_SEND_INTERVAL = 20;
    public static int BLE_MSG_BUFFER_LEN = 16;


    // Code to manage Service lifecycle.
    protected final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is a LocalBinder from the same process, so the cast yields the running
            // service itself.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                // If the service cannot start Bluetooth, dismissing this dialog closes the
                // activity; scanBluetooth below still runs.
                AlertDialog.Builder alert = new AlertDialog.Builder(AbstractBleControlActivity.this);
                alert.setMessage("Unable to initialize Bluetooth");
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                alert.show();
                Log.e(TAG, "Unable to initialize Bluetooth");
            }

            scanBluetooth();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Set only by the GATT broadcasts below; characteristicReady is set separately, once
     * notifications are on, and sendMessage checks that flag, not this one.
     */
    protected boolean mConnected = false;
    protected BluetoothGattCharacteristic characteristicTX;
    protected BluetoothGattCharacteristic characteristicRX;
    protected StringBuilder msgBuffer;
    protected boolean characteristicReady = false;

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.
    // This can be a result of read or notification operations.
    protected final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("me.belledex.ble.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
                connectStateChanged(mConnected);
            } else if ("me.belledex.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
                connectStateChanged(mConnected);
            } else if ("me.belledex.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Discovery alone is not enough: the device must also expose the soft serial
                // service, or nothing is ever sent.
                BluetoothGattService bleService = mBluetoothLeService.getGattService(MyGattService.SOFT_SERIAL_SERVICE);
                if (bleService == null) {
                    toastMessage(getString(R.string.without_service));

                } else {
                    new EnableNotificationTask().execute();
                }
            } else if ("me.belledex.ble.ACTION_DATA_AVAILABLE".equals(action)) {
                displayData(intent.getByteArrayExtra("return_data"));
            }
        }
    };


    Timer mControlTimer;

    public BluetoothLeService mBluetoothLeService;

    protected String currDeviceAddress;
    protected String currDeviceName;
    Timer mScanTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDeviceAddress();

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding made in onCreate and stops the scan and send timers.
        // The null service makes a tick that is already running skip its work, and the null scan
        // timer makes a late scan result skip its match.
        if (mScanTimer != null) {
            mScanTimer.cancel();
            mScanTimer = null;
        }
        if (mControlTimer != null) {
            mControlTimer.cancel();
        }
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
        super.onDestroy();
    }

    protected static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("me.belledex.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("me.belledex.ble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("me.belledex.ble.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("me.belledex.ble.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Default handling only logs incoming notification bytes as hex; subclasses can override to
     * use them.
     */
    protected void displayData(byte[] data) {
        if (data != null) {
            Log.v(TAG, "BLE Return Data : " + new JoypadCommand().byteArrayToHexString(data));
        }
    }

    protected void sendMessage(byte[] data) {
        // Writes are dropped and logged until EnableNotificationTask has stored the characteristic
        // and set characteristicReady, so early timer ticks send nothing.
        if (characteristicReady && mBluetoothLeService != null && characteristicTX != null
                && characteristicRX != null) {
            this.characteristicTX.setValue(data);
            mBluetoothLeService.writeCharacteristic(characteristicTX);
        } else {
            Log.v("sendMessage", getString(R.string.disconnected));
        }
    }

    public void toastMessage(String message){
        Toast.makeText(getApplicationContext(), message ,Toast.LENGTH_LONG).show();
    }

    protected void scanBluetooth() {
        // Any existing link is dropped first, so a rescan always starts from a disconnected
        // service.
        mBluetoothLeService.disconnect();
        // A non-null mScanTimer means a scan loop is already running, so repeat calls do not start
        // a second one.
        if (mScanTimer == null) {
            mScanTimer = new Timer();

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.stopLeScan();
                        mBluetoothLeService.startLeScan(null, mBlecallback);
                    }
                }
            };

            // Runs at once and then every 5000 ms; each tick stops the previous scan before
            // starting a new one, so one scan runs about five seconds.
            mScanTimer.schedule(task, 0, 5000);
        }
    }

    BluetoothAdapter.LeScanCallback mBlecallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            String newName  = device.getName();
            String newAddr  = device.getAddress();

            // Only devices whose advertisement lists the soft serial service UUID are considered
            // further.
            ArrayList<UUID> uuids = GattUtils.parseAdvertisementPacket(scanRecord);
            Log.v(TAG, "Name: "+ newName + ", Addr: " + newAddr + ", UUID Count:" + uuids.size() );
            boolean hasService = false;
            for (int i = 0; i < uuids.size(); i++) {
                UUID uuid = uuids.get(i);
                Log.v(TAG,uuid.toString() + "+++++++" +MyGattService.SOFT_SERIAL_SERVICE.toString() );
                if (uuid.equals(MyGattService.SOFT_SERIAL_SERVICE)) {
                    hasService = true;
                    break;
                }
            }

            // The null check drops results that arrive after a match or after onDestroy has
            // already cancelled the scan timer.
            if (hasService && mScanTimer != null) {
                String sub = "";
                // Names of eight characters or fewer leave sub empty, so they can match only by
                // address.
                if (newName != null && newName.length() > 8) {
                    sub = newName.substring(0, 7);
                }

                // Matches either the remembered address or, for a strong signal above -55 dBm, a
                // name starting "Microdu" or "mCookie"; for example rssi -60 with name
                // "Microduino" is skipped unless its address is currDeviceAddress.
                if (newAddr.equals(currDeviceAddress)
                        || (rssi > -55 && (sub.equals("Microdu") || sub.equals("mCookie")))) {
                    // Scanning stops before connecting; if connect fails the loop is not restarted
                    // here, and only reconnect starts scanning again.
                    mScanTimer.cancel();
                    mScanTimer = null;
                    mBluetoothLeService.stopLeScan();

                    if (mBluetoothLeService.connect(newAddr)) {
                        // The address is remembered only when connect succeeds, so later scans can
                        // match this device by address alone.
                        currDeviceAddress = newAddr;
                        currDeviceName = device.getName();
                    }
                }
            }
        }
    };

    /**
     * Blocks the calling thread for ms milliseconds, and an interruption just ends the wait early.
     */
    public void wait_ble(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {}
    }

    /**
     * Runs the notification setup in the background and, on the main thread, wires the
     * characteristic and starts sending.
     */
    private class EnableNotificationTask extends BleAsyncTask {
        private final int WAIT_INTERVAL = BLE_MSG_SEND_INTERVAL;

        @Override
        protected int getInterval() {
            return WAIT_INTERVAL;
        }

        /**
         * Returns "Done" also when the service is null, so onPostExecute then calls the service
         * without a failure result.
         */
        protected String doInBackground(String... values) {
            if (mBluetoothLeService != null) {
                Log.d(TAG, "EnableNotificationTask");
                boolean ret = mBluetoothLeService.enableGattCharacteristicNotification(
                        MyGattService.SOFT_SERIAL_SERVICE, MyGattCharacteristic.MD_RX_TX, true);

                if (!ret) {
                    Log.d(TAG, "MD_RX_TX : " + ret);
                    return "Failed";
                }
                waitIdle();
            }

            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            Log.v(TAG, "EnableNotificationTask onPostExecute called : , " + result);
            // TX and RX are the same MD_RX_TX characteristic; writes use no-response mode, so each
            // write does not wait for the device to acknowledge it.
            if (!result.equals("Failed")) {
                characteristicTX = mBluetoothLeService.getGattCharacteristic(
                        MyGattService.SOFT_SERIAL_SERVICE, MyGattCharacteristic.MD_RX_TX);
                characteristicTX
                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                characteristicRX = characteristicTX;

                if (characteristicRX != null) {

                    characteristicReady = true;
                    endScan();
                }
            }
        }
    }

    protected void endScan() {

        // Called once notifications are on; each call makes a new timer, and reconnect cancels the
        // current one.
        mControlTimer = new Timer();
        TimerTask taskControl = new TimerTask() {
            int offset = 0;
            byte[] msg = null;

            @Override
            public void run() {
                // A new message is fetched only after the previous one has been fully sent, so
                // getMessage must return a non-null array.
                if (msg == null) {
                    msg = getMessage();
                }

                // Splits the message into chunks of at most BLE_MSG_BUFFER_LEN bytes: a 22-byte
                // frame goes out as 16 bytes, then 6, and the third tick fetches a fresh message.
                int length = msg.length - offset;
                if(length > BLE_MSG_BUFFER_LEN)
                    length = BLE_MSG_BUFFER_LEN;

                byte[] buffer = new byte[length];
                System.arraycopy(msg, offset, buffer, 0, buffer.length);
                offset += buffer.length;

                // Resetting here means the next tick calls getMessage again instead of reading
                // past the end.
                if (msg.length == offset) {
                    msg = null;
                    offset = 0;
                }

                sendMessage(buffer);
            }
        };

        // First tick after 30 ms, then every 40 ms, so a 22-byte frame in two chunks is sent every
        // 80 ms.
        mControlTimer.schedule(taskControl, 30, 40);
    }

    /**
     * Hook for subclasses: the bytes that the control timer sends over and over.
     */
    byte[] getMessage() {
        return null;
    }

    /**
     * Hook called in onCreate before the service is bound, so a subclass can set currDeviceAddress
     * before scanning begins.
     */
    void setDeviceAddress() {

    }

    /**
     * Hook run on the main thread for each GATT connect or disconnect broadcast, after mConnected
     * is updated.
     */
    void connectStateChanged(boolean connectionState) {

    }

    /**
     * Drops the link, stops sending and restarts the scan loop; the service must not be null when
     * this is called.
     */
    void reconnect() {

        mBluetoothLeService.disconnect();

        if (mControlTimer != null) {
            mControlTimer.cancel();
            mControlTimer = null;
        }
        scanBluetooth();
    }
}
