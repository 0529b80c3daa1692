// Stand-in for Packet of the vendor's IOTC SDK, which no registry serves: only the call WanStreamHelper makes.
package com.tutk.IOTC;

public class Packet {

    /** The int's 4 bytes, least significant first. */
    public static byte[] intToByteArray_Little(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
