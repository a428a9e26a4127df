package in.renroza.base.utils;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Stored and server times are UTC text; the device shows them in its own zone (here UTC+05:30).
 */
public class OEDateTest {
	private TimeZone saved;

	@Before
	public void setZone() {
		saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(saved);
	}

	@Test
	public void serverTimesConvertToDeviceTimeAndBack() throws Exception {
		assertEquals("2024-03-01 02:30:00", OEDate.convertToLocalDateTime("2024-02-29 21:00:00"));
		assertEquals("2024-03-01", OEDate.convertToLocalDate("2024-02-29 21:00:00"));
		assertEquals("2024-02-29 21:00:00", OEDate.getUTCDate(OEDate.convertToDate("2024-03-01 02:30:00")));
		// a device day runs from 18:30 UTC the day before to 18:29:59 UTC
		assertEquals("2024-02-29 18:30:00", OEDate.getTodayServerStartDate("2024-03-01"));
		assertEquals("2024-03-01 18:29:59", OEDate.getTodayServerEndDate("2024-03-01"));
		assertEquals("01 Mar 2024", OEDate.getDisplayDay("2024-03-01 02:30:00"));
		// text that is not a date-time is left as it is
		assertEquals("false", OEDate.convertToLocalDateTime("false"));
	}

	@Test
	public void dayCountsRunFromTheFirstDayToTheSecond() throws Exception {
		assertEquals(2, OEDate.getCountOfDays("2024-02-28", "2024-03-01"));
		assertEquals(-2, OEDate.getCountOfDays("2024-03-01 10:00:00", "2024-02-28"));
		assertEquals(2, OEDate.countSundaysBetweenDates("2024-03-01", "2024-03-10"));
		assertEquals("2024-03-02", OEDate.getDayAfterFromDate("2024-02-29", 2));
	}
}
