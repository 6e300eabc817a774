/*
 * Keeps one Android BLE link for the app as a bound service: a client gets the service object
 * through LocalBinder, calls initialize to find the adapter, then scans, connects and works on the
 * open BluetoothGatt. Scan and connect do nothing, or return false, until initialize has found an
 * adapter. The GATT callback turns a connection into service discovery and turns each state
 * change, discovery result and notification into a broadcast. Notification setup and writes go
 * through the BluetoothGatt that the latest connect opened, and unbinding closes it.
 */
package me.belledex.microduino.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * Scans for, connects to and talks with one BLE device. Link events reach the bound activity as
 * the broadcasts "me.belledex.ble.ACTION_GATT_CONNECTED", "..._DISCONNECTED",
 * "..._SERVICES_DISCOVERED" and "me.belledex.ble.ACTION_DATA_AVAILABLE", the last with the
 * notified bytes as the extra "return_data".
 */
public class BluetoothLeService extends Service {

    /**
     * Log tag, used only when service discovery fails.
     */
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Standard Client Characteristic Configuration descriptor; writing it is what makes the device
     * itself start or stop sending notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set by initialize; while null, scanning and connecting refuse to start.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The single open link: connect replaces it and onUnbind closes and clears it.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Kept because the adapter stops a scan by the callback object it was started with.
     */
    private BluetoothAdapter.LeScanCallback mScanCallback;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery is started only here, so the services-discovered broadcast can only follow
            // a connected one.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent("me.belledex.ble.ACTION_GATT_CONNECTED"));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent("me.belledex.ble.ACTION_GATT_DISCONNECTED"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent("me.belledex.ble.ACTION_GATT_SERVICES_DISCOVERED"));
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent("me.belledex.ble.ACTION_DATA_AVAILABLE");
            // The changed bytes travel in the intent, so receivers need not touch the
            // characteristic.
            intent.putExtra("return_data", characteristic.getValue());
            sendBroadcast(intent);
        }
    };

    /**
     * Gives an in-process client the service object itself, so it can call these methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing frees the link's resources; the next connect opens a new one.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        return super.onUnbind(intent);
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        // With no manager the adapter field keeps its value and initialize reports on that.
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            mBluetoothAdapter = manager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    /**
     * Null uuids scan for every device. Nothing happens when initialize found no adapter.
     */
    public void startLeScan(UUID[] uuids, BluetoothAdapter.LeScanCallback callback) {
        if (mBluetoothAdapter == null) {
            return;
        }
        mScanCallback = callback;
        if (uuids == null) {
            mBluetoothAdapter.startLeScan(callback);
        } else {
            mBluetoothAdapter.startLeScan(uuids, callback);
        }
    }

    /**
     * Stops the scan that startLeScan started last.
     */
    public void stopLeScan() {
        if (mScanCallback != null) {
            mBluetoothAdapter.stopLeScan(mScanCallback);
        }
    }

    /**
     * False for no adapter or a malformed address; true means only that the request was made, and
     * the outcome arrives later as a connected or disconnected broadcast.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        if (mBluetoothGatt != null) {
            // Closes any earlier link first, so only one BluetoothGatt is ever open from here.
            mBluetoothGatt.close();
        }
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Keeps the BluetoothGatt object, so services can still be looked up; the disconnected
            // broadcast follows from the callback.
            mBluetoothGatt.disconnect();
        }
    }

    public BluetoothGattService getGattService(UUID service) {
        // Null before any connect, and also when discovery has not found the service.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getService(service);
    }

    public BluetoothGattCharacteristic getGattCharacteristic(UUID service, UUID characteristic) {
        BluetoothGattService gattService = getGattService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    /**
     * Turns notifications on or off locally and in the device's client configuration descriptor.
     */
    public boolean enableGattCharacteristicNotification(UUID service, UUID characteristic, boolean enable) {
        BluetoothGattCharacteristic gattCharacteristic = getGattCharacteristic(service, characteristic);
        // Local enabling comes first; if the characteristic is missing or the stack refuses, the
        // descriptor is left untouched.
        if (gattCharacteristic == null || !mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // True only if the descriptor write was queued; its completion is not awaited here.
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Sends whatever value the caller has already set on the characteristic.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }
}
