package me.belledex.microduino.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.UUID;

public class GattUtils {

    /**
     * Collects the service UUIDs of the 16-bit (types 0x02, 0x03) and 128-bit (0x06, 0x07) lists
     * of an advertisement's length-type-data structures. A zero length or the end of the record
     * ends the walk.
     */
    public static ArrayList<UUID> parseAdvertisementPacket(byte[] scanRecord) {
        ArrayList<UUID> uuids = new ArrayList<UUID>();
        int offset = 0;
        while (offset < scanRecord.length) {
            int length = scanRecord[offset] & 0xFF;
            if (length == 0) {
                break;
            }
            int end = Math.min(offset + 1 + length, scanRecord.length);
            int type = offset + 1 < end ? scanRecord[offset + 1] & 0xFF : 0;
            int i = offset + 2;
            if (type == 0x02 || type == 0x03) {
                for (; i + 2 <= end; i += 2) {
                    long uuid16 = (scanRecord[i] & 0xFF) | ((scanRecord[i + 1] & 0xFF) << 8);
                    // Expanded on the Bluetooth base UUID 00000000-0000-1000-8000-00805f9b34fb.
                    uuids.add(new UUID((uuid16 << 32) | 0x1000L, 0x800000805F9B34FBL));
                }
            } else if (type == 0x06 || type == 0x07) {
                for (; i + 16 <= end; i += 16) {
                    ByteBuffer buffer = ByteBuffer.wrap(scanRecord, i, 16).order(ByteOrder.LITTLE_ENDIAN);
                    long lsb = buffer.getLong();
                    uuids.add(new UUID(buffer.getLong(), lsb));
                }
            }
            offset = end;
        }
        return uuids;
    }
}
