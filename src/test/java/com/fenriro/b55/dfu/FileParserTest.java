/*
 * Builds TI-TXT firmware text in memory and checks how FileParser splits it into DFUBlocks and how
 * ServiceWriter frames the erase and block commands with their CRCs. The block contents come from
 * data(seed), so a test can compare any parsed line with a slice of that array.
 */
package com.fenriro.b55.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenriro.b55.bluetooth.ServiceWriter;

import org.junit.Test;

import java.util.Arrays;

public class FileParserTest {

    /** Byte i of line l of a block: (seed + 16 l + i) & 0xFF. */
    static byte[] data(int seed) {
        // 256 bytes, 16 lines of 16; the byte cast wraps values above 255.
        byte[] b = new byte[256];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (seed + i);
        }
        return b;
    }

    /** A TI-TXT block: "@address", then 16 lines of 16 bytes in hex, separated by spaces. */
    static String block(String address, int seed) {
        StringBuilder s = new StringBuilder("@" + address + "\n");
        byte[] b = data(seed);
        for (int i = 0; i < b.length; i++) {
            // The 16th byte of each line ends it with a newline; other bytes are followed by a
            // space.
            s.append(String.format("%02X", b[i] & 0xFF)).append(i % 16 == 15 ? "\n" : " ");
        }
        return s.toString();
    }

    /** As FileDownloader hands the file over: spaces taken out. */
    private static FileParser parser(String text) {
        return new FileParser(new StringBuffer(text.replaceAll(" ", "")));
    }

    private static byte[] addressOf(DFUBlock block) {
        // Skips the first byte of the address array and keeps the three address bytes.
        return Arrays.copyOfRange(block.getAddress(), 1, 4);
    }

    @Test
    public void blocksComeInPairsWithLittleEndianAddresses() {
        // Three blocks and the end mark q; the third address needs five hex digits.
        FileParser parser = parser(block("8000", 0) + block("8100", 1) + block("10200", 2) + "q\n");

        assertTrue(parser.hasNextBlock());
        DFUBlocks first = parser.nextBlocks();
        assertEquals(2, first.size());
        // 0x8000 comes low byte first as 00 80 00, and 0x10200 below as 00 02 01.
        assertArrayEquals(new byte[] {0x00, (byte) 0x80, 0x00}, addressOf(first.getBlock(0)));
        assertArrayEquals(new byte[] {0x00, (byte) 0x81, 0x00}, addressOf(first.getBlock(1)));
        assertArrayEquals(Arrays.copyOfRange(data(1), 240, 256), first.getBlock(1).getLine(15));

        assertTrue(parser.hasNextBlock());
        DFUBlocks last = parser.nextBlocks();
        // The third block is left alone in the last pair, so slot 1 is null.
        assertEquals(1, last.size());
        assertNull(last.getBlock(1));
        assertArrayEquals(new byte[] {0x00, 0x02, 0x01}, addressOf(last.getBlock(0)));
        assertArrayEquals(Arrays.copyOfRange(data(2), 0, 16), last.getBlock(0).getLine(0));
        assertFalse("the end mark is no block", parser.hasNextBlock());
    }

    @Test
    public void eraseAndBlockCommandsCarryCcittCrcs() {
        // CRC-16/CCITT (0x1021, from 0xFFFF), low byte first: of [12, 00 80 00] for the erase and of
        // [10, 00 80 00] + the 256 data bytes for the block.
        DFUBlock block = parser(block("8000", 0)).nextBlocks().getBlock(0);
        // Each command is the command byte, the three address bytes, then the two CRC bytes.
        assertArrayEquals(new byte[] {0x02, 0x00, (byte) 0x80, 0x00, (byte) 0x97, 0x69},
                ServiceWriter.getDataForDFUCommand(0x02, block.getAddress(), block.getCrcAddress()));
        assertArrayEquals(new byte[] {0x03, 0x00, (byte) 0x80, 0x00, 0x49, 0x4A},
                ServiceWriter.getDataForDFUCommand(0x03, block.getAddress(), block.getCrcBlock()));
    }
}
