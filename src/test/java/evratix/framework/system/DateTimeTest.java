/*
 * Checks DateTime and TimeSpan: constructors refuse impossible calendar fields, arithmetic rolls
 * over month and year ends, kinds convert between local and universal time with daylight saving,
 * and values round-trip through binary form, Calendar and java.util.Date. Each test starts in
 * Asia/Shanghai, set by the @Before method, and the @After method puts back the zone saved first.
 * Because TimeZone.setDefault is process-wide, this restore keeps a zone change from reaching
 * other tests, such as the switch to Berlin in the daylight-saving test.
 */
package evratix.framework.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DateTimeTest {

	/**
	 * Default zone saved before each test, so restoreTimeZone can put the process-wide setting
	 * back.
	 */
	private TimeZone mDefaultZone;

	/** UTC+8 with no daylight saving, so local and universal times differ. */
	@Before
	public void useShanghaiTime() {
		mDefaultZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
	}

	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(mDefaultZone);
	}

	@Test
	public void fieldsAreValidatedAtConstruction() {
		DateTime leapDay = new DateTime(2024, 2, 29);
		// 2024 is a leap year, so 31 days of January plus 29 gives day 60.
		assertEquals(60, leapDay.getDayOfYear());
		// A value built from fields alone is expected to carry no kind.
		assertEquals(DateTimeKind.UNSPECIFIED, leapDay.getKind());

		// Each row must throw: 29 February in the non-leap 2023, month 13, 31 April (April has 30
		// days), and year 0.
		int[][] refused = { { 2023, 2, 29 }, { 2024, 13, 1 }, { 2024, 4, 31 }, { 0, 1, 1 } };
		for (int[] fields : refused) {
			try {
				new DateTime(fields[0], fields[1], fields[2]);
				// Reached only when the constructor accepted the row; the message names the date
				// it let through.
				fail(fields[0] + "-" + fields[1] + "-" + fields[2]);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// The time fields are checked as well, so hour 24 must throw.
			new DateTime(2024, 1, 1, 24, 0, 0);
			fail("hour 24");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void arithmeticCrossesMonthAndYearEnds() {
		DateTime newYear = new DateTime(2023, 12, 31, 23, 30, 0).addHours(1);
		// toString writes fields without zero padding and puts the milliseconds after a dot.
		assertEquals("2024-1-1 0:30:0.0", newYear.toString());

		// The 1.5 days are 36 hours: 28 February 12:00 plus 12 hours reaches 29 February 0:00 in
		// the leap year, and 24 more hours reach 1 March 0:00.
		DateTime march = new DateTime(2024, 2, 28, 12, 0, 0).addDays(1.5);
		assertEquals(3, march.getMonth());
		assertEquals(1, march.getDay());
		assertEquals(0, march.getHour());

		assertEquals(366, new DateTime(2024, 12, 31).getDayOfYear());
		assertEquals(365, new DateTime(2023, 12, 31).getDayOfYear());

		TimeSpan span = new TimeSpan(1, 2, 3, 4, 5);
		// getHours counts the whole span in hours: 1 day plus 2 hours is 26, not the hour part 2.
		assertEquals(26, span.getHours());
		assertEquals(new DateTime(2024, 1, 2, 2, 3, 4, 5), new DateTime(2024, 1, 1).add(span));
		assertEquals(span.getTicks(), new DateTime(2024, 1, 2, 2, 3, 4, 5).subtract(new DateTime(2024, 1, 1)).getTicks());
		assertEquals(TimeSpan.ZERO, span.subtract(span));
		try {
			// An earlier date minus a later one must throw instead of giving a negative span.
			new DateTime(2024, 1, 1).subtract(new DateTime(2024, 1, 2));
			fail("negative difference");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// Going one tick past MAX_VALUE must throw rather than wrap around.
			TimeSpan.MAX_VALUE.add(new TimeSpan(1L));
			fail("overflow");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void kindsConvertOnceBetweenLocalAndUniversal() {
		assertEquals(DateTimeKind.UTC, DateTime.getUtcNow().getKind());

		DateTime local = new DateTime(2024, 6, 1, 12, 0, 0, DateTimeKind.LOCAL);
		DateTime universal = local.toUniversalTime();
		assertEquals(DateTimeKind.UTC, universal.getKind());
		// Shanghai is UTC+8, so 12:00 local is 4:00 universal.
		assertEquals(4, universal.getHour());
		// Converting a value that is already UTC leaves it unchanged; toLocalTime on a LOCAL value
		// does the same below.
		assertEquals(4, universal.toUniversalTime().getHour());

		DateTime back = universal.toLocalTime();
		assertEquals(DateTimeKind.LOCAL, back.getKind());
		assertEquals(12, back.getHour());
		assertEquals(12, back.toLocalTime().getHour());

		assertEquals(local, DateTime.fromBinary(local.toBinary()));
		// Masking off the top two bits of a LOCAL value's binary form leaves its UTC ticks. The
		// kind that fromBinary gives back below can then only come from those two bits.
		assertEquals(universal.getTicks(), local.toBinary() & 0x3FFFFFFFFFFFFFFFL);
		assertEquals(DateTimeKind.LOCAL, DateTime.fromBinary(local.toBinary()).getKind());
		assertEquals(DateTimeKind.UTC, DateTime.fromBinary(universal.toBinary()).getKind());

		// specifyKind keeps the ticks and changes only the kind, so equals and hashCode must
		// ignore the kind.
		DateTime sameTicks = DateTime.specifyKind(universal, DateTimeKind.LOCAL);
		assertEquals(universal, sameTicks);
		assertEquals(universal.hashCode(), sameTicks.hashCode());
	}

	@Test
	public void conversionsFollowDaylightSaving() {
		// Berlin is UTC+2 in summer and UTC+1 in winter; the @After method restores the saved
		// zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		DateTime summer = new DateTime(2024, 7, 1, 12, 0, 0, DateTimeKind.UTC);
		assertEquals(14, summer.toLocalTime().getHour());
		assertEquals(12, summer.toLocalTime().toUniversalTime().getHour());
		assertEquals(13, new DateTime(2024, 1, 1, 12, 0, 0, DateTimeKind.UTC).toLocalTime().getHour());

		DateTime local = summer.toLocalTime();
		// The local value's binary form holds the UTC ticks, and fromBinary applies the July
		// offset again to give back 14:00.
		assertEquals(summer.getTicks(), local.toBinary() & 0x3FFFFFFFFFFFFFFFL);
		assertEquals(14, DateTime.fromBinary(local.toBinary()).getHour());
	}

	@Test
	public void calendarAndDateConvertBothWays() {
		// GregorianCalendar months count from zero, hence Calendar.MARCH, while the expected
		// "2024-3-5" shows that DateTime months count from one.
		Calendar calendar = new GregorianCalendar(2024, Calendar.MARCH, 5, 7, 4, 9);
		// The constructor takes no milliseconds, so the 5 ms are set afterwards; toString prints
		// them as ".5".
		calendar.set(Calendar.MILLISECOND, 5);

		DateTime date = DateTime.fromCalendar(calendar);
		assertEquals("2024-3-5 7:4:9.5", date.toString());
		// The two calendars are compared by their instant in milliseconds.
		assertEquals(calendar.getTimeInMillis(), date.toCalendar().getTimeInMillis());
		assertEquals(calendar.getTime(), date.toJavaDate());
		assertEquals(date, DateTime.fromJavaDate(calendar.getTime()));
	}
}
