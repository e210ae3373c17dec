/*
 * Decodes raw byte payloads read over Bluetooth into entity objects for time and time zones,
 * alarms, chronographs, flight logs, countdown and count-up (CDCU), timers, settings, menu
 * availability and battery level. Each static method takes one payload, reads fixed byte offsets,
 * unpacks bit fields with masks and shifts, and fills a newly created entity. No state is shared
 * between calls. Multi-byte numbers are big-endian, and each byte is masked with 0xFF before
 * shifting so Java's signed bytes don't sign-extend into the upper bits. Callers must pass arrays
 * long enough for every offset a method reads, or an ArrayIndexOutOfBoundsException is thrown.
 */
package com.fenriro.b55.bluetooth;

import com.fenriro.b55.entities.ActiveMenu;
import com.fenriro.b55.entities.Alarm;
import com.fenriro.b55.entities.CDCU;
import com.fenriro.b55.entities.Chrono;
import com.fenriro.b55.entities.ChronoAdd;
import com.fenriro.b55.entities.ChronoFlight;
import com.fenriro.b55.entities.ChronoFlightOld;
import com.fenriro.b55.entities.ChronoFlightSettings;
import com.fenriro.b55.entities.ChronoSummaryDistance;
import com.fenriro.b55.entities.ChronoSummaryStart;
import com.fenriro.b55.entities.ChronoSummaryTotal;
import com.fenriro.b55.entities.GeneralSettings;
import com.fenriro.b55.entities.NotificationSettings;
import com.fenriro.b55.entities.RacingSettings;
import com.fenriro.b55.entities.Time;
import com.fenriro.b55.entities.Timer;

public class ServiceReader
{
    public static Time readTime(byte[] data)
    {
        Time time = new Time();
        time.setHour(data[0]);
        time.setMinute(data[1]);
        time.setSecond(data[2]);


        // Each offset byte packs an hour offset in its upper six bits, stored with a bias of 12,
        // and a count of quarter hours in its lower two bits. Example: 0x2E is 46, so (46 & 0xFC)
        // >> 2 = 11, minus 12 gives -1 hour, and 46 & 3 = 2 gives 30 minutes.
        int time1hoursOffset = ((data[3] & 0xFC) >> 2) - 12;
        int time1minuteOffset = (data[3] & 3) * 15;

        int time2hoursOffset = ((data[4] & 0xFC) >> 2) - 12;
        int time2minuteOffset = (data[4] & 3) * 15;

        // For a negative hour with a nonzero quarter, the pair is rewritten so both parts give the
        // size of the offset. Example: -4 hours plus 45 minutes, a total of -3:15, becomes hour -3
        // and minute 15.
        if ((time1hoursOffset < 0) && (time1minuteOffset != 0))
        {
            time1hoursOffset += 1;
            time1minuteOffset = 60 - time1minuteOffset;
        }
        if ((time2hoursOffset < 0) && (time2minuteOffset != 0))
        {
            time2hoursOffset += 1;
            time2minuteOffset = 60 - time2minuteOffset;
        }

        time.setTime1HourOffset(time1hoursOffset);
        time.setTime1MinuteOffset(time1minuteOffset);

        time.setTime2HourOffset(time2hoursOffset);
        time.setTime2MinuteOffset(time2minuteOffset);
        
        time.setDay(data[5]);
        time.setMonth(data[6]);
        // Only the year is masked to 0..255; day and month are passed on as signed bytes.
        time.setYear(data[7] & 0xFF);
        
        // Byte 8 holds the week setting in its top two bits, the hour format in bit 5 and the date
        // format in bit 4. The low four bits are not read.
        int weekSetting = (data[8] & 0xC0) >> 6;
        int displayFormatHour = (data[8] & 0x20) >> 5;
        int displayFormatDate = (data[8] & 0x10) >> 4;
        
        time.setWeekSetting(weekSetting);
        time.setDisplayFormatHour(displayFormatHour);
        time.setDisplayFormatDate(displayFormatDate);
        
        return time;
    }

    public static ChronoAdd readChronoAdd(byte[] data)
    {
        ChronoAdd chronoAdd = new ChronoAdd();
        chronoAdd.setUnitDistance(data[0]);
        // Tachymeter is an unsigned 16-bit big-endian value from bytes 1 and 2, range 0..65535.
        chronoAdd.setTachymeter((data[1] & 0xFF) << 8 | (data[2] & 0xFF));
        return chronoAdd;
    }

    public static Alarm readAlarm(byte[] data)
    {
        Alarm alarm = new Alarm();
        alarm.setAlarmId(data[0]);
        // Byte 1 holds the alarm type in its top two bits and the on/off state in bit 5. The
        // day-of-week byte is passed on unchanged.
        alarm.setAlarmType((data[1] & 0xC0) >> 6);
        alarm.setAlarmState((data[1] & 0x20) >> 5);
        alarm.setAlarmHour(data[2]);
        alarm.setAlarmMinute(data[3]);
        alarm.setAlarmDayOfWeek(data[4]);
        return alarm;
    }

    public static Chrono readChrono(byte[] data)
    {
        Chrono chrono = new Chrono();

        // The high bit of byte 0 flags the lap timer, and the low seven bits are a zero-based
        // index shifted to one-based. Example: 0x83 gives a lap timer with chrono number 4.
        chrono.setIsLapTimer(((data[0] & 0x80) >> 7) == 1);
        chrono.setChronoNumber((data[0] & 0x7F) + 1);

        chrono.setHour(data[1]);
        chrono.setMinute(data[2]);
        chrono.setSecond(data[3]);
        // Hundredths are masked to stay unsigned; hour, minute and second are passed on as signed
        // bytes.
        chrono.setHundredth((data[4] & 0xFF));

        return chrono;
    }

    public static ChronoSummaryTotal readChronoSummaryTotal(byte[] data)
    {
        ChronoSummaryTotal chronoSummaryTotal = new ChronoSummaryTotal();

        chronoSummaryTotal.setIsLapTimer(((data[0] & 0x80) >> 7) == 1);

        chronoSummaryTotal.setHour(data[1]);
        chronoSummaryTotal.setMinute(data[2]);
        chronoSummaryTotal.setSecond(data[3]);
        chronoSummaryTotal.setHundredth(data[4] & 0xFF);
        chronoSummaryTotal.setBestLap(data[5]);

        return chronoSummaryTotal;
    }

    public static ChronoSummaryStart readChronoSummaryStart(byte[] data)
    {
        ChronoSummaryStart chronoSummaryStart = new ChronoSummaryStart();

        chronoSummaryStart.setIsLapTimer(((data[0] & 0x80) >> 7) == 1);
        // Assembled into an int, so the result is negative whenever the top bit of byte 1 is set.
        chronoSummaryStart.setStartTimestamp(((data[1] & 0xFF) << 24) | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8 | (data[4] & 0xFF)));

        return chronoSummaryStart;
    }

    public static ChronoSummaryDistance readChronoSummaryDistance(byte[] data)
    {
        ChronoSummaryDistance chronoSummaryDistance = new ChronoSummaryDistance();

        chronoSummaryDistance.setIsLapTimer(((data[0] & 0x80) >> 7) == 1);
        // Byte 1 holds the unit in its top three bits and the high five bits of a 13-bit distance
        // (0..8191) whose low byte is byte 2. The tachymeter is the 16-bit value from bytes 3-4
        // times 100 plus byte 5. Example: 0x01 0x2C 0x32 gives 300 * 100 + 50 = 30050.
        chronoSummaryDistance.setUnit((data[1] & 0xE0) >> 5);
        chronoSummaryDistance.setDistance((((data[1]) & 0x1F) << 8) | (data[2] & 0xFF));
        chronoSummaryDistance.setTachymeter(((data[3] & 0xFF) << 8 | (data[4] & 0xFF)) * 100 + (data[5] & 0xFF));

        return chronoSummaryDistance;
    }

    public static ChronoFlightSettings readChronoFlightSettings(byte[] data)
    {
        ChronoFlightSettings chronoFlightSettings = new ChronoFlightSettings();

        // Only bits 4 and 3 of byte 0 are read.
        chronoFlightSettings.setTimeRef((data[0] & 0x10) >> 4);
        chronoFlightSettings.setTimeOption((data[0] & 0x08) >> 3);

        return chronoFlightSettings;
    }

    /**
     * In this layout each timestamp is a 32-bit count of seconds and the block duration is 24-bit.
     * Each is assembled as an int and then multiplied by 1000L, so the millisecond result is a
     * long. The filled ChronoFlightOld is passed to a ChronoFlight constructor, so callers get the
     * same type as readChronoFlight.
     */
    public static ChronoFlight readChronoFlightOld(byte[] data)
    {
        ChronoFlightOld chronoFlight = new ChronoFlightOld();

        // The low five bits of byte 0 give the flight number (0..31), and the high bit flags local
        // time.
        chronoFlight.setInitialWatchFlightNumber(data[0] & 0x1F);
        chronoFlight.setIsLocalTime((((data[0] & 0x80) >> 7) == 1));
        chronoFlight.setBlockOffTimestamp(1000l * (((data[1] & 0xFF) << 24) |
                ((data[2] & 0xFF) << 16) |
                ((data[3] & 0xFF) << 8) |
                (data[4] & 0xFF)));
        chronoFlight.setTakeOffTimestamp(1000l * (((data[5] & 0xFF) << 24) |
                ((data[6] & 0xFF) << 16) |
                ((data[7] & 0xFF) << 8) |
                (data[8] & 0xFF)));
        chronoFlight.setLandingTimestamp(1000l * (((data[9] & 0xFF) << 24) |
                ((data[10] & 0xFF) << 16) |
                ((data[11] & 0xFF) << 8) |
                (data[12] & 0xFF)));
        chronoFlight.setBlockOnTimestamp(1000l * (((data[13] & 0xFF) << 24) |
                ((data[14] & 0xFF) << 16) |
                ((data[15] & 0xFF) << 8) |
                (data[16] & 0xFF)));

        chronoFlight.setBlockDuration(1000l * ((((data[17] & 0xFF) << 16) |
                ((data[18] & 0xFF) << 8)) |
                (data[19] & 0xFF)));

        return new ChronoFlight(chronoFlight);
    }

    public static ChronoFlight readChronoFlight(byte[] data)
    {
        ChronoFlight chronoFlight = new ChronoFlight();

        chronoFlight.setInitialWatchFlightNumber(data[0] & 0x1F);
        chronoFlight.setIsLocalTime((((data[0] & 0x80) >> 7) == 1));

        //day number
        final long MILLIS_IN_DAY = 60 * 60 * 24 * 1000l;
        // Bytes 1-2 are a day count, and this value is that day's midnight in milliseconds. Every
        // time field below is a second offset added to it. Example: day 2 gives 172,800,000 ms.
        long lastMidnight =  MILLIS_IN_DAY * ((data[1] & 0xFF) << 8 | (data[2] & 0xFF));
        //block off
        long blockOff = (((data[3] & 0xFF) << 16) |
                            ((data[4] & 0xFF) << 8) |
                            (data[5] & 0xFF));
        // A block-off value of 0xFFFFFF marks it as absent and is stored as -1000. Take-off and
        // landing are always added to midnight with no such check.
        chronoFlight.setBlockOffTimestamp(blockOff != 0xFFFFFFl ? lastMidnight + 1000L * blockOff : -1000);
        //take off
        chronoFlight.setTakeOffTimestamp(lastMidnight +
                1000l * (((data[6] & 0xFF) << 16) |
                        ((data[7] & 0xFF) << 8) |
                        (data[8] & 0xFF)));
        //landing
        chronoFlight.setLandingTimestamp(((lastMidnight + 1000l * (((data[9] & 0xFF) << 16) |
                ((data[10] & 0xFF) << 8) |
                (data[11] & 0xFF)))));
        //block on
        long blockOn = ((data[12] & 0xFF) << 16 |
                            (data[13] & 0xFF) << 8 |
                            (data[14] & 0xFF));
        // Block-on uses the same 0xFFFFFF absent marker as block-off.
        chronoFlight.setBlockOnTimestamp(blockOn != 0xFFFFFF ? lastMidnight + blockOn * 1000L : -1000);
        //duration
        chronoFlight.setFlightDuration(1000l *
            (((data[15] & 0xFF) << 12) |
            ((data[16] & 0xFF) << 4) |
            ((data[17] & 0xF0) >> 4)));

        chronoFlight.setBlockDuration(1000l *
                (((data[17] & 0xF) << 16) |
                ((data[18] & 0xFF) << 8) |
                (data[19] & 0xFF)));

        return chronoFlight;
    }

    public static ChronoFlight readChronoFlightAirport(byte[] data)
    {
        ChronoFlight chronoFlight = new ChronoFlight();

        // Each airport is four bytes. If any of them is 0xFF (-1 as a signed byte), the field is
        // left unset. The String uses the platform default charset.
        if (data[1] != -1 && data[2] != -1 && data[3] != -1 && data[4] != -1) {
            chronoFlight.setTakeoffAirport(new String(new byte[]{data[1], data[2], data[3], data[4]}));
        }

        if (data[5] != -1 && data[6] != -1 && data[7] != -1 && data[8] != -1) {
            chronoFlight.setLandingAirport(new String(new byte[]{data[5], data[6], data[7], data[8]}));
        }

        return chronoFlight;
    }

    /**
     * In this layout day, hour, minute and second each take a raw byte. The result is marked as
     * not V2 so callers can tell the layouts apart.
     */
    public static CDCU readCDCUOld(byte[] data)
    {
        CDCU cdcu = new CDCU();

        cdcu.setCdcuDay(data[0]);
        cdcu.setCdcuHour(data[1]);
        cdcu.setCdcuMinute(data[2]);
        cdcu.setCdcuSecond(data[3]);

        cdcu.setAlarmDay(data[4]);
        cdcu.setAlarmHour(data[5]);
        cdcu.setAlarmMinute(data[6]);
        cdcu.setAlarmSecond(data[7]);

        cdcu.setAlarmType((data[8] & 0xC0) >> 6);

        cdcu.setIsCdcuModeUp(((data[8] & 0x20) >> 5) == 1);
        cdcu.setIsRecurring(((data[8] & 0x10) >> 4) == 1);
        cdcu.setIsAlarmEnabled(((data[8] & 8) >> 3) == 1);

        cdcu.setIsCDCUV2(false);
        return cdcu;
    }

    public static CDCU readCDCU(byte[] data)
    {
        CDCU cdcu = new CDCU();

        // In this layout each moment is a 32-bit count of seconds, split below into day, hour,
        // minute and second. Example: 93,784 s gives day 1, hour 2, minute 3 (93,784 % 3600 = 184)
        // and second 4.
        int cdcuSeconds = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        int alarmSeconds = ((data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);

        final int SECONDS_IN_DAY = 24 * 60 * 60;
        cdcu.setCdcuDay(cdcuSeconds / 24 / 60 / 60);
        cdcu.setCdcuHour((cdcuSeconds % SECONDS_IN_DAY) / 60 / 60);
        cdcu.setCdcuMinute((cdcuSeconds % 3600) / 60);
        cdcu.setCdcuSecond(cdcuSeconds % 60);

        cdcu.setAlarmDay(alarmSeconds / 24 / 60 / 60);
        cdcu.setAlarmHour((alarmSeconds % SECONDS_IN_DAY) / 60 / 60);
        cdcu.setAlarmMinute((alarmSeconds % 3600) / 60);
        cdcu.setAlarmSecond(alarmSeconds % 60);

        // Byte 8 uses the same bit layout as in readCDCUOld: type in the top two bits, then mode,
        // recurrence and enabled flags in bits 5, 4 and 3.
        cdcu.setAlarmType((data[8] & 0xC0) >> 6);

        cdcu.setIsCdcuModeUp(((data[8] & 0x20) >> 5) == 1);
        cdcu.setIsRecurring(((data[8] & 0x10) >> 4) == 1);
        cdcu.setIsAlarmEnabled(((data[8] & 8) >> 3) == 1);

        cdcu.setIsCDCUV2(true);
        return cdcu;
    }


    public static Timer readTimer(byte[] data)
    {
        Timer timer = new Timer();
        timer.setHour(data[0]);
        timer.setMinute(data[1]);
        timer.setSecond(data[2]);
        // Only the top two bits of byte 3 are read, as the alarm type.
        timer.setAlarmType((data[3] & 0xC0) >> 6);
        return timer;
    }

    public static GeneralSettings readGeneralSettings(byte[] data)
    {
        GeneralSettings generalSettings = new GeneralSettings();

        // Byte 0 packs four flags in bits 7-4, the light setting in bits 3-2 and the tone in bits
        // 1-0.
        generalSettings.setIsTiltOn(((data[0] & 0x80) >> 7) == 1);
        generalSettings.setIsDisplayOn(((data[0] & 0x40) >> 6) == 1);
        generalSettings.setIsNightModeOn(((data[0] & 0x20) >> 5) == 1);
        generalSettings.setIsPilotMode(((data[0] & 0x10) >> 4) == 1);
        generalSettings.setLightSetting((data[0] & 0x0C) >> 2);
        generalSettings.setTone((data[0] & 0x03));

        // Only bit 3 of byte 1 is read.
        generalSettings.setIsHandPark5Min(((data[1] & 0x08) >> 3) == 1);

        // Byte 2 holds the memory zone in its top two bits and a version unit in its low six bits.
        // Bytes 3-5 hold the remaining version parts as signed bytes.
        generalSettings.setNextFirmwareMemoryZone((data[2] & 0xC0) >> 6);
        generalSettings.setTiVersionUnit(data[2] & 0x3F);
        generalSettings.setTiVersionDecimal(data[3]);

        generalSettings.setNordicVersionUnit(data[4]);
        generalSettings.setNordicVersionDecimal(data[5]);

        return generalSettings;
    }

    public static int readSynchronizationHour(byte[] data)
    {
        // Only byte 2 is used, returned as a signed value.
        return data[2];
    }

    public static ActiveMenu readActiveMenu(byte[] data)
    {
        ActiveMenu activeMenu = new ActiveMenu();

        // Byte 1 carries eight menu flags in bits 0-7, and byte 0 carries six more in bits 0-5.
        // Each test compares the masked byte with its own mask, so it is true only when that bit
        // is set.
        activeMenu.setTimeActive((data[1] & 0b00000001) == 1);
        activeMenu.setAlarmActive((data[1] & 0b00000010) == 2);
        activeMenu.setChronoAddActive((data[1] & 0b00000100) == 4);
        activeMenu.setLapTimerActive((data[1] & 0b00001000) == 8);
        activeMenu.setChronoFlightActive((data[1] & 0b00010000) == 16);
        activeMenu.setCDCUActive((data[1] & 0b00100000) == 32);
        activeMenu.setTimerActive((data[1] & 0b01000000) == 64);
        activeMenu.setGeneralSettingsActive((data[1] & 0b10000000) == 128);
        activeMenu.setHandPositionActive((data[0] & 0b00000001) == 1);
        activeMenu.setNotificationSettingsActive((data[0] & 0b00000010) == 2);
        activeMenu.setRallyActive((data[0] & 0b00000100) == 4);
        activeMenu.setRaceActive((data[0] & 0b00001000) == 8);
        activeMenu.setRegRallyActive((data[0] & 0b00010000) == 16);
        activeMenu.setRegattaActive((data[0] & 0b00100000) == 32);

        return activeMenu;
    }

    public static NotificationSettings readNotificationSettings(byte[] data) {
        NotificationSettings notificationSettings = new NotificationSettings();

        // Enabled only when byte 0 is exactly 1. Byte 1 packs four two-bit alarm types, from the
        // call type in the top bits down to the calendar type.
        notificationSettings.setEnabled(data[0] == 1);
        notificationSettings.setCallAlarmType((data[1] & 0xC0) >> 6);
        notificationSettings.setMessageAlarmType((data[1] & 0x30) >> 4);
        notificationSettings.setEmailAlarmType((data[1] & 0x0C) >> 2);
        notificationSettings.setCalendarAlarmType(data[1] & 0x03);

        return notificationSettings;
    }

    public static int readBatteryLevel(byte[] data) {
        // Masked so the level reads as 0..255 rather than a negative byte.
        return 0xFF & data[0];
    }

    public static RacingSettings readRacingSettings(byte[] data) {
        RacingSettings racingSettings = new RacingSettings();

        //races
        racingSettings.setRallyHandPark((data[0] & 0x80) >> 7 == 1);
        // Byte 0 carries four flags in bits 7-4, and the race length is a 24-bit big-endian value
        // from bytes 1-3.
        racingSettings.setRaceHandPark((data[0] & 0x40) >> 6 == 1);
        racingSettings.setLengthInMiles((data[0] & 0x20) >> 5 == 1);
        racingSettings.setRegRallyHandPark((data[0] & 0x10) >> 4 == 1);
        racingSettings.setRaceLength(bytesToInt32(data[1], data[2], data[3]));

        return racingSettings;
    }

    //utils
    public static long bytesToLong(byte b0, byte b1, byte b2, byte b3)
    {
        // The int result is sign-extended, so a b0 with its top bit set yields a negative long
        // rather than a value up to 2^32 - 1.
        return bytesToInt32(b0, b1, b2, b3);
    }

    /**
     * Two bytes, big-endian, always in the range 0..65535.
     */
    public static int bytesToInt32(byte b1, byte b2) { return (b1 & 0xff) << 8 | (b2 & 0xff); }

    public static int bytesToInt32(byte b1, byte b2, byte b3)
    {
        // Three bytes, big-endian, range 0..16,777,215, never negative.
        return (b1 & 0xff) << 16 | (b2 & 0xff) << 8 | (b3 & 0xff);
    }

    public static int bytesToInt32(byte b1, byte b2, byte b3, byte b4)
    {
        // Four bytes, big-endian. Example: 0x00 0x00 0x01 0x00 gives 256. When b1 is 0x80 or above
        // the int is negative.
        return (b1 & 0xff) << 24 | (b2 & 0xff) << 16 | (b3 & 0xff) << 8 | (b4 & 0xff);
    }

}
