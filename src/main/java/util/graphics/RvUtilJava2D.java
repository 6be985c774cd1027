/*
 * Static helpers that draw 2D overlays on a Graphics2D, in pixels or at pixels where an RvCanvas3D
 * projects 3D points, and that format lengths and coordinates as text. Almost every shape goes
 * through drawShape, which saves the context's paint, stroke and composite, fills then edges, and
 * restores them, so callers get their graphics state back. 3D variants project through
 * get3DTo2DPoint and draw nothing when the canvas, the point or the projection is null. Texts of
 * measures pass through formatLength or getStringCoordinatesInfo and then drawTextInfo.
 */
package util.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.ImageIcon;

import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Tuple3d;

import app.appstate.RvAppState;
import app.site.RvTransformations;
import io.project.IRvProject;
import tuples.Matrices.Mat4d;
import tuples.Points;
import util.components.RvIconHelper;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCoordinateSystem;
import util.units.IRvUnit;
import util.units.UnitOfLength;
import view.gen.RvCanvas3D;

/**
 * Drawing of the 2D overlays: lines, arrows, rectangles, ellipses and texts in pixels, and
 * vertices, segments, arcs and measures given by 3D points that a canvas projects. A null paint,
 * stroke or composite keeps the one of the graphics context.
 */
public class RvUtilJava2D
{
	/**
	 * Used when drawTextInfo gets a negative margin, and passed directly by the distance and
	 * coordinate texts.
	 */
	private static final int TEXT_MARGIN_DEFAULT = 4;

	// ------------------------------------------------------------------ state helpers

	private static void apply(Graphics2D g, Paint paint, Stroke stroke, Composite composite)
	{
		// Each null argument leaves that setting of g as it is; this is how a null paint, stroke
		// or composite keeps the context's one.
		if (paint != null)
			g.setPaint(paint);
		if (stroke != null)
			g.setStroke(stroke);
		if (composite != null)
			g.setComposite(composite);
	}

	/**
	 * Draws a shape: its filling then its edge, each with its own paint, stroke and composite,
	 * and restores the graphics state.
	 */
	public static void drawShape(Graphics2D g, Shape shape, boolean bFill, boolean bHedge, Paint fillPaint, Paint hedgePaint, Stroke fillStroke,
		Stroke hedgeStroke, Composite fillComposite, Composite hedgeComposite)
	{
		// Saved before anything changes, because apply writes straight into g.
		final Paint p = g.getPaint();
		final Stroke s = g.getStroke();
		final Composite c = g.getComposite();
		if (bFill)
		{
			apply(g, fillPaint, fillStroke, fillComposite);
			g.fill(shape);
			// Restoring after the fill means the edge starts from the caller's state: a null hedge
			// stroke or composite gives the context's own, not the fill's.
			g.setPaint(p);
			g.setStroke(s);
			g.setComposite(c);
		}
		if (bHedge)
		{
			// A null edge paint falls back to the fill paint, so a line drawn with only one paint
			// still gets a colour.
			apply(g, hedgePaint != null ? hedgePaint : fillPaint, hedgeStroke, hedgeComposite);
			g.draw(shape);
		}
		// Restores on every path, so later drawing on g sees the caller's paint, stroke and
		// composite.
		g.setPaint(p);
		g.setStroke(s);
		g.setComposite(c);
	}

	// ------------------------------------------------------------------ pixels

	public static void drawLine(Graphics2D g, Points.Point2d a, Points.Point2d b, Paint paint)
	{ drawLine(g, a, b, paint, null, null); }

	public static void drawLine(Graphics2D g, Points.Point2d a, Points.Point2d b, Paint paint, Stroke stroke, Composite composite)
	{
		if (a == null || b == null)
			return;
		// A line has no interior, so it is only edged, with the paint given as edge paint.
		drawShape(g, new Line2D.Double(a.x, a.y, b.x, b.y), false, true, null, paint, null, stroke, null, composite);
	}

	/**
	 * A line with arrow heads of this length and half-angle (radians) at its start and/or end.
	 */
	public static void drawArrowLine(Graphics2D g, Points.Point2d a, Points.Point2d b, double headLength, double headAngle, boolean bArrowStart,
		boolean bArrowEnd, Paint fillPaint, Paint hedgePaint, Stroke fillStroke, Stroke hedgeStroke, Composite fillComposite, Composite hedgeComposite)
	{ drawArrowLine(g, a, b, headLength, headAngle, bArrowStart, bArrowEnd, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite, 0); }

	/**
	 * @param iOffset pixels the arrow heads are moved back from the line ends
	 */
	public static void drawArrowLine(Graphics2D g, Points.Point2d a, Points.Point2d b, double headLength, double headAngle, boolean bArrowStart,
		boolean bArrowEnd, Paint fillPaint, Paint hedgePaint, Stroke fillStroke, Stroke hedgeStroke, Composite fillComposite, Composite hedgeComposite,
		int iOffset)
	{
		if (a == null || b == null)
			return;
		// The shaft uses the fill paint, stroke and composite as its edge; hedgeStroke only
		// affects the outline of the heads.
		drawShape(g, new Line2D.Double(a.x, a.y, b.x, b.y), false, true, null, fillPaint, null, fillStroke, null, fillComposite);
		final double len = a.distance(b);
		// With coincident ends there is no direction, so after the zero-length shaft the heads are
		// skipped, which also keeps the division below away from zero.
		if (len == 0)
			return;
		// Unit direction from a to b; for a=(0,0), b=(10,0) and iOffset 2, ux=1, uy=0 and the end
		// head's tip is at (8,0).
		final double ux = (b.x - a.x) / len, uy = (b.y - a.y) / len;
		// Heads are always filled and are edged only when hedgePaint is not null.
		if (bArrowEnd)
			drawShape(g, arrowHead(b.x - ux * iOffset, b.y - uy * iOffset, ux, uy, headLength, headAngle), true, hedgePaint != null, fillPaint, hedgePaint,
				fillStroke, hedgeStroke, fillComposite, hedgeComposite);
		// The start head points back along the line, its tip moved forward by iOffset.
		if (bArrowStart)
			drawShape(g, arrowHead(a.x + ux * iOffset, a.y + uy * iOffset, -ux, -uy, headLength, headAngle), true, hedgePaint != null, fillPaint,
				hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
	}

	/**
	 * The triangle of an arrow head whose tip is (x,y), pointing along (ux,uy).
	 */
	public static Shape arrowHead(double x, double y, double ux, double uy, double length, double halfAngle)
	{
		// Each base corner is the tip minus length times the direction rotated by +halfAngle or
		// -halfAngle; for direction (1,0), length 10 and half-angle π/6 the corners are (x-8.66,
		// y-5) and (x-8.66, y+5).
		final double c = Math.cos(halfAngle), s = Math.sin(halfAngle);
		final Path2D.Double p = new Path2D.Double();
		p.moveTo(x, y);
		p.lineTo(x - length * (ux * c - uy * s), y - length * (uy * c + ux * s));
		p.lineTo(x - length * (ux * c + uy * s), y - length * (uy * c - ux * s));
		p.closePath();
		return p;
	}

	/**
	 * One stroke and one composite serve both the filling and the edge.
	 */
	public static void drawEllipse(Graphics2D g, Ellipse2D ellipse, Color fillColor, BasicStroke stroke, Color hedgeColor, boolean bFill, boolean bHedge,
		Composite composite)
	{ drawShape(g, ellipse, bFill, bHedge, fillColor, hedgeColor, stroke, stroke, composite, composite); }

	private static Shape rectangle(Points.Point2d topLeft, int w, int h, RvAppState.DrawingStyle style)
	{
		// Corner arcs are a third of the smaller side: w=30, h=12 gives arcs of 4 pixels.
		if (style == RvAppState.DrawingStyle.ROUNDED)
			return new RoundRectangle2D.Double(topLeft.x, topLeft.y, w, h, Math.min(w, h) / 3.0, Math.min(w, h) / 3.0);
		return new Rectangle2D.Double(topLeft.x, topLeft.y, w, h);
	}

	/**
	 * Only HEDGE leaves the shape unfilled; every other style, ROUNDED included, fills.
	 */
	private static boolean fills(RvAppState.DrawingStyle style)
	{ return style != RvAppState.DrawingStyle.HEDGE; }

	/**
	 * Only FILLED leaves the shape unedged.
	 */
	private static boolean hedges(RvAppState.DrawingStyle style)
	{ return style != RvAppState.DrawingStyle.FILLED; }

	public static void drawRectangle(Graphics2D g, Points.Point2d topLeft, int w, int h, RvAppState.DrawingStyle style, RvParamDraw2D param)
	{
		if (topLeft == null || param == null)
			return;
		// The edge is drawn only when the parameters have an edge paint, whereas
		// drawSelectRectangle edges by style alone and lets drawShape fall back to the fill paint.
		drawShape(g, rectangle(topLeft, w, h, style), fills(style), hedges(style) && param.hedgePaint() != null, param.fillPaint(), param.hedgePaint(),
			param.fillStroke(), param.hedgeStroke(), param.fillComposite(), param.hedgeComposite());
	}

	/**
	 * Draws (when bDraw) a rectangle and tells whether the mouse is inside it.
	 */
	public static boolean drawSelectRectangle(boolean bDraw, org.jogamp.vecmath.Point2f mouse, Graphics2D g, Points.Point2d topLeft, int w, int h,
		RvAppState.DrawingStyle style, Paint fillPaint, Paint hedgePaint, Stroke fillStroke, Stroke hedgeStroke, Composite fillComposite,
		Composite hedgeComposite)
	{
		if (topLeft == null)
			return false;
		final Shape rect = rectangle(topLeft, w, h, style);
		// The hit test runs whether or not anything is drawn, and with ROUNDED it follows the
		// rounded corners, since it asks the shape itself.
		if (bDraw && g != null)
			drawShape(g, rect, fills(style), hedges(style), fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
		return mouse != null && rect.contains(mouse.x, mouse.y);
	}

	// ------------------------------------------------------------------ text

	public static float getHeightTextLayout(Graphics2D g, String text, Font font)
	{
		// TextLayout rejects an empty string, so empty and null texts return 0 first; the height
		// is that of the glyphs' visual bounds, not a line height.
		if (text == null || text.isEmpty())
			return 0f;
		final TextLayout layout = new TextLayout(text, font, g.getFontRenderContext());
		return (float) layout.getBounds().getHeight();
	}

	/**
	 * Draws a text at a point (its baseline start moved by the offsets), outlined when asked.
	 */
	public static void drawTextLayout(Graphics2D g, String text, Points.Point2d pos, Font font, boolean bOutline, Color fill, Color hedge, float offsetX,
		float offsetY, AffineTransform transform)
	{
		if (text == null || text.isEmpty() || pos == null)
			return;
		final FontRenderContext frc = g.getFontRenderContext();
		final TextLayout layout = new TextLayout(text, font, frc);
		// The caller's transform is copied, not changed; pre-concatenating the translation applies
		// it last, so a rotation turns the text about its own baseline start before it is moved to
		// pos plus the offsets.
		final AffineTransform at = transform != null ? new AffineTransform(transform) : new AffineTransform();
		at.preConcatenate(AffineTransform.getTranslateInstance(pos.x + offsetX, pos.y + offsetY));
		final Shape outline = layout.getOutline(at);
		// The text is drawn as a filled outline, in fill or else the context's colour, and edged
		// only when outlining is asked and hedge is not null.
		drawShape(g, outline, true, bOutline && hedge != null, fill != null ? fill : g.getColor(), hedge, null, null, null, null);
	}

	public static void drawTextLayout(Graphics2D g, String text, Points.Point2d pos, Font font, boolean bOutline, Color fill, Color hedge, int offsetX,
		int offsetY, AffineTransform transform)
	{ drawTextLayout(g, text, pos, font, bOutline, fill, hedge, (float) offsetX, (float) offsetY, transform); }

	/**
	 * A text in a frame at a pixel: the frame is filled with fillColor and edged with hedgeColor.
	 * 
	 * @param bFrame whether the frame is drawn
	 * @param bHighlight bold text
	 * @param bCentered the frame is centred on the pixel, else it starts there
	 */
	public static void drawTextInfo(double x, double y, String text, boolean bFrame, boolean bHighlight, Color fillColor, Color hedgeColor, int offsetX,
		int offsetY, int margin, Hashtable<TextAttribute, Object> attributes, Graphics2D g, boolean bCentered)
	{
		// An empty text still splits into one empty line, so a frame 2*m wide and one line high is
		// drawn.
		if (text == null || g == null)
			return;
		Font font = g.getFont();
		if (attributes != null)
			font = font.deriveFont(attributes);
		// Bold is derived after the attributes, so highlighting overrides any weight they set.
		if (bHighlight)
			font = font.deriveFont(Font.BOLD);
		// Without a FOREGROUND Color the text is black, whatever the context's paint.
		final Color textColor = attributes != null && attributes.get(TextAttribute.FOREGROUND) instanceof Color ? (Color) attributes.get(TextAttribute.FOREGROUND)
			: Color.BLACK;
		// String.split drops trailing empty strings, so a text ending in a line break gets no
		// extra blank line in the frame.
		final String[] lines = text.split("\n");
		final FontRenderContext frc = g.getFontRenderContext();
		// Line height comes from the metrics of one fixed sample string, so all lines are spaced
		// equally whatever they hold; the frame takes the width of the widest line.
		double w = 0, lineH = font.getLineMetrics("Xg", frc).getHeight();
		for (String l : lines)
			w = Math.max(w, font.getStringBounds(l, frc).getWidth());
		final double h = lineH * lines.length;
		// A margin of 0 is kept; only negative ones take the default.
		final int m = margin >= 0 ? margin : TEXT_MARGIN_DEFAULT;
		double left = x + offsetX, top = y + offsetY;
		// With w=50, h=15, m=4 at (100,100) and no offsets, left is 71 and top 88.5, so the 58 by
		// 23 frame is centred on the pixel.
		if (bCentered)
		{
			left -= w / 2 + m;
			top -= h / 2 + m;
		}
		// Rounded frame with 6-pixel arcs, white and gray when no colours are given.
		if (bFrame)
			drawShape(g, new RoundRectangle2D.Double(left, top, w + 2 * m, h + 2 * m, 6, 6), true, true, fillColor != null ? fillColor : Color.WHITE,
				hedgeColor != null ? hedgeColor : Color.GRAY, null, null, null, null);
		// drawString uses the context's font and paint, so they are set for the text and put back
		// afterwards.
		final Font f = g.getFont();
		final Paint p = g.getPaint();
		g.setFont(font);
		g.setPaint(textColor);
		// The baseline of line i sits at top + m + ascent + i·lineH, so the first line starts just
		// inside the margin.
		final double ascent = font.getLineMetrics("Xg", frc).getAscent();
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], (float) (left + m), (float) (top + m + ascent + i * lineH));
		g.setFont(f);
		g.setPaint(p);
	}

	/**
	 * {@link #drawTextInfo} at the pixel where a 3D point is seen.
	 */
	public static void drawTextInfo(Tuple3d pt, String text, boolean bFrame, boolean bHighlight, Color fillColor, Color hedgeColor, int offsetX, int offsetY,
		int margin, Hashtable<TextAttribute, Object> attributes, RvCanvas3D canvas, Graphics2D g, boolean bCentered)
	{
		// project gives null for a null canvas or point, and nothing is drawn then.
		final Points.Point2d p = project(canvas, pt);
		if (p != null)
			drawTextInfo(p.x, p.y, text, bFrame, bHighlight, fillColor, hedgeColor, offsetX, offsetY, margin, attributes, g, bCentered);
	}

	/**
	 * {@link #drawTextInfo} at the pixel where a 3D point is seen, with the text attributes of
	 * the drawing parameters.
	 */
	public static void drawTextInfo(double x, double y, double z, String text, boolean bFrame, boolean bHighlight, Color fillColor, Color hedgeColor,
		int offsetX, int offsetY, int margin, RvParamDraw2D param, RvCanvas3D canvas, Graphics2D g, boolean bCentered)
	{
		final Points.Point2d p = canvas == null ? null : canvas.get3DTo2DPoint(x, y, z);
		if (p != null)
			drawTextInfo(p.x, p.y, text, bFrame, bHighlight, fillColor, hedgeColor, offsetX, offsetY, margin, param == null ? null : param.textAttributes(), g,
				bCentered);
	}

	// ------------------------------------------------------------------ 3D points

	private static Points.Point2d project(RvCanvas3D canvas, Tuple3d p)
	{ return canvas == null || p == null ? null : canvas.get3DTo2DPoint(p.x, p.y, p.z); }

	/**
	 * A round handle of this size (pixels) where the point is seen.
	 */
	public static void drawCircleVertex(double x, double y, double z, int size, RvCanvas3D canvas, Graphics2D g, Color hedgeColor, Color fillColor,
		boolean bHedge, boolean bFill, Composite composite)
	{
		// The composite applies to the filling only; the edge keeps the context's stroke and
		// composite, and filling also needs a non-null colour.
		final Points.Point2d p = canvas == null ? null : canvas.get3DTo2DPoint(x, y, z);
		if (p == null)
			return;
		final Ellipse2D e = new Ellipse2D.Double(p.x - size / 2.0, p.y - size / 2.0, size, size);
		drawShape(g, e, bFill && fillColor != null, bHedge, fillColor, hedgeColor, null, null, composite, null);
	}

	public static void drawCircleVertex(Point3d p, int size, RvCanvas3D canvas, Graphics2D g, Color hedgeColor, Color fillColor, boolean bHedge,
		boolean bFill, Composite composite)
	{
		if (p != null)
			drawCircleVertex(p.x, p.y, p.z, size, canvas, g, hedgeColor, fillColor, bHedge, bFill, composite);
	}

	public static void drawCircleVertex(Point3f p, int size, RvCanvas3D canvas, Graphics2D g, Color hedgeColor, Color fillColor, boolean bHedge,
		boolean bFill, Composite composite)
	{
		if (p != null)
			drawCircleVertex(p.x, p.y, p.z, size, canvas, g, hedgeColor, fillColor, bHedge, bFill, composite);
	}

	/**
	 * A round handle of this size at a pixel.
	 */
	public static void drawCircleVertex(double x, double y, int size, Graphics2D g, Color hedgeColor, Color fillColor, boolean bHedge, boolean bFill,
		Composite composite)
	{
		// Same handle as the 3D variants, centred on a pixel already known, with no projection.
		final Ellipse2D e = new Ellipse2D.Double(x - size / 2.0, y - size / 2.0, size, size);
		drawShape(g, e, bFill && fillColor != null, bHedge, fillColor, hedgeColor, null, null, composite, null);
	}

	/**
	 * @param bCross a cross is drawn in the handle
	 */
	public static void drawCircleVertex(Point3d p, int size, RvCanvas3D canvas, Graphics2D g, Color hedgeColor, Color fillColor, boolean bHedge,
		boolean bFill, Composite composite, boolean bCross)
	{
		// The cross is drawn in the edge colour even when bHedge is false; drawCross skips a null
		// projection.
		drawCircleVertex(p, size, canvas, g, hedgeColor, fillColor, bHedge, bFill, composite);
		if (bCross)
			drawCross(project(canvas, p), size, g, hedgeColor);
	}

	/**
	 * @param lineWidth width of the edge
	 */
	public static void drawCircleVertex(Point3f p, int size, RvCanvas3D canvas, Graphics2D g, Color hedgeColor, Color fillColor, boolean bHedge,
		float lineWidth, boolean bFill, Composite composite)
	{
		if (p != null)
			drawCircleVertex(new Point3d(p), size, canvas, g, hedgeColor, fillColor, bHedge, lineWidth, bFill, composite);
	}

	/**
	 * @param lineWidth width of the edge
	 */
	public static void drawCircleVertex(Point3d p, int size, RvCanvas3D canvas, Graphics2D g, Color hedgeColor, Color fillColor, boolean bHedge,
		float lineWidth, boolean bFill, Composite composite)
	{
		if (p == null || canvas == null)
			return;
		final Points.Point2d p2 = canvas.get3DTo2DPoint(p.x, p.y, p.z);
		if (p2 == null)
			return;
		final Ellipse2D e = new Ellipse2D.Double(p2.x - size / 2.0, p2.y - size / 2.0, size, size);
		// The edge is stroked with lineWidth; the filling uses no stroke.
		drawShape(g, e, bFill && fillColor != null, bHedge, fillColor, hedgeColor, null, new BasicStroke(lineWidth), composite, null);
	}

	public static void drawSquareVertex(Point3d p, int size, RvCanvas3D canvas, Graphics2D g, Color hedgeColor, Color fillColor, boolean bHedge,
		boolean bFill, Composite composite, boolean bCross)
	{
		final Points.Point2d p2 = project(canvas, p);
		if (p2 == null)
			return;
		// A square of size pixels centred on the projection, filled and edged like the round
		// handles.
		drawShape(g, new Rectangle2D.Double(p2.x - size / 2.0, p2.y - size / 2.0, size, size), bFill && fillColor != null, bHedge, fillColor, hedgeColor,
			null, null, composite, null);
		if (bCross)
			drawCross(p2, size, g, hedgeColor);
	}

	private static void drawCross(Points.Point2d p, int size, Graphics2D g, Color color)
	{
		if (p == null)
			return;
		// Arms reach size/2 each way: size 10 at (50,50) draws from 45 to 55 on both axes.
		final double h = size / 2.0;
		drawLine(g, new Points.Point2d(p.x - h, p.y), new Points.Point2d(p.x + h, p.y), color);
		drawLine(g, new Points.Point2d(p.x, p.y - h), new Points.Point2d(p.x, p.y + h), color);
	}

	/**
	 * A segment between two 3D points, with round handles of vertexSize pixels (when at least 1)
	 * at the ends asked for.
	 */
	public static void drawSegment(double x1, double y1, double z1, double x2, double y2, double z2, boolean bStartVertex, boolean bEndVertex,
		double vertexSize, boolean bFill, boolean bHedge, Paint fillPaint, Paint hedgePaint, Stroke fillStroke, Stroke hedgeStroke,
		Composite fillComposite, Composite hedgeComposite, RvCanvas3D canvas, Graphics2D g)
	{
		if (canvas == null)
			return;
		final Points.Point2d a = canvas.get3DTo2DPoint(x1, y1, z1), b = canvas.get3DTo2DPoint(x2, y2, z2);
		if (a == null || b == null)
			return;
		final Line2D line = new Line2D.Double(a.x, a.y, b.x, b.y);
		// The edge line is drawn first and wider (3 pixels by default) under the fill line, so it
		// shows as a border around it; it needs a non-null edge paint.
		if (bHedge && hedgePaint != null)
			drawShape(g, line, false, true, null, hedgePaint, null, hedgeStroke != null ? hedgeStroke : new BasicStroke(3f), null, hedgeComposite);
		// With a null fill paint, drawShape finds no edge paint either and the line takes the
		// context's paint.
		if (bFill)
			drawShape(g, line, false, true, null, fillPaint, null, fillStroke, null, fillComposite);
		// The size is rounded first: 0.4 gives 0 and no handles, 0.6 gives 1.
		final int size = (int) Math.round(vertexSize);
		if (size >= 1)
		{
			// Handles are filled, not edged, in the fill paint when it is a Color, else black.
			final Color c = fillPaint instanceof Color ? (Color) fillPaint : Color.BLACK;
			if (bStartVertex)
				drawShape(g, new Ellipse2D.Double(a.x - size / 2.0, a.y - size / 2.0, size, size), true, false, c, null, null, null, fillComposite, null);
			if (bEndVertex)
				drawShape(g, new Ellipse2D.Double(b.x - size / 2.0, b.y - size / 2.0, size, size), true, false, c, null, null, null, fillComposite, null);
		}
	}

	/**
	 * The arc of the rotation of this angle (degrees) around the centre, from p1 towards p2.
	 */
	public static void drawArcCircle(Point3d center, Point3d p1, Point3d p2, float angleDeg, Color color, RvCanvas3D canvas, Graphics2D g)
	{
		final Points.Point2d c = project(canvas, center), a = project(canvas, p1), b = project(canvas, p2);
		if (c == null || a == null || b == null)
			return;
		// The radius is the pixel distance to p1; p2 only gives the direction where the arc ends.
		final double r = c.distance(a);
		// Screen y grows downwards while Arc2D angles go counter-clockwise as seen, hence the
		// negated y.
		final double start = Math.toDegrees(Math.atan2(-(a.y - c.y), a.x - c.x));
		final double end = Math.toDegrees(Math.atan2(-(b.y - c.y), b.x - c.x));
		// The extent is brought into [-180, 180], the short way from p1 to p2.
		double extent = end - start;
		while (extent > 180)
			extent -= 360;
		while (extent < -180)
			extent += 360;
		// Above 180 degrees the long way is taken in the other direction: start 0, end 90 and
		// angleDeg 270 turn extent 90 into -270.
		if (Math.abs(angleDeg) > 180)
			extent = -Math.signum(extent) * (360 - Math.abs(extent));
		// A pie wedge filled with the colour at alpha 60 and edged with the colour itself.
		drawShape(g, new Arc2D.Double(c.x - r, c.y - r, 2 * r, 2 * r, start, extent, Arc2D.PIE), true, true, withAlpha(color, 60), color, null, null,
			null, null);
	}

	/**
	 * Alpha runs 0–255 and replaces the colour's own.
	 */
	private static Color withAlpha(Color c, int alpha)
	{ return c == null ? null : new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha); }

	/**
	 * The distance between two 3D points written in the middle of the segment.
	 */
	public static void drawDistanceInfo(Point3d a, Point3d b, double distance, Color color, RvCanvas3D canvas, Graphics2D g)
	{ drawDistanceInfo(a, b, distance, color, canvas, g, null); }

	public static void drawDistanceInfo(Point3d a, Point3d b, double distance, Color color, RvCanvas3D canvas, Graphics2D g,
		Hashtable<TextAttribute, Object> attributes)
	{
		if (a == null || b == null)
			return;
		final Point3d mid = new Point3d();
		// The midpoint is taken in 3D and then projected, which under perspective is not the
		// midpoint of the two pixels.
		mid.interpolate(a, b, 0.5);
		drawTextInfo(mid, formatLength(distance), true, false, Color.WHITE, color, 0, 0, TEXT_MARGIN_DEFAULT, attributes, canvas, g, true);
	}

	/**
	 * The distance from the eye of the canvas to the point, written at the point.
	 */
	public static void drawDistanceToEyeInfo(Point3d p, RvParamDraw2D param, RvCanvas3D canvas, Graphics2D g)
	{
		if (p == null || canvas == null)
			return;
		// formatLength reads the eye-to-point distance as metres.
		final Point3d eye = canvas.getCameraCoordinates(null);
		if (eye == null)
			return;
		// The offset of -20 lifts the label 20 pixels above the point, since screen y grows
		// downwards.
		drawTextInfo(p, formatLength(eye.distance(p)), true, false, Color.WHITE, colorOf(param), 0, -20, TEXT_MARGIN_DEFAULT,
			param == null ? null : param.textAttributes(), canvas, g, true);
	}

	/**
	 * The coordinates of a point, in the given coordinate system, written at the point.
	 */
	public static void drawCoordinatesInfo(Point3d p, IRvProject project, IRvCoordinateSystem cs, RvParamDraw2D param, RvCanvas3D canvas, Graphics2D g)
	{
		if (p == null)
			return;
		drawTextInfo(p, getStringCoordinatesInfo(p, project, cs), true, false, Color.WHITE, colorOf(param), 0, -20, TEXT_MARGIN_DEFAULT,
			param == null ? null : param.textAttributes(), canvas, g, true);
	}

	/**
	 * Gray unless the fill paint is a Color.
	 */
	private static Color colorOf(RvParamDraw2D param)
	{ return param != null && param.fillPaint() instanceof Color ? (Color) param.fillPaint() : Color.GRAY; }

	// ------------------------------------------------------------------ texts of measures

	/**
	 * A length in metres written in the current length unit.
	 */
	public static String formatLength(double metres)
	{
		final IRvUnit unit = UnitOfLength.current();
		if (unit == null)
			return String.format(Locale.ROOT, "%.3f m", metres);
		final double v = UnitOfLength.METRE.convertTo(metres, unit);
		// Locale.ROOT keeps a decimal point whatever the user's locale.
		return String.format(Locale.ROOT, "%." + unit.numDecimalsDefault() + "f %s", v, unit.shortTranslatedName());
	}

	/**
	 * "x; y; z unit": the coordinates of a point (of the data system of the project, or common
	 * when it is null) in the coordinate system (the common one when null), as real coordinates in
	 * the current length unit.
	 */
	public static String getStringCoordinatesInfo(Tuple3d p, IRvProject project, IRvCoordinateSystem cs)
	{
		if (p == null)
			return "";
		// Steps in order: data to common (when a project is given), common to the system's inner
		// coordinates, motorToReal, then scaling to the unit; an IRvCoordinateSystem that is not
		// an RvCoordinateSystem leaves the point in common coordinates.
		final Points.Point3d pt = project != null ? IRvProject.data2Common(new Points.Point3d(p), project) : new Points.Point3d(p);
		if (cs instanceof RvCoordinateSystem)
		{
			final Mat4d m = ((RvCoordinateSystem) cs).getCommonToInner();
			if (m != null)
				m.transform(pt);
		}
		RvTransformations.motorToReal(pt);
		final IRvUnit unit = UnitOfLength.current();
		final int nbDec = unit == null ? 3 : unit.numDecimalsDefault();
		final String fmt = "%." + nbDec + "f";
		// The factor is what one metre converts to in the current unit, applied to each
		// coordinate; with no unit, (1,2,3) gives "1.000; 2.000; 3.000 m".
		final double f = unit == null ? 1.0 : UnitOfLength.METRE.convertTo(1.0, unit);
		return String.format(Locale.ROOT, fmt + "; " + fmt + "; " + fmt + " %s", pt.x * f, pt.y * f, pt.z * f, unit == null ? "m" : unit.shortTranslatedName());
	}

	public static String getStringCoordinatesInfo(Point3f p, IRvProject project, IRvCoordinateSystem cs)
	{ return p == null ? "" : getStringCoordinatesInfo(new Point3d(p), project, cs); }

	// ------------------------------------------------------------------ icons

	/**
	 * The image at this address as an icon of this size; a blank one when it cannot be read.
	 */
	public static ImageIcon getIcon(URL url, int size)
	{
		if (url == null)
			return RvIconHelper.blank(size);
		final ImageIcon icon = new ImageIcon(url);
		// ImageIcon reports a width of -1 when its image could not be loaded.
		if (icon.getIconWidth() <= 0)
			return RvIconHelper.blank(size);
		// Scaled to a square of size pixels, without keeping the image's aspect ratio.
		return new ImageIcon(icon.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
	}
}
