/*
 * Collects the command codes, sizes, reply codes, download locations and transfer states shared by
 * the firmware-update code.
 */
package com.fenriro.b55.dfu;

import com.fenriro.b55.BuildConfig;

public class DFUConstants {

    public static final byte COMMAND_START = 1;
    public static final byte COMMAND_ERASE_SEGMENT = 2;
    public static final byte COMMAND_WRITE_RX_DATA = 3;
    public static final byte COMMAND_STOP = 5;
    public static final int BLOCK_SIZE = 16;
    public static final int LINE_SIZE = 16;
    /**
     * Characters per data line in the downloaded text: 16 bytes written as 32 hex digits, plus the
     * newline FileDownloader appends, gives 33.
     */
    public static final int LINE_LENGTH = 33;
    /**
     * Bytes covered by a block CRC: 4 address bytes plus 16 lines of 16 bytes, so 4 + 256 = 260.
     */
    public static final int CRC_SIZE_TX = 260;
    /**
     * The erase CRC covers only the 4 address bytes.
     */
    public static final int CRC_SIZE_ERASE = 4;
    public static final int BLOCK_QTY = 2;
    public static final int MAX_INACTIVITY_TIME_TO_CANCEL = 60000; //ms
    public static final byte BSL_ACK = 0;
    public static final byte BSL_CHECKSUM_INCORRECT = 0x52;
    public static final byte BSL_CONN_PARAM_UPDATE_REQUEST_COMPLETE = 0x40;
    public static final int ERROR_TOLERANCE = 5;

    public static final String DFU_HOST = "firmware.example";
    public static final String DFU_PROTOCOL = "http";
    public static final String DFU_DESCRIPTION_FILE_PATH = "/fw/" + BuildConfig.DFU_REMOTE_FOLDER + "fw.json";
    /**
     * FileDownloader appends the requested file name to this URL.
     */
    public static final String DFU_FILE_URL = DFU_PROTOCOL + "://" + DFU_HOST + "/fw/" + BuildConfig.DFU_REMOTE_FOLDER + "fw.txt";

    public static enum DFUTransferStatus {
        IDLE,
        SEND_START_COMMAND,
        WAITING_FOR_ACK_START_COMMAND,
        WAITING_RX_PASSWORD_COMPLETE,
        SEND_ERASE_SEGMENT,
        WAITING_ACK_1ST_SEGMENT_START,
        WAITING_ACK_1ST_SEGMENT_WRITE_CONF_CRC,
        WAITING_ACK_1ST_SEGMENT,
        WAITING_ACK_2ND_SEGMENT_WRITE_CONF_CRC,
        WAITING_ACK_2ND_SEGMENT,
        WAITING_MEMORY_CONTENT,
        SEND_STOP_BSL,
        FINISHED,
        ABORTED
    }


}
