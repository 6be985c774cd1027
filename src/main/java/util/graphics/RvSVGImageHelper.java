package util.graphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import util.config.RvConfiguration;
import util.logging.Rvlog;

/**
 * The Class RvSVGImageHelper.
 */
public class RvSVGImageHelper
{
    private RvSVGImageHelper ()
    {
        // Utility class
    }
 
    /**
     * Creates the image from SVG.
     * 
     * @param path the path
     * @param width the width
     * @param height the height
     * @param background the background
     * @param layer the layer, currently ignored
     * @return the buffered image
     */
    public static BufferedImage createImageFromSVG(URL path, int width, int height, Color background, String layer)
    {
        // A null URL returns null without logging.
        if (path == null)
        {
            return null;
        }
        try
        {
            // Disable Batik warning output
            System.setProperty("org.apache.batik.warn_destination", "false");
            // The property set above is JVM-wide and stays set after this call returns.
            String parser = XMLResourceDescriptor.getXMLParserClassName();
            SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser);
            if (parser == null)
            {
                return null;
            }
            double sizeX;
            double sizeY;

            Document document = f.createDocument(path.toString());
            
            // Change the color when look and feel changed.
            String style = ""; 
            // Only the first style element is re-themed; colors set elsewhere in the document keep
            // their values. A document without one is left unchanged.
            Node stylePath = document.getElementsByTagName("style").item(0); // Search the first style, the one we need.
            if (stylePath != null)
            {
                style = document.getElementsByTagName("style").item(0).getTextContent(); // Update the local var.
            }
            String currentLookAndFeel = RvConfiguration.getCurrentLookAndFeel();
            // A missing look and feel falls back to "ALUMINIUM". That name contains neither token,
            // so it takes the first branch.
            String lanfFell = currentLookAndFeel != null ? currentLookAndFeel : "ALUMINIUM";
            // Each branch swaps two distinct tone pairs, so the second replace never undoes the
            // first and an icon can be converted in either direction. Matching is case-sensitive:
            // only lowercase hex is changed.
            if (!lanfFell.contains("NOIRE") && !lanfFell.contains("HIFI"))
            {
                style = style.replace("#fefefe", "#000000"); // Replace local var
                style = style.replace("#020202", "#ffffff");
            }
            else
            {
                style = style.replace("#000000", "#fefefe"); // Replace local var
                style = style.replace("#ffffff", "#020202");
            }
            if (stylePath != null)
            {
                document.getElementsByTagName("style").item(0).setTextContent(style); // Update the document.
            }

            UserAgentAdapter userAgentAdapter = new UserAgentAdapter();
            BridgeContext bridgeContext = new BridgeContext(userAgentAdapter);
            GVTBuilder builder = new GVTBuilder();
            GraphicsNode graphicsNode;
            graphicsNode = builder.build(bridgeContext, document);
            sizeY = bridgeContext.getDocumentSize().getHeight();
            sizeX = bridgeContext.getDocumentSize().getWidth();
            
            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) bufferedImage.getGraphics();

            // The background is filled before scaling, so it covers the whole image.
            if (background != null)
            {
                g2d.setColor(background);
                g2d.fillRect(0, 0, width, height);
            }
            // Rendering quality hints
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            // Scaling is uniform with the smaller factor, and drawing starts top-left. Example: a
            // 100x50 document into 64x64 gives factors 0.64 and 1.28. Using 0.64, the drawing
            // fills 64x32, and the rest stays transparent or background.
            double scaleX = width / sizeX;
            double scaleY = height / (sizeY);
            // To keep the size ratio of the svg file.
            double scale = Math.min(scaleX, scaleY);
            g2d.scale(scale, scale);
            g2d.translate(0, 0);

            // Display all layers of the svg image.
            graphicsNode.paint(g2d);

            g2d.dispose();

            return bufferedImage;
        }
        catch (IOException e)
        {
            // Only IOException is caught here; other failures reach the caller.
            Rvlog.logger.error("Failed to load SVG file " + path);
            Rvlog.logger.error(e);
            return null;
        }
    }

    /**
     * Creates the image from SVG.
     * 
     * @param path the path
     * @param width the width
     * @param height the height
     * @return the buffered image
     */
    public static BufferedImage createImageFromSVG(URL path, int width, int height)
    {
        return createImageFromSVG(path, width, height, null, null);
    }

    /**
     * Creates the image from SVG.
     * 
     * @param path the path
     * @param size the size
     * @return the buffered image
     */
    public static BufferedImage createImageFromSVG(URL path, int size)
    {
        return createImageFromSVG(path, size, size, null, null);
    }

    /**
     * Creates the image from SVG.
     * 
     * @param path the path
     * @param size the size
     * @return the buffered image
     */
    public static BufferedImage createImageFromSVG(String path, int size)
    {
        URL myPath = null;
        try
        {
            // The string must be a full URL with a protocol. A bare file path fails to parse, and
            // null is returned.
            myPath = new URL(path);
            return createImageFromSVG(myPath, size, size, null, null);
        }
        catch (MalformedURLException e)
        {
            Rvlog.logger.error("URL not found");
            return null;
        }
    }

}
