package util.graphics;

import java.awt.Color;

import tuples.Col3f;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * Color helper.
 */
public class RvColorHelper
{
    // -------------------------------
    // intToRGBA
    // -------------------------------

    /**
     * From a RGBA int: extract and return 4 int value in array: R G B A.
     *
     * @param rgbaInt
     * @return int[]
     */
    public static int[] intToRGBA(int rgbaInt)
    {
        // The array order is red, green, blue, alpha, whatever the packing order of the channels
        // inside the int.
        return new int[]
        {
            getRed(rgbaInt), getGreen(rgbaInt), getBlue(rgbaInt), getAlpha(rgbaInt)
        };
    }

    /**
     * Return the red value.
     *
     * @param rgb
     * @return int
     */
    public static int getRed(int rgb)
    {
        return RvUtilImage.getChannel(rgb, RvUtilImage.CHANNEL.RED);
    }

    /**
     * Return the green value.
     *
     * @param rgb
     * @return int
     */
    public static int getGreen(int rgb)
    {
        return RvUtilImage.getChannel(rgb, RvUtilImage.CHANNEL.GREEN);
    }

    /**
     * Return the blue value.
     *
     * @param rgb
     * @return int
     */
    public static int getBlue(int rgb)
    {
        return RvUtilImage.getChannel(rgb, RvUtilImage.CHANNEL.BLUE);
    }

    /**
     * Return the alpha value.
     *
     * @param rgb
     * @return int
     */
    public static int getAlpha(int rgb)
    {
        return RvUtilImage.getChannel(rgb, RvUtilImage.CHANNEL.ALPHA);
    }

    /**
     * Encode RGB var in int var.
     *
     * @param red
     * @param green
     * @param blue
     * @return int
     */
    public static int RgbToInt(int red, int green, int blue)
    {
        // Each component must lie in 0..255, or it carries into the next channel. Example: red 1,
        // green 2, blue 3 gives 0x010203 (66051). The top byte stays 0, so the result carries zero
        // alpha.
        int rgb = red;
        rgb = (rgb << 8) + green;
        rgb = (rgb << 8) + blue;

        return rgb;
    }

    // -------------------------------
    // getAppliedColor
    // -------------------------------
    /**
     * Gets the applied color.
     * 
     * @param srcColor the src color
     * @param basisCol the basis col
     * @param gammaCorr the gamma corr
     * @return the applied color
     */
    public static Col3f getAppliedColor(Col3f srcColor, Col3f basisCol, int[] gammaCorr)
    {
        // R
        int red = (int) (255.0f * srcColor.x);
        // V
        int green = (int) (255.0f * srcColor.y);
        // B
        int blue = (int) (255.0f * srcColor.z);

        // Components are scaled to 0..255 by truncation (0.5 gives 127) and then used as indexes.
        // So each must be in [0, 1] and gammaCorr must hold at least 256 entries.
        red = gammaCorr[red];
        green = gammaCorr[green];
        blue = gammaCorr[blue];

        float colR = red / 255.0f;
        float colG = green / 255.0f;
        float colB = blue / 255.0f;

        // Table values above 255 are clamped to 1. Values below 0 pass through unchanged.
        if (colR > 1.0f)
        {
            colR = 1.0f;
        }
        if (colG > 1.0f)
        {
            colG = 1.0f;
        }
        if (colB > 1.0f)
        {
            colB = 1.0f;
        }

        Col3f col = null;
        // A null basis color returns the gamma-corrected color unscaled. Otherwise each channel is
        // multiplied by the matching basis channel. The result is always a new Col3f.
        if (basisCol != null)
        {
            col = new Col3f(colR * basisCol.x, colG * basisCol.y, colB * basisCol.z);
        } else
        {
            col = new Col3f(colR, colG, colB);
        }

        return col;
    }

    /**
     * Gets the applied color.
     * 
     * @param srcColors
     * @param basisColor
     * @param gammaCorr
     * @return the applied color
     */
    public static Col3f[] getAppliedColor(Col3f[] srcColors, Col3f basisColor, int[] gammaCorr)
    {
        // The output has the same length and order as srcColors. The for-each loop keeps i in step
        // with the index. A null entry fails with NullPointerException.
        Col3f[] appliedCols = new Col3f[srcColors.length];

        int i = 0;

        for (Col3f srcColor : srcColors)
        {
            appliedCols[i] = getAppliedColor(srcColor, basisColor, gammaCorr);
            ++i;
        }

        return appliedCols;
    }

    /**
     * Applies the gamma correction and the basis color to the source colors and writes the result
     * into the given applied colors. Nothing is written when the basis color is null.
     * 
     * @param srcColors
     * @param basisColor
     * @param gammaCorr
     * @param appliedColors
     */
    public static void applyColors(Col3f[] srcColors, Col3f basisColor, int[] gammaCorr, Col3f[] appliedColors)
    {
        // R
        int red;
        // V
        int green;
        // B
        int blue;

        float colR, colG, colB;

        // appliedColors must be at least as long as srcColors. Its entries are updated in place,
        // not replaced.
        for (int i = 0; i < srcColors.length; ++i)
        {
            red = (int) (255.0f * srcColors[i].x);
            green = (int) (255.0f * srcColors[i].y);
            blue = (int) (255.0f * srcColors[i].z);

            // The gamma lookup sits outside the try, so an out-of-range component still throws and
            // ends the loop.
            red = gammaCorr[red];
            green = gammaCorr[green];
            blue = gammaCorr[blue];

            colR = red / 255.0f;
            colG = green / 255.0f;
            colB = blue / 255.0f;

            if (colR > 1.0f)
            {
                colR = 1.0f;
            }
            if (colG > 1.0f)
            {
                colG = 1.0f;
            }
            if (colB > 1.0f)
            {
                colB = 1.0f;
            }

            // With a null basis color the target entry is left untouched.
            if (basisColor != null)
            {
                // A failed write, for instance to a null entry, is only logged at debug level, and
                // the loop moves on to the next color.
                try
                {
                    appliedColors[i].x = colR * basisColor.x;
                    appliedColors[i].y = colG * basisColor.y;
                    appliedColors[i].z = colB * basisColor.z;
                }
                catch (Exception e)
                {
                    Rvlog.logger.debug(e.getMessage());
                }
            }
        }
    }

    // -------------------------------
    // getShadedColor
    // -------------------------------

    /**
     * Return the color with the shaded transformation. (if normal or no normal!)
     *
     * @param basisColor
     * @param surfelNormal
     * @param lightDirection
     * @param eyeDirection
     * @return Color
     */
    public static Color getShadedColor(Color basisColor, Vectors.Vector3d surfelNormal, Vectors.Vector3d lightDirection, Vectors.Vector3d eyeDirection)
    {
        // basisColor must not be null.
        return getShadedColor(basisColor.getRGB(), surfelNormal, lightDirection, eyeDirection);
    }

    /**
     * Return the color with the shaded transformation. (if normal or no normal!)
     *
     * @param basisColor
     * @param surfelNormal
     * @param lightDirection
     * @param eyeDirection
     * @return Color
     */
    public static Color getShadedColor(int basisColor, Vectors.Vector3d surfelNormal, Vectors.Vector3d lightDirection, Vectors.Vector3d eyeDirection)
    {
        // Rules: with no normal, intensity stays 1. A normal whose product with the eye direction
        // is non-negative gives 0 (black). Otherwise intensity is a floor of 0.2 plus 0.8 times
        // the light term.
        double intensityWhenUnlit = 0.2;
        double intensityLightInfluence = 1;
        double intensity = 1;

        if (surfelNormal != null)
        {
            // Test if the face is visible
            if ((eyeDirection != null) && (RvUtilGeom.produitScalaire(surfelNormal, eyeDirection) >= 0.0)) {
                intensity = 0.0;
            } else {
                // Light
                double scal = RvUtilGeom.produitScalaire(surfelNormal, lightDirection);
                // Only a negative product counts as lit. Example: scal = -0.5 gives 0.2 + 0.8 *
                // 0.5 = 0.6, so a red of 200 becomes 120. A product below -1 pushes a channel past
                // 255, and the Color constructor rejects that with IllegalArgumentException.
                intensityLightInfluence = (scal >= 0.0) ? 0.0 : Math.abs(scal);
                intensity = intensityWhenUnlit + (1 - intensityWhenUnlit) * intensityLightInfluence;
            }
        }

        int r = RvColorHelper.getRed(basisColor);
        int g = RvColorHelper.getGreen(basisColor);
        int b = RvColorHelper.getBlue(basisColor);
        // The casts truncate. The three-argument constructor makes the result fully opaque,
        // dropping the basis alpha.
        Color shadedColor = new Color((int) (intensity * r), (int) (intensity * g), (int) (intensity * b));

        return shadedColor;
    }

    /**
     * Gets the color in R G B.
     * 
     * @param color the color
     * @return the string of color
     */
    public static String rgbToString (Color color)
    {
        // A null color yields an empty string. Otherwise the result reads "R G B", e.g. "255 128
        // 0".
        StringBuilder builder = new StringBuilder ();
        
        if (color != null)
        {
            builder.append(color.getRed ());
            builder.append (" ");
            builder.append(color.getGreen ());
            builder.append (" ");
            builder.append(color.getBlue ());                
        }
        
        return builder.toString ();    
    }

    /**
     * Gets the color in A R G B.
     * 
     * @param color the color
     * @return the string of color
     */
    public static String argbToString (Color color)
    {
        StringBuilder builder = new StringBuilder ();
        
        if (color != null)
        {
            // The result reads "A R G B", alpha first.
            builder.append(color.getAlpha ());
            builder.append (" ");
            builder.append(RvColorHelper.rgbToString (color));                
        }
        
        return builder.toString ();
        
    }
    
    /**
     * Returns the rainbow palette.
     * 
     * @param n the size of array
     * 
     * @return the color array
     */
    public static Color[] rainbow(int n)
    {
        // Hues run evenly from 0 to 1 inclusive. Example: n = 5 gives 0, 0.25, 0.5, 0.75 and 1.0.
        // Hue 1.0 gives the same red as hue 0, so the first and last colors match.
        Color[] result = new Color[n];
        
        for (int i = 0; i < n; i++)
        {
          result[i] = Color.getHSBColor((float) i/(n-1), 1f, 1f);
        }
        
        return result;
    }

    /**
     * Packs the alpha, red, green and blue components into an ARGB int.
     * 
     * @param alpha
     * @param red
     * @param green
     * @param blue
     * @return int
     */
    public static int colorToRGB(int alpha, int red, int green, int blue) 
    {
        // Alpha ends in the top byte, and components outside 0..255 spill into their neighbors.
        // Example: alpha 255 with zero color gives 0xFF000000, which is -16777216 as an int.
        int newPixel = 0;
        newPixel += alpha;
        newPixel = newPixel << 8;
        newPixel += red; newPixel = newPixel << 8;
        newPixel += green; newPixel = newPixel << 8;
        newPixel += blue;

        return newPixel;
    }
    
    /**
     * Return true if the transparency value is used for 0 value, like "opacity" value.
     * Else return false.
     * 
     * @param transparencyValue the value
     * @return boolean
     */
    public static boolean isOpaqueConsistency(float transparencyValue)
    { 
        // Only an exact zero (including -0f) counts. Any tiny positive value returns false.
        if (transparencyValue == 0f)
        {
            return true;
        }
        return false;
    }

    /**
     * Convert the opacity value to transparency value.
     * (An opacity of 0 means totally transparent and 255 means totally opaque))
     * .It's an inverse between opacity and transparency.
     * 
     * @param alpha alpha value [0,255]
     * @return float transparency [0, 1]
     */
    public static float opacityToTransparency(int alpha)
    {
        alpha = RvUtil.clamp(alpha, 0, 255);
        // Out-of-range alpha is clamped first. Example: alpha 51 gives 1 - 0.2 = 0.8.
        return 1f - ((float) alpha / 255f);
    }

    /**
     * Convert the transparency value to opacity value.
     * (An opacity of 0 means totally transparent and 255 means totally opaque))
     * 
     * .It's an inverse between opacity and transparency.
     * 
     * @param t transparency [0, 1]
     * @return alpha value [0,255]
     */
    public static int transparencyToOpacity (float t)
    {
        t = RvUtil.clamp (t, 0f, 1f);
        // Out-of-range t is clamped first. The cast truncates, so t = 0.5 gives 127, not 128.
        return (int)((1 - t) * 255.0f);
    }

}
