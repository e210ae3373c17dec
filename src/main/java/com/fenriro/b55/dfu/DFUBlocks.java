/*
 * Carries the one or two blocks read in each parser step; a slot stays null when the firmware text
 * ran out before it was filled.
 */
package com.fenriro.b55.dfu;

public class DFUBlocks {

    public static final int FIRST_BLOCK = 0;
    public static final int SECOND_BLOCK = 1;
    private DFUBlock[] blocks;

    public DFUBlocks() {
        blocks = new DFUBlock[DFUConstants.BLOCK_QTY];
    }

    public DFUBlock getBlock(int block) {
        return blocks[block];
    }

    public void setBlock(int block, DFUBlock value) {
        blocks[block] = value;
    }

    /**
     * Counts the filled slots, so the result is 0, 1 or 2.
     */
    public int size() {
        int size = 0;
        if (blocks[FIRST_BLOCK] != null) {
            size++;
        }
        if (blocks[SECOND_BLOCK] != null) {
            size++;
        }
        return size;
    }
}
