package util.graphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.jogamp.java3d.Canvas3D;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import io.project.IRvProject;
import pov.RvPov;
import tuples.Points;
import tuples.Vectors;
import view.gen.RvCanvas3D;

/**
 * The label of an item drawn over the views: its name and/or comments in a frame placed at an
 * offset (pixels) from where the item's centre is seen, with a line to the centre. The label is
 * the one overlay vertex of the item; dragging it moves the offset. The offset is saved with the
 * item, in binary and as description lines:
 * 
 * <pre>
 * OVERLAY_COMMENT_HANDLER::
 * OFFSET:: dx dy
 * OVERLAY_COMMENT_HANDLER_END::
 * </pre>
 */
public class RvOverlayCommentHandler
{
	public static final String TAG_BEGIN = "OVERLAY_COMMENT_HANDLER";
	public static final String TAG_END = "OVERLAY_COMMENT_HANDLER_END";
	public static final String TAG_OFFSET = "OFFSET";
	private static final int DEFAULT_OFFSET = 40;
	private static final int PICK_RADIUS = 12;

	private final RvDEItem m_item;
	private boolean m_bHasData = false;
	private int m_dx = DEFAULT_OFFSET, m_dy = -DEFAULT_OFFSET;
	private final Map<Canvas3D, Integer> m_selected = new WeakHashMap<>();

	public RvOverlayCommentHandler(RvDEItem item)
	{ m_item = item; }

	public boolean isEmpty() { return !m_bHasData; }

	public void setOffset(int dx, int dy)
	{ m_dx = dx; m_dy = dy; m_bHasData = true; }

	// ------------------------------------------------------------------ persistence

	public void writeBinary(DataOutputStream out) throws IOException
	{
		out.writeBoolean(m_bHasData);
		if (m_bHasData)
		{
			out.writeInt(m_dx);
			out.writeInt(m_dy);
		}
	}

	public static void writeBinaryEmptyRecord(DataOutputStream out) throws IOException
	{ out.writeBoolean(false); }

	/**
	 * @param bSkip the record is read but not kept
	 */
	public void readBinary(DataInputStream in, String versionId, boolean bSkip) throws IOException
	{
		if (!in.readBoolean())
			return;
		final int dx = in.readInt(), dy = in.readInt();
		if (!bSkip)
			setOffset(dx, dy);
	}

	public void appendMyDescription(List<String> lines)
	{
		lines.add(TAG_BEGIN + "::");
		lines.add(TAG_OFFSET + ":: " + m_dx + " " + m_dy);
		lines.add(TAG_END + "::");
	}

	/**
	 * "dx dy".
	 */
	public String getMyDescription_singleLine()
	{ return m_dx + " " + m_dy; }

	public void instantiateSpecificFieldsWithThisDescription(String description)
	{
		if (description == null)
			return;
		for (String line : description.split("\n"))
		{
			final String[] parts = line.split("::");
			if (parts.length > 1 && TAG_OFFSET.equals(parts[0].trim()))
				readOffset(parts[1]);
		}
	}

	public void instantiateSpecificFieldsWithThisDescription_singleLine(String description)
	{ readOffset(description); }

	private void readOffset(String s)
	{
		if (s == null)
			return;
		final String[] v = s.trim().split("[\\s;]+");
		if (v.length < 2)
			return;
		try
		{ setOffset(Integer.parseInt(v[0]), Integer.parseInt(v[1])); }
		catch (NumberFormatException e)
		{ /* a malformed offset leaves the handler as it was */ }
	}

	// ------------------------------------------------------------------ display

	private Points.Point2d anchor(RvCanvas3D canvas)
	{
		if (m_item == null || canvas == null || m_item.getCenter() == null)
			return null;
		final Points.Point3d c = IRvProject.data2Common(new Points.Point3d(m_item.getCenter()), m_item.getRelatedProject());
		return canvas.get3DTo2DPoint(c.x, c.y, c.z);
	}

	private String text()
	{
		if (m_item == null)
			return "";
		final StringBuilder sb = new StringBuilder();
		if (m_item.isNameOverlayShown() && m_item.name() != null)
			sb.append(m_item.name());
		if (m_item.isCommentOverlayShown() && m_item.comments() != null && !m_item.comments().isEmpty())
			sb.append(sb.length() > 0 ? "\n" : "").append(m_item.comments());
		return sb.toString();
	}

	public void drawOverlay(RvCanvas3D canvas, Graphics2D g)
	{
		final Points.Point2d a = anchor(canvas);
		final String text = text();
		if (a == null || text.isEmpty())
			return;
		final Points.Point2d label = new Points.Point2d(a.x + m_dx, a.y + m_dy);
		RvUtilJava2D.drawLine(g, a, label, Color.DARK_GRAY);
		final boolean bSelected = m_selected.getOrDefault(canvas, -1) == 0;
		RvUtilJava2D.drawTextInfo(label.x, label.y, text, true, bSelected, new Color(255, 255, 225), bSelected ? Color.ORANGE : Color.GRAY, 0, 0, 4, null,
			g, true);
	}

	public int nbVerticesOverlay()
	{ return text().isEmpty() ? 0 : 1; }

	/**
	 * The pixel of the label; null when the item is not seen.
	 */
	public Points.Point2i vertexOverlay(int i, RvCanvas3D canvas)
	{
		final Points.Point2d a = anchor(canvas);
		if (i != 0 || a == null)
			return null;
		return new Points.Point2i((int) Math.round(a.x + m_dx), (int) Math.round(a.y + m_dy));
	}

	/**
	 * Selects the label when the pixel is on it.
	 */
	public boolean selectOverlay(int x, int y, RvCanvas3D canvas)
	{
		final boolean bHit = isNear(x, y, canvas, PICK_RADIUS);
		m_selected.put(canvas, bHit ? 0 : -1);
		return bHit;
	}

	private boolean isNear(int x, int y, RvCanvas3D canvas, double threshold)
	{
		final Points.Point2i p = vertexOverlay(0, canvas);
		return p != null && Math.hypot(p.x - x, p.y - y) <= threshold;
	}

	public int getHoveredOverlayVertexIndex(int x, int y, RvPov pov, RvCanvas3D canvas, Points.Point3d eye, Vectors.Vector3d direction, double threshold)
	{ return isNear(x, y, canvas, Math.max(threshold, PICK_RADIUS)) ? 0 : -1; }

	public int selectedVertexOverlayIndex(Canvas3D canvas)
	{ return m_selected.getOrDefault(canvas, -1); }

	public void setSelectedVertexOverlayIndex_DUM(int i, Canvas3D canvas)
	{ m_selected.put(canvas, i); }

	/**
	 * Moves the selected label to the pixel and tells the item's listeners, unless in ghost mode
	 * (the move is only shown).
	 * 
	 * @return whether something moved
	 */
	public boolean updateStructureOverlayAndFireEventStructureModified(RvCanvas3D canvas, int x, int y, boolean bGhost)
	{
		if (selectedVertexOverlayIndex(canvas) != 0)
			return false;
		final Points.Point2d a = anchor(canvas);
		if (a == null)
			return false;
		setOffset((int) Math.round(x - a.x), (int) Math.round(y - a.y));
		if (!bGhost && m_item != null)
			m_item.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false, null);
		return true;
	}
}
