/*
 * Builds the little-endian CRC-16 values sent with erase and write commands, and decodes hex text
 * into bytes.
 */
package com.fenriro.b55.dfu;

class DFUUtils {

    //Used 16 POLY
    public static byte[] getCRCForTx(byte[] blockStartAddress, byte[] line) {
        byte[] bufferToTx = new byte[blockStartAddress.length + line.length];

        // Both CRC helpers write a command byte into byte 0 of the array passed in, so after
        // parsing, a block's stored address holds 0x10 in that byte.
        blockStartAddress[0] = 0x10;
        System.arraycopy(blockStartAddress, 0, bufferToTx, 0, blockStartAddress.length);
        System.arraycopy(line, 0, bufferToTx, blockStartAddress.length, line.length);

        return getCRCFor(bufferToTx, DFUConstants.CRC_SIZE_TX);
    }

    public static byte[] getCRCForEraseSegment(byte[] rawSegement) {
        rawSegement[0] = 0X12;
        return getCRCFor(rawSegement, DFUConstants.CRC_SIZE_ERASE);
    }

    private static byte[] getCRCFor(byte[] src, int size) {
        int crc = getCRC16(src, size);
        byte[] crcArray = new byte[2];

        // Low byte first.
        crcArray[0] = (byte) (crc & 0xFF);
        crcArray[1] = (byte) ((crc >> 8) & 0xFF);

        return crcArray;
    }

    private static int getCRC16(byte[] src, int size) {
        // Byte-wise CRC-16 update for polynomial 0x1021, starting from 0xFFFF; the mask after sum
        // >> 8 keeps only the high byte despite sign extension of the short.
        short sum = -1;

        for (int i = 0; i < size; i++) {
            int q;
            int b = src[i] & 0xFF; // unsigned value -> '& 0xFF'

            q = (sum >> 8 ^ b) & 0xFF;
            q ^= q >> 4;

            sum = (short) ((sum << 8) ^ (q << 12) ^ (q << 5) ^ q);
        }
        return sum;
    }

    public static byte[] convertHexStringToByteArray(String s, boolean reorder) {
        // An odd length gets a leading zero, and reorder reverses the byte order: "ABC" becomes
        // 0x0A,0xBC, or 0xBC,0x0A with reorder.
        if (s.length() % 2 != 0) s = "0" + s;
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            final int index = (reorder) ? (len / 2 - 1) - (i / 2) : i / 2;
            data[index] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
                    .digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
