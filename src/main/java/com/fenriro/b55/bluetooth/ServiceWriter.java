/*
 * Builds the fixed-length byte payloads that the Bluetooth layer writes to the device: clock and
 * date, alarms, chrono and flight modes, CDCU, timer, general and notification settings,
 * synchronization, DFU, racing, regatta and rally commands. Every method is static and stateless:
 * it packs its int and boolean arguments into bit fields or single bytes, where a (byte) cast
 * keeps only the low 8 bits, and fills unused slots with 0xFF. The shorter getDataForTime
 * overloads fill whatever they omit with the class constants and delegate to the 15-argument
 * version. Multi-byte numbers are big-endian except the speed in getDataForRegattaSettingsCommand,
 * which is low byte first.
 */
package com.fenriro.b55.bluetooth;

import com.fenriro.b55.entities.RegRally;
import com.fenriro.b55.entities.RegRallyChild;

import java.util.List;

/**
 * Holds no instance state, so callers use its static methods directly and can call them in any
 * order.
 */
public class ServiceWriter {
    /**
     * The 255 constants are written as 0xFF. The offset defaults 51 and 45 pack to 0xFF as well:
     * (51 + 12) << 2 = 252, and 45 / 15 = 3, so 252 | 3 = 255.
     */
    private static final int MAX_YEAR = 255;
    private static final int MAX_MONTH = 255;
    private static final int MAX_DAY = 255;
    private static final int MAX_TIME_1_HOUR_OFFSET = 51;
    private static final int MAX_TIME_1_MINUTE_OFFSET = 45;
    private static final int MAX_TIME_2_HOUR_OFFSET = 51;
    private static final int MAX_TIME_2_MINUTE_OFFSET = 45;
    private static final int MAX_HOUR = 255;
    private static final int MAX_MINUTE = 255;
    private static final int MAX_SECOND = 255;

    /**
     * Delegates with hour, minute and second all 255, so every one of the nine bytes is 0xFF. The
     * last byte works out as 8 | 16 | 32 | 192 | 7 = 255.
     */
    public static byte[] triggerTimeNotification() {
        return getDataForTime(MAX_HOUR, MAX_MINUTE, MAX_SECOND);
    }

    /**
     * Sets only the clock bytes. The offsets, date and settings arguments are chosen so that bytes
     * 3 through 8 all come out as 0xFF.
     */
    public static byte[] getDataForTime(int hour, int minute, int second) {
        return getDataForTime(hour, minute, second, MAX_TIME_1_HOUR_OFFSET, MAX_TIME_1_MINUTE_OFFSET, MAX_TIME_2_HOUR_OFFSET, MAX_TIME_2_MINUTE_OFFSET, MAX_DAY, MAX_MONTH, MAX_YEAR, 3, 1, 1, true, 7);
    }

    /**
     * Sends the two offsets and the display settings, while the clock and date bytes are 0xFF and
     * digitalFunction is 0.
     */
    public static byte[] getDataForTime(int time1HourOffset, int time1MinuteOffset, int time2HourOffset, int time2MinuteOffset, int weekSetting, int timeFormat, int dateFormat, boolean swap) {
        return getDataForTime(MAX_HOUR, MAX_MINUTE, MAX_SECOND, time1HourOffset, time1MinuteOffset, time2HourOffset, time2MinuteOffset, MAX_DAY, MAX_MONTH, MAX_YEAR, weekSetting, timeFormat, dateFormat, swap, 0);
    }

    /**
     * Sends the date and display settings with swap false. The clock and offset bytes are 0xFF.
     */
    public static byte[] getDataForTime(int day, int month, int year, int weekSetting, int timeFormat, int dateFormat) {
        return getDataForTime(MAX_HOUR, MAX_MINUTE, MAX_SECOND, MAX_TIME_1_HOUR_OFFSET, MAX_TIME_1_MINUTE_OFFSET, MAX_TIME_2_HOUR_OFFSET, MAX_TIME_2_MINUTE_OFFSET, day, month, year, weekSetting, timeFormat, dateFormat, false, 0);
    }

    /**
     * Sends only the display settings. Every other byte except the last is 0xFF.
     */
    public static byte[] getDataForTime(int weekSetting, int timeFormat, int dateFormat, boolean swap) {
        return getDataForTime(MAX_HOUR, MAX_MINUTE, MAX_SECOND, MAX_TIME_1_HOUR_OFFSET, MAX_TIME_1_MINUTE_OFFSET, MAX_TIME_2_HOUR_OFFSET, MAX_TIME_2_MINUTE_OFFSET, MAX_DAY, MAX_MONTH, MAX_YEAR, weekSetting, timeFormat, dateFormat, swap, 0);
    }

    /**
     * The layout is 3 clock bytes, 2 packed offset bytes, 3 date bytes and 1 settings byte. Each
     * offset byte holds (hour + 12) in bits 2-7 and whole quarter hours in bits 0-1, so the hour
     * must stay within -12 to 51.
     */
    public static byte[] getDataForTime(int hour, int minute, int second, int time1HourOffset, int time1MinuteOffset, int time2HourOffset, int time2MinuteOffset, int day, int month, int year, int weekSetting, int timeFormat, int dateFormat, boolean swap, int digitalFunction) {
        byte[] b = new byte[9];
        // A negative offset with minutes is rewritten as the next lower hour plus a positive
        // remainder. For example, -5 h 30 becomes -6 h 30, and -3 h 45 becomes -4 h 15. This keeps
        // the quarter-hour field non-negative.
        if (time1HourOffset < 0 && time1MinuteOffset != 0) {
            time1HourOffset--;
            time1MinuteOffset = 60 - time1MinuteOffset;
        }
        if (time2HourOffset < 0 && time2MinuteOffset != 0) {
            time2HourOffset--;
            time2MinuteOffset = 60 - time2MinuteOffset;
        }

        b[0] = (byte) hour;
        b[1] = (byte) minute;
        b[2] = (byte) second;
        // Worked example: an offset of +5:30 gives 17 << 2 = 68, plus 30 / 15 = 2, which packs to
        // 70. An offset of -5:30 becomes -6 and 30 above, giving 6 << 2 | 2 = 26. Minutes that are
        // not multiples of 15 round down.
        b[3] = (byte) (((byte) (time1HourOffset + 12)) << 2 | (byte) (time1MinuteOffset / 15));
        b[4] = (byte) (((byte) (time2HourOffset + 12)) << 2 | (byte) (time2MinuteOffset / 15));
        b[5] = (byte) day;
        b[6] = (byte) month;
        b[7] = (byte) year;
        // Bits 0-2 hold digitalFunction (0-7), bit 3 holds swap, bit 4 dateFormat, bit 5
        // timeFormat, and bits 6-7 weekSetting. A value wider than its field spills into the next one.
        b[8] = (byte) ((swap ? 1 : 0) << 3 | dateFormat << 4 | timeFormat << 5 | weekSetting << 6 | digitalFunction);

        return b;
    }

    /**
     * Opcode 1 asks for the alarm with this id. The trailing four bytes are 0xFF.
     */
    public static byte[] getDataForReadAlarm(int id) {
        byte[] b = new byte[6];
        b[0] = 1;
        b[1] = (byte) id;
        b[2] = (byte) 255;
        b[3] = (byte) 255;
        b[4] = (byte) 255;
        b[5] = (byte) 255;
        return b;
    }

    /**
     * Opcode 2 writes an alarm. alarmType goes in bits 6-7 of byte 2 and state in bit 5, with
     * nothing masked, so a state above 1 sets bits that belong to alarmType.
     */
    public static byte[] getDataForAlarmWrite(int id, int alarmType, int state, int hour, int minute, int dayOfWeek) {
        byte[] b = new byte[6];
        b[0] = 2;
        b[1] = (byte) id;
        b[2] = (byte) ((alarmType << 6) | (state << 5));
        b[3] = (byte) hour;
        b[4] = (byte) minute;
        b[5] = (byte) dayOfWeek;
        return b;
    }

    /**
     * Byte 0 holds the distance unit and bytes 1-2 hold the tachymeter. Only the low 16 bits of
     * the tachymeter are kept.
     */
    public static byte[] getDataForChronoAdd(int tachymeter, int distanceUnit) {
        byte[] b = new byte[3];
        b[0] = (byte) distanceUnit;
        // The tachymeter is sent as 16 bits, big-endian.
        b[1] = (byte) ((tachymeter >> 8) & 0xFF);
        b[2] = (byte) (tachymeter & 0xFF);
        return b;
    }

    /**
     * Sends the command and parameter as one byte each, truncated to their low 8 bits.
     */
    public static byte[] getDataForChronoCommand(int command, int param) {
        byte[] b = new byte[2];
        b[0] = (byte) command;
        b[1] = (byte) param;
        return b;
    }

    /**
     * The command occupies bits 5-7 of byte 0, so only values 0-7 survive the cast. Byte 1 is the
     * index, and the remaining 8 bytes are 0xFF.
     */
    public static byte[] getDataForChronoFlightCommand(int command, int index) {
        byte[] b = new byte[10];
        b[0] = (byte) (command << 5);
        b[1] = (byte) index;
        b[2] = (byte) 255;
        b[3] = (byte) 255;
        b[4] = (byte) 255;
        b[5] = (byte) 255;
        b[6] = (byte) 255;
        b[7] = (byte) 255;
        b[8] = (byte) 255;
        b[9] = (byte) 255;
        return b;
    }

    /**
     * The constant 0x60 always sets bits 5 and 6 of byte 0. interval is ORed in from bit 4 and
     * surveyUnit from bit 3, and the other 9 bytes are 0xFF.
     */
    public static byte[] getDataForChronoFlightChangeSettings(int interval, int surveyUnit) {
        byte[] b = new byte[10];
        b[0] = (byte) (0x60 | (interval << 4) | (surveyUnit << 3));
        b[1] = (byte) 255;
        b[2] = (byte) 255;
        b[3] = (byte) 255;
        b[4] = (byte) 255;
        b[5] = (byte) 255;
        b[6] = (byte) 255;
        b[7] = (byte) 255;
        b[8] = (byte) 255;
        b[9] = (byte) 255;
        return b;
    }

    /**
     * Opcode 0, then the id, then exactly the first four characters of from and of to, each cut to
     * its low 8 bits. Either string shorter than 4 characters throws
     * StringIndexOutOfBoundsException.
     */
    public static byte[] getDataForChronoFlightWrite(int id, String from, String to) {
        byte[] b = new byte[10];
        b[0] = (byte) 0;
        b[1] = (byte) id;
        b[2] = (byte) from.charAt(0);
        b[3] = (byte) from.charAt(1);
        b[4] = (byte) from.charAt(2);
        b[5] = (byte) from.charAt(3);

        b[6] = (byte) to.charAt(0);
        b[7] = (byte) to.charAt(1);
        b[8] = (byte) to.charAt(2);
        b[9] = (byte) to.charAt(3);
        return b;
    }

    /**
     * Sends each date and time field, facts, db and delta as one byte. The flag byte has
     * responseFormat in bits 6-7, then sectors, speed and digital in bits 5, 4 and 3.
     */
    public static byte[] getDataForCDCUOld(int month, int day, int hour, int minute, int second, int facts, int db, int delta, int responseFormat, boolean sectors, boolean speed, boolean digital) {
        byte[] b = new byte[9];

        b[0] = (byte) month;
        b[1] = (byte) day;
        b[2] = (byte) hour;
        b[3] = (byte) minute;

        b[4] = (byte) second;
        b[5] = (byte) facts;
        b[6] = (byte) db;
        b[7] = (byte) delta;

        b[8] = (byte) ((responseFormat << 6) | ((sectors ? 1 : 0) << 5) | ((speed ? 1 : 0) << 4) | ((digital ? 1 : 0) << 3));
        return b;
    }

    public static byte[] getDataForCDCU(int startDay, int startHour, int startMinute, int startSecond, int endDay, int endHour, int endMinute, int endSecond, int facts, boolean sectors, boolean speed, boolean digital) {
        // Converts day, hour, minute and second to a total in seconds. For example, day 1 at
        // 02:03:04 gives 4 + 60 * (3 + 60 * (2 + 24)) = 93784, which is written as 00 01 6E 58.
        int totalStartSeconds = startSecond + 60 * (startMinute + 60 * (startHour + 24 * startDay));
        int totalEndSeconds = endSecond + 60 * (endMinute + 60 * (endHour + 24 * endDay));

        byte[] b = new byte[9];
        b[0] = (byte) ((totalStartSeconds >> 24) & 0xFF);
        b[1] = (byte) ((totalStartSeconds >> 16) & 0xFF);
        b[2] = (byte) ((totalStartSeconds >> 8) & 0xFF);
        b[3] = (byte) (totalStartSeconds & 0xFF);

        b[4] = (byte) ((totalEndSeconds >> 24) & 0xFF);
        b[5] = (byte) ((totalEndSeconds >> 16) & 0xFF);
        b[6] = (byte) ((totalEndSeconds >> 8) & 0xFF);
        b[7] = (byte) (totalEndSeconds & 0xFF);

        // The flag layout matches getDataForCDCUOld, with facts in the two top bits.
        b[8] = (byte) ((facts << 6) | ((sectors ? 1 : 0) << 5) | ((speed ? 1 : 0) << 4) | ((digital ? 1 : 0) << 3));
        return b;
    }

    /**
     * Sends hours, minutes and seconds as one byte each. alarmType goes in bits 6-7 of the last
     * byte, so only values 0-3 fit.
     */
    public static byte[] getDataForTimer(int hours, int minutes, int seconds, int alarmType) {
        byte[] b = new byte[4];
        b[0] = (byte) hours;
        b[1] = (byte) minutes;
        b[2] = (byte) seconds;
        b[3] = (byte) (alarmType << 6);
        return b;
    }

    public static byte[] getDataForGeneralSettings(boolean isTiltOn, boolean isDisplayOn, boolean isNightModeOn, boolean isHandPark5Min, boolean isPilotMode, int lightSetting, int tone) {
        byte[] b = new byte[6];

        // Bits 2-3 hold lightSetting and bits 0-1 hold tone, so each must stay within 0-3.
        b[0] = (byte) (((isTiltOn ? 1 : 0) << 7) | ((isDisplayOn ? 1 : 0) << 6) | ((isNightModeOn ? 1 : 0) << 5) | ((isPilotMode ? 1 : 0) << 4) | (lightSetting << 2) | tone);
        // Only bit 3 of byte 1 is used, for the 5-minute hand park. Bytes 2-5 are 0xFF.
        b[1] = (byte) (((isHandPark5Min ? 1 : 0) << 3));
        b[2] = (byte) 255;
        b[3] = (byte) 255;
        b[4] = (byte) 255;
        b[5] = (byte) 255;

        return b;
    }

    /**
     * Sends item and action as one byte each, then 0xFF.
     */
    public static byte[] getDataForSynchronization(int item, int action) {
        byte[] b = new byte[3];

        b[0] = (byte) item;
        b[1] = (byte) action;
        b[2] = (byte) 255;

        return b;
    }

    /**
     * Entering synchronization sends three zero bytes, while quitting sends three 0xFF bytes.
     */
    public static byte[] getDataForSynchronizationEnter() {
        byte[] b = new byte[3];
        b[0] = (byte) 0;
        b[1] = (byte) 0;
        b[2] = (byte) 0;
        return b;
    }

    public static byte[] getDataForSynchronizationQuit() {
        byte[] b = new byte[3];
        b[0] = (byte) 255;
        b[1] = (byte) 255;
        b[2] = (byte) 255;
        return b;
    }

    /**
     * Byte 1 packs four 2-bit alarm types: call in bits 6-7, message in 4-5, email in 2-3 and
     * calendar in 0-1. The padding here is zero rather than 0xFF.
     */
    public static byte[] getDataForNotificationSettings(boolean isEnabled, int callAlarmType, int messageAlarmType, int emailAlarmType, int calendarAlarmType) {
        byte[] b = new byte[6];
        b[0] = ((byte) ((isEnabled ? 1 : 0)));
        b[1] = ((byte) ((callAlarmType << 6) | (messageAlarmType << 4) | (emailAlarmType << 2) | calendarAlarmType));
        b[2] = (byte) 0;
        b[3] = (byte) 0;
        b[4] = (byte) 0;
        b[5] = (byte) 0;
        return b;
    }

    /**
     * The title is encoded with the platform default charset through getBytes() and cut to 19
     * bytes. Bytes it does not fill stay 0xFF, so a null or empty title leaves bytes 1-19 all
     * 0xFF.
     */
    public static byte[] getDataForNotification(int id, String title) {
        byte[] b = new byte[20];
        b[0] = (byte) id;
        for (int i = 1; i < 20; i++) {
            b[i] = (byte) 255;
        }

        if (title != null) {
            byte[] titleBytes = title.getBytes();
            for (int i = 0, j = 1; i < 19 && i < titleBytes.length; i++, j++) {
                b[j] = titleBytes[i];
            }
        }

        return b;
    }

    /**
     * A null address or null crc is replaced by 0xFF bytes in its slots.
     */
    public static byte[] getDataForDFUCommand(int command, byte[] address, byte[] crc) {
        byte[] b = new byte[6];
        b[0] = (byte) command;
        // Only address[1..3] are read, so address needs at least 4 elements. crc needs at least 2.
        if (address == null) {
            b[1] = (byte) 255;
            b[2] = (byte) 255;
            b[3] = (byte) 255;
        } else {
            b[1] = address[1];
            b[2] = address[2];
            b[3] = address[3];
        }

        if (crc == null) {
            b[4] = (byte) 255;
            b[5] = (byte) 255;
        } else {
            b[4] = crc[0];
            b[5] = crc[1];
        }
        return b;
    }

    /**
     * Delegates with the reference byte set to 255.
     */
    public static byte[] getDataForRacingCommand(int command, int value) {
        return getDataForRacingCommand(command, value, 255);
    }

    public static byte[] getDataForRacingCommand(int command, int value, int reference) {
        byte[] b = new byte[6];
        b[0] = (byte) command;
        b[1] = (byte) value;
        b[2] = (byte) reference;
        b[3] = (byte) 255;
        b[4] = (byte) 255;
        b[5] = (byte) 255;
        return b;
    }

    public static byte[] getDataForRegattaCommand(int command, int param) {
        // A time of -1 makes both time bytes 0xFF.
        return getDataForRegattaCommand(command, param, -1);
    }

    /**
     * The time is stored big-endian in bytes 2-3. Only its low 16 bits are kept.
     */
    public static byte[] getDataForRegattaCommand(int command, int param, int time) {
        byte[] b = new byte[4];
        b[0] = (byte) command;
        b[1] = (byte) param;
        b[3] = (byte) (time & 0xFF);
        b[2] = (byte) ((time >> 8) & 0xFF);
        return b;
    }

    /**
     * Opcode 6 carries the length as 24-bit big-endian, then 1 for miles and 0 otherwise. For
     * example, a length of 70000 is 0x011170 and is written as 01 11 70.
     */
    public static byte[] getDataForRaceLengthCommand(int racePosition, int length, boolean isMiles) {
        byte[] b = new byte[6];
        b[0] = (byte) 6;
        b[1] = (byte) racePosition;
        b[2] = (byte) ((length >> 16) & 0xFF);
        b[3] = (byte) ((length >> 8) & 0xFF);
        b[4] = (byte) (length & 0xFF);
        b[5] = (byte) (isMiles ? 1 : 0);
        return b;
    }

    /**
     * Opcode 7 and opcode 10 below share this layout: rally position, stage position, then seconds
     * as 24-bit big-endian.
     */
    public static byte[] getDataForRallyPenaltyCommand(int rallyPosition, int stagePosition, int seconds) {
        byte[] b = new byte[6];
        b[0] = (byte) 7;
        b[1] = (byte) rallyPosition;
        b[2] = (byte) stagePosition;
        b[3] = (byte) ((seconds >> 16) & 0xFF);
        b[4] = (byte) ((seconds >> 8) & 0xFF);
        b[5] = (byte) (seconds & 0xFF);
        return b;
    }

    public static byte[] getDataForRallyFixedTimeCommand(int rallyPosition, int stagePosition, int seconds) {
        byte[] b = new byte[6];
        b[0] = (byte) 10;
        b[1] = (byte) rallyPosition;
        b[2] = (byte) stagePosition;
        b[3] = (byte) ((seconds >> 16) & 0xFF);
        b[4] = (byte) ((seconds >> 8) & 0xFF);
        b[5] = (byte) (seconds & 0xFF);
        return b;
    }

    /**
     * Writes 5 bytes for each position from index up to limit - 1, so limit - index must be 4 or
     * less to fit in 20 bytes. A smaller span leaves the tail as zeros. The first byte of each
     * entry has bit 7 set when parent.isSplit() is false, and the position index in the low bits.
     */
    public static byte[] getDataForRegRallyConfigurationCommand(RegRally parent, int index, int limit) {
        byte[] data = new byte[20];
        int count = 0;
        int isEnabled = parent.isSplit() ? 1 : 0;
        List<RegRallyChild> children = parent.getChilds();
        int i = index;
        while (i < limit) {

            if (i < children.size()) {
                // Divides the configured target time by 10 and sends the result as 32-bit
                // big-endian in the next four bytes.
                int targetTime = (int) (parent.getConfigurationTargetTime(i) / 10);

                data[count++] = ((byte) (((isEnabled ^ 1) << 7) | i));
                data[count++] = ((byte) ((targetTime >> 24) & 0xFF));
                data[count++] = ((byte) ((targetTime >> 16) & 0xFF));
                data[count++] = ((byte) ((targetTime >> 8) & 0xFF));
                data[count++] = ((byte) (targetTime & 0xFF));
            } else {
                data[count++] = (byte) 255;
                data[count++] = (byte) 255;
                data[count++] = (byte) 255;
                data[count++] = (byte) 255;
                data[count++] = (byte) 255;
            }
            i++;
        }
        return data;
    }

    public static byte[] getDataForRacingSettingsCommand(boolean isRaceHandPark, boolean isRallyHandPark, boolean isLengthInMiles, boolean isRegRallyHandPark, int raceLength) {
        byte[] b = new byte[4];
        // Bit 7 is isRallyHandPark, bit 6 isRaceHandPark, bit 5 isLengthInMiles, and bit 4
        // isRegRallyHandPark. The race length is 24-bit big-endian.
        b[0] = (byte) ((isRaceHandPark ? 64 : 0) | (isRallyHandPark ? 128 : 0) | (isLengthInMiles ? 32 : 0) | (isRegRallyHandPark ? 16 : 0));
        b[1] = (byte) ((raceLength >> 16) & 0xFF);
        b[2] = (byte) ((raceLength >> 8) & 0xFF);
        b[3] = (byte) (raceLength & 0xFF);
        return b;
    }

    public static byte[] getDataForRegattaSettingsCommand(int mode, boolean autoId, int dsf, boolean idGiving, int id, int finish, int speed) {
        byte[] b = new byte[5];
        // mode goes in bits 6-7, autoId in bit 5, dsf from bit 4 and idGiving in bit 3.
        b[0] = (byte) ((mode << 6) | (autoId ? 32 : 0) | (dsf << 4) | (idGiving ? 8 : 0));
        b[1] = (byte) id;
        b[2] = (byte) finish;
        // Unlike the other multi-byte fields, speed is written low byte first.
        b[3] = (byte) (speed & 0xFF);
        b[4] = (byte) ((speed >> 8) & 0xFF);
        return b;
    }

    /**
     * Sends needle, round, aid and info as one byte each. The last byte has DSFStart in bits 6-7,
     * isStart in bit 5 and isWaterMark in bit 4.
     */
    public static byte[] getDataForRaceAlarmSettingsCommand(int needle, int round, int aid, int info, int DSFStart, boolean isStart, boolean isWaterMark) {
        byte[] b = new byte[5];
        b[0] = (byte) needle;
        b[1] = (byte) round;
        b[2] = (byte) aid;
        b[3] = (byte) info;
        b[4] = (byte) ((DSFStart << 6) | (isStart ? 32 : 0) | (isWaterMark ? 16 : 0));
        return b;
    }


}
