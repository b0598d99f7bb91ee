package com.valrovo.reader.gui.logic;

import java.util.Calendar;
import java.util.Date;

/**
 * The year, month (1 to 12) and day of a date.
 */
public final class DateParts {
	public final int year;
	public final int month;
	public final int day;

	public DateParts(Date date) {
		// The device's default time zone applies, so the day can differ from the UTC day.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		this.year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so January becomes 1 here.
		this.month = calendar.get(Calendar.MONTH) + 1;
		this.day = calendar.get(Calendar.DAY_OF_MONTH);
	}
}
