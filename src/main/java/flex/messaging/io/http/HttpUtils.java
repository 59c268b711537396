/*
 * Classifies single request bytes by US-ASCII range and converts between epoch milliseconds and
 * the three HTTP date layouts. The static maps are filled once in the static block and only read
 * afterwards; they link day and month names to Calendar constants. parseHttpDate uses them to pick
 * a layout and decode the month. toHttpDate writes English names in GMT, so its output is accepted
 * again by the comma-and-short-weekday branch of parseHttpDate.
 */
package flex.messaging.io.http;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Set of utility functions shared across various request/response component
 * parsers.
 */
public final class HttpUtils
{
    /**
     * Only the keys of the two weekday maps are used, to tell the layouts apart; the mapped day
     * values are never compared with the parsed date.
     */
    private final static HashMap<String, Integer> WKDAY = new HashMap<String, Integer>();
    private final static HashMap<String, Integer> WEEKDAY = new HashMap<String, Integer>();
    private final static HashMap<String, Integer> MONTH = new HashMap<String, Integer>();
    
    static
    {
    	WKDAY.put("Mon", Calendar.MONDAY);
    	WKDAY.put("Tue", Calendar.TUESDAY);
    	WKDAY.put("Wed", Calendar.WEDNESDAY);
    	WKDAY.put("Thu", Calendar.THURSDAY);
    	WKDAY.put("Fri", Calendar.FRIDAY);
    	WKDAY.put("Sat", Calendar.SATURDAY);
    	WKDAY.put("Sun", Calendar.SUNDAY);
    	
    	WEEKDAY.put("Monday", Calendar.MONDAY);
    	WEEKDAY.put("Tuesday", Calendar.TUESDAY);
    	WEEKDAY.put("Wednesday", Calendar.WEDNESDAY);
    	WEEKDAY.put("Thursday", Calendar.THURSDAY);
    	WEEKDAY.put("Friday", Calendar.FRIDAY);
    	WEEKDAY.put("Saturday", Calendar.SATURDAY);
    	WEEKDAY.put("Sunday", Calendar.SUNDAY);    	
    	
    	MONTH.put("Jan", Calendar.JANUARY);
    	MONTH.put("Feb", Calendar.FEBRUARY);
    	MONTH.put("Mar", Calendar.MARCH);
    	MONTH.put("Apr", Calendar.APRIL);
    	MONTH.put("May", Calendar.MAY);
    	MONTH.put("Jun", Calendar.JUNE);
    	MONTH.put("Jul", Calendar.JULY);
    	MONTH.put("Aug", Calendar.AUGUST);
    	MONTH.put("Sep", Calendar.SEPTEMBER);
    	MONTH.put("Oct", Calendar.OCTOBER);
    	MONTH.put("Nov", Calendar.NOVEMBER);
    	MONTH.put("Dec", Calendar.DECEMBER);
    }
    
    public static boolean isChar(byte b)
    {
        // Java bytes are signed, so input bytes 128 to 255 arrive negative and fail here; the same
        // holds for isCTL.
        return 0 <= b && b <= 127;
    }

    public static boolean isUpAlpha(byte b)
    {
        return 65 <= b && b <= 90;
    }

    public static boolean isLoAlpha(byte b)
    {
        return 97 <= b && b <= 122;
    }

    public static boolean isAlpha(byte b)
    {
        return isUpAlpha(b) || isLoAlpha(b);
    }

    public static boolean isDigit(byte b)
    {
        return 48 <= b && b <= 57;
    }

    public static boolean isWS(byte b)
    {
        return 32 == b || 9 == b; // SP or HT
    }

    public static boolean isCTL(byte b)
    {
        return 0 <= b && b <= 31 || b == 127;
    }

    public static boolean isCR(byte b)
    {
        return b == 13;
    }

    public static boolean isLF(byte b)
    {
        return b == 10;
    }

    public static boolean isSP(byte b)
    {
        return b == 32;
    }

    public static boolean isHT(byte b)
    {
        return b == 9;
    }
    
    public static boolean isDoubleQuoteMark(byte b)
    {
        return b == 34;
    }

    public static boolean isHex(byte b)
    {
        return isDigit(b) || 65 <= b && b <= 70 || 97 <= b && b <= 102;
    }
    
    public static boolean isSeparator(byte b)
    {
        // Linear scan of HttpConstants.BYTES_SEPARATOR; returns on the first match.
        for (int i=0, n=HttpConstants.BYTES_SEPARATOR.length; i<n; i++)
            if (b == HttpConstants.BYTES_SEPARATOR[i])
                return true;
        
        return false;
    }
    
    public static long parseHttpDate(String toTest) 
    {
    	GregorianCalendar cal = new GregorianCalendar();
    	cal.setTimeZone(TimeZone.getTimeZone("GMT"));
    	// The six-field cal.set calls below leave milliseconds untouched, so without this the
    	// current time's millisecond value would be added to every result.
    	cal.set(Calendar.MILLISECOND, 0); // milliseconds are not part of the date formats
    	// Null gives -1, while any other unparsable text throws IllegalArgumentException.
    	if (toTest == null)
    		return -1;
		try
		{
			// A comma splits the weekday from the rest; without one, only the asctime layout is
			// tried.
			String parts[] = toTest.split(",");
			if (parts.length == 1)
			{
				// try asctime time variant
				// e.g. "Sun Nov  6 08:49:37 1994"
				parts = parts[0].replaceAll("\\s+", " ").split(" ");
				if (WKDAY.containsKey(parts[0])) 
				{
					// An unknown month gives a null from the map, and unboxing it throws; the
					// catch below turns that into IllegalArgumentException.
					int month = MONTH.get(parts[1]);
					int day = Integer.parseInt(parts[2]);
					String hms[] = parts[3].split(":");
					int hour = Integer.parseInt(hms[0]);
					int minute = Integer.parseInt(hms[1]);
					int second = Integer.parseInt(hms[2]);
					int year = Integer.parseInt(parts[4]);
					cal.set(year,month,day,hour,minute,second);
					return cal.getTimeInMillis();
				}
			}
			else
			{
				if (WKDAY.containsKey(parts[0])) // e.g. "Sun, 06 Nov 1994 08:49:37 GMT"
				{
					// The rest splits on single whitespace into day, month, year, time and zone;
					// the zone token is ignored because the calendar is already GMT.
					parts = parts[1].trim().split("\\s"); 
					int day = Integer.parseInt(parts[0]);
					int month = MONTH.get(parts[1]);
					int year = Integer.parseInt(parts[2]);
					String hms[] = parts[3].trim().split(":");
					int hour = Integer.parseInt(hms[0]);
					int minute = Integer.parseInt(hms[1]);
					int second = Integer.parseInt(hms[2]);
					cal.set(year,month,day,hour,minute,second);
					return cal.getTimeInMillis();
				}
				else if (WEEKDAY.containsKey(parts[0])) // 2-digit year variant: e.g. "Sunday, 06-Nov-94 08:49:37 GMT"
				{
					// Gives ["06-Nov-94", "08:49:37", "GMT"], so the time is read first and the
					// dashed date second.
					parts = parts[1].trim().split("\\s"); 
					String hms[] = parts[1].split(":");
					int hour = Integer.parseInt(hms[0]);
					int minute = Integer.parseInt(hms[1]);
					int second = Integer.parseInt(hms[2]);
					parts = parts[0].split("-");
					int day = Integer.parseInt(parts[0]);
					int month = MONTH.get(parts[1]);
					Calendar now = Calendar.getInstance();
					now.setTimeZone(TimeZone.getTimeZone("GMT"));
					// Integer division drops the last two digits: 2157/100*100 = 2100, so "94"
					// gives 2194.
					int currentYear = now.get(Calendar.YEAR)/100*100; // century of the current year, the two-digit year is added to it
					int year = currentYear+Integer.parseInt(parts[2]);
					cal.set(year,month,day,hour,minute,second);
					return cal.getTimeInMillis();
				}
			}
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException();
		}
		// Reached when the first token matches no weekday name in either map.
		throw new IllegalArgumentException();
    }
    
    public static String toHttpDate(long epochTimeMillis)
    {
    	Date d = new Date(epochTimeMillis);
    	// A new formatter per call shares no state between threads; Locale.US keeps the day and
    	// month names in English to match the lookup tables.
    	SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    	df.setTimeZone(TimeZone.getTimeZone("GMT"));
    	return df.format(d);
    }

}
