/*
 * Computes an 8-bit table-driven CRC; computeCRC8 packs a ten-hex-digit address and a number into
 * six bytes and returns their CRC as two uppercase hex digits.
 */
package com.elvitec.enduro;

public class CRC8Util {
    /**
     * Entry i is the CRC of the single byte i from a zero start, shifting right with the reflected
     * polynomial 0x8C.
     */
    public static byte[] dscrc_table = new byte[256];
    static {
        for (int i = 0; i < 256; i++) {
            int in = i;
            int out = 0;
            for (int j = 0; j < 8; j++) {
                if (((in ^ out) & 1) == 1) {
                    out = ((out ^ 0x18) >> 1) | 0x80;
                } else {
                    out = out >> 1;
                }
                in = in >> 1;
            }
            dscrc_table[i] = (byte) out;
        }
    }
    public static String computeCRC8(String address, int number) {

        // address needs at least ten hex characters, else substring or parseInt throws; only the
        // low 8 bits of number are kept.
        byte[] addressBytes = {
                (byte)Integer.parseInt(address.substring(0, 2), 16),
                (byte)Integer.parseInt(address.substring(2, 4), 16),
                (byte)Integer.parseInt(address.substring(4, 6), 16),
                (byte)Integer.parseInt(address.substring(6, 8), 16),
                (byte)Integer.parseInt(address.substring(8, 10), 16),
                (byte)number
        };
        String crc8 = Integer.toHexString(compute(addressBytes));
        // toHexString drops a leading zero, so a CRC of 0x05 is padded to "05".
        if(crc8.length() == 1)
            crc8 = "0"+crc8;
        return crc8.toUpperCase();
    }

    /**
     * compute crc8
     *
     * @param rid unsigned
     */
    public static int compute(byte[] rid) {
        return compute(rid, 0, rid.length, 0);
    }

    /**
     * compute crc8
     *
     * @param rid   unsigned
     */
    public static int compute(byte[] rid, int off, int dlen, int start) {
        int crc = start;
        for (int idx = 0; idx < dlen; idx++) {
            // Table entries are signed bytes, so crc can go negative; the & 0xFF masks keep both
            // the index and the result in 0..255.
            crc = dscrc_table[(int) ((crc ^ rid[idx + off]) & 0xFF)];
        }
        return crc & 0xff;
    }
}
