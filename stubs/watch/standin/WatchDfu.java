/*
 * Stand-in for the watch, a Bluetooth LE device: not a model of its firmware (nothing is
 * flashed, checksums are not checked). It acknowledges the firmware update exchange of
 * dfu/UpgradeWatchTask with RESULT notifications [command, status] and keeps the blocks sent:
 * start [01] -> RESULT 0 then RESULT 0x40; erase [02, addr x3 LE, crc x2] -> RESULT 0;
 * block start [03, addr x3 LE, crc x2] -> 16 TX lines of 16 bytes -> RESULT 0 (or 0x52 once,
 * see failNextBlock); stop [05] ends it. Every write is confirmed first (or fails, see
 * refuseEachBlockStartOnce).
 */
package standin;

import com.fenriro.b55.bluetooth.CharFenriroDFU;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static standin.StandInWatch.bytes;

public class WatchDfu {

    private static final int ACK = 0x00;
    private static final int CONN_PARAM_UPDATE_COMPLETE = 0x40;
    private static final int CHECKSUM_INCORRECT = 0x52;
    private static final int LINES_PER_BLOCK = 16;

    private final Map<Integer, byte[]> blocks = new LinkedHashMap<>();
    private int blockAddress = -1;
    private ByteArrayOutputStream block;
    private int lines;
    private boolean failNext;
    private int starts;
    private int erases;
    private boolean stopped;
    private boolean refuseStarts;
    private final Set<Integer> refusedStarts = new HashSet<>();

    void written(WatchLink l, UUID c, byte[] v) {
        if (c.equals(CharFenriroDFU.FENRIRO_DFUOTA_TX)) {
            if (block == null) {
                return;
            }
            block.write(v, 0, v.length);
            if (++lines == LINES_PER_BLOCK) {
                if (failNext) {
                    failNext = false;
                    result(l, 0x03, CHECKSUM_INCORRECT);
                } else {
                    blocks.put(blockAddress, block.toByteArray());
                    result(l, 0x03, ACK);
                }
                block = null;
            }
            return;
        }
        switch (v[0]) {
            case 0x01:
                starts++;
                stopped = false;
                block = null;
                result(l, 0x01, ACK);
                result(l, 0x01, CONN_PARAM_UPDATE_COMPLETE);
                break;
            case 0x02:
                erases++;
                block = null;
                result(l, 0x02, ACK);
                break;
            case 0x03:
                blockAddress = (v[1] & 0xFF) | (v[2] & 0xFF) << 8 | (v[3] & 0xFF) << 16;
                block = new ByteArrayOutputStream();
                lines = 0;
                break;
            case 0x05:
                stopped = true;
                block = null;
                break;
            default:
                break;
        }
    }

    private static void result(WatchLink l, int command, int status) {
        l.send(CharFenriroDFU.FENRIRO_DFUOTA_RESULT, bytes(command, status));
    }

    /** The next block completed answers 0x52 (bad checksum) once and is not kept. */
    public void failNextBlock() {
        failNext = true;
    }

    /** From now on, the first write of each block's start command [03] fails (write status not 0). */
    public void refuseEachBlockStartOnce() {
        refuseStarts = true;
    }

    boolean refuses(UUID c, byte[] v) {
        return refuseStarts && c.equals(CharFenriroDFU.FENRIRO_DFUOTA_COMMAND) && v[0] == 0x03
                && refusedStarts.add((v[1] & 0xFF) | (v[2] & 0xFF) << 8 | (v[3] & 0xFF) << 16);
    }

    /** Blocks received, by address (3 bytes as sent, little-endian), each 16 lines of data. */
    public Map<Integer, byte[]> blocks() {
        return Collections.unmodifiableMap(blocks);
    }

    public int startCount() {
        return starts;
    }

    public int eraseCount() {
        return erases;
    }

    /** Whether the stop command ended the last update. */
    public boolean isStopped() {
        return stopped;
    }
}
