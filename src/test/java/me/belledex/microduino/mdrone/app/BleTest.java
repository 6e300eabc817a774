/*
 * Runs the whole app on Robolectric's Bluetooth shadows and plays the robot's part. Each test
 * opens the joypad through AppDriver.openRobot, fakes advertisements by calling the app's one
 * registered scan callback, then acts as the GATT server through the shadow gatt: it adds
 * services, allows notifications, raises connection and disconnection, and injects characteristic
 * changes. The assertions read the gatt objects each device records, stick alpha, saved
 * preferences, toasts, dialogs and log tags. link is the shared setup that brings a test to the
 * point where the activity reports characteristicReady. The last test calls
 * GattUtils.parseAdvertisementPacket on its own, without the app.
 */
package me.belledex.microduino.mdrone.app;

import static me.belledex.microduino.mdrone.app.AppDriver.openRobot;
import static me.belledex.microduino.mdrone.app.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import me.belledex.microduino.ble.GattUtils;
import me.belledex.microduino.ble.MyGattCharacteristic;
import me.belledex.microduino.ble.MyGattService;

/**
 * Plays the robot with Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BleTest {

    /**
     * Address of the robot the tests link to; other tests change the last byte to get distinct
     * devices.
     */
    private static final String ADDRESS = "00:11:22:33:AA:BB";

    /** Flags, then the soft serial service in a complete list of 16-bit UUIDs. */
    private static final byte[] SERIAL_AD = {2, 0x01, 0x06, 3, 0x03, (byte) 0xF0, (byte) 0xFF};
    /**
     * Same layout as SERIAL_AD, but its 16-bit list holds a different UUID, so no soft serial
     * service is found in it.
     */
    private static final byte[] OTHER_AD = {2, 0x01, 0x06, 3, 0x03, 0x0F, 0x18};

    /**
     * Robolectric's adapter, which the app also scans with; its list of scan callbacks shows
     * whether the app is scanning.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * The name is set on the shadow so the scan result carries it; null gives an unnamed device.
     */
    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Saves the key the app reads, as if an earlier drone session had linked this address.
     */
    private static void rememberDrone(String address) {
        RuntimeEnvironment.getApplication().getSharedPreferences(RobotActivity.PREFS_NAME, 0).edit()
                .putString("DroneAddress", address).commit();
    }

    /** Advertises once the app scans. */
    private void advertise(BluetoothDevice device, int rssi, byte[] record) throws InterruptedException {
        // waitFor fails the test after five seconds, so each advertise also asserts that exactly
        // one scan is still running.
        waitFor(() -> shadowOf(adapter).getLeScanCallbacks().size() == 1);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, rssi, record);
    }

    /**
     * Builds what the robot exposes; without the 2902 descriptor
     * enableGattCharacteristicNotification would return false.
     */
    private static BluetoothGattService serialService() {
        BluetoothGattService service = new BluetoothGattService(MyGattService.SOFT_SERIAL_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rxTx = new BluetoothGattCharacteristic(MyGattCharacteristic.MD_RX_TX,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        rxTx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rxTx);
        return service;
    }

    /** Scans, connects and exposes the soft serial service, until the joypad frames flow. */
    private BluetoothGatt link(RobotActivity robot) throws InterruptedException {
        BluetoothDevice device = device(ADDRESS, "Microduino");
        advertise(device, -40, SERIAL_AD);
        // The shadow records every connectGatt on a device; the first entry is the link the app
        // opened.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = serialService();
        shadowOf(gatt).addDiscoverableService(service);
        // Lets the shadow accept the app's notification request on MD_RX_TX.
        shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(MyGattCharacteristic.MD_RX_TX));
        // The connection starts the chain connected broadcast, discovery, services broadcast,
        // which the activity answers by setting characteristicReady.
        shadowOf(gatt).notifyConnection(ADDRESS);
        waitFor(() -> robot.characteristicReady);
        return gatt;
    }

    @Test
    public void aRobotWithTheSerialServiceIsTakenAndConnected() throws InterruptedException {
        RobotActivity robot = openRobot(RobotActivity.DEVICE_TANK);
        ImageView picture = robot.findViewById(R.id.imageRobot);
        assertEquals(R.drawable.conn_tank, shadowOf(picture.getDrawable()).getCreatedFromResId());

        BluetoothDevice other = device("00:11:22:33:AA:CC", "Microduino");
        // Right name and signal but no soft serial UUID, so the test expects no connection.
        advertise(other, -40, OTHER_AD);
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());

        BluetoothDevice robotDevice = device(ADDRESS, "Microduino");
        advertise(robotDevice, -40, SERIAL_AD);
        assertEquals(1, shadowOf(robotDevice).getBluetoothGatts().size());
        // Once the robot is taken, the scan must have stopped.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aScanResultAfterARotationIsDropped() throws InterruptedException {
        RobotActivity robot = openRobot(RobotActivity.DEVICE_TANK);
        waitFor(() -> shadowOf(adapter).getLeScanCallbacks().size() == 1);
        // Keeps the first activity's callback so it can be fired after that activity is gone.
        BluetoothAdapter.LeScanCallback late = shadowOf(adapter).getSingleLeScanCallback();
        robot.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        BluetoothDevice device = device(ADDRESS, "Microduino");
        // A result reaching the old callback after the rotation must not open a link.
        late.onLeScan(device, -40, SERIAL_AD);
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void theScanTakesTheRememberedAddressOrANearNamedRobot() throws InterruptedException {
        // With a drone address remembered, this test expects the three devices below to be refused
        // and the remembered one taken.
        rememberDrone(ADDRESS);
        RobotActivity robot = openRobot(RobotActivity.DEVICE_DRONE);
        BluetoothDevice[] refused = {
            device("00:11:22:33:AA:01", "Microduino"),
            device("00:11:22:33:AA:02", "Microdu"),
            device("00:11:22:33:AA:03", "Robot-BLE-1"),
        };
        // Full name but a -55 signal.
        advertise(refused[0], -55, SERIAL_AD);
        // Only part of the name.
        advertise(refused[1], -40, SERIAL_AD);
        // A different name.
        advertise(refused[2], -40, SERIAL_AD);
        for (BluetoothDevice device : refused) {
            assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
        }
        BluetoothDevice remembered = device(ADDRESS, null);
        // Taken at -90 and without a name, because the address matches.
        advertise(remembered, -90, SERIAL_AD);
        assertEquals(1, shadowOf(remembered).getBluetoothGatts().size());
    }

    @Test
    public void servicesFoundEnableNotificationsAndFramesFollowInChunks() throws InterruptedException {
        RobotActivity robot = openRobot(RobotActivity.DEVICE_DRONE);
        BluetoothGatt gatt = link(robot);

        // Full alpha marks the sticks as live once linked.
        assertEquals(1F, robot.findViewById(R.id.imageStickLeft).getAlpha(), 0F);
        assertEquals(0, robot.getFragmentManager().getBackStackEntryCount());
        // A drone link saves its address for the next launch.
        assertEquals(ADDRESS, robot.getSharedPreferences(RobotActivity.PREFS_NAME, 0).getString("DroneAddress", null));
        BluetoothGattCharacteristic rxTx = gatt.getService(MyGattService.SOFT_SERIAL_SERVICE)
                .getCharacteristic(MyGattCharacteristic.MD_RX_TX);
        // The app wrote the enable value into the device's configuration descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                rxTx.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")).getValue());

        byte[] frame = robot.getMessage();
        // The 22-byte frame is expected as a 16-byte write followed by a 6-byte write.
        byte[] head = Arrays.copyOfRange(frame, 0, 16);
        byte[] tail = Arrays.copyOfRange(frame, 16, 22);
        // The shadow shows only the latest write, so each poll records which piece it saw until
        // both have appeared.
        boolean[] seen = new boolean[2];
        waitFor(() -> {
            byte[] written = shadowOf(gatt).getLatestWrittenBytes();
            seen[0] |= Arrays.equals(head, written);
            seen[1] |= Arrays.equals(tail, written);
            return seen[0] && seen[1];
        });

        // A rotation destroys this joypad, and its frames stop.
        robot.recreate();
        // Idling runs the destroy; the first sleep lets a send already in flight log, which the
        // clear then removes, so the 200 ms window sees only sends made after the rotation.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        ShadowLog.clear();
        Thread.sleep(200);
        assertTrue(ShadowLog.getLogsForTag("sendMessage").isEmpty());
    }

    @Test
    public void aServiceThatCannotStartShowsItsErrorAndClosesTheJoypad() {
        // The flag is set after the splash but before the service is set up, so it is in force
        // when the joypad initializes Bluetooth.
        RobotActivity robot = openRobot(RobotActivity.DEVICE_TANK, () -> ShadowBluetoothAdapter.setIsBluetoothSupported(false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to initialize Bluetooth", shadowOf(dialog).getMessage());
        // Dismissing the error dialog must finish the joypad.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(robot.isFinishing());
    }

    @Test
    public void servicesWithoutTheSerialServiceGiveAToast() throws InterruptedException {
        RobotActivity robot = openRobot(RobotActivity.DEVICE_TANK);
        BluetoothDevice device = device(ADDRESS, "Microduino");
        advertise(device, -40, SERIAL_AD);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The only service offered is not the soft serial one.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).notifyConnection(ADDRESS);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(robot.getString(R.string.without_service), ShadowToast.getTextOfLatestToast());
        // Without the service the joypad never reports a usable characteristic.
        assertFalse(robot.characteristicReady);
    }

    @Test
    public void aLostLinkDimsTheSticks() throws InterruptedException {
        RobotActivity robot = openRobot(RobotActivity.DEVICE_TANK);
        BluetoothGatt gatt = link(robot);
        // A disconnection dims both sticks to 0.1; the test waits on the right stick, then checks
        // the left.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        waitFor(() -> robot.findViewById(R.id.imageStickRight).getAlpha() < 1F);
        assertEquals(0.1F, robot.findViewById(R.id.imageStickLeft).getAlpha(), 0F);
    }

    @Test
    public void dataFromTheRobotIsLoggedAsHex() throws InterruptedException {
        RobotActivity robot = openRobot(RobotActivity.DEVICE_TANK);
        BluetoothGatt gatt = link(robot);
        BluetoothGattCharacteristic rxTx = gatt.getService(MyGattService.SOFT_SERIAL_SERVICE)
                .getCharacteristic(MyGattCharacteristic.MD_RX_TX);
        rxTx.setValue(new byte[] {0x01, (byte) 0xAB});
        // Calls the app's own GATT callback as a notification would, with the bytes set just
        // above.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rxTx);
        // 0x01, 0xAB must appear as lowercase hex "01ab" under the activity's log tag.
        waitFor(() -> ShadowLog.getLogsForTag("AbstractBleControlActivity").stream()
                .anyMatch(log -> log.msg.equals("BLE Return Data : 01ab")));
    }

    @Test
    public void switchingTheDeviceFlipsTheTypeAndScansAgain() throws InterruptedException {
        // The remembered drone address differs from ADDRESS, so switching can be told apart from
        // keeping the current link.
        rememberDrone("00:11:22:33:AA:DD");
        RobotActivity robot = openRobot(RobotActivity.DEVICE_TANK);
        BluetoothGatt gatt = link(robot);

        robot.findViewById(R.id.imageSwitch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RobotActivity.DEVICE_DRONE, robot.getSharedPreferences(RobotActivity.PREFS_NAME, 0)
                .getInt(RobotActivity.CONTROL_DEVICE, 0));
        assertEquals(View.VISIBLE, robot.findViewById(R.id.imageLock).getVisibility());
        // After the switch the current address is the remembered drone one, the old link is down
        // and the sticks are dimmed.
        assertEquals("00:11:22:33:AA:DD", robot.currDeviceAddress);
        assertEquals(0.1F, robot.findViewById(R.id.imageStickLeft).getAlpha(), 0F);
        assertFalse(shadowOf(gatt).isConnected());
        ImageView picture = robot.findViewById(R.id.imageRobot);
        assertEquals(R.drawable.conn_drone, shadowOf(picture.getDrawable()).getCreatedFromResId());
        // Switching starts a new scan.
        waitFor(() -> shadowOf(adapter).getLeScanCallbacks().size() == 1);
    }

    @Test
    public void advertisementsAreParsedWithinTheirRecord() {
        UUID serial = MyGattService.SOFT_SERIAL_SERVICE;
        UUID custom = UUID.fromString("00112233-4455-6677-8899-aabbccddeeff");
        // Flags, then a 16-bit list (type 0x02) holding 0xFFF0, then a 128-bit list of 16
        // little-endian bytes, then a zero length that stops the walk before the trailing bytes.
        byte[] both = {2, 0x01, 0x06, 3, 0x02, (byte) 0xF0, (byte) 0xFF, 17, 0x07,
            (byte) 0xFF, (byte) 0xEE, (byte) 0xDD, (byte) 0xCC, (byte) 0xBB, (byte) 0xAA, (byte) 0x99, (byte) 0x88,
            0x77, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00, 0, 0x03, 0x0F, 0x18};
        // 0xFFF0 on the base UUID gives SOFT_SERIAL_SERVICE, and the reversed 16 bytes give
        // custom.
        assertEquals(List.of(serial, custom), GattUtils.parseAdvertisementPacket(both));
        // Flags and a name entry carry no service lists, so the result is empty.
        assertEquals(List.of(), GattUtils.parseAdvertisementPacket(new byte[] {2, 0x01, 0x06, 5, 0x09, 'a', 'b'}));
        // Length 5 runs past the 5-byte record: the end clamps to 5, F0 FF are read at offsets 2
        // and 3, and at offset 4 no further pair fits, so the stray 0x0F is dropped.
        assertEquals(List.of(serial), GattUtils.parseAdvertisementPacket(new byte[] {5, 0x03, (byte) 0xF0, (byte) 0xFF, 0x0F}));
    }
}
