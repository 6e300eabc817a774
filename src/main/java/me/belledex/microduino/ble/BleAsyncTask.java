package me.belledex.microduino.ble;

import android.os.AsyncTask;

/**
 * A BLE step run off the main thread; waitIdle gives the link getInterval() ms to settle.
 */
public abstract class BleAsyncTask extends AsyncTask<String, Void, String> {

    protected abstract int getInterval();

    protected void waitIdle() {
        try {
            Thread.sleep(getInterval());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
