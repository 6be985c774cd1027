package util.indexation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.gen.IntRange;

/**
 * The layout of the point records: the fields present and their order. The ranged meta of an
 * octree (depth -1) lists every field with the depths it is present at; the meta of one depth
 * keeps the fields of that depth.
 */
public class RvPointRecordMeta
{
	private final int m_iDepth;
	private final List<RvRangedPointRecordAttribute> m_vAttributes = new ArrayList<>();

	/**
	 * The default layout: x, y, z as floats, then the colour (RGB with intensity in alpha).
	 */
	public RvPointRecordMeta(int depth)
	{
		m_iDepth = depth;
		addAttribute(new RvRangedPointRecordAttribute(AttributePoint.X, 4, AttributeStyle.FLOATING, IntRange.FULL, "X"));
		addAttribute(new RvRangedPointRecordAttribute(AttributePoint.Y, 4, AttributeStyle.FLOATING, IntRange.FULL, "Y"));
		addAttribute(new RvRangedPointRecordAttribute(AttributePoint.Z, 4, AttributeStyle.FLOATING, IntRange.FULL, "Z"));
		addAttribute(new RvRangedPointRecordAttribute(AttributePoint.RGB, 4, AttributeStyle.INTEGER, IntRange.FULL, "Color"));
	}

	/**
	 * The layout of one depth, from the ranged meta.
	 */
	public RvPointRecordMeta(int depth, RvPointRecordMeta ranged)
	{
		m_iDepth = depth;
		for (RvRangedPointRecordAttribute a : ranged.m_vAttributes)
			if (a.isAtDepth(depth))
				m_vAttributes.add(a);
	}

	private RvPointRecordMeta(int depth, List<RvRangedPointRecordAttribute> attributes)
	{
		m_iDepth = depth;
		m_vAttributes.addAll(attributes);
	}

	public int getDepth() { return m_iDepth; }

	/**
	 * Adds a field, unless one holding the same thing is there.
	 */
	public boolean addAttribute(RvRangedPointRecordAttribute attribute)
	{
		for (RvRangedPointRecordAttribute a : m_vAttributes)
			if (a.getAttribute() == attribute.getAttribute())
				return false;
		return m_vAttributes.add(attribute);
	}

	public List<RvRangedPointRecordAttribute> getAttributes() { return Collections.unmodifiableList(m_vAttributes); }

	public boolean has(AttributePoint attribute)
	{ return m_vAttributes.stream().anyMatch(a -> a.getAttribute() == attribute); }

	public int recordByteSize()
	{ return m_vAttributes.stream().mapToInt(RvRangedPointRecordAttribute::getByteSize).sum(); }

	public int write(DataOutputStream out) throws IOException
	{
		int n = 2;
		out.writeShort(m_vAttributes.size());
		for (RvRangedPointRecordAttribute a : m_vAttributes)
			n += a.write(out);
		return n;
	}

	public static RvPointRecordMeta read(DataInputStream in, int depth) throws IOException
	{
		final int n = in.readUnsignedShort();
		final List<RvRangedPointRecordAttribute> list = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			list.add(RvRangedPointRecordAttribute.read(in));
		return new RvPointRecordMeta(depth, list);
	}

	@Override
	public String toString()
	{ return "depth " + m_iDepth + ": " + m_vAttributes; }
}
