package util.images;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import tuples.Points;

import util.graphics.RvUtilJava2D;
import util.units.UnitOfLength;

/**
 * The RvGradiantPalette maps values to colors of a cyclic hue gradiant.
 *
 */

public class RvGradiantPalette {

    private int size;
    private int[] reds;
    private int[] greens;
    private int[] blues;
    private int indexRed;
    private int indexYellow;
    private int indexGreen;
    private int indexCyan;
    private int indexBlue;
    private int indexMagenta;
    /**
     * Thresholds run from the highest value at index 0 down to the lowest at index 6 and pair with
     * pivotIndices by position. The constructor values must therefore ascend from valMagentaLow to
     * valMagentaHigh.
     */
    private float[] thresholds = new float[7];
    private int[] pivotIndices = new int[7];

    private BufferedImage legend;

    public BufferedImage getLegend() {
        return legend;
    }

    /**
     * Initialize the palette with the values mapped to each pivot color.
     *
     * @param valMagentaLow Cyclical low clipping value
     * @param valBlue Lower blue value
     * @param valCyan Lower cyan value
     * @param valGreen Green value
     * @param valYellow Yellow value
     * @param valRed Upper red value
     * @param valMagentaHigh Cyclical upper clipping value
     */
    public RvGradiantPalette(float valMagentaLow, float valBlue,
            float valCyan, float valGreen, float valYellow,
            float valRed, float valMagentaHigh) {

        // There are 255 steps per hue edge and six edges, giving 1530 entries at indices 0 to
        // 1529.
        this.size = 255 * 6;

        this.reds = new int[size];
        this.greens = new int[size];
        this.blues = new int[size];

        // Pivot indices are red 0, yellow 255, green 510, cyan 765, blue 1020 and magenta 1275.
        int index = 0;
        reds[index] = 255;
        greens[index] = 0;
        blues[index] = 0;
        indexRed = index;

        // red to yellow
        for (int i = 1; i <= 255; i++) {
            index++;
            reds[index] = 255;
            greens[index] = i;
            blues[index] = 0;
        }
        indexYellow = index;

        // yellow to green
        for (int i = 1; i <= 255; i++) {
            index++;
            reds[index] = 255 - i;
            greens[index] = 255;
            blues[index] = 0;
        }
        indexGreen = index;

        // green to cyan
        for (int i = 1; i <= 255; i++) {
            index++;
            reds[index] = 0;
            greens[index] = 255;
            blues[index] = i;
        }
        indexCyan = index;

        // cyan to blue
        for (int i = 1; i <= 255; i++) {
            index++;
            reds[index] = 0;
            greens[index] = 255 - i;
            blues[index] = 255;
        }
        indexBlue = index;

        // blue to magenta
        for (int i = 1; i <= 255; i++) {
            index++;
            reds[index] = i;
            greens[index] = 0;
            blues[index] = 255;
        }
        indexMagenta = index;

        // magenta to red
        for (int i = 1; i <= 254; i++) {
            index++;
            reds[index] = 255;
            greens[index] = 0;
            blues[index] = 255 - i;
        }

        // Magenta is also placed at -255, just before red, so the high end runs from magenta to
        // red without crossing the whole table. Negative indices are wrapped with + size and %
        // size.
        pivotIndices[0] = indexMagenta - size;
        pivotIndices[1] = indexRed;
        pivotIndices[2] = indexYellow;
        pivotIndices[3] = indexGreen;
        pivotIndices[4] = indexCyan;
        pivotIndices[5] = indexBlue;
        pivotIndices[6] = indexMagenta;

        thresholds[0] = valMagentaHigh;
        thresholds[1] = valRed;
        thresholds[2] = valYellow;
        thresholds[3] = valGreen;
        thresholds[4] = valCyan;
        thresholds[5] = valBlue;
        thresholds[6] = valMagentaLow;

        // Creates a legend image
        int legendHeight = 500;
        // The legend is built last because createLegend reads pivotIndices and thresholds.
        legend = createLegend(legendHeight);
    }

    /**
     * @param val A value to get a color from.
     * @return The color in the palette closest to val, or null if none is found.
     */
    public Color getColor(float val) {
        float valToTest = val;

        // Clip the value to the palette range
        valToTest = Math.max(valToTest, thresholds[6]);
        valToTest = Math.min(valToTest, thresholds[0]);

        // Segments are scanned from the top, so a value on a shared boundary takes the higher
        // segment's color.
        for (int i = 0; i < thresholds.length - 1; i++) {
            float valMin = thresholds[i + 1];
            float valMax = thresholds[i];

            float stepWidth = valMax - valMin;
            int indexValMin = pivotIndices[i + 1];
            int indexValMax = pivotIndices[i];

            if ((valToTest >= valMin) && (valToTest <= valMax)) {
                // lambda is 0 at valMax and 1 at valMin, and the cast truncates. Halfway between
                // valYellow and valRed gives 0 + (int)(0.5 * 255) = 127, which is (255, 127, 0).
                // Equal neighbouring thresholds give 0/0 = NaN, which casts to 0.
                float lambda = (valMax - valToTest) / stepWidth;
                int relatedIndex = ((indexValMax
                        + (int) (lambda * (indexValMin - indexValMax))) + size)
                        % size;
                return new Color(reds[relatedIndex], greens[relatedIndex],
                        blues[relatedIndex]);

            }
        }

        return null;
    }

    /**
     * Creates a legend image with the RGB colors associated to the thresholding
     * values.
     *
     * @param legendHeight The physical height of the legend image.
     * @return A legend of the form (100, legendHeight)
     */
    public BufferedImage createLegend(int legendHeight) {
        int index0 = pivotIndices[0];
        int index1 = pivotIndices[6];
        // From -255 to 1275 there are 1531 rows, with magenta at both ends and the highest values
        // at the top.
        int imgSize = index1 - index0 + 1;
        int imgDestHeight = legendHeight - 10;
        // With the height of 500 used by the constructor, this is 490 / 1531, about 0.32 pixels
        // per table entry.
        float scale = imgDestHeight / (float) imgSize;
        int alpha = 0xFF;

        // The strip is one pixel wide and is stretched to 10 by 490 when drawn.
        BufferedImage img = new BufferedImage(1, imgSize,
                BufferedImage.TYPE_INT_RGB);
        for (int iRow = 0; iRow < imgSize; iRow++) {
            int ind = (index0 + iRow + size) % size;   // wraps the negative start index
            int rgb = alpha << 24 | reds[ind] << 16 | greens[ind] << 8 | blues[ind];
            img.setRGB(0, iRow, rgb);
        }

        // ARGB keeps the background transparent around the strip and the labels.
        BufferedImage legendImg = new BufferedImage(100, legendHeight,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = legendImg.createGraphics();

        int xImgStart = 0;
        int yImgStart = 10;
        int imgWidth = 10;
        g.drawImage(img, xImgStart, yImgStart, imgWidth, imgDestHeight, null);

        Font font = new Font("Arial", Font.PLAIN, 15);
        g.setFont(font);

        AffineTransform transform = new AffineTransform();
        transform.setToIdentity();

        for (int i = 0; i < pivotIndices.length; i++) {
            String info = UnitOfLength.MILLIMETER.prettyPrint(
                    UnitOfLength.Convert(thresholds[i], UnitOfLength.MILLIMETER,
                            UnitOfLength.METRE), 0);
            // Labels line up with the strip: pivot 0 sits at y = 10 and pivot 6 at 10 + scale *
            // 1530.
            int y = yImgStart + (int) (scale * (pivotIndices[i] - index0));
            Points.Point2d anchor = new Points.Point2d(xImgStart + 5 + imgWidth, y);

            RvUtilJava2D.drawTextLayout(g, info, anchor, font, false,
                    Color.WHITE, Color.BLACK, 1f, 0f,
                    transform);
        }

        g.dispose();

        return legendImg;
    }

}
