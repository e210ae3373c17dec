/*
 * Static helpers for several jobs: parsing and formatting time zones, building time and date
 * formatters, turning the watch's reported time into a Calendar, formatting durations, chrono
 * segment arithmetic, view tinting, dialogs, the soft keyboard, battery and connectivity queries,
 * and storing the notification bitmask. No state is shared except the four color constants, which
 * only the selection-aware tintImageView reads. Offsets flow through getHourForOffset and
 * getMinuteForOffset into composeFormattedTimezone. Its "GMT±hh:mm" strings are then handed to
 * TimeZone.getTimeZone by getTimeFormatterForTextView and getCalendarForWatchTime.
 */
package com.fenriro.b55.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.Chrono;
import com.fenriro.b55.entities.ChronoSummaryTotal;
import com.fenriro.b55.entities.NotificationSettings;
import com.fenriro.b55.entities.Time;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;
import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Utils {
	private static final int DEFAULT_MENU_COLOR = android.R.color.black;
	private static final int DEFAULT_SUBMENU_COLOR = R.color.gray_light;
	private static final int SELECTED_MENU_COLOR = android.R.color.white;
	private static final int SELECTED_SUBMENU_COLOR = android.R.color.white;

	/**
	 * Returns the last segment of a zone ID as an upper-case city name, or null when the ID has
	 * one segment or matches one of the excluded forms below. For example, "Asia/Kolkata" gives
	 * "KOLKATA", and "America/Indiana/Knox" with countryFlag gives "KNOX (INDIANA)".
	 */
	public static String getCityForTimezoneID(String timezoneID, boolean countryFlag) {
		String result = null;

		String[] split = timezoneID.split("/");

		if (split.length == 1)
			return result;

		// Any ID whose first segment is one of these five returns null, whatever follows.
		if (split[0].equals("Etc") || split[0].equals("Canada") || split[0].equals("US") || split[0].equals("Mexico") || split[0].equals("Brazil"))
			return result;
		// Only the third segment is tested, so "America/Argentina/Cordoba" returns null while
		// two-part American IDs go through.
		if (split[0].equals("America") && split.length > 2 && ((split[2].equals("Buenos_Aires")) || split[2].equals("Catamarca") || split[2].equals("Cordoba") || split[2].equals("Jujuy") || split[2].equals("Mendoza")))
			return result;

		// The second segment is checked here for every ID, so an ID such as "Australia/West"
		// returns null.
		if (split[1].equals("West"))
			return result;

		result = split[split.length - 1];
		if (countryFlag && split.length >= 3)
			result += " (" + split[split.length - 2] + ")";
		// Underscores become spaces before upper-casing, so "Buenos_Aires" would read "BUENOS
		// AIRES".
		result = result.replace("_", " ");
		result = result.toUpperCase(Locale.getDefault());
		return result;
	}

	/**
	 * The automatic and manual strings pass through unchanged, so callers can compare the result
	 * against the same resources; any other ID yields a city name that may be null.
	 */
	public static String getTimezoneForTimezoneID(Context context, String timezoneID) {
		String timeZone;
		String manualFormat = context.getString(R.string.time_timezone_format_manual);
		String automaticFormat = context.getString(R.string.time_timezone_format_automatic);
		if (timezoneID.equals(automaticFormat))
			timeZone = automaticFormat;
		else if (timezoneID.equals(manualFormat))
			timeZone = manualFormat;
		else
			timeZone = Utils.getCityForTimezoneID(timezoneID, false);
		return timeZone;
	}

	public static int getHourForTimezone(long timeInMilis, TimeZone timezone) {
		// toHours truncates toward zero, so an offset of -12600000 ms (-3:30) gives -3, not -4.
		return (int) TimeUnit.MILLISECONDS.toHours(timezone.getOffset(timeInMilis));
	}

	public static int getMinuteForTimezone(long timeInMilis, TimeZone timezone, int hours) {
		// hours is the hour part of the same offset. At +5:45 this is 345 - 300 = 45, and at
		// -3:30 it is |-210 + 180| = 30.
		return (int) (Math.abs(TimeUnit.MILLISECONDS.toMinutes(timezone.getOffset(timeInMilis)) - TimeUnit.HOURS.toMinutes(hours)));
	}

	public static int getHourForOffset(long offset) {
		return (int) TimeUnit.MILLISECONDS.toHours(offset);
	}

	/**
	 * offset % 3600000 keeps the part below one hour with the offset's sign; for -12600000 that is
	 * -1800000, which becomes 30.
	 */
	public static int getMinuteForOffset(long offset) {
		// The minutes carry no sign: the hour's sign applies to them, so -3:30 gives 30.
		return (int) Math.abs(TimeUnit.MILLISECONDS.toMinutes(offset % (1000 * 60 * 60)));
	}

	/**
	 * The offset is in milliseconds; 20700000 gives 5 and 45, so the result is "GMT+05:45".
	 */
	public static String composeFormattedTimezone(int offset) {
		return composeFormattedTimezone(getHourForOffset(offset), getMinuteForOffset(offset));
	}

	public static String composeFormattedTimezone(int hours, int minutes) {
		// Negative hours bring their own minus sign, and the width of two counts that sign, so -3
		// and 30 give "GMT-3:30".
		return "GMT" + (hours >= 0 ? "+" : "") + String.format("%02d", hours) + ":" + String.format("%02d", minutes);
	}

	public static SimpleDateFormat getTimeFormatterForTextView(Context context, String timeSettings, int hoursOffset, int minutesOffset, boolean is12Hour, boolean drawSeconds) {
		return getTimeFormatterForTextView(context, timeSettings, composeFormattedTimezone(hoursOffset, minutesOffset), is12Hour, drawSeconds);
	}

	/**
	 * TimeZone.getTimeZone falls back to GMT for an ID it cannot parse, so a malformed offset
	 * string formats in GMT without an error.
	 */
	public static SimpleDateFormat getTimeFormatterForTextView(Context context, String timeSettings, String timezone, boolean is12Hour, boolean drawSeconds) {
		SimpleDateFormat formatter = null;
		// The AM/PM marker comes first, so 13:05:09 renders as "PM 01:05:09" with the default
		// locale's marker text.
		if (is12Hour)
			formatter = new SimpleDateFormat("a hh:mm" + (drawSeconds ? ":ss" : ""), Locale.getDefault());
		else
			formatter = new SimpleDateFormat("HH:mm" + (drawSeconds ? ":ss" : ""), Locale.getDefault());
		formatter.setTimeZone(TimeZone.getTimeZone(timezone));

		return formatter;
	}

	/**
	 * Drops dots and upper-cases the text, so a marker such as "p.m." becomes "PM".
	 */
	public static String cleanTimeText(String text) {
		String result = text;
		result = result.replace(".", "");
		result = result.toUpperCase(Locale.getDefault());
		return result;
	}

	/**
	 * Builds the watch's time in a calendar whose zone is the watch's own GMT offset. The watch
	 * reports its UTC date and time, so they are set in UTC and then read in time 1's zone: the
	 * date follows the hour across midnight.
	 */
	public static Calendar getCalendarForWatchTime(Time time) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The watch year counts from 2000 and its month is 1-based, while Calendar months are
		// 0-based.
		calendar.set(time.getYear() + 2000, time.getMonth() - 1, time.getDay(), time.getHour(), time.getMinute(), time.getSecond());
		// Fixes the instant in UTC before the zone changes.
		calendar.getTimeInMillis();
		// With a time 1 offset of +9:00, a watch time of 23:30 UTC on the 5th reads as 08:30 on
		// the 6th.
		calendar.setTimeZone(TimeZone.getTimeZone(composeFormattedTimezone(time.getTime1HourOffset(), time.getTime1MinuteOffset())));

		return calendar;
	}

	/**
	 * Each byte becomes two upper-case hex digits and a trailing space, so {0x0A, 0xFF} gives "0A
	 * FF ".
	 */
	public static String getStringRepresentation(byte[] bytes) {
		StringBuilder buf = new StringBuilder(bytes.length);
		for (byte b : bytes) {
			buf.append(String.format("%02X ", b));
		}
		return buf.toString();
	}

	public static int convertDpToPx(Context context, float dp) {
		Resources resources = context.getResources();
		// The cast truncates the pixel value toward zero.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}

	public static void displayConnectionErrorMessage(Context context) {
		SimpleDialogFragment f = SimpleDialogFragment.newInstance(R.string.bt_popup_error_connection_title, R.string.bt_popup_error_connection_message);
		// context must be an AppCompatActivity, or the cast throws ClassCastException.
		f.show(((AppCompatActivity) context).getSupportFragmentManager(), null);
	}

	public static void displayActiveMenuErrorMessage(Context context) {
		SimpleDialogFragment f = SimpleDialogFragment.newInstance(R.string.dashboard_not_authorized_title, R.string.dashboard_not_authorized_message);
		f.show(((AppCompatActivity) context).getSupportFragmentManager(), null);
	}

	/**
	 * Each channel bit is set unless that channel's alarm type is 3. Disabled settings store 0.
	 * The combined mask goes through a byte cast, is stored with apply() (an asynchronous write)
	 * and is also returned.
	 */
	public static int saveNotificationPreference(Context context, NotificationSettings notificationSettings) {
		int result = 0;
		SharedPreferences preferences = context.getSharedPreferences(Constants.PREFS_FENRIRO, Context.MODE_PRIVATE);
		if (notificationSettings.isEnabled()) {
			result = (byte) ((notificationSettings.getCallAlarmType() != 3 ? Constants.NOTIFICATION_SETTINGS_MASK_CALL : 0) | (notificationSettings.getMessageAlarmType() != 3 ? Constants.NOTIFICATION_SETTINGS_MASK_MESSAGE : 0) | (notificationSettings.getEmailAlarmType() != 3 ? Constants.NOTIFICATION_SETTINGS_MASK_EMAIL : 0) | (notificationSettings.getCalendarAlarmType() != 3 ? Constants.NOTIFICATION_SETTINGS_MASK_CALENDAR : 0));
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(Constants.PREFS_NOTIFICATIONS_SETTINGS, result);
		editor.apply();
		return result;
	}

	public static float getPhoneBattery(Context context) {
		float result;
		// Registering a null receiver for this sticky broadcast returns the last battery intent
		// without subscribing to later ones.
		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		if (batteryStatus == null) {
			Crashlytics.logException(new Exception("Phone Battery intent null"));
			// With no sticky intent, the level is reported as full and the event is logged
			// instead.
			result = 100f;
		} else {
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// The level is scaled to a percentage, so 45 out of 100 gives 45.0.
			result = ((float) level / (float) scale) * 100.0f;
		}

		return result;
	}

	public static SimpleDateFormat prepareTimeFormatter(boolean is12Format, boolean withSeconds) {
		String timeFormat = is12Format ? "a hh:mm" : "HH:mm";
		timeFormat = timeFormat.concat(withSeconds ? ":ss" : "");
		SimpleDateFormat timeFormatter = new SimpleDateFormat(timeFormat, Locale.getDefault());
		// UTC keeps the formatted text equal to the fields encoded in the millis, with no shift by
		// the device zone.
		timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return timeFormatter;
	}
	public static SimpleDateFormat prepareDateFormatter(boolean isDDMMYY) {
		// Locale.US keeps the digits ASCII whatever the device language.
		SimpleDateFormat timeFormatter = new SimpleDateFormat(isDDMMYY ? "dd.MM.yyyy" : "yyyy.MM.dd", Locale.US);
		timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return timeFormatter;
	}

	public static String formatTime(int hour, int minute, int second, int hundredth) {
		return String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second) + "." + String.format("%02d", hundredth);
	}

	/**
	 * Formats signed milliseconds. When useHours is false, minutes are not wrapped, so 3725000 ms
	 * gives 62 minutes. Without seconds, 30 or more seconds rounds the minute up, and that carry
	 * reaches the hour only when hours are shown.
	 */
	public static String formatTime(long time, boolean useHours, boolean withSeconds, boolean withHundredths) {
		String minusSign = "";
		if (time < 0) {
			minusSign = "-";
			// The sign is split off first so every field below is computed from a positive value.
			time = Math.abs(time);
		}
		long hoursMilis = 60 * 60 * 1000;
		int hour = (int) (time / hoursMilis);
		if (useHours) {
			time %= hoursMilis;
		}
		int minute = (int) (time / (60 * 1000));
		int second = (int) (time % (60 * 1000) / 1000);
		// The hundredths are the tens of milliseconds: 1234 ms gives 23.
		int hundredth = (int) ((time / 10) % 100);

		if (!withSeconds) {
			if (second >= 30) {
				minute++;
				if (minute == 60 && useHours) {
					hour++;
					minute = 0;
				}
			}
		}

		// Minutes get a single-digit minimum only when they stand alone, so 125000 ms without
		// hours or seconds prints "2". With hours and seconds, 3725000 prints "01:02:05".
		return minusSign + (useHours ? (String.format("%02d", hour) + ":") : "") + (String.format(!useHours && !withSeconds ? "%01d" : "%02d", minute)) + (withSeconds ? (":" + String.format("%02d", second)) : "") + (withHundredths ? ("." + String.format("%02d", hundredth)) : "");
	}

	public static String formatDecimalTime(int time, int decimalPlaces, boolean isHours) {
		double timeInUnits = (double) time / (double) (isHours ? 3600000 : 60000);
		// The value is rounded up, not to nearest: 90500 ms in minutes at one decimal is 1.508,
		// which gives "1.6". The default locale may print a comma.
		double roundedTime = Math.ceil(timeInUnits * Math.pow(10, decimalPlaces)) / Math.pow(10, decimalPlaces);
		return String.format("%1$." + decimalPlaces + "f", roundedTime);
	}

	/**
	 * Selected icons get the white selected colors. Unselected default or active icons get black
	 * or light gray. All other icons stay gray.
	 */
	public static void tintImageView(Context context, ImageView imageView, boolean isSelected, boolean isActive, boolean isDefault) {
		int color = R.color.gray;
		if (!isSelected) {
			if (isDefault || isActive)
				color = isDefault ? DEFAULT_MENU_COLOR : DEFAULT_SUBMENU_COLOR;
		} else {
			color = isDefault ? SELECTED_MENU_COLOR : SELECTED_SUBMENU_COLOR;
		}
		tintImageView(context, imageView, color);
	}

	public static void tintImageView(Context context, ImageView imageView, int imageColor) {
		// The wrapped drawable is what takes the tint, so it is set back on the view and the view
		// is redrawn.
		Drawable drawable = DrawableCompat.wrap(imageView.getDrawable());
		DrawableCompat.setTint(drawable, ContextCompat.getColor(context, imageColor));
		imageView.setImageDrawable(drawable);
		imageView.invalidate();
	}

	/**
	 * Converts both times to milliseconds and returns reference minus chrono. For example,
	 * 0:01:30.50 against 0:00:45.25 gives 90500 - 45250 = 45250.
	 */
	public static int getSegmentTime(Chrono chrono, Chrono chronoReference) {
		int timeReference = ((chronoReference.getHour() * 60 + chronoReference.getMinute()) * 60 + chronoReference.getSecond()) * 1000 + chronoReference.getHundredth() * 10;
		int timeStart = ((chrono.getHour() * 60 + chrono.getMinute()) * 60 + chrono.getSecond()) * 1000 + chrono.getHundredth() * 10;
		return timeReference - timeStart;
	}

	public static int getSegmentTime(Chrono chrono, ChronoSummaryTotal chronoSummaryTotal) {
		// The summary's fields are copied into a temporary Chrono so the one conversion above
		// serves both types.
		Chrono chronoReference = new Chrono();
		chronoReference.setHour(chronoSummaryTotal.getHour());
		chronoReference.setMinute(chronoSummaryTotal.getMinute());
		chronoReference.setSecond(chronoSummaryTotal.getSecond());
		chronoReference.setHundredth(chronoSummaryTotal.getHundredth());

		return getSegmentTime(chrono, chronoReference);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// offline here.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public static void openKeyboard(Context context, EditText inputView) {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void closeKeyboard(Context context, EditText inputView) {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding needs the window token of the view that holds focus, not the view itself.
		inputMethodManager.hideSoftInputFromWindow(inputView.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}

	/**
	 * Zero days gives "hh:mm:ss". Otherwise the day count and its word come first, as in "02 DAYS
	 * 03:04:05".
	 */
	public static String getDHMSFormatted(int days, int hours, int minutes, int seconds) {
		return days == 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) :
				String.format("%02d " + getDayString(days) + " %02d:%02d:%02d", days, hours, minutes, seconds);
	}

	public static String getDHMSFormatted(long seconds) {
		// 93784 seconds splits into 1 day, 2 h, 3 min and 4 s, giving "01 DAY 02:03:04".
		return getDHMSFormatted((int) (seconds / (60 * 60 * 24)), (int) (seconds / (60 * 60)) % 24, (int) (seconds / 60) % 60, (int) seconds % 60);
	}

	/**
	 * Unlike getStringRepresentation, this gives lower-case digits with no separators: {0x0A,
	 * 0xFF} gives "0aff".
	 */
	public static String byteArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder(a.length * 2);
		for(byte b: a){
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	public static float convertTimeInSeconds(int hours, int minutes, int seconds, int hundredths) {
		// Hundredths become a fraction of a second, so 1, 2, 3, 50 gives 3723.5.
		return hours * 60 * 60 + minutes * 60 + seconds + hundredths / 100f;
	}

	public static long getDHMSinSeconds(int days, int hours, int minutes, int seconds) {
		// 1 day and 1 second gives 86401.
		return days * 60 * 60 * 24 + hours * 60 * 60 + minutes * 60 + seconds;
	}

	/**
	 * The word is empty for zero, singular for one and plural for any other count, including
	 * negatives.
	 */
	public static String getDayString(int days) {
		switch (days) {
			case 0:
				return "";
			case 1:
				return "DAY";
			default:
				return "DAYS";
		}
	}

	/**
	 * Options 0 to 5 map to m, km, ft, yd, mi and nmi. Any other value returns 0, which is not a
	 * resource id.
	 */
	public static int getDistanceUnitId(int unitOption) {
		int resourcesId = 0;
		switch (unitOption) {
			case 0:
				resourcesId = R.string.chronoadd_list_unit_m;
				break;
			case 1:
				resourcesId = R.string.chronoadd_list_unit_km;
				break;
			case 2:
				resourcesId = R.string.chronoadd_list_unit_ft;
				break;
			case 3:
				resourcesId = R.string.chronoadd_list_unit_yd;
				break;
			case 4:
				resourcesId = R.string.chronoadd_list_unit_mi;
				break;
			case 5:
				resourcesId = R.string.chronoadd_list_unit_nmi;
				break;
		}
		return resourcesId;
	}

	/**
	 * Uses the same 0 to 5 option order as getDistanceUnitId, with 0 for an unknown option.
	 */
	public static int getSpeedUnitId(int unitOption) {
		int resourcesId = 0;
		switch (unitOption) {
			case 0:
				resourcesId = R.string.chronoadd_distance_meter_value;
				break;
			case 1:
				resourcesId = R.string.chronoadd_distance_kilometer_value;
				break;
			case 2:
				resourcesId = R.string.chronoadd_distance_foot_value;
				break;
			case 3:
				resourcesId = R.string.chronoadd_distance_yard_value;
				break;
			case 4:
				resourcesId = R.string.chronoadd_distance_mile_value;
				break;
			case 5:
				resourcesId = R.string.chronoadd_distance_nautical_value;
				break;
		}
		return resourcesId;
	}

	/**
	 * Codes 0 and 1 include hours. hasSeconds accepts 0 and 3, so only code 0 includes both.
	 */
	public static boolean hasHours(int outputField) {
		return outputField == 0 || outputField == 1;
	}

	public static boolean hasSeconds(int outputField) {
		return outputField == 0 || outputField == 3;
	}
}
