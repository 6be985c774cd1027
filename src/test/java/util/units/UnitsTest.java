/*
 * Exercises the unit types through their public entry points: conversion between units of one
 * dimension, reading text with or without a unit, printing numbers, and the per-quantity user unit
 * that is kept in configuration and reported to observers. The last test changes
 * Measurable.LENGTH_GENERIC, which is static state shared by every test. It puts METRE back in a
 * finally block so that later tests read metres again.
 */
package util.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import util.gen.ILineWriter;

class UnitsTest
{
	@Test
	void conversionsGoThroughThePivotUnit()
	{
		assertEquals(1250, UnitOfLength.METRE.convertTo(1.25, UnitOfLength.MILLIMETER), 1e-9);
		// convertFrom reads the other way round from convertTo: 1 foot, expressed in metres, is
		// 0.3048.
		assertEquals(0.3048, UnitOfLength.METRE.convertFrom(1, UnitOfLength.FOOT), 1e-12);
		assertEquals(180, UnitOfAngle.RADIAN.convertTo(Math.PI, UnitOfAngle.DEGREE), 1e-9);
		assertEquals(1e6, UnitOfVolume.METRE3.convertTo(1, UnitOfVolume.CM3), 1e-6);
		assertEquals(120, UnitOfTime.MINUTES.convertTo(2, UnitOfTime.SECONDS), 1e-9);
		// 12 inches is 0.3048 m. Converting the same measurement to an angle unit gives null
		// rather than a number.
		RvMeasurement<IRvUnit> m = new RvMeasurement<>(UnitOfLength.INCH, 12);
		assertEquals(0.3048, m.convertTo(UnitOfLength.METRE).doubleValue(), 1e-12);
		assertNull(m.convertTo(UnitOfAngle.DEGREE));
	}

	@Test
	void textsAreReadWithTheirUnitOrInTheGivenOne()
	{
		// A comma is accepted as the decimal separator, and a unit written in the text wins over
		// the unit of the receiver.
		RvMeasurement<IRvUnit> mm = UnitOfLength.METRE.interpretString("12,5 mm", false);
		assertSame(UnitOfLength.MILLIMETER, mm.getUnit());
		assertEquals(12.5, mm.doubleValue(), 0);
		// Surrounding spaces are ignored, and a bare number takes the receiver's unit.
		assertSame(UnitOfLength.METRE, UnitOfLength.METRE.interpretString(" 3 ", false).getUnit());
		// A unit of another dimension makes the reading fail.
		assertNull(UnitOfLength.METRE.interpretString("3 deg", false));
		// With the flag set to true, an unknown unit word falls back to the receiver's unit. Text
		// without a number still gives null, as the next line shows.
		assertSame(UnitOfLength.METRE, UnitOfLength.METRE.interpretString("3 parsecs", true).getUnit());
		assertNull(UnitOfLength.METRE.interpretString("abc", true));
		RvMeasurement<IRvUnit> ft = RvMeasurement.toMeasurement("2 ft");
		assertSame(UnitOfLength.FOOT, ft.getUnit());
		// The unit is found after the number and a space.
		assertSame(UnitOfAngle.DEGREE, DimensionUniverse.ANGLE.findUnitByShortName("90 °"));
		// A text without a unit resolves to the quantity's current unit.
		assertSame(Measurable.LENGTH_SMALL.getCurrent(), Measurable.LENGTH_SMALL.findUnitByShortName("4"));
	}

	@Test
	void numbersArePrintedWithTheirDecimalsAndOrder()
	{
		// The arguments read as value, maximum decimals, minimum integer digits and locale.
		// Trailing zeros are dropped (1.5), France uses a comma and rounds 1.2346 to 1,235, 7 is
		// padded to 007, and -0.0001 rounded to 2 decimals prints as 0, without a minus sign.
		assertEquals("1.5", IRvUnit.prettyPrintNumberOnly(1.5, 3, 1, java.util.Locale.ROOT));
		assertEquals("1,235", IRvUnit.prettyPrintNumberOnly(1.2346, 3, 1, java.util.Locale.FRANCE));
		assertEquals("007", IRvUnit.prettyPrintNumberOnly(7, 0, 3, java.util.Locale.ROOT));
		assertEquals("0", IRvUnit.prettyPrintNumberOnly(-0.0001, 2, 1, java.util.Locale.ROOT));
		assertEquals("2 m", UnitOfLength.METRE.prettyPrint(2));
	}

	@Test
	void aLengthIsPrintedFromItsOwnUnit()
	{
		// a tube diameter of 100 mm, printed in the user's length unit (metres)
		assertEquals(Measurable.LENGTH_GENERIC.getCurrent().printNumberOnly(0.1),
				RvMeasurement.getMeasurementAsString(new RvMeasurement<>(UnitOfLength.MILLIMETER, 100)));
	}

	@Test
	void userUnitsAreKeptInTheConfigurationAndToldToObservers()
	{
		List<Object> told = new ArrayList<>();
		RvUtilUnits.observe((o, arg) -> told.add(arg), Measurable.LENGTH_GENERIC);
		try
		{
			// The configuration line comes as key and value tokens. readConfigLine returns true
			// when it took the line.
			assertTrue(RvUtilUnits.readConfigLine(Arrays.asList("UNIT_LENGTH_GENERIC", "MILLIMETER")));
			assertSame(UnitOfLength.MILLIMETER, Measurable.LENGTH_GENERIC.getCurrent());
			assertEquals(Arrays.asList(Measurable.LENGTH_GENERIC), told);
			// With millimetres as the user unit, 1.5 m reads as 1500, and userToPivot turns 1500
			// back into 1.5 m.
			assertEquals(1500, RvUtilUnits.metersToUser(1.5).doubleValue(), 1e-9);
			assertEquals(1.5, RvUtilUnits.userToPivot(Measurable.LENGTH_GENERIC, 1500), 1e-12);
			java.io.StringWriter w = new java.io.StringWriter();
			RvUtilUnits.writeUserConfigLines(ILineWriter.DEFAULT, new java.io.PrintWriter(w, true));
			// The written line joins the key and the unit name with "::".
			assertTrue(w.toString().contains("UNIT_LENGTH_GENERIC::MILLIMETER"));
			// setCurrent refuses a unit of another dimension, returns false, and leaves
			// millimetres in place.
			assertEquals(false, Measurable.LENGTH_GENERIC.setCurrent(UnitOfAngle.DEGREE));
		}
		finally
		{
			Measurable.LENGTH_GENERIC.setCurrent(UnitOfLength.METRE);
		}
	}
}
