/*
 * Formats history timestamps and the search start date for display. Timestamps arrive as
 * "yyyy-MM-dd HH:mm:ss" text and are shown as a time, plus a day label unless they fall on today.
 * The label is "yesterday", a dd/MM date within this year, or a dd/MM/yyyy date otherwise. The
 * formatters are shared static instances, and input that cannot be parsed is shown as the current
 * time.
 */
package com.galvitra.app;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HistoryUtils {

	// Search format for query
    public static final DateFormat SEARCH_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

	private static final DateFormat inDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private static final DateFormat outTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
	private static final DateFormat outSearchTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	
	/**
	 * Read once when the class loads, so the application context must be available by then.
	 */
	private static String yesterday = MyApplication.getAppContext().getString(R.string.yesterday);
	
	public static String convertDate(final String date) {
		String time = "";
        if (date == null) {
            return "";
        }
		Date d;
		try {
		    d = inDateFormat.parse(date);
		} catch (ParseException e) {
		    d = new Date();
		}
		final Calendar ref = Calendar.getInstance();
		ref.setTime(d);
		final Calendar today = Calendar.getInstance();
		String res = convertHour(d);
		if (res!=null)
			time += res;

		res = convertDay(today,ref);
		if (res!=null)
			time += " ("+res+")";

		return time;
	}
	
	public static String convertDateAccessibility(final String date) {
		String time = "";
        if (date == null) {
            return "";
        }
		Date d;
		try {
		    d = inDateFormat.parse(date);
		} catch (ParseException e) {
		    d = new Date();
		}
		String res = convertHour(d);
		if (res!=null)
			time += res;

		res = convertDayAccessibility(d);
		if (res!=null)
			time += " ("+res+")";

		return time;
	}
	
	private static String convertHour(Date date) {
		return outTimeFormat.format(date);
	}
	
	/**
	 * Returns null for the same calendar day. "yesterday" is returned only within one year, so the
	 * first day of a year compared with the last day of the previous year gives dd/MM/yyyy; a
	 * later day in the same year gives dd/MM.
	 */
	private static String convertDay(Calendar today,Calendar ref) {
		if ((today.get(Calendar.YEAR)==ref.get(Calendar.YEAR)) && (today.get(Calendar.DAY_OF_YEAR)==ref.get(Calendar.DAY_OF_YEAR)))
			return null;
		else if ((today.get(Calendar.YEAR)==ref.get(Calendar.YEAR)) && (today.get(Calendar.DAY_OF_YEAR)==ref.get(Calendar.DAY_OF_YEAR)+1))
			return yesterday;
		else if (today.get(Calendar.YEAR)==ref.get(Calendar.YEAR))
			return new SimpleDateFormat("dd/MM", Locale.US).format(ref.getTime());
		else
			return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(ref.getTime());
	}

	private static String convertDayAccessibility(final Date ref) {
			// The full-length date in the device locale, given to screen readers in place of the
			// short day label.
			return SimpleDateFormat.getDateInstance(DateFormat.FULL).format(ref);
	}
	
	/**
	 * For today this gives the label followed by HH:mm; for any other day it gives the label, then
	 * the day text and (HH:mm).
	 */
	public static String convertDateForSearchBar(final Context context, Calendar start_date) {
		String sDate = context.getString(R.string.dialog_date_search)+" ";
		String res = convertDay(Calendar.getInstance(),start_date);
		if (res!=null) 
			sDate += res + " " + "(" + outSearchTimeFormat.format(start_date.getTime()) + ")";
		else
			sDate += outSearchTimeFormat.format(start_date.getTime());
		return sDate;
	}
}
