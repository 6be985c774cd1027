/*
 * Static helpers that turn dates into text in a fixed set of patterns, read text back into dates,
 * and render elapsed time. Each format or parse call builds its own SimpleDateFormat, so no
 * formatter is shared between calls. The only shared state is the default pattern, which the
 * default-format methods read afresh on each call. Elapsed time flows from a start value to a
 * rounded second count, then to a days/hours/minutes/seconds array, then to a worded string; a
 * separate path gives a clock-style string instead.
 */
package util.gen;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DurationFormatUtils;

import rv3D.Nullable;

import util.logging.Rvlog;

public class RvUtilDate
{

	// SORTABLE dates. By hour min at the end if needed (this way more readable) 
	public final static String format_sorting = "yyyy-MM-dd HH:mm:ss";

	public final static String format_FR_Short = "dd.MM.yyyy HH:mm";

	public final static String format_FR_Long = "dd.MM.yyyy HH:mm:ss";

	public final static String format_FR_Short_NoHours = "dd/MM/yyyy";
	
	public final static String FORMAT_ID = "ddMMyy";
	
	public final static String DATE_FORMAT = "yyyy/MM/dd";
	
	public final static String DATE_FILE_EU_LONG = "dd-MM-yyyy HH-mm-ss";
	
	/**
	 * Order matters to toDate. The short pattern is tried before the long one, and a text with
	 * seconds is rejected by the short pattern only because the whole text must be consumed, so
	 * the long pattern then gets its turn.
	 */
	public final static String[] FORMATS = {
			         format_FR_Short,
			         format_FR_Long,
			         format_FR_Short_NoHours,
					 format_sorting,
					 DATE_FORMAT 
	};

	/**
	 * Not final, so code in the package can change it. createDefaultFormat and
	 * getCurDateTimeString read it at each call, so a change affects only later calls.
	 */
	protected static String s_sFormatLongDefault = format_FR_Long;
	
	public static String getDefaultFormatString(){return s_sFormatLongDefault;}
	
	public static String getFormattedCurrent(String sFormat)
	{
			Date dateCurrent = new Date();
			SimpleDateFormat fmt = getFormat(sFormat);
			String sCurrent = fmt.format(dateCurrent);
			return sCurrent;
	}
	
	/**
	 * Strings are parsed against FORMATS. Date values are returned as they are, Long values are
	 * taken as epoch milliseconds, and null or any other type gives null.
	 */
	public static @Nullable Date toDate(@Nullable Object o)
	{
		if(o instanceof String)
		{
			// Keeps the message so it is logged once, after every pattern has failed, rather than
			// once per pattern.
			String err = "";
			String s = (String)o;
			if(s.isEmpty())return null;
			// Formats are tried in order; the first one that reads the whole text, strictly, wins.
			for(String sFormat : FORMATS)
			{
				SimpleDateFormat f = new SimpleDateFormat(sFormat);
				// Strict mode rejects out-of-range fields such as month 13 instead of rolling them
				// over into the next year.
				f.setLenient(false);
				java.text.ParsePosition pos = new java.text.ParsePosition(0);
				Date d = f.parse(s.trim(), pos);
				// parse with a ParsePosition stops at the first unreadable character without
				// throwing, so this index check is what refuses trailing text.
				if (d != null && pos.getIndex() == s.trim().length())
					return d;
				err = "Unparseable date: \"" + s + "\"";
			}
			Rvlog.logger.error(err);
			return null;	
			
		}else if (o instanceof Date)
		{
			return (Date)o;
			
		}else if(o instanceof Long)
		{
			return new Date((Long)o);
		}
		return null;
	}

	public static SimpleDateFormat getFormat(String sFormat) {
		return new SimpleDateFormat(sFormat);
	}
	
	public static SimpleDateFormat getFormatLongFR() {
		return new SimpleDateFormat(format_FR_Long);
	}
	
	public static SimpleDateFormat getFormatShortFR() {
		return new SimpleDateFormat(format_FR_Short);		
	}
	
	public static SimpleDateFormat getFormatSorting() {
		return new SimpleDateFormat(format_sorting);		
	}
	
	public static String getFormattedCurrent()
	{
		Date dateCurrent = new Date();
		return formatDefault(dateCurrent);
	}
	
	public static String getDateSorting()
	{
		return getFormattedCurrent(format_sorting);
		
	}
	
	public static String getDateLongFR()
	{
		return getFormattedCurrent(format_FR_Long);
		
	}

	public static String getDateShortNoHoursFR()
	{
		return getFormattedCurrent(format_FR_Short_NoHours);		
	}
	
	public static String getDateShortFR()
	{
		return getFormattedCurrent(format_FR_Short);
		
	}

	public static SimpleDateFormat createDefaultFormat() {
		SimpleDateFormat fmt = new SimpleDateFormat(s_sFormatLongDefault);				
		return fmt;
	}

	public static String formatDefault(Date dateCurrent) {
		SimpleDateFormat fmt = createDefaultFormat();
		String sCurrent = fmt.format(dateCurrent);
		return sCurrent;
	}
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private RvUtilDate()
	{
		
	}
	
	public static String getCurDateTimeString()
	{
		return getCurDateTimeString(s_sFormatLongDefault);
	}
	public static String getCurDateTimeString(String sformat)
	{
		return getDateTimeString(getCurDateTime(),sformat);
	}
	public static Date getCurDateTime() {
		Calendar cal = Calendar.getInstance();
		Date aDate = cal.getTime();
		return aDate;
	}
	public static long getTimeInMillis() {
		return Calendar.getInstance().getTimeInMillis();
	}
	public static String getDateTimeString(Date aDate, String sFormat) {
		// A null date yields an empty string instead of an exception.
		if(aDate == null) return "";
		DateFormat dateFormat = new SimpleDateFormat(sFormat);
		return dateFormat.format(aDate);
	}
	
	/**
	 * Unlike toDate, leniency stays on here and only the start of the text has to match. On
	 * failure the error is logged and null is returned.
	 */
	public static Date getFromString(String dateStr, String formatStr) {
		DateFormat format = new SimpleDateFormat(formatStr, Locale.getDefault());
		Date date = null;
		try {
			date = format.parse(dateStr);
		} catch (ParseException e) {
			Rvlog.logger.error("RvUtilDate::getFromString : date '"+dateStr+"' couldn't be processed (wrong format "+formatStr+"?" );
		}
		return date;
	}
	
	/**
	 * d2 earlier than d1 gives a negative count. The division is done on longs, so any partial day
	 * is dropped before the result widens to double.
	 */
	public static double daysBetween(Date d1 , Date d2)
	{
		// milliseconds to whole days
		return (d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24);
		   
		
	}
	
	/**
	 * Negative counts are clamped to zero. Under one day gives HH:mm:ss; from one to two days a
	 * singular day word is prefixed, and beyond that a plural one, e.g. 90061 seconds gives "1
	 * jour 01:01:01".
	 */
	public static String getTimeShortString(long seconds)
	{
		String pat = "HH:mm:ss";
		String pat_jour = "d 'jour' "+pat;
		String pat_jours = "d 'jours' "+pat;
		if (seconds < 0)seconds = 0;
		long milisec = seconds * 1000;
		String tstr = "";
		if(seconds < 24*3600)
		{
			tstr = DurationFormatUtils.formatDuration(milisec, pat, true);	
		}else if (seconds < 2*24*3600){
			tstr = DurationFormatUtils.formatDuration(milisec, pat_jour, true);	
		}else{
			tstr = DurationFormatUtils.formatDuration(milisec, pat_jours, true);						
		}
		return tstr;
		
	}
	
	public static String getTimeElapsedShortString(long timeStart)
	{
		long seconds = getTimeElapsedSeconds(timeStart);
		return getTimeShortString(seconds);
	}
	
	/**
	 * 
	 * @param timeInSeconds
	 * @return days, hours, minutes, seconds
	 */
	public static long[] getTimeInDaysHoursMinutesSeconds(long timeInSeconds) {
		// Index 0 holds days, 1 hours, 2 minutes and 3 seconds. Each step divides the running
		// value and keeps the remainder, e.g. 90061 keeps 1 second, 1501 minutes keeps 1, 25 hours
		// keeps 1, leaving 1 day.
		long diff[] = new long[4];
		diff[3] = timeInSeconds >= 60 ? timeInSeconds % 60 :timeInSeconds; // seconds
		diff[2] = (timeInSeconds /= 60) >= 60 ? timeInSeconds % 60 : timeInSeconds ; // minutes
		diff[1] = (timeInSeconds /= 60) >= 24 ? timeInSeconds % 24 : timeInSeconds ; // hours
		diff[0] = (timeInSeconds /= 24); // days
		return diff;
	}

	/**
	 * Zero parts are skipped and each kept part starts with a space, so {1,0,2,0} gives " 1 day 2
	 * minutes"; all zeros give "0ms".
	 */
	public static String getTimeElapsedString(long[] diff)
	{
		String[] desc = new String[] { " day", " hour", " minute", " second" };
		StringBuilder out = new StringBuilder(100);
		for (int i = 0; i < desc.length; i++)
			if (diff[i] > 0)
				out.append(" ").append(diff[i]).append(desc[i]).append(
						getPluralSuffix(diff[i]));
		if (out.length() == 0)
			out.append("0ms");
		return out.toString();
	}
	
	public static String getPluralSuffix (long amount)
	{
		return ((1 == amount) ? "" : "s");
	}
	
	public static String getTimeElapsedString(long timeMilliStart)
	{
		long[] diff = getTimeElapsed(timeMilliStart);
		return getTimeElapsedString(diff);
	}
	
	public static String displayElapsedString(long milliElapsed)
	{

		// Milliseconds are cut to whole seconds, e.g. 61500 becomes 61, then " 1 minute 1 second".
		long[] diff = getTimeInDaysHoursMinutesSeconds((long) (milliElapsed / 1000f));	
		return getTimeElapsedString(diff);
	}
	
	public static long getTimeElapsedSeconds(long timeStart)
	{
		// Rounds the span that Rvlog reports for this start to the nearest whole second.
		return Math.round(Rvlog.getTimeSpan_seconds(timeStart));		
	}
	
	/**
	 * @return days, hours, minutes, seconds
	 */
	public static long[] // days, hours, minutes, seconds
	getTimeElapsed(final long timeStart)
	{
		long diffInSeconds = getTimeElapsedSeconds(timeStart) + 0;
		return getTimeInDaysHoursMinutesSeconds(diffInSeconds);
	}

	// nanosecond span as whole milliseconds, then the remaining nanoseconds
	public static String nanoelapsed(long start ,long end)
	{
	  long duration = end-start;
	  int millis = (int) (duration*1e-6);
	  return millis+"."+(duration-1e6*millis);
	}
	
	public static String getTimeSpan_seconds(long timeStart) {
		  // The span is the current clock minus timeStart, so timeStart must be in epoch
		  // milliseconds. The pattern has no day field, so spans over 24 hours keep counting in
		  // HH, e.g. 25:00:00.
		  long stop = getTimeInMillis();
		  // elapsed span formatted as hours, minutes and seconds
		  return DurationFormatUtils.formatDuration(stop-timeStart, "HH:mm:ss", true);
	    }

   
}
