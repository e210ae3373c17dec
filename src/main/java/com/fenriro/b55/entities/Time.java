/*
 * Holds thirteen int settings: a clock time of hour, minute and second, two hour and minute offset
 * pairs, a day, month and year, a week setting, and two display format values. They are filled
 * either through the full constructor or one by one through setters. The class performs no
 * validation, conversion or derived computation, so every getter returns exactly what was last
 * stored. All fields are primitive ints, so serialization carries the whole state.
 */
package com.fenriro.b55.entities;

import java.io.Serializable;

public class Time implements Serializable {

	/**
	 * Stored without range checks, so negative or out-of-range values are kept as given.
	 */
	private int hour;
	private int minute;
	private int second;
	/**
	 * Each offset pair has its own hour and minute, and nothing ties one pair to the other or to
	 * the clock time above.
	 */
	private int time1HourOffset;
	private int time1MinuteOffset;
	private int time2HourOffset;
	private int time2MinuteOffset;
	private int day;
	private int month;
	private int year;
	/**
	 * These three values are plain int codes that this class never interprets.
	 */
	private int weekSetting;
	private int displayFormatHour;
	private int displayFormatDate;

	/**
	 * Leaves every field at 0, so the caller must fill it through the setters.
	 */
	public Time() {
	}

	/**
	 * The argument order must match exactly, because all thirteen parameters are ints and the
	 * compiler will not catch a swap such as day with month.
	 */
	public Time(final int hour,
	            final int minute,
	            final int second,
	            final int time1HourOffset,
	            final int time1MinuteOffset,
	            final int time2HourOffset,
	            final int time2MinuteOffset,
	            final int day,
	            final int month,
	            final int year,
	            final int weekSetting,
	            final int displayFormatHour,
	            final int displayFormatDate) {
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.time1HourOffset = time1HourOffset;
		this.time1MinuteOffset = time1MinuteOffset;
		this.time2HourOffset = time2HourOffset;
		this.time2MinuteOffset = time2MinuteOffset;
		this.day = day;
		this.month = month;
		this.year = year;
		this.weekSetting = weekSetting;
		this.displayFormatHour = displayFormatHour;
		this.displayFormatDate = displayFormatDate;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(final int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(final int minute) {
		this.minute = minute;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(final int second) {
		this.second = second;
	}

	public int getTime1HourOffset() {
		return time1HourOffset;
	}

	public void setTime1HourOffset(final int time1HourOffset) {
		this.time1HourOffset = time1HourOffset;
	}

	public int getTime1MinuteOffset() {
		return time1MinuteOffset;
	}

	public void setTime1MinuteOffset(final int time1MinuteOffset) {
		this.time1MinuteOffset = time1MinuteOffset;
	}

	public int getTime2HourOffset() {
		return time2HourOffset;
	}

	public void setTime2HourOffset(final int time2HourOffset) {
		this.time2HourOffset = time2HourOffset;
	}

	public int getTime2MinuteOffset() {
		return time2MinuteOffset;
	}

	public void setTime2MinuteOffset(final int time2MinuteOffset) {
		this.time2MinuteOffset = time2MinuteOffset;
	}

	public int getDay() {
		return day;
	}

	public void setDay(final int day) {
		this.day = day;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(final int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(final int year) {
		this.year = year;
	}

	public int getWeekSetting() {
		return weekSetting;
	}

	public void setWeekSetting(final int weekSetting) {
		this.weekSetting = weekSetting;
	}

	public int getDisplayFormatHour() {
		return displayFormatHour;
	}

	public void setDisplayFormatHour(final int displayFormatHour) {
		this.displayFormatHour = displayFormatHour;
	}

	public int getDisplayFormatDate() {
		return displayFormatDate;
	}

	public void setDisplayFormatDate(final int displayFormatDate) {
		this.displayFormatDate = displayFormatDate;
	}
}
