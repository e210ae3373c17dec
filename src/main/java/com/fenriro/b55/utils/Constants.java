/*
 * Holds shared compile-time constants: small integer codes for menu options, display formats,
 * watch commands and settings, and string keys for Intent extras and stored preferences. Because
 * these are static final primitives and strings set from constant expressions, Java inlines them
 * into each caller at compile time, so a changed value only takes effect in classes that are
 * rebuilt. Many groups reuse the same small numbers, for example 0 in both FORMATHOUR_AMPM and
 * FORMATDATE_DDMM, so a code only has meaning together with the group it is read against. The
 * notification group builds bit masks from its own indices, so those two blocks must change
 * together.
 */
package com.fenriro.b55.utils;

public class Constants {

    //Timer
    public static final int GS_LIGHT_SHORT = 0;
    public static final int GS_LIGHT_MEDIUM = 1;
    public static final int GS_LIGHT_LONG = 2;

    //ChronoActivity
    public static final String EXTRA_CHRONO_IS_LAPTIMER = "EXTRA_CHRONO_IS_LAPTIMER";
    public static final int ALARM_ENABLED = 1;

    //Alarm menu
    public static final int BUZZER_VIBRATE = 0;
    public static final int BUZZER_BUZZER = 1;
    public static final int BUZZER_BOTH = 2;
    public static final int BUZZER_NONE_OR_VIBBUZ = 3;

    /**
     * The order here is HHMMSS, HHMM, MM, MMSS, which does not run from finest to coarsest, so
     * these codes must be matched by equality and never compared as ranks.
     */
    public static final int TRANSFERFORMAT_HHMMSS = 0;
    public static final int TRANSFERFORMAT_HHMM = 1;
    public static final int TRANSFERFORMAT_MM = 2;
    public static final int TRANSFERFORMAT_MMSS = 3;

    /**
     * Two-way choices coded 0 and 1; the paired EXTRA_IS_AMPM and EXTRA_IS_DDMM keys below carry
     * the same choices as booleans.
     */
    public static final int FORMATHOUR_AMPM = 0;
    public static final int FORMATHOUR_24H = 1;

    public static final int FORMATDATE_DDMM = 0;
    public static final int FORMATDATE_MMDD = 1;

    public static final int CFS_TIMEREF_UTC = 0;
    public static final int CFS_TIMEREF_LOCAL = 1;

    public static final int CFS_TIMEOPTION_FLIGHT = 0;
    public static final int CFS_TIMEOPTION_BLOCK = 1;


    /**
     * Preference keys. Each string equals its constant's name, and data saved earlier stays
     * readable only while the string stays the same, so renaming the constant is harmless but
     * editing the string is not.
     */
    public static final String PREFS_LAST_CONNECTED_DEVICE = "PREFS_LAST_CONNECTED_DEVICE";

    public static final String PREFS_SAVED_TIME_1_HOUR_OFFSET = "PREFS_SAVED_TIME_1_HOUR_OFFSET";
    public static final String PREFS_SAVED_TIME_1_MINUTE_OFFSET = "PREFS_SAVED_TIME_1_MINUTE_OFFSET";
    public static final String PREFS_SAVED_TIME_2_HOUR_OFFSET = "PREFS_SAVED_TIME_2_HOUR_OFFSET";
    public static final String PREFS_SAVED_TIME_2_MINUTE_OFFSET = "PREFS_SAVED_TIME_2_MINUTE_OFFSET";
    public static final String PREFS_SAVED_TIMEZONE_1 = "PREFS_SAVED_TIMEZONE_1";
    public static final String PREFS_SAVED_TIMEZONE_2 = "PREFS_SAVED_TIMEZONE_2";
    public static final String PREFS_NOTIFICATIONS_SETTINGS = "PREFS_NOTIFICATIONS_SETTINGS";
    public static final String PREFS_YACHTING_OFFSET_WIND = "PREFS_YACHTING_OFFSET_WIND";
    public static final String PREFS_YACHTING_OFFSET_RUN = "PREFS_YACHTING_OFFSET_RUN";
    public static final String PREFS_YACHTING_OFFSET_LINE = "PREFS_YACHTING_OFFSET_LINE";
    public static final String PREFS_YACHTING_OFFSET_LINE_LENGTH = "PREFS_YACHTING_OFFSET_LINE_LENGTH";
    public static final String PREFS_CSV_FORMAT_IS_COMMA = "PREFS_CSV_FORMAT_IS_COMMA";
    public static final String PREFS_FENRIRO = "PREFS_FENRIRO";
    public static final String PREFS_CHRONOFLIGHT_TRANSFERFORMAT = "PREFS_CHRONOFLIGHT_TRANSFERFORMAT";
    public static final String PREFS_CHRONOFLIGHT_TRANSFERFORMAT_IS_HHMMSS = "PREFS_CHRONOFLIGHT_TRANSFERFORMAT_IS_HHMMSS";

    /**
     * Intent extra keys. A sender and its receiving screen must use the same constant, because a
     * mismatched key reads back as a missing extra.
     */
    public static final String EXTRA_IS_AMPM = "EXTRA_IS_AMPM";
    public static final String EXTRA_IS_DDMM = "EXTRA_IS_DDMM";
    public static final String EXTRA_RUN_STARTTIMESTAMP = "EXTRA_RUN_STARTTIMESTAMP";
    public static final String EXTRA_CHRONO_IS_DETAILS = "EXTRA_CHRONO_IS_DETAILS";

    public static final String EXTRA_CHRONOFLIGHT = "EXTRA_CHRONOFLIGHT";
    public static final String EXTRA_CHRONOFLIGHT_POSITION = "EXTRA_CHRONOFLIGHT_POSITION";
    public static final String EXTRA_CHRONOFLIGHT_AIRPORT = "EXTRA_CHRONOFLIGHT_AIRPORT";
    public static final String EXTRA_CHRONOFLIGHT_SETTINGS = "EXTRA_CHRONOFLIGHT_SETTINGS";
    public static final String EXTRA_CHRONOFLIGHT_IS_FROM = "EXTRA_CHRONOFLIGHT_IS_FROM";
    public static final String EXTRA_CHRONOFLIGHT_IS_WATCH = "EXTRA_CHRONOFLIGHT_IS_WATCH";
    public static final String EXTRA_CHRONOFLIGHT_TRANSFER_FORMAT = "EXTRA_CHRONOFLIGHT_TRANSFER_FORMAT";
    public static final String EXTRA_CHRONOFLIGHT_SELECTED = "EXTRA_CHRONOFLIGHT_SELECTED";

    public static final String EXTRA_IS_WATCH = "EXTRA_IS_WATCH";

    public static final String EXTRA_RALLY = "EXTRA_RALLY";
    public static final String EXTRA_RALLY_POSITION = "EXTRA_RALLY_POSITION";
    public static final String EXTRA_REGRALLY = "EXTRA_RALLY";
    public static final String EXTRA_REGRALLY_POSITION = "EXTRA_RALLY_POSITION";
    public static final String EXTRA_STAGE_POSITION = "EXTRA_STAGE_POSITION";

    public static final String EXTRA_RACE = "EXTRA_RACE";
    public static final String EXTRA_RACE_POSITION = "EXTRA_RACE_POSITION";

    public static final String EXTRA_REGATTA = "EXTRA_REGATTA";
    public static final String EXTRA_REGATTA_POSITION = "EXTRA_REGATTA_POSITION";
    public static final String EXTRA_REGATTA_BOAT = "EXTRA_REGATTA_BOAT";
    public static final String EXTRA_REGATTA_EDIT_TCF = "EXTRA_REGATTA_EDIT_TCF";
    public static final String EXTRA_REGATTA_TCF = "EXTRA_REGATTA_TCF";

    public static final String EXTRA_LAP_POSITION = "EXTRA_LAP_POSITION";

    public static final String EXTRA_TIMEZONE_CITY = "EXTRA_TIMEZONE_CITY";
    public static final String EXTRA_TIMEZONE_OFFSETREPRESENTATION = "EXTRA_TIMEZONE_OFFSETREPRESENTATION";
    public static final String EXTRA_TIMEZONE_OFFSET = "EXTRA_TIMEZONE_OFFSET";
    public static final String EXTRA_TIMEZONE_TIMEZONEID = "EXTRA_TIMEZONE_TIMEZONEID";
    public static final String EXTRA_TIME_HOUR = "EXTRA_TIME_HOUR";
    public static final String EXTRA_TIME_MINUTE = "EXTRA_TIME_MINUTE";
    public static final String EXTRA_TIME_SECOND = "EXTRA_TIME_SECOND";
    public static final String EXTRA_TIME_DISPLAYFORMAT = "EXTRA_TIME_DISPLAYFORMAT";
    public static final String EXTRA_TIME_HASSECONDS = "EXTRA_TIME_HASSECONDS";

    public static final String EXTRA_ALARM_ID = "EXTRA_ALARM_ID";

    public final static int PROGRESSDIALOG_TIMEOUT = 10;
    public final static int PROGRESSDIALOG_CHRONOS_TIMEOUT = 30;
    public final static int SYNCHRONIZE_TIMEOUT = 10;

    /**
     * Motor indices 0 to 2 run from the seconds motor up to the hours motor.
     */
    public final static int SYNCHRO_MOTOR_SECOND = 0;
    public final static int SYNCHRO_MOTOR_MINUTE = 1;
    public final static int SYNCHRO_MOTOR_HOUR = 2;

    /**
     * Step codes start at 1 rather than 0; the five-step variants continue the sequence as 3 and
     * 4.
     */
    public final static int SYNCHRO_STEP_FORWARD = 1;
    public final static int SYNCHRO_STEP_BACKWARD = 2;
    public final static int SYNCHRO_STEP_FORWARD_5 = 3;
    public final static int SYNCHRO_STEP_BACKWARD_5 = 4;

    /**
     * Commands come in read and delete pairs: 1 and 2 for laps, 3 and 4 for the CHRADD records.
     */
    public final static int CHRONOCMD_READ_LAP = 1;
    public final static int CHRONOCMD_DELETE_LAP = 2;
    public final static int CHRONOCMD_READ_CHRADD = 3;
    public final static int CHRONOCMD_DELETE_CHRADD = 4;

    /**
     * Command codes 1 to 4; read and delete come before the two setting commands.
     */
    public final static int CHRONOFLIGHTCMD_READ = 1;
    public final static int CHRONOFLIGHTCMD_DELETE = 2;
    public final static int CHRONOFLIGHTCMD_CHANGE_SETTING = 3;
    public final static int CHRONOFLIGHTCMD_READ_SETTING = 4;

    public final static int RACEAL_SETTING_ALARM_VIBR = 0;
    public final static int RACEAL_SETTING_ALARM_SOUND = 1;
    public final static int RACEAL_SETTING_ALARM_ALL = 2;

    /*Yachting command*/
    public final static int YACHTING_CMD_REGATTA_READ = 1;
    public final static int YACHTING_CMD_REGATTA_WRITE = 2;
    public final static int YACHTING_CMD_REGATTA_DELETE = 3;
    public final static int YACHTING_CMD_REGATTA_CHANGE_SETTING = 3;
    public final static int YACHTING_CMD_REGATTA_READ_SETTING = 4;

    /**
     * Time reference codes 0 and 1, the same values as CFS_TIMEREF_UTC and CFS_TIMEREF_LOCAL.
     */
    public final static int REGATTA_SETTING_TIMEREF_UTC = 0;
    public final static int REGATTA_SETTING_TIMEREF_LOCAL = 1;

    /**
     * Same 0 to 2 codes as the RACEAL alarm settings, plus 3 for no alarm.
     */
    public final static int REGATTA_SETTING_ALARM_VIBR = 0;
    public final static int REGATTA_SETTING_ALARM_SOUND = 1;
    public final static int REGATTA_SETTING_ALARM_ALL = 2;
    public final static int REGATTA_SETTING_ALARM_NONE = 3;

    /**
     * Racing command codes numbered 1 to 10 in declaration order, each value used once.
     */
    public final static int RACING_CMD_RACE_READ = 1;
    public final static int RACING_CMD_RACE_DELETE = 2;
    public final static int RACING_CMD_RALLY_READ = 3;
    public final static int RACING_CMD_RALLY_DELETE = 4;
    public final static int RACING_CMD_RALLYSTAGE_DELETE = 5;
    public final static int RACING_CMD_RACE_LENGTH_WRITE = 6;
    public final static int RACING_CMD_RALLY_PENALTY_WRITE = 7;
    public final static int RACING_CMD_REGRALLY_READ = 8;
    public final static int RACING_CMD_REGRALLY_DELETE = 9;
    public final static int RACING_CMD_RALLY_FIXEDTIME_WRITE = 10;

    /**
     * Keys for passing a week-format or distance-unit choice as a value and description pair.
     */
    public final static String WEEK_FORMAT_TITLE = "WEEK_FORMAT_TITLE";
    public final static String WEEK_FORMAT_DESCRIPTION = "WEEK_FORMAT_DESCRIPTION";
    public final static String DISTANCE_UNIT_VALUE = "DISTANCE_UNIT_VALUE";
    public final static String DISTANCE_UNIT_DESCRIPTION = "DISTANCE_UNIT_DESCRIPTION";

    public final static int PROGRESSDIALOG_SWAP_TIMEOUT = 18;

    public final static int PROGRESSDIALOG_SYNCHRO_TIMEOUT = 30;

    public final static String EXTRA_NOTIFICATIONSETTINGS = "EXTRA_NOTIFICATIONSETTINGS";
    public final static String EXTRA_NOTIFICATION_CALLER = "EXTRA_NOTIFICATION_CALLER";

    /**
     * Indices 0 to 3 double as bit positions for the masks below, so adding a type means adding
     * both an index and a mask.
     */
    public final static int NOTIFICATION_CALL = 0;
    public final static int NOTIFICATION_MESSAGE = 1;
    public final static int NOTIFICATION_EMAIL = 2;
    public final static int NOTIFICATION_CALENDAR = 3;

    /**
     * Each mask is 1 shifted by its index: call 1, message 2, email 4, calendar 8. A settings
     * value of 5 therefore enables call and email, tested with value & mask != 0.
     */
    public final static int NOTIFICATION_SETTINGS_MASK_CALL = 1 << NOTIFICATION_CALL;
    public final static int NOTIFICATION_SETTINGS_MASK_MESSAGE = 1 << NOTIFICATION_MESSAGE;
    public final static int NOTIFICATION_SETTINGS_MASK_EMAIL = 1 << NOTIFICATION_EMAIL;
    public final static int NOTIFICATION_SETTINGS_MASK_CALENDAR = 1 << NOTIFICATION_CALENDAR;
}
