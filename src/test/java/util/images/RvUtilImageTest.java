/*
 * Exercises RvUtilImage on packed ARGB integers, on merging a colour image with a grey one, and on
 * turning and flattening panoramas. It also saves and loads image files in a temporary folder,
 * where format and size must survive the trip.
 */
package util.images;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RvUtilImageTest
{
	@Test
	void channelsOfAnARGBInt()
	{
		// The arguments run alpha, red, green, blue, giving 0x01020304. Red reads back as 2, and
		// setting alpha to 9 gives 0x09020304.
		int c = RvUtilImage.toARGBFast(1, 2, 3, 4);
		assertEquals(2, RvUtilImage.getChannel(c, RvUtilImage.CHANNEL.RED));
		assertEquals(0x09020304, RvUtilImage.setChannel(c, RvUtilImage.CHANNEL.ALPHA, 9));
		// Alpha plays no part in the grey value: opaque black gives 0 and fully transparent white
		// gives 255.
		assertEquals(0, RvUtilImage.rgbToGrey(0xFF000000));
		assertEquals(255, RvUtilImage.rgbToGrey(0x00FFFFFF));
	}

	@Test
	void photosKeepTheirIntensityInAlphaAndTurnAsPanoramas()
	{
		BufferedImage rgb = RvUtilImage.createSolidImage(0xFF102030, 4, 2);
		BufferedImage gray = RvUtilImage.createSolidImage(0xFF808080, 4, 2);
		// The grey level 0x80 becomes the alpha of the result, while red, green and blue come from
		// the colour image.
		BufferedImage argb = RvUtilImage.mergeColorAndGray(rgb, gray);
		assertEquals(0x80102030, argb.getRGB(1, 1));
		// Converting back with true reads the grey level from the alpha, 128.
		assertEquals(128, RvUtilImage.convertARGBToGray(argb, true).getRaster().getSample(0, 0, 0));
		assertTrue(RvUtilImage.isOpenCLFormat(argb));

		BufferedImage pano = new BufferedImage(4, 1, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 4; x++)
			pano.setRGB(x, 0, x);
		// Each column of the 4-pixel panorama holds its own index. A quarter turn shifts it by one
		// column with wrap-around, so column 0 now holds 1 and column 3 holds 0.
		BufferedImage turned = RvUtilImage.createRotatedImageAtPosition(pano, 0.25);
		assertEquals(1, turned.getRGB(0, 0));
		assertEquals(0, turned.getRGB(3, 0));

		BufferedImage patch = new BufferedImage(4, 1, BufferedImage.TYPE_INT_ARGB);
		patch.setRGB(2, 0, 0xFFFFFFFF);
		// The opaque white patch pixel wins at column 2, while the fully transparent ones leave
		// column 1 at its panorama value 1.
		BufferedImage flat = RvUtilImage.flattenPhotos(pano, patch);
		assertEquals(0xFFFFFFFF, flat.getRGB(2, 0));
		assertEquals(1, flat.getRGB(1, 0));
	}

	@Test
	void savedImagesReadBackWithTheirSize(@TempDir Path dir)
	{
		BufferedImage img = RvUtilImage.createSolidImage(0x80FF0000, 20, 10);
		// The jpg goes into a sub folder not yet made, and saving it still succeeds.
		File png = dir.resolve("a.png").toFile(), jpg = dir.resolve("sub/a.jpg").toFile();
		assertTrue(RvUtilImage.saveImage(img, png));
		assertTrue(RvUtilImage.saveImage(img, jpg, ImageFileExt.find(jpg)));
		assertEquals(new Dimension(20, 10), RvUtilImage.getImageSize(jpg));
		assertEquals(0x80FF0000, RvUtilImage.load(png).getRGB(3, 3));
		// JPEG drops the alpha channel, while the PNG keeps the translucent red 0x80FF0000.
		assertFalse(RvUtilImage.load(jpg).getColorModel().hasAlpha());
		// Twice as wide as it is high, the 20 x 10 picture counts as equirectangular.
		assertTrue(RvUtilImage.isImageEquirect(png));
		// A file whose extension has no known format loads as null.
		assertNull(RvUtilImage.load(dir.resolve("x.myj").toFile()));
		assertEquals(ImageFileExt.JPG, ImageFileExt.find("photo.JPEG"));
		// Fitting 20 x 10 into 2 x 2 keeps the 2:1 ratio and gives 2 x 1.
		assertEquals(new Dimension(2, 1), new Dimension(RvUtilImage.getImageConstrainedSize(img, new Dimension(2, 2)).getWidth(),
				RvUtilImage.getImageConstrainedSize(img, new Dimension(2, 2)).getHeight()));
	}
}
