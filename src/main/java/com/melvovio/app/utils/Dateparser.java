/*
 * Formats dates and times for display using a pattern stored per event under "datetimeformat", or
 * in the "app" row when the current event's row lacks one. String inputs are first parsed with a
 * given pattern, "yyyy-MM-dd HH:mm:ss" by default, and then passed to the Date overloads. The
 * stored pattern's tokens are rewritten into SimpleDateFormat syntax, and the result is cut to its
 * date part, its time part or kept whole. Each formatter is built once per event, kind and
 * language and then reused from a static map.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.melvovio.app.utils.database.DB;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Dateparser {
	/**
	 * Keyed by event id + "todate", "totime" or "todatetime" + language code. Entries are only
	 * added, never removed, so a pattern read once is reused for that key.
	 */
	private static HashMap<String, SimpleDateFormat> formats = new HashMap<String, SimpleDateFormat>();

	public static String toDate(Context ctx, String input){
		return toDate(ctx, input, "yyyy-MM-dd HH:mm:ss");
	}
	
	public static String toDate(Context ctx, String input, String format){
		// Stays empty when parsing or formatting throws, so callers get "" instead of an
		// exception.
		String result = "";
		try{
			Date d = new SimpleDateFormat(format, Locale.getDefault()).parse(input);
			result = toDate(ctx, d);
		} catch(Exception e){e.printStackTrace();}
		return result;
	}
	
	public static String toDate(Context ctx, Date date){
		// The language comes from the user's setting for the current event and is passed on to the
		// overload that builds the formatter.
		String eventid = Event.getInstance().getId();
		String lang = User.getLanguage(ctx, eventid);
		return toDate(ctx, date, lang);
	}
	
	public static String toDate(Context ctx, Date date, String lang){
		String eventid = Event.getInstance().getId();
		if(!formats.containsKey(eventid+"todate"+lang)){
			TCObject event = DB.getFirstObject("events", "id", eventid);
			// Falls back to the app-wide row when the event has no format of its own.
			if(!event.has("datetimeformat")) event = DB.getFirstObject("app");
			String f = event.get("datetimeformat");
			// For example, stored "dd.mm.YY H:i" becomes "dd.mm.yyyy H:m", then "dd.MM.yyyy H:m"
			// after the next line. Stored "MMM" is parked as "tempformat" so it is not widened by
			// the "MM" to "MMM" step.
			f = f.replace("YY", "yyyy").replace("i", "m").replace("MMM", "tempformat");
			f = f.replace("MM", "MMM").replace("mm", "MM").replace("FF", "MMMM").replace("tempformat", "MMM"); // map the stored format tokens to SimpleDateFormat patterns
			// The date is the text before the first space, so "dd.MM.yyyy H:m" gives "dd.MM.yyyy".
			f = f.split(" ")[0]; // take first part only
			
			Locale l;
			// "en_US" and "de-AT" become language plus country, and a bare code such as "fr"
			// becomes a language-only locale.
			if(lang.contains("_")){
				l = new Locale(lang.split("_")[0], lang.split("_")[1]); 
			} else if(lang.contains("-")){
				l = new Locale(lang.split("-")[0], lang.split("-")[1]);
			} else l = new Locale(lang);

			formats.put(eventid+"todate"+lang, new SimpleDateFormat(f, l));
		}
		
		SimpleDateFormat sdf = formats.get(eventid+"todate"+lang);
		return sdf.format(date);
	}

	public static String toTime(Context ctx, String input, String format){
		String result = "";
		try{
			Date d = new SimpleDateFormat(format, Locale.getDefault()).parse(input);
			result = toTime(ctx, d);
		} catch(Exception e){e.printStackTrace();}
		return result;}
	public static String toTime(Context ctx, String input, String format,String lang){
		String result = "";
		try{
			Date d = new SimpleDateFormat(format, Locale.getDefault()).parse(input);
			result = toTime(ctx, d,lang);
		} catch(Exception e){e.printStackTrace();}
		return result;
	}
	
	public static String toTime(Context ctx, String input){
		return toTime(ctx, input, "yyyy-MM-dd HH:mm:ss");
	}
	
	public static String toTime(Context ctx, Date date){
		String eventid = Event.getInstance().getId();
		String lang = User.getLanguage(ctx, eventid);
		return toTime(ctx, date, lang);
	}
	
	public static String toTime(Context ctx, Date date, String lang){
		String eventid = Event.getInstance().getId();
		if(!formats.containsKey(eventid+"totime"+lang)){
			TCObject event = DB.getFirstObject("events", "id", eventid);
			if(!event.has("datetimeformat")) event = DB.getFirstObject("app");
			String f = event.get("datetimeformat");
			// Month tokens are not rewritten here because only the time part is kept.
			f = f.replace("YY", "yyyy").replace("i", "m");
			// The time is every space-separated token after the first, joined with single spaces,
			// so "dd.mm.yyyy H:m" gives "H:m". A format without a space gives an empty pattern.
			String[] r = f.split(" ");
			String finalformat = "";
			for(int i = 1; i < r.length; i++){
				if(finalformat.length() > 0) finalformat += " ";
				finalformat += r[i];
			}
			f = finalformat; // remove date part
			
			Locale l;
			if(lang.contains("_")){
				l = new Locale(lang.split("_")[0], lang.split("_")[1]); 
			} else if(lang.contains("-")){
				l = new Locale(lang.split("-")[0], lang.split("-")[1]);
			} else l = new Locale(lang);

			formats.put(eventid+"totime"+lang, new SimpleDateFormat(f, l));
		}
		
		SimpleDateFormat sdf = formats.get(eventid+"totime"+lang);
		return sdf.format(date);
	}

	public static String toDateTime(Context context, String input) {
		return toDateTime(context, input, "yyyy-MM-dd HH:mm:ss");
	}
	
	public static String toDateTime(Context context, String input, String format) {
		String result = "";
		try{
			Date d = new SimpleDateFormat(format, Locale.getDefault()).parse(input);
			result = toDateTime(context, d);
		} catch(Exception e){e.printStackTrace();}
		return result;
	}
	
	public static String toDateTime(Context ctx, Date date) {
		String eventid = Event.getInstance().getId();
		String lang = User.getLanguage(ctx, eventid);
		// Unlike toDate and toTime, the language here always comes from the user's setting and
		// cannot be passed in.
		if(!formats.containsKey(eventid+"todatetime"+lang)){
			TCObject event = DB.getFirstObject("events", "id", eventid);
			if(!event.has("datetimeformat")) event = DB.getFirstObject("app");
			String f = event.get("datetimeformat");
			f = f.replace("YY", "yyyy").replace("i", "m");
			// The whole string is kept, with no "mm" to "MM" step. For example, "dd MM YY H:i"
			// becomes "dd MMM yyyy H:m".
			f = f.replace("MMM", "tempformat").replace("MM", "MMM").replace("FF", "MMMM").replace("tempformat", "MMM");
			
			Locale l;
			if(lang.contains("_")){
				l = new Locale(lang.split("_")[0], lang.split("_")[1]); 
			} else if(lang.contains("-")){
				l = new Locale(lang.split("-")[0], lang.split("-")[1]);
			} else l = new Locale(lang);

			formats.put(eventid+"todatetime"+lang, new SimpleDateFormat(f, l));
		}
		
		SimpleDateFormat sdf = formats.get(eventid+"todatetime"+lang);
		return sdf.format(date);
	}

	private static final int SECOND_MILLIS = 1000;
	private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
	private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

	public static String getTimeAgo(long duration, Context context) {
		// Treats the argument as a point in time in epoch milliseconds and describes it relative
		// to now, rounded to whole minutes and abbreviated. A trailing " ago" is stripped, so only
		// the span itself is returned.
		return ((String)DateUtils.getRelativeTimeSpanString(duration, System.currentTimeMillis(), MINUTE_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)).replace(" ago", "");
	}

	private static Calendar toCleanCalendar(long time){
		// Returns midnight at the start of that day in the default time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
}
