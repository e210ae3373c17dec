/*
 * Holds one parsed firmware block. It has a 4-byte address, sixteen data lines of up to sixteen
 * bytes each, and two 2-byte CRCs: one over the address alone and one over the address plus the
 * lines.
 */
package com.fenriro.b55.dfu;

public class DFUBlock {

    /**
     * The array is preallocated as 16 by 16, but setLine replaces each row with whatever array the
     * parser decoded.
     */
    private final byte[][] lines;
    private byte[] crcAddress;
    private byte[] crcBlock;
    private byte[] address;

    public DFUBlock() {
        lines = new byte[DFUConstants.BLOCK_SIZE][DFUConstants.LINE_SIZE];
    }

    public byte[] getLine(int line) {
        return lines[line];
    }

    public void setLine(int line, byte[] value) {
        lines[line] = value;
    }

    public byte[] getCrcAddress() {
        return crcAddress;
    }

    public void setCrcAddress(byte[] crcAddress) {
        this.crcAddress = crcAddress;
    }

    public byte[] getCrcBlock() {
        return crcBlock;
    }

    public void setCrcBlock(byte[] crcBlock) {
        this.crcBlock = crcBlock;
    }

    public void setAddress(byte[] address) {
        this.address = address;
    }

    public byte[] getAddress() {
        return address;
    }
}
