/*
 * Stores a date and time as a count of 100-nanosecond ticks since midnight on 1 January of year 1,
 * packed into one long whose top two bits hold a kind: unspecified, UTC or local. Arithmetic
 * strips the kind, range-checks the tick result and ORs the kind back on. Calendar fields are
 * recomputed from the ticks on each call by splitting the day count into 400-, 100-, 4- and 1-year
 * cycles. Local and UTC conversions, and the toBinary/fromBinary encoding, use the offsets of the
 * JVM's default time zone. Ordering, equality and hashing look at ticks only, so values of
 * different kinds with equal ticks compare equal.
 */
package evratix.framework.system;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import evratix.framework.runtime.serialization.IBinarySerializable;
import evratix.framework.runtime.serialization.IObjectBinaryReader;
import evratix.framework.runtime.serialization.IObjectBinaryWriter;

/**
 * Arithmetic and conversion methods return new instances and leave the receiver unchanged;
 * readObjectData is the one public method that overwrites mData in place.
 */
public final class DateTime implements Comparable<DateTime> , Cloneable , IBinarySerializable {

	// ============================
	// 常数
	// ============================

	private static final long MAX_TICKS    = 3155378975999999999L;
	/**
	 * Valid ticks run from 0, which is midnight on 1 January of year 1, to MAX_TICKS. MAX_TICKS is
	 * 3652059 days * 864000000000 ticks per day minus one, the last tick of 31 December 9999.
	 */
	private static final long MIN_TICKS    = 0;
	/**
	 * MAX_TICKS is below 2^62, so ticks fit in the low 62 bits and never collide with the kind
	 * bits.
	 */
	private static final long TICKS_MASK   = 0x3FFFFFFFFFFFFFFFL;
	private static final long FLAGS_MASK   = 0xC000000000000000L;
	/**
	 * Shifting DateTimeKind.value() left by 62 turns 1 into KIND_UTC (bit 62) and 2 into
	 * KIND_LOCAL (bit 63).
	 */
	private static final long KIND_SHIFT   = 62;
	private static final long KIND_UNSPECIFIED = 0x0000000000000000L;
	private static final long KIND_UTC     = 0x4000000000000000L;
	private static final long KIND_LOCAL   = 0x8000000000000000L;
	/**
	 * A 100-year cycle has 24 leap days (100 * 365 + 24 = 36524), a 400-year cycle has one day
	 * more than four of those (146097), and a 4-year cycle has one leap day (1461).
	 */
	private static final int  DAYS_PER_100_YEARS = 36524;
	private static final int  DAYS_PER_400_YEARS = 146097;
	private static final int  DAYS_PER_4_YEARS = 1461;
	private static final int  DAYS_PER_YEAR = 365;
	/**
	 * One tick is 100 nanoseconds, so a day is 864000000000 ticks.
	 */
	private static final long TICKS_PER_MILLISECOND = 10000;
	private static final long TICKS_PER_SECOND      = TICKS_PER_MILLISECOND * 1000;
	private static final long TICKS_PER_MINUTE      = TICKS_PER_SECOND      * 60;
	private static final long TICKS_PER_HOUR        = TICKS_PER_MINUTE      * 60;
	private static final long TICKS_PER_DAY         = TICKS_PER_HOUR        * 24;
	/**
	 * These are the millisecond scales for add(double, int); a day is 86400000, which still fits
	 * an int.
	 */
	private static final int  MILLIS_PER_SECOND = 1000;
	private static final int  MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60;
	private static final int  MILLIS_PER_HOUR   = MILLIS_PER_MINUTE * 60;
	private static final int  MILLIS_PER_DAY    = MILLIS_PER_HOUR   * 24;
	/**
	 * This is the whole tick range in milliseconds (315537897600000). add(double, int) keeps
	 * offsets strictly inside plus or minus this, so multiplying by 10000 cannot overflow a long.
	 */
	private static final long MAX_MILLIS        = 3155378976000000000L / TICKS_PER_MILLISECOND;
	/** Ticks at 1970-01-01 00:00, where Java's millisecond clock starts. */
	private static final long UNIX_EPOCH_TICKS  = 621355968000000000L;

	/**
	 * Entry m is the number of days before month m+1 in a common year. Entry 12 is therefore 365,
	 * and days[month] - days[month - 1] is a month's length.
	 */
	private static final int[] DAYS_TO_MONTH_365 = {
		0,31,59,90,120,151,181,212,243,273,304,334,365
	};
	/**
	 * Leap-year version of the table: every entry from March on is one higher because February has
	 * 29 days.
	 */
	private static final int[] DAYS_TO_MONTH_366 = {
		0,31,60,91,121,152,182,213,244,274,305,335,366
	};

    /**
     * Selectors for getDatePart, which returns as soon as the requested part is known.
     */
    private static final int DATE_PART_YEAR = 0;
    private static final int DATE_PART_DAY_OF_YEAR = 1;
    private static final int DATE_PART_MONTH = 2;
    private static final int DATE_PART_DAY = 3;

    /**
     * Both limits carry no kind bits, so their kind is UNSPECIFIED.
     */
    public static final DateTime MAX_VALUE = new DateTime(MAX_TICKS);
    public static final DateTime MIN_VALUE = new DateTime(MIN_TICKS);

	// ============================
	// 变量
	// ============================

    private long mData;

	// ============================
	// 构造函数
	// ============================

    private DateTime() { }

    /**
     * A negative tick count is rejected just like one above MAX_TICKS; the kind bits stay zero.
     */
    public DateTime( long ticks ) {
    	if( ticks < MIN_TICKS || ticks > MAX_TICKS )
    		throw new IllegalArgumentException();
    	mData = ticks;
    }

    /**
     * The kind is ORed in above the ticks; a null kind throws when value() is called.
     */
    public DateTime( long ticks, DateTimeKind kind ) {
    	if( ticks < MIN_TICKS || ticks > MAX_TICKS )
    		throw new IllegalArgumentException();
        mData = (ticks | ((long)kind.value() << KIND_SHIFT));
    }

    /**
     * The time of day is midnight and the kind UNSPECIFIED. dateToTicks throws on a year outside
     * 1..9999 or on an invalid month or day.
     */
    public DateTime( int year, int month, int day ) {
        mData = dateToTicks(year, month, day);
    }

    /**
     * timeToTicks keeps the time below one day, so the sum stays on the date given.
     */
    public DateTime( int year, int month, int day, int hour, int minute, int second ) {
        mData = ( dateToTicks(year, month, day) + timeToTicks(hour, minute, second) );
    }

    public DateTime( int year, int month, int day, int hour, int minute, int second, DateTimeKind kind ) {
    	long ticks = ( dateToTicks(year, month, day) + timeToTicks(hour, minute, second) );
    	int kindValue = kind.value();
    	
    	// Keeps the value within 0..2, so the shift sets at most one flag bit.
    	if( kindValue < DateTimeKind.UNSPECIFIED.value() || kindValue > DateTimeKind.LOCAL.value() )
    		throw new IllegalArgumentException();
    	
    	mData = (ticks | ((long)kindValue << KIND_SHIFT));
    }

    public DateTime( int year, int month, int day, int hour, int minute, int second, int millisecond ) {
    	long ticks = ( dateToTicks(year, month, day) + timeToTicks(hour, minute, second) );
    	if( millisecond < 0 || millisecond  >= 1000 )
    		throw new IllegalArgumentException();
        // TICKS_PER_MILLISECOND is a long, so the product is computed in long; 250 ms adds 2500000
        // ticks.
        ticks += (millisecond * TICKS_PER_MILLISECOND);
        if( ticks < MIN_TICKS || ticks > MAX_TICKS )
        	throw new IllegalArgumentException();
        mData = ticks;
    }

    public DateTime( int year, int month, int day, int hour, int minute, int second, int millisecond, DateTimeKind kind ) {
    	long ticks = ( dateToTicks(year, month, day) + timeToTicks(hour, minute, second) );
    	if( millisecond < 0 || millisecond  >= 1000 )
    		throw new IllegalArgumentException();
        ticks += (millisecond * TICKS_PER_MILLISECOND);
        if( ticks < MIN_TICKS || ticks > MAX_TICKS )
        	throw new IllegalArgumentException();
    	
    	int kindValue = kind.value();
    	if( kindValue < DateTimeKind.UNSPECIFIED.value() || kindValue > DateTimeKind.LOCAL.value() )
    		throw new IllegalArgumentException();
    	
    	mData = (ticks | ((long)kindValue << KIND_SHIFT));
    }

	// ============================
	// 公有方法
	// ============================

    public DateTime add( TimeSpan ts ) {
    	// The kind is kept because addTicks reattaches it; a null span throws on getTicks.
    	long ticks = ts.getTicks();
        return addTicks(ticks);
    }

    /**
     * Fractional amounts are allowed and are rounded to the nearest millisecond, so addDays(1.5)
     * adds 129600000 ms.
     */
    public DateTime addDays( double value ) {
        return add(value, MILLIS_PER_DAY);
    }

    public DateTime addHours( double value ) {
        return add(value, MILLIS_PER_HOUR);
    }

    public DateTime addMinutes( double value ) {
        return add(value, MILLIS_PER_MINUTE);
    }

    public DateTime addSeconds( double value ) {
        return add(value, MILLIS_PER_SECOND);
    }

    /**
     * Rounding is half away from zero: a value of 0.5 becomes 1 ms and -0.5 becomes -1 ms.
     */
    public DateTime addMillseconds( double value ) {
        return add(value, 1);
    }

    public DateTime addTicks( long ticks ) {
        long internalTicks = internalTicks();
        DateTime dt;
        
        // Both bounds are written as subtractions from values already in range, so the test itself
        // cannot overflow. With internalTicks 100, ticks of -100 gives 0 and is accepted, while
        // -101 is rejected.
        if( ticks <= MAX_TICKS - internalTicks && ticks >= -internalTicks ) {
        	dt = new DateTime();
            // The sum never reaches bit 62, so ORing the old kind bits back cannot disturb the
            // ticks.
            dt.mData = (internalTicks + ticks) | internalKind();
            return dt;
        }

        throw new IllegalArgumentException();
    }

    /**
     * The elapsed time comes back as a DateTime, not a TimeSpan, and the kinds of the two operands
     * are not compared.
     */
    public DateTime subtract( DateTime dt ) {
        DateTime result = new DateTime();
        // Gives the raw tick difference with no kind bits. A null argument counts as zero ticks, and
        // a later argument, whose difference would be negative, is rejected.
        long ticks = internalTicks() - ( dt != null ? dt.internalTicks() : 0 );
        if( ticks < MIN_TICKS )
        	throw new IllegalArgumentException();
        result.mData = ticks;
        return result;
    }

    public DateTime subtract( TimeSpan ts ) {
        long internalTicks = internalTicks();
        long subTicks = ts.getTicks();
        
        // The first test keeps the result at or above zero. The second keeps it at or below
        // MAX_TICKS when subTicks is negative; for example, 10 minus -5 gives 15.
        if( internalTicks >= subTicks && (internalTicks - MAX_TICKS) <= subTicks ) {
            DateTime result = new DateTime();
            result.mData = (internalTicks - subTicks) | internalKind();
            return result;
        }
        
        throw new IllegalArgumentException();
    }
    
    /**
     * Copies the whole word, kind included, without calling Object.clone.
     */
    @Override
    public Object clone() {
    	DateTime dt = new DateTime();
    	dt.mData = mData;
    	return dt;
    }
    
    /**
     * Two nulls are equal and a null sorts before any value. Kinds are ignored, so a UTC and a
     * LOCAL value with equal ticks compare as 0.
     */
    public static int compareTo( DateTime t1, DateTime t2 ) {
    	if( t1 == t2 )
    		return 0;
    	if( t1 != null && t2 == null )
    		return 1;
    	if( t2 != null && t1 == null )
    		return -1;
    	
    	long t1ticks = t1.internalTicks();
    	long t2ticks = t2.internalTicks();
    	
    	if( t1ticks > t2ticks )
    		return 1;
    	else if( t1ticks < t2ticks )
    		return -1;
    	
    	return 0;
    }
    
    /**
     * Any instance sorts after null.
     */
    @Override
	public int compareTo(DateTime another) {
		if( another == null )
			return 1;
		
		long t1ticks = internalTicks();
		long t2ticks = another.internalTicks();
    	
    	if( t1ticks > t2ticks )
    		return 1;
    	else if( t1ticks < t2ticks )
    		return -1;
    	
    	return 0;
	}
    
    /**
     * Null-tolerant counterpart of equals that compares ticks only.
     */
    public static boolean equals( DateTime t1, DateTime t2 ) {
    	if( t1 == t2 )
    		return true;
    	if( t1 == null || t2 == null )
    		return false;
    	
    	if( t1.internalTicks() != t2.internalTicks() )
    		return false;
    	
    	return true;
    }
    
    /**
     * The kind is ignored, matching compareTo and hashCode.
     */
    @Override
    public boolean equals( Object object ) {
    	if( this == object )
    		return true;
    	if( object == null )
    		return false;
    	
    	if( !(object instanceof DateTime) )
    		return false;
    	if(  this.internalTicks() != ((DateTime)object).internalTicks() )
    		return false;
    	
    	return true;
    }
    
    /**
     * The compiler picks this overload when the argument's static type is DateTime; it gives the
     * same result as equals(Object).
     */
    public boolean equals( DateTime value ) {
    	if( this == value )
    		return true;
    	if( value == null )
    		return false;
    	
    	if( this.internalTicks() != value.internalTicks() )
    		return false;
    	
    	return true;
    }
    
    @Override
	public int hashCode() {
		// Built from the ticks alone, as equals ignores the kind.
		long ticks = internalTicks();
		// XOR folds the high 32 bits into the low 32, so ticks that differ only above bit 31 still
		// hash differently.
		return (int)(ticks ^ (ticks >>> 32));
	}

    /**
     * The year is not range-checked here; for February of a leap year this gives 60 - 31 = 29.
     */
    public static int daysInMonth( int year, int month ) {
        if( month < 1 || month > 12 )
        	throw new IllegalArgumentException();
        int[] days = isLeapYear( year ) ? DAYS_TO_MONTH_366 : DAYS_TO_MONTH_365;
        return days[month] - days[month - 1];
    }

    public static DateTime fromCalendar( Calendar c ) {
    	return fromCalendar( c, DateTimeKind.UNSPECIFIED );
    }
    
    /**
     * Calendar.MONTH counts from 0, hence the + 1. Fields are read in the calendar's own zone and
     * used as they are, with no offset applied; kind only labels the result.
     */
    public static DateTime fromCalendar( Calendar c, DateTimeKind kind ) {
    	
    	return new DateTime(
    		c.get( Calendar.YEAR ), 
    		c.get( Calendar.MONTH ) + 1, 
    		c.get( Calendar.DAY_OF_MONTH ),
    		c.get( Calendar.HOUR_OF_DAY ),
    		c.get( Calendar.MINUTE ),
    		c.get( Calendar.SECOND ),
    		c.get( Calendar.MILLISECOND ),
    		kind);
    }
    
    /**
     * The GregorianCalendar uses the default zone, so the result is the local wall time of date,
     * labelled UNSPECIFIED.
     */
    public static DateTime fromJavaDate( Date date ) {
    	Calendar c = new GregorianCalendar();
    	c.setTime(date);
    	return fromCalendar( c );
    }
    
    /**
     * The current local time is shifted back by the zone offset in effect now.
     */
    public static DateTime getUtcNow() {
    	return getNow().toUniversalTime();
    }
    
    /**
     * Returns the local wall-clock time in the default zone at millisecond resolution, labelled
     * LOCAL.
     */
    public static DateTime getNow() {
    	Calendar c = Calendar.getInstance();
    	return fromCalendar( c, DateTimeKind.LOCAL );
    }

    /**
     * Subtracting the remainder modulo TICKS_PER_DAY truncates to midnight of the same day and
     * keeps the kind.
     */
    public DateTime getDate() {
    	DateTime dt = new DateTime();
    	long internalTicks = internalTicks();
    	dt.mData = (internalTicks - (internalTicks % TICKS_PER_DAY)) | internalKind(); 
        return dt;
    }
    
    /**
     * Each of these getters reruns the full getDatePart decomposition from the ticks.
     */
    public int getYear() {
        return getDatePart( DATE_PART_YEAR );
    }

    public int getMonth() {
        return getDatePart( DATE_PART_MONTH );
    }

    public int getDay() {
        return getDatePart( DATE_PART_DAY );
    }

    public int getDayOfYear() {
        return getDatePart( DATE_PART_DAY_OF_YEAR );
    }

    /**
     * The total hours since year 1 fit an int (under 88 million), so the cast happens before
     * taking the remainder.
     */
    public int getHour() {
        return (int)(internalTicks() / TICKS_PER_HOUR) % 24;
    }

    public int getMinute() {
        return (int)((internalTicks() / TICKS_PER_MINUTE) % 60);
    }

    public int getSecond() {
        return (int)((internalTicks() / TICKS_PER_SECOND) % 60);
    }

    public int getMillisecond() {
        return (int)((internalTicks() / TICKS_PER_MILLISECOND) % 1000);
    }

    public long getTicks() {
        return internalTicks();
    }
    
    /**
     * Any flag pattern other than none or KIND_UTC, including both bits set, reads as LOCAL.
     */
    public DateTimeKind getKind() {
    	long kindValue = internalKind();
    	
    	if( kindValue == KIND_UNSPECIFIED )
    		return DateTimeKind.UNSPECIFIED;
    	if( kindValue == KIND_UTC )
    		return DateTimeKind.UTC;
    	
    	return DateTimeKind.LOCAL;
    }
    
    /**
     * Only the label changes; the ticks are not shifted between zones.
     */
    public static DateTime specifyKind( DateTime value, DateTimeKind kind ) {
    	return new DateTime( value.internalTicks(), kind );
    }
    
    /**
     * If bit 63 is clear, the word is read as ticks and the UTC or unspecified kind it holds. If
     * bit 63 is set, the low 62 bits are UTC ticks from toBinary and are shifted back to a LOCAL
     * time.
     */
    public static DateTime fromBinary( long binaryData ) {
    	if( (binaryData & KIND_LOCAL) == 0 )
    		return fromBinaryRaw( binaryData );
    	else {
	        long ticks = binaryData & TICKS_MASK;
	        // toBinary adds 2^62 to a negative UTC tick count, so values within a day below 2^62
	        // are taken as such and brought back negative. Example with a fixed UTC+8 offset:
	        // local 02:00 on 1 January of year 1 is stored as 2^62 minus 6 hours. It becomes -6
	        // hours here, and adding 8 hours below restores 02:00.
	        if( ticks > KIND_UTC - TICKS_PER_DAY ) {
	            ticks -= KIND_UTC;
	        }
	        // The offset in effect at that instant is applied. A result still below zero is moved
	        // forward one day.
	        ticks += getOffsetTicks( ticks );
	        if( ticks < 0 ) {
	            ticks += TICKS_PER_DAY;
	        }
	        if( ticks < MIN_TICKS || ticks > MAX_TICKS ) {
	            throw new IllegalArgumentException();
	        }
			DateTime dt = new DateTime();
	        dt.mData = ticks | KIND_LOCAL;
	        return dt;
    	}
    }
    
    /**
     * Non-local values are returned raw, so a UTC value keeps bit 62 and bit 63 stays clear for
     * fromBinary to recognise.
     */
    public long toBinary() {
    	if( this.getKind() != DateTimeKind.LOCAL )
    		return this.mData;
    	else {
	        long ticks = this.getTicks();
	        // The local ticks are turned into UTC using the offset in effect at that local time.
	        ticks -= getLocalOffsetTicks( ticks );
	        if( ticks < 0 ) {
	            // Wraps a negative UTC count into the 62-bit field; fromBinary undoes this by
	            // subtracting KIND_UTC again.
	            ticks += KIND_UTC;
	        }
	        // Bit 63 marks the word as a converted local value.
	        return ticks | KIND_LOCAL;
    	}
    }
    
    /**
     * UTC and unspecified values alike are shifted by the zone offset in effect at that instant,
     * daylight saving included; the result is LOCAL.
     */
    public DateTime toLocalTime() {
    	// Returns the same instance when the value is already LOCAL. addTicks throws when the
    	// shift would leave the tick range, as when a positive offset is added near MAX_VALUE.
    	if( this.getKind() == DateTimeKind.LOCAL )
    		return this;
    	else
    		return specifyKind(addTicks(getOffsetTicks(internalTicks())), DateTimeKind.LOCAL);
    }
    
    /**
     * LOCAL and unspecified values alike are shifted back by the zone offset in effect at that
     * local time, daylight saving included; the result is UTC.
     */
    public DateTime toUniversalTime() {
    	// Returns the same instance when the value is already UTC. Near MIN_VALUE, a positive
    	// offset pushes the result below zero and addTicks throws.
    	if( this.getKind() == DateTimeKind.UTC )
    		return this;
    	else
    		return specifyKind(addTicks(-getLocalOffsetTicks(internalTicks())), DateTimeKind.UTC);
    }
    
    /**
     * The fields are handed to a GregorianCalendar in the default zone whatever the kind, with the
     * month turned back to 0-based.
     */
    public Calendar toCalendar() {
    	Calendar c = new GregorianCalendar(
			getYear(),
			getMonth() - 1,
			getDay(),
			getHour(),
			getMinute(),
			getSecond()
		);
    	// The six-field constructor leaves milliseconds at 0, so they are set afterwards.
    	c.set( Calendar.MILLISECOND, getMillisecond() );
    	
    	return c;
    }
    
    /**
     * The Date is the instant of these fields in the default zone, so a UTC-kind value is read as
     * local wall time there.
     */
    public Date toJavaDate() {
    	return toCalendar().getTime();
    }

	@Override
	public String toString() {
		// Fields are not zero-padded and the kind is omitted; 5 March 2024 at 07:04:09.005 prints
		// as 2024-3-5 7:4:9.5.
		StringBuilder sb = new StringBuilder();
		
		sb.append( getYear() );
		sb.append( "-" );
		sb.append( getMonth() );
		sb.append( "-" );
		sb.append( getDay() );
		sb.append( " " );
		sb.append( getHour() );
		sb.append( ":" );
		sb.append( getMinute() );
		sb.append( ":" );
		sb.append( getSecond() );
		sb.append( "." );
		sb.append( getMillisecond() );
		
		return sb.toString();
	}
	
	/**
	 * Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
	 */
	public static boolean isLeapYear( int year ) {
		if( year % 4 != 0 )
			return false;
		if( year % 100 == 0 ) {
			if( year % 400 == 0 )
				return true;
			return false;
		}
		
		return true;
	}
	
	// ============================
	// 私有方法
	// ============================
	
	private static DateTime fromBinaryRaw( long binaryData ) {
        // The kind bits are kept, so a UTC value stays UTC.
        long ticks = binaryData & TICKS_MASK;
        // Bits 0..61 can hold values above MAX_TICKS, so the masked count is still range-checked.
        if( ticks < MIN_TICKS || ticks > MAX_TICKS ) {
            throw new IllegalArgumentException();
        }
		DateTime dt = new DateTime();
        dt.mData = ticks | ( binaryData & FLAGS_MASK );
        return dt;
	}

	/**
	 * The offset of the default zone at the UTC instant utcTicks, daylight saving included. For
	 * UTC+8 this gives 8 * 3600000 * 10000 = 288000000000 ticks.
	 */
	private static long getOffsetTicks( long utcTicks ) {
		// The default zone is read on every call, so changing the default affects later
		// conversions. Ticks become Unix milliseconds by removing the epoch and dividing by 10000.
		return TimeZone.getDefault().getOffset( ( utcTicks - UNIX_EPOCH_TICKS ) / TICKS_PER_MILLISECOND ) * TICKS_PER_MILLISECOND;
	}

	/**
	 * The offset in effect at the local time localTicks: looked up again at the instant that the
	 * offset found for localTicks read as UTC gives.
	 */
	private static long getLocalOffsetTicks( long localTicks ) {
		// With a fixed UTC+8 offset, local 10:00 is read as 02:00 UTC and yields 8 hours. Near a
		// daylight-saving change, the second lookup uses the instant that the first guess points
		// to.
		return getOffsetTicks( localTicks - getOffsetTicks( localTicks ) );
	}
	
	private DateTime add( double value, int scale ) {
		// Adding 0.5 or -0.5 before the truncating cast rounds half away from zero:
		// addSeconds(1.0004) gives 1000 ms and addSeconds(-0.0006) gives -1 ms. A NaN casts to 0,
		// and a huge value saturates to the long limits, which the next check rejects.
		long millis = (long)(value * scale + (value >= 0 ? 0.5 : -0.5));
		// Strict bounds keep millis * 10000 inside a long; addTicks then enforces the real tick
		// range.
		if( millis > -MAX_MILLIS && millis < MAX_MILLIS )
			return addTicks( millis * TICKS_PER_MILLISECOND );
		throw new IllegalArgumentException();
	}
	
    private int getDatePart( int part ) {
    	// This is the day count since 1 January of year 1. For 1 January 2001 it is 730485,
    	// exactly five 400-year cycles, so every remainder is 0 and the year comes out as 2001.
    	int n = (int)(internalTicks() / TICKS_PER_DAY);
        // y400 = number of whole 400-year periods since 1/1/0001
        int y400 = n / DAYS_PER_400_YEARS;
        // n = day number within 400-year period
        n -= y400 * DAYS_PER_400_YEARS;
        // y100 = number of whole 100-year periods within 400-year period
        int y100 = n / DAYS_PER_100_YEARS;
        // Last 100-year period has an extra day, so decrement result if 4
        if (y100 == 4) y100 = 3;
        // n = day number within 100-year period
        n -= y100 * DAYS_PER_100_YEARS;
        // y4 = number of whole 4-year periods within 100-year period
        int y4 = n / DAYS_PER_4_YEARS;
        // n = day number within 4-year period
        n -= y4 * DAYS_PER_4_YEARS;
        // y1 = number of whole years within 4-year period
        int y1 = n / DAYS_PER_YEAR;
        // Last year has an extra day, so decrement result if 4
        if( y1 == 4 ) y1 = 3;
        if( part == DATE_PART_YEAR )
            return y400 * 400 + y100 * 100 + y4 * 4 + y1 + 1;
        // n = day number within year
        n = n - y1 * DAYS_PER_YEAR;
        if (part == DATE_PART_DAY_OF_YEAR) return n + 1;
        // Leap year calculation looks different from IsLeapYear since y1, y4, and
        // y100 are relative to year 1, not year 0
        int[] days = y1 == 3 && (y4 != 24 || y100 == 3) ? DAYS_TO_MONTH_366 : DAYS_TO_MONTH_365;
        // All months have less than 64 days, so n >> 6 never overshoots the month;
        // scan forward from there
        int m = (n >> 6);
        int index = m;
        // Trace: day 40 of a common year starts at index 0, passes entries 0 and 31 and stops at
        // 59 with index 2. That gives month 2 and day 40 - 31 + 1 = 10, which is 10 February.
        while( n >= days[index] ) {
        	index++;
        }
        if (part == DATE_PART_MONTH) return index;
        // Return 1-based day-of-month
        return (n - days[index-1] + 1);
    }
    
	/**
	 * Rejects years outside 1..9999 and any month or day outside the calendar, so every result is
	 * a midnight within the tick range.
	 */
	private static long dateToTicks( int year, int month, int day ) {
        if( year < 1 || year > 9999 ) {
            throw new IllegalArgumentException();
        }
        
        if( month < 1 || month > 12 ) {
            throw new IllegalArgumentException();
        }
        
        int[] days = isLeapYear(year) ? DAYS_TO_MONTH_366 : DAYS_TO_MONTH_365;
        
        if( day < 1 || day > days[month] - days[month - 1] ) {
            throw new IllegalArgumentException();
        }
        
        int y = year - 1;
        // Adds the days before the year, the days before the month and day - 1. For 1 March 2000,
        // y = 1999 gives 729635 + 499 - 19 + 4 + 60 = 730179.
        int n = y * 365 + y / 4 - y / 100 + y / 400 + days[month-1] + day - 1;
        
        // n is at most 3652058, which fits an int; multiplying by the long TICKS_PER_DAY is done
        // in long.
        return n * TICKS_PER_DAY;
    }
	
	private static long timeToTicks( int hour, int minute, int second ) {
		// Hour 24 and second 60 are rejected, so the time stays below one day.
		if( hour < 0 || hour >= 24 ||
			minute < 0 || minute >= 60 ||
			second < 0 || second >= 60 )
			throw new IllegalArgumentException();
		return TimeSpan.timeToTicks( hour, minute, second );
	}
	
	private long internalTicks() {
		return mData & TICKS_MASK;
	}
	
	/**
	 * The kind bits stay in place, unshifted, so they can be ORed straight back and compared
	 * against the KIND_ constants.
	 */
	private long internalKind() {
		return mData & FLAGS_MASK;
	}

	// ============================
	// 实现接口
	// ============================

    public void readObjectData(IObjectBinaryReader reader) {
    	// The word is stored as read, kind bits included, without a range check.
    	mData = reader.readInt64();
	}

    public void writeObjectData(IObjectBinaryWriter writer) {
    	// The raw word is written, so a LOCAL value keeps its ticks unshifted, unlike with
    	// toBinary.
    	writer.writeInt64( mData );
	}

}
