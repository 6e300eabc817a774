/*
 * Keeps eight channel values and packs them into a 22-byte MultiWii request frame with an XOR
 * checksum. Callers set channels through resetChannel or changeChannel and then call compose to
 * get the bytes to send. The channel array is static, so every instance reads and writes the same
 * values.
 */
package me.belledex.microduino.joypad;

/**
 * Holds the eight-channel state and builds the frame that the robot reads from it.
 */
public class JoypadCommand {

    private static final String TAG = JoypadCommand.class.getSimpleName();

    public static final byte CHANNEL_COUNT = 8;
    public static final byte CHANNEL_LEN = 16;

    /**
     * The MultiWii serial protocol's MSP_SET_RAW_RC request, which carries the channels.
     */
    private static final byte MSP_SET_RAW_RC = (byte) 200;

    /**
     * Static and public, so this one array is what compose reads for every instance and what other
     * code may change directly; index 0 is channel 1.
     */
    public static short channel[]={1500,1500,1500,1500,1000,1000,1000,1000};
    //                               1,   2,   3,   4,   5,   6,   7,   8

    public static int ACTION_IDLE= 1000;
    public static int ACTION_ACT = 2000;


    /**
     * "$M<", CHANNEL_LEN, MSP_SET_RAW_RC, the channels as little-endian 16-bit values, then the
     * checksum: 22 bytes.
     */
    public synchronized byte[] compose(){
        byte[] data = new byte[CHANNEL_LEN];
        for (int i = 0; i < CHANNEL_COUNT; i++) {
            // Each 16-bit value goes in low byte first, so 1500 (0x05DC) is written as 0xDC then
            // 0x05.
            data[2 * i] = (byte) channel[i];
            data[2 * i + 1] = (byte) (channel[i] >> 8);
        }
        // Three header bytes, length, command, sixteen data bytes and one checksum byte: 3 + 1 + 1
        // + 16 + 1 = 22.
        byte[] frame = new byte[CHANNEL_LEN + 6];
        frame[0] = '$';
        frame[1] = 'M';
        frame[2] = '<';
        frame[3] = CHANNEL_LEN;
        frame[4] = MSP_SET_RAW_RC;
        System.arraycopy(data, 0, frame, 5, CHANNEL_LEN);
        frame[CHANNEL_LEN + 5] = getChecksum(CHANNEL_LEN, MSP_SET_RAW_RC, data);
        return frame;
    }

    protected byte getChecksum(byte length, byte cmd, byte[] mydata){
        int i;
        byte checksum = 0;
        // XORs the length, the command and the first length bytes of mydata, so mydata must hold
        // at least length bytes.
        checksum ^= (length & 0xFF);
        checksum ^= (cmd & 0xFF);
        for (i = 0; i < length; i++) {
            checksum ^= (mydata[i] & 0xFF);
        }
        return checksum;
    }
    /**
     * Copies only the first eight entries of cmd, so a shorter array throws and extra entries are
     * ignored.
     */
    public synchronized void resetChannel(short[] cmd){
        for(int i = 0 ; i<CHANNEL_COUNT ; i++)
            channel[i]= cmd[i];
    }

    public synchronized void changeChannel(int ch , int value){
        channel[ch] = (short)value;
    }

    public String byteArrayToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

}
