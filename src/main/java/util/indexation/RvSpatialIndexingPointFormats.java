/*
 * Decodes and encodes the point records stored in octree node buffers. Base turns a ByteBuffer
 * into an iterator of records of fixed size and hands each record's absolute offset to the
 * subclass's read. LEGACY uses a fixed 16-byte float layout. OCTREE_V1 follows the fields of an
 * RvPointRecordMeta in list order, moving the offset on by each field's byte size. Reading uses
 * absolute offsets and leaves the buffer's position unchanged, while write uses relative puts and
 * advances it.
 */
package util.indexation;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The record layouts of the octree nodes.
 */
public class RvSpatialIndexingPointFormats
{
	/**
	 * A record read from a node's bytes.
	 */
	static class Record extends IRvSpatialIndexingRecord.Default
	{
		void set(double x, double y, double z) { m_ptCoords.set(x, y, z); }
		/**
		 * The alpha byte of the colour gives the intensity: an alpha of 0x80 gives 128 / 255,
		 * about 0.502.
		 */
		void setColor(int c) { m_rgbColor = c; m_fIntensity = ((c >>> 24) & 0xFF) / 255f; }
		void setIntensity(float f) { m_fIntensity = f; }
		void setNormal(int packed) { m_normalPacked = packed; }
		void setId(int id) { m_id = id; }
		void setFlags(long[] flags) { m_flags = flags; }
		void setFlagDist(float f) { m_fFlagDist = f; }
	}

	private abstract static class Base implements IRvSpatialIndexingFormat
	{
		@Override
		public Iterator<IRvSpatialIndexingRecord> createIterator(int granularity, ByteBuffer buffer)
		{
			// Granularity 3 with 16-byte records gives a 48-byte step, so only every third record
			// is returned; zero or a negative granularity counts as 1.
			final int step = Math.max(1, granularity) * recordByteSize();
			return new Iterator<IRvSpatialIndexingRecord>() {
				int pos = 0;

				@Override
				public boolean hasNext()
				{ return recordByteSize() > 0 && pos + recordByteSize() <= buffer.limit(); }

				@Override
				public IRvSpatialIndexingRecord next()
				{
					if (!hasNext())
						throw new NoSuchElementException();
					// Each call returns a fresh Record, so callers may keep the ones they get.
					final Record r = new Record();
					read(buffer, pos, r);
					pos += step;
					return r;
				}
			};
		}

		abstract void read(ByteBuffer b, int pos, Record r);
	}

	/**
	 * x, y, z and the colour as floats (16 bytes).
	 */
	public static class LEGACY extends Base
	{
		private final RvPointRecordMeta m_meta = new RvPointRecordMeta(-1);

		@Override public RvPointRecordMeta getMeta() { return m_meta; }
		@Override public int recordByteSize() { return RvSpatialIndexingRecord_legacy.BYTE_SIZE; }
		@Override public boolean hasNormals() { return false; }
		@Override public boolean hasFlags() { return false; }

		@Override
		void read(ByteBuffer b, int pos, Record r)
		{
			r.set(b.getFloat(pos), b.getFloat(pos + 4), b.getFloat(pos + 8));
			// The colour is stored as a float and truncated back to an int.
			r.setColor((int) b.getFloat(pos + 12));
		}

		@Override
		public void write(IRvSpatialIndexingRecord rec, ByteBuffer b)
		{
			b.putFloat(rec.getX()).putFloat(rec.getY()).putFloat(rec.getZ()).putFloat(rec.getColor());
		}
	}

	/**
	 * The fields of the meta of the node's depth, in their order.
	 */
	public static class OCTREE_V1 extends Base
	{
		private final RvPointRecordMeta m_meta;
		private final int m_iSize;

		public OCTREE_V1(RvPointRecordMeta meta)
		{
			m_meta = meta;
			m_iSize = meta.recordByteSize();
		}

		@Override public RvPointRecordMeta getMeta() { return m_meta; }
		@Override public int recordByteSize() { return m_iSize; }
		@Override public boolean hasNormals() { return m_meta.has(AttributePoint.NORMAL); }
		@Override public boolean hasFlags() { return m_meta.has(AttributePoint.FLAGS) || m_meta.has(AttributePoint.FLAG_DIST); }

		private static double getNumber(ByteBuffer b, int pos, RvRangedPointRecordAttribute a)
		{
			// Floating fields of 8 bytes are read as double and all other floating sizes as float.
			// Integer fields of 1 or 2 bytes are read unsigned (0xFF gives 255, not -1), 8 bytes
			// as a signed long, and any other size as a 4-byte int.
			if (a.getStyle() == AttributeStyle.FLOATING)
				return a.getByteSize() == 8 ? b.getDouble(pos) : b.getFloat(pos);
			switch (a.getByteSize())
			{
				case 1: return b.get(pos) & 0xFF;
				case 2: return b.getShort(pos) & 0xFFFF;
				case 8: return b.getLong(pos);
				default: return b.getInt(pos);
			}
		}

		@Override
		void read(ByteBuffer b, int pos, Record r)
		{
			double x = 0, y = 0, z = 0;
			for (RvRangedPointRecordAttribute a : m_meta.getAttributes())
			{
				switch (a.getAttribute())
				{
					case X: x = getNumber(b, pos, a); break;
					case Y: y = getNumber(b, pos, a); break;
					case Z: z = getNumber(b, pos, a); break;
					// Casting through long keeps the low 32 bits; a direct (int) cast would clamp
					// values above Integer.MAX_VALUE.
					case RGB: r.setColor((int) (long) getNumber(b, pos, a)); break;
					// An integer intensity of 200 becomes 200 / 255, about 0.784.
					case INTENSITY: r.setIntensity((float) (a.getStyle() == AttributeStyle.FLOATING ? getNumber(b, pos, a) : getNumber(b, pos, a) / 255.0)); break;
					case NORMAL: r.setNormal((int) (long) getNumber(b, pos, a)); break;
					case ID: r.setId((int) (long) getNumber(b, pos, a)); break;
					case FLAGS: r.setFlags(new long[] { (long) getNumber(b, pos, a) }); break;
					case FLAG_DIST: r.setFlagDist((float) getNumber(b, pos, a)); break;
					default: break;
				}
				// The offset moves on even for field kinds that are skipped, so the fields after
				// them stay aligned.
				pos += a.getByteSize();
			}
			// The coordinates are set once after the loop because X, Y and Z may come in any
			// order.
			r.set(x, y, z);
		}

		private static void putNumber(ByteBuffer b, RvRangedPointRecordAttribute a, double v)
		{
			if (a.getStyle() == AttributeStyle.FLOATING)
			{
				if (a.getByteSize() == 8)
					b.putDouble(v);
				else
					b.putFloat((float) v);
				return;
			}
			switch (a.getByteSize())
			{
				case 1: b.put((byte) (long) v); break;
				case 2: b.putShort((short) (long) v); break;
				case 8: b.putLong((long) v); break;
				default: b.putInt((int) (long) v); break;
			}
		}

		@Override
		public void write(IRvSpatialIndexingRecord rec, ByteBuffer b)
		{
			for (RvRangedPointRecordAttribute a : m_meta.getAttributes())
			{
				switch (a.getAttribute())
				{
					case X: putNumber(b, a, rec.getXD()); break;
					case Y: putNumber(b, a, rec.getYD()); break;
					case Z: putNumber(b, a, rec.getZD()); break;
					case RGB: putNumber(b, a, rec.getColor() & 0xFFFFFFFFL); break;
					// Writes the float or the byte form so that read decodes the same value back.
					case INTENSITY: putNumber(b, a, a.getStyle() == AttributeStyle.FLOATING ? rec.getIntensity() : rec.getIntensityByte()); break;
					case NORMAL: putNumber(b, a, rec.getNormalPacked()); break;
					case ID: putNumber(b, a, rec.getId()); break;
					// Only the first flag word is stored; null or empty flags are written as 0.
					case FLAGS: putNumber(b, a, rec.getFlags() == null || rec.getFlags().length == 0 ? 0 : rec.getFlags()[0]); break;
					case FLAG_DIST: putNumber(b, a, rec.getFlagDist()); break;
					// Unhandled fields are written as zero, which keeps the record at the size the
					// meta gives.
					default: putNumber(b, a, 0); break;
				}
			}
		}
	}

}
