package util.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

/** Dates read back from the texts the program writes (item dates, launch files, MSL date blocks). */
class RvUtilDateTest
{
	@Test
	void aDateTextIsReadWholeInTheFormatItWasWrittenIn() throws Exception
	{
		// the items' own date text (yyyy/MM/dd) was read day-first, leniently: year 7
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").parse("2022/11/01"), RvUtilDate.toDate("2022/11/01"));
		// the long format kept its seconds only when the short one did not read a part of it first
		assertEquals(new SimpleDateFormat(RvUtilDate.format_FR_Long).parse("01.11.2022 14:36:12"), RvUtilDate.toDate("01.11.2022 14:36:12"));
	}
}
