/*
 * Walks the downloaded firmware text with a character cursor. Each address line, together with the
 * sixteen data lines after it, becomes a DFUBlock with its address and CRCs. Callers check
 * hasNextBlock, then call nextBlocks to get up to two blocks at a time. Comparing getProgression
 * with getTotalSize gives progress.
 */
package com.fenriro.b55.dfu;

class FileParser {

    private final StringBuffer firmware;
    private int cursorPosition = 0;

    public FileParser(StringBuffer firmware) {
        this.firmware = firmware;
    }

    public boolean hasNextBlock() {
        // True only while more than 16 × 33 = 528 characters remain past the cursor.
        return cursorPosition + (DFUConstants.BLOCK_SIZE * DFUConstants.LINE_LENGTH) < firmware.length();
    }

    public DFUBlocks nextBlocks() {
        DFUBlocks blocks = new DFUBlocks();
        for (int blockIndex = 0; blockIndex < DFUConstants.BLOCK_QTY; blockIndex++) {
            if (hasNextBlock()) {
                DFUBlock block = new DFUBlock();
                int init = cursorPosition + 1; //skip the first character of the address line

                String segmentStartAddress = firmware.substring(init, getLinedEndIndex());
                cursorPosition = getLinedEndIndex() + 1;

                // The bytes are reversed so the lowest comes first: "C400" gives 0x00,0xC4, which
                // is stored in bytes 1 and 2. Byte 0 is left for the command byte, so at most
                // three address bytes fit.
                byte[] addressBytes = DFUUtils.convertHexStringToByteArray(segmentStartAddress, true);
                byte[] newBytes = new byte[4];
                System.arraycopy(addressBytes, 0, newBytes, 1, addressBytes.length);
                block.setAddress(newBytes);

                block.setCrcAddress(DFUUtils.getCRCForEraseSegment(block.getAddress()));
                byte[] addressAndLines = new byte[DFUConstants.LINE_SIZE * DFUConstants.BLOCK_SIZE];

                //16 line
                for (int lineIndex = 0; lineIndex < DFUConstants.BLOCK_SIZE; lineIndex++) {
                    String line = firmware.substring(cursorPosition, getLinedEndIndex());
                    byte[] bytesReaded = DFUUtils.convertHexStringToByteArray(line, false);
                    block.setLine(lineIndex, bytesReaded);

                    System.arraycopy(bytesReaded, 0, addressAndLines, lineIndex * DFUConstants.LINE_SIZE, bytesReaded.length);
                    // Steps exactly 33 characters, so each data line must hold 32 hex digits.
                    cursorPosition += DFUConstants.LINE_LENGTH;
                }
                block.setCrcBlock(DFUUtils.getCRCForTx(block.getAddress(), addressAndLines));
                blocks.setBlock(blockIndex, block);
            }
        }
        return blocks;
    }

    public int getProgression() {
        return cursorPosition;
    }

    public int getTotalSize() {
        return firmware.length();
    }

    private int getLinedEndIndex() {
        return firmware.indexOf("\n", cursorPosition);
    }
}
