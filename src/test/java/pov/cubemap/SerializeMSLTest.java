/*
 * Packs the sample's station into an .mss file with SerializeMSL and unpacks it to a separate
 * folder. The unpacked color and depth images are then compared byte for byte with the station's
 * originals. Finally, RvLocatorSerializer reads the .mss, and the name, the type and both dates
 * are looked up in its block tree.
 */
package pov.cubemap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ITreeNode;
import app.MslNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sample.SampleProject;
import util.indexation.BlockType;
import util.indexation.ProviderMslPayload;
import util.indexation.RvLocatorSerializer;
import util.indexation.RvSpatialIndexingPointGroupFormat;

/** The command-line tool packs the sample's station into an MSL and unpacks its images again. */
class SerializeMSLTest
{
	@Test
	void packThenUnpackGivesBackTheStationsImagesAndMetadata(@TempDir Path tmp) throws Exception
	{
		// Rounded down to the whole minute because the stored date text has no seconds: a date
		// written at 10:42:37 reads back as 10:42:00 and must not fall before the start.
		long before = System.currentTimeMillis() / 60000 * 60000;
		Path station = SampleProject.write(tmp.resolve("sample")).resolve("DATA").resolve(SampleProject.SITE)
				.resolve(SampleProject.LEVEL).resolve("Stations").resolve(SampleProject.STATION);
		// Given the .loc and no output folder the call packs; a return of 0 is expected for both
		// packing and unpacking.
		assertEquals(0, new SerializeMSL().packOrUnpack(station.resolve(SampleProject.STATION + ".loc").toFile(), null));
		long after = System.currentTimeMillis();
		// The pack is expected next to the .loc, named after the station with the .mss extension.
		Path mss = station.resolve(SampleProject.STATION + ".mss");

		Path images = tmp.resolve("images");
		// Given the .mss and an output folder, the same call unpacks.
		assertEquals(0, new SerializeMSL().packOrUnpack(mss.toFile(), images.toFile()));
		// Unpacked images are named after their kind, such as COLOR ORIG.jpg, not after the
		// station's files.
		assertArrayEquals(Files.readAllBytes(station.resolve("IMG").resolve(SampleProject.STATION + "_C.jpg")),
				Files.readAllBytes(images.resolve("COLOR ORIG.jpg")));
		assertArrayEquals(Files.readAllBytes(station.resolve("IMG").resolve(SampleProject.STATION + " DEPTH_Z2.png")),
				Files.readAllBytes(images.resolve("DEPTH Z2.png")));

		// the station's metadata is read back from the MSL
		RvLocatorSerializer ser = new RvLocatorSerializer(mss, null, null, false, RvSpatialIndexingPointGroupFormat.LOCATOR_V1);
		ser.buildFromFile();
		assertEquals(SampleProject.STATION, value(ser.getRoot(), BlockType.NAME));
		assertEquals("SCAN", value(ser.getRoot(), BlockType.LOC_TYPE));
		// the station's dates (its text "dd.MM.yy  HH:mm"): the one that the sample's writer gave it
		for (BlockType date : new BlockType[] { BlockType.DATE_CREATED, BlockType.DATE_MODIFIED })
			assertTrue((Long) value(ser.getRoot(), date) >= before && (Long) value(ser.getRoot(), date) <= after, date.name());
	}

	private static Object value(MslNode root, BlockType block)
	{
		// Takes the first block of the given type in depth-first order and returns its payload's
		// value; the block must be in the tree, since findFirst's result is used directly.
		return ((ProviderMslPayload<?>) root.findFirst(block, ITreeNode.SearchStyle.DFS).getPayload()).getValue();
	}
}
