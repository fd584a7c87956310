package ri.core.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A time as a whole number of seconds since 1970-01-01 00:00:00 GMT, written as digits of a chosen
 * base (10 by default, up to 36 with the digits 0-9A-Z), zero padded to a chosen number of digits.
 */
public class RiNumC
{
	private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private long _value;
	private int _base = 10;
	private int _numOfDigits = 0;
	private TimeZone _zone = TimeZone.getTimeZone("GMT");

	/** Now. */
	public RiNumC()
	{
		this(System.currentTimeMillis(), true);
	}

	/**
	 * The time of cal; with keepZone, getAsCalendar answers in cal's time zone (otherwise GMT).
	 */
	public RiNumC(Calendar cal, boolean keepZone)
	{
		this(cal.getTimeInMillis(), true);
		if (keepZone) _zone = cal.getTimeZone();
	}

	/** A value in milliseconds when isMillis, otherwise in seconds (RiNumC units). */
	public RiNumC(long value, boolean isMillis)
	{
		_value = isMillis ? Math.floorDiv(value, 1000L) : value;
	}

	public Calendar getAsCalendar()
	{
		Calendar cal = Calendar.getInstance(_zone);
		cal.setTimeInMillis(_value*1000L);
		return cal;
	}

	public long toLong()
	{
		return _value;
	}

	/** 2 to 36. */
	public void setConversionBase(int base)
	{
		if (base < 2 || base > DIGITS.length()) throw new IllegalArgumentException("base "+base);
		_base = base;
	}

	/** The least number of digits toString writes (zero padded). */
	public void setNumOfDigits(int numOfDigits)
	{
		_numOfDigits = numOfDigits;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		long v = Math.abs(_value);
		do {
			sb.append(DIGITS.charAt((int)(v % _base)));
			v /= _base;
		} while (v > 0);
		while (sb.length() < _numOfDigits) sb.append('0');
		if (_value < 0) sb.append('-');
		return sb.reverse().toString();
	}
}
