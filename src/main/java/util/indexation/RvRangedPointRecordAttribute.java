package util.indexation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import util.gen.IntRange;

/**
 * One field of the point records, present at the octree depths of its range: what it holds, its
 * byte size and how it is stored.
 */
public class RvRangedPointRecordAttribute extends RvAttribute
{
	private final AttributePoint m_attribute;
	private final int m_iByteSize;
	private final AttributeStyle m_style;
	private final IntRange m_depths;
	private final String m_sName;

	public RvRangedPointRecordAttribute(AttributePoint attribute, int byteSize, AttributeStyle style, IntRange depths, String name)
	{
		m_attribute = attribute;
		m_iByteSize = byteSize;
		m_style = style;
		m_depths = depths;
		m_sName = name;
	}

	public AttributePoint getAttribute() { return m_attribute; }
	public int getByteSize() { return m_iByteSize; }
	public AttributeStyle getStyle() { return m_style; }
	public IntRange getDepths() { return m_depths; }
	public String getName() { return m_sName; }

	/**
	 * Whether the field is in the records of this depth (all depths for -1 or a null range).
	 */
	public boolean isAtDepth(int depth)
	{ return depth < 0 || m_depths == null || m_depths.contains(depth); }

	/**
	 * Attribute, byte size, style, depth range and name.
	 */
	public int write(DataOutputStream out) throws IOException
	{
		out.writeByte(m_attribute.ordinal());
		out.writeByte(m_iByteSize);
		out.writeByte(m_style.ordinal());
		out.writeInt(m_depths == null ? 0 : m_depths.min());
		out.writeInt(m_depths == null ? Integer.MAX_VALUE : m_depths.max());
		return 11 + writeString(out, m_sName, true);
	}

	public static RvRangedPointRecordAttribute read(DataInputStream in) throws IOException
	{
		final AttributePoint a = AttributePoint.values()[in.readUnsignedByte()];
		final int size = in.readUnsignedByte();
		final AttributeStyle s = AttributeStyle.values()[in.readUnsignedByte()];
		final int min = in.readInt(), max = in.readInt();
		return new RvRangedPointRecordAttribute(a, size, s, new IntRange(min, max), readString(in));
	}

	@Override
	public String toString()
	{ return m_sName + "(" + m_attribute + ", " + m_iByteSize + " bytes, " + m_style + ", depths " + m_depths + ")"; }
}
