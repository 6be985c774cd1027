/*
 * Checks the settings files shipped under PROGRAMDATA on the class path, and the classes that read
 * and write them. The colour file gives names and colours by index, even with its index lines out
 * of order. Two graphical settings survive a save and a reload. Every key the program saves to
 * algo.conf is also in the shipped algo.conf.
 */
package settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.MySurveyConfiguration;
import util.gen.RvUtilParsing;
import util.orga.RvConfigurationManager;

class SettingsFilesTest
{
	@TempDir
	Path tmp;

	/**
	 * The resource's URL is turned into a File through its URI. This works only when the resource
	 * is a plain file on disk, since new File rejects a URI that is not a file URI, such as one
	 * inside a jar.
	 */
	private static File shipped(String name) throws URISyntaxException
	{
		URL url = SettingsFilesTest.class.getClassLoader().getResource("PROGRAMDATA/" + name);
		assertNotNull(url, name + " is not shipped");
		return new File(url.toURI());
	}

	@Test
	void shippedColorFileGivesTheColoursOfTheIndexes() throws URISyntaxException
	{
		RvColorSettings colors = new RvColorSettings(shipped("color.conf").getPath());

		assertEquals(5, colors.getNumberOfColors());
		assertEquals("RED", colors.getColorName(1));
		assertEquals(new Color(255, 128, 0), colors.getColor(0));
		assertEquals(new Color(0, 90, 255), colors.getColor(3));
		// indexes wrap round the names
		assertEquals(new Color(0, 200, 0), colors.getColor(6));
	}

	@Test
	void colorFileWithIndexesOutOfOrderKeepsEachIndexsColour() throws Exception
	{
		Path file = tmp.resolve("color.conf");
		// Index 1 comes before index 0, and the colour lines come after the index lines, so each
		// name must be placed by its index, not by its order in the file.
		java.nio.file.Files.writeString(file, "SEPARATOR::3\n1::RED\n0::ORANGE\nORANGE::255,128,0\nRED::255,0,0\n");
		RvColorSettings colors = new RvColorSettings(file.toString());

		assertEquals("ORANGE", colors.getColorName(0));
		assertEquals("RED", colors.getColorName(1));
	}

	@Test
	void graphicalSettingsSurviveTheirFile()
	{
		// The settings are static fields shared by the whole JVM, so their current values are kept
		// here and restored in finally for other tests.
		float brightness = RvGraphicalSettings.SETTING_BRIGHTNESS;
		RvGraphicalSettings.RedrawMethod redraw = RvGraphicalSettings.SETTING_REDRAW_METHOD;
		try
		{
			RvGraphicalSettings.SETTING_BRIGHTNESS = 0.25f;
			RvGraphicalSettings.SETTING_REDRAW_METHOD = RvGraphicalSettings.RedrawMethod.REPAINT;
			Path file = tmp.resolve("graphical.conf");
			RvGraphicalSettings.save(file);

			// Changed before the reload, so the assertions prove that the values come from the
			// file.
			RvGraphicalSettings.SETTING_BRIGHTNESS = 0f;
			RvGraphicalSettings.SETTING_REDRAW_METHOD = RvGraphicalSettings.RedrawMethod.BOTH;
			RvConfigurationManager cm = new RvConfigurationManager();
			// readConfigFile fills cm with the file's entries, and apply copies them back into the
			// static fields.
			RvUtilParsing.readConfigFile(file.toFile(), cm);
			RvGraphicalSettings.apply(cm);

			assertEquals(0.25f, RvGraphicalSettings.SETTING_BRIGHTNESS);
			assertEquals(RvGraphicalSettings.RedrawMethod.REPAINT, RvGraphicalSettings.SETTING_REDRAW_METHOD);
		}
		finally
		{
			RvGraphicalSettings.SETTING_BRIGHTNESS = brightness;
			RvGraphicalSettings.SETTING_REDRAW_METHOD = redraw;
		}
	}

	@Test
	void shippedAlgoFileGivesEverySettingTheProgramKeeps() throws Exception
	{
		// the start reads each setting as text: one the shipped file lacks stops it with an error
		System.setProperty("user.home", tmp.toString());
		MySurveyConfiguration config = new MySurveyConfiguration();
		// Created first, as the save writes algo.conf into this folder.
		java.nio.file.Files.createDirectories(config.get_OS_USER_APPLICATION_DATAPATH());
		new RvAlgoSettings(null).save_userProjectConfigurationAlgo(null);
		RvConfigurationManager saved = new RvConfigurationManager();
		RvUtilParsing.readConfigFile(config.get_OS_USER_APPLICATION_DATAPATH().resolve("algo.conf").toFile(), saved);
		RvConfigurationManager inFile = new RvConfigurationManager();
		RvUtilParsing.readConfigFile(shipped("algo.conf"), inFile);

		// More than 50 keys are required, so a save that wrote few or none cannot pass the loop
		// below by default.
		assertTrue(saved.nbConfigurationItems() > 50);
		// Each saved key must be in the shipped file; keys found only in the shipped file are
		// allowed.
		for (Object key : saved.getKeys())
			assertTrue(inFile.containsConfigurationItem(key), "algo.conf lacks " + key);
	}
}
