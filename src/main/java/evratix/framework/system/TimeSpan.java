/*
 * Represents a signed duration as a count of ticks held in one long. A second is ten million
 * ticks. Constructors and the interval helper turn calendar parts or fractional units into ticks
 * and reject totals that would not fit. The add, subtract and negate methods return new instances
 * and throw on overflow. The getters divide the tick count to give whole units, and the total
 * methods give fractional units. Equality, ordering and hashing all depend only on the tick count,
 * which is assigned only in constructors.
 */
package evratix.framework.system;

public final class TimeSpan implements Comparable<TimeSpan>, Cloneable
{

	/**
	 * Stores the tick count as given, with no range check, so any long is accepted, including the
	 * extremes used by MIN_VALUE and MAX_VALUE.
	 */
	public TimeSpan(long ticks)
	{
		mTicks = ticks;
	}
	
	public TimeSpan(int hours, int minutes, int seconds)
	{
		mTicks = TimeSpan.timeToTicks(hours, minutes, seconds);
	}
	
	public TimeSpan(int days, int hours, int minutes, int seconds)
	{
		this(days,hours,minutes,seconds,0);
	}
	
	public TimeSpan(int days, int hours, int minutes, int seconds, int milliseconds)
	{
		// Sums everything in milliseconds using long arithmetic, so large day counts cannot
		// overflow int. For example, 1 day and 2 hours gives (86400 + 7200) * 1000 = 93,600,000
		// ms.
		long totalMilliSeconds = ((((long)days*3600*24 + (long)hours*3600 + (long)minutes*60 + seconds)*1000) + (long)milliseconds);
        // These bounds are the largest millisecond counts that still fit in a long after
        // multiplying by TICKS_PER_MILLISECOND, so the multiplication below cannot overflow.
        if (totalMilliSeconds > MAX_MILLISECONDS || totalMilliSeconds < MIN_MILLISECONDS) {
        	throw new IllegalArgumentException();
        }
        mTicks = totalMilliSeconds * TimeSpan.TICKS_PER_MILLISECOND;
	}
	
	
	public TimeSpan add(TimeSpan ts)
	{
		// The sum may wrap around, and the sign test below detects that afterwards.
		long result = mTicks + ts.mTicks;
		// operands of the same sign must not give a result of the other sign
		if (mTicks >> 0x3f == ts.mTicks >> 0x3f)
		{
			// Shifting right by 63 leaves 0 for non-negative values and -1 for negative ones, so
			// these lines compare signs. For example, MAX_VALUE plus one tick wraps to
			// Long.MIN_VALUE, whose sign differs, so it throws.
			if ((mTicks >> 0x3f) != (result >> 0x3f))
			{
				throw new IllegalArgumentException();
			}
		}
		return new TimeSpan(result);
	}
	@Override
	public Object clone()
	{
		return new TimeSpan(this.mTicks);
	}
	/**
	 * Ordering that accepts nulls: two nulls or the same instance compare equal, and null sorts
	 * before any instance.
	 */
	public static int compareTo(TimeSpan t1,TimeSpan t2)
	{
		if( t1 == t2 )
		{
			return 0;
		}
		if( t1 != null && t2 == null )
		{
			return 1;
		}
		if( t2 != null && t1 == null )
		{
			return -1;
		}
		
		if( t1.mTicks > t2.mTicks )
		{
			return 1;
		}
		if( t1.mTicks < t2.mTicks )
		{
			return -1;
		}
		return 0;
	}
	@Override
	public int compareTo(TimeSpan another)
	{
		// A null argument counts as smaller, matching the static compareTo.
		if( another == null )
		{
			return 1;
		}
		long t2 = another.mTicks;
		if( this.mTicks > t2 )
		{
			return 1;
		}
		if( this.mTicks < t2 )
		{
			return -1;
		}
		return 0;
	}
	
	public static boolean equals(TimeSpan t1,TimeSpan t2)
	{
		if( t1 == t2 )
		{
			return true;
		}
		if( t1 == null || t2 == null )
		{
			return false;
		}
		
		if( t1.mTicks == t2.mTicks )
		{
			return true;
		}		
		return false;
	}
	
	@Override
	public boolean equals(Object object)
	{
		if( this == object )
		{
			return true;
		}
		if( object == null )
		{
			return false;
		}
		if( !(object instanceof TimeSpan) )
		{
			return false;
		}
		if( this.mTicks == ((TimeSpan)object).mTicks )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Chosen at compile time for TimeSpan arguments, and gives the same result as equals(Object).
	 */
	public boolean equals(TimeSpan ts)
	{
		if( this == ts )
		{
			return true;
		}
		if( ts == null )
		{
			return false;
		}
		if( this.mTicks == ts.mTicks )
		{
			return true;
		}
		return false;
	}
	
    @Override
    public int hashCode() 
    {
        // Folds the high 32 bits into the low 32 so both halves affect the hash. Equal tick counts
        // give equal hashes, as equals requires.
        return (int)(mTicks ^ (mTicks >>> 32));      
    }

	/**
	 * Converts through interval with the matching milliseconds-per-unit scale. The receiver's own
	 * value is not used.
	 */
	public TimeSpan fromDays(double value)
	{
		return TimeSpan.interval(value, MILLIS_PER_DAY);
	}
	public TimeSpan fromHours(double value)
	{
		return TimeSpan.interval(value, MILLIS_PER_HOUR);
	}

	public TimeSpan fromMinutes(double value)
	{
		return TimeSpan.interval(value, MILLIS_PER_MINUTE);
	}
	
	public TimeSpan fromSeconds(double value)
	{
		return TimeSpan.interval(value, MILLIS_PER_SECOND);
	}
	
	public TimeSpan fromTicks(long value)
	{
		return new TimeSpan(value);
	}
	
	public int getDays()
	{
		// Integer division truncates toward zero, so this is the whole number of days in the span,
		// not a component; -1.5 days gives -1.
		return (int)(mTicks / TICKS_PER_DAY);
	}
	public int getHours()
	{
		// Gives total whole hours, not hours within a day: 1 day 2 hours gives 26.
		return (int)(mTicks / TICKS_PER_HOUR);
	}
	
	
	
	public int getMinutes()
	{
		return (int)(mTicks / TICKS_PER_MINUTE);
	}
	
	public int getSeconds()
	{
		return (int)(mTicks / TICKS_PER_SECOND);
	}
	
	public int getMillseconds()
	{
		return (int)(mTicks / TICKS_PER_MILLISECOND);
	}
	
	public long getTicks()
	{
		return mTicks;
	}
	
	public TimeSpan negate()
	{
		// Negating Long.MIN_VALUE would wrap back to itself, so it has no positive counterpart and
		// is rejected.
		if (mTicks == MIN_VALUE.mTicks)
		{
			throw new IllegalArgumentException();
		}
		return new TimeSpan(-mTicks);
	}
	public double totalDays()
	{
		// Multiplies by a precomputed reciprocal. A double holds 53 bits of mantissa, so very
		// large tick counts lose their last digits.
		return mTicks*DAYS_PER_TICK;
	}

	public double totalHours()
	{
		return mTicks*HOURS_PER_TICK;
	}
	public double totalMinutes()
	{
		return mTicks*MINUTES_PER_TICK;
	}
	public double totalSeconds()
	{
		return mTicks*SECONDS_PER_TICK;
	}
	public double totalMilliseconds()
	{
		return mTicks*MILLISECONDS_PER_TICK;
	}
	
	public TimeSpan subtract(TimeSpan ts)
	{
		// Uses the same sign test as add, but only operands of different signs can overflow a
		// difference. For MIN_VALUE minus one tick, the result wraps to Long.MAX_VALUE and throws.
		long result = mTicks - ts.mTicks;
		// subtracting an operand of the other sign must not flip the sign of the result
		if (mTicks >> 0x3f != ts.mTicks >> 0x3f)
		{
			if ((mTicks >> 0x3f) != (result >> 0x3f))
			{
				throw new IllegalArgumentException();
			}
		}
		return new TimeSpan(result);		
	}
	static long timeToTicks(int hour, int minute, int second)
	{
		// Widening to long before multiplying keeps large hour values from overflowing int. The
		// seconds bounds are checked first so the multiplication by TICKS_PER_SECOND stays within
		// a long.
		long totolSeconds = (long)hour * 3600 + (long)minute * 60 + second;
		if (totolSeconds>MAX_SECONDS || totolSeconds<MIN_SECONDS)
		{
			throw new IllegalArgumentException();
		}
		return ((long)totolSeconds*TICKS_PER_SECOND);
	}


	/**
	 * Scale is the number of milliseconds in one unit. The value is converted to milliseconds,
	 * rounded to a whole count and then turned into ticks, so precision finer than a millisecond
	 * is dropped.
	 */
	private static TimeSpan interval(double value, int scale)
	{
		// NaN must be caught here because casting it to long gives 0 instead of failing.
		// Infinities cast to Long.MAX_VALUE or Long.MIN_VALUE and fail the range check below.
		if (Double.isNaN(value))
		{
			throw new IllegalArgumentException();
		}
		// For 1.0004 seconds this is 1000.4, which rounds to 1000. For -0.0006 seconds it is -0.6,
		// and -0.6 - 0.5 = -1.1 truncates to -1.
		double totalMilliSeconds = value*scale;
		// round half away from zero
		long roundedMilliSeconds = (long)(totalMilliSeconds + ((value >= 0.0) ? 0.5 : -0.5));
		if (roundedMilliSeconds>MAX_MILLISECONDS || roundedMilliSeconds<MIN_MILLISECONDS)
		{
			throw new IllegalArgumentException();
		}
		return new TimeSpan(roundedMilliSeconds*TICKS_PER_MILLISECOND); 
	}

	public static final TimeSpan ZERO = new TimeSpan(0L);
	public static final TimeSpan MAX_VALUE = new TimeSpan(Long.MAX_VALUE);
	public static final TimeSpan MIN_VALUE = new TimeSpan(Long.MIN_VALUE);
	/**
	 * One tick is 100 nanoseconds, since a second holds 10,000,000 ticks, and the coarser
	 * constants are multiples of it.
	 */
	public static final long TICKS_PER_DAY = 864000000000L;
	public static final long TICKS_PER_HOUR = 36000000000L;
	public static final long TICKS_PER_MINUTE = 600000000L;
	public static final long TICKS_PER_SECOND = 10000000L;
	public static final long TICKS_PER_MILLISECOND = 10000L;
	/**
	 * The largest second and millisecond counts whose product with the tick factor fits in a long,
	 * checked before multiplying.
	 */
	private final static long MAX_SECONDS         =  922337203685L;
	private final static long MIN_SECONDS         =  -922337203685L;
	private final static long MAX_MILLISECONDS    =  922337203685477L;
	private final static long MIN_MILLISECONDS    =  -922337203685477L;

	private static final double DAYS_PER_TICK = 1.0/TICKS_PER_DAY;
	private static final double HOURS_PER_TICK = 1.0/TICKS_PER_HOUR;
	private static final double MINUTES_PER_TICK = 1.0/TICKS_PER_MINUTE;
	private static final double SECONDS_PER_TICK = 1.0/TICKS_PER_SECOND;
	private static final double MILLISECONDS_PER_TICK = 1.0/TICKS_PER_MILLISECOND;
	private static final int MILLIS_PER_DAY    =  24*60*60*1000;
	private static final int MILLIS_PER_HOUR   =  60*60*1000;
	private static final int MILLIS_PER_MINUTE =  60*1000;
	private static final int MILLIS_PER_SECOND =  1000;

	/**
	 * Assigned only in constructors; no method changes it afterwards.
	 */
	private long mTicks;
};
