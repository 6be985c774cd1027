/*
 * Opens an E57 file, checks its signature, reads the page size and XML location from the 48-byte
 * header, and parses the XML part into one PointsPrototype for each data3D child that has points
 * and a prototype. readFields then walks a scan's compressed-vector section packet by packet,
 * gathers each field's bytes into its own stream and decodes them. readCartesian rotates and
 * translates the x, y and z fields. All reads go through readLogical and advance, which skip the
 * checksum at the end of each page. The file stays open until close.
 */
package io.files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import util.logging.Rvlog;

/**
 * Reader of ASTM E57 point cloud files: the paged file (1020 bytes of data and a 4-byte checksum
 * per 1024-byte page), its XML part, and the points of each scan (data3D) stored in compressed
 * vectors with the bit-pack codec (Float, ScaledInteger and Integer fields). Points are given in
 * the file's frame (each scan's pose applied).
 */
public class E57Reader implements Closeable {

	private static final String SIGNATURE = "ASTM-E57";

	/** One field of a scan's point record. */
	public static class Field {
		public final String name;
		public final String type;
		public final boolean bDouble;
		/**
		 * min and max give an integer field's range and bit width; scale and offset are applied
		 * only to ScaledInteger fields.
		 */
		public final double min, max, scale, offset;

		Field(Element el) {
			name = el.getTagName();
			type = el.getAttribute("type");
			// Any precision other than "single", including a missing attribute, means double.
			bDouble = !"single".equals(el.getAttribute("precision"));
			min = attr(el, "minimum", 0);
			max = attr(el, "maximum", 0);
			scale = attr(el, "scale", 1);
			offset = attr(el, "offset", 0);
		}

		private static double attr(Element el, String name, double dDefault) {
			String s = el.getAttribute(name);
			return s.isEmpty() ? dDefault : Double.parseDouble(s.trim());
		}

		/** Bits per value of a bit-packed field. */
		int bits() {
			// The bounds are truncated to long first. For example, min 0 and max 1000 give a range
			// of 1000 and 10 bits, since 1000 < 1024. When min equals max the width is 0 bits, so
			// every value decodes as min.
			long range = (long) max - (long) min;
			return range <= 0 ? 0 : 64 - Long.numberOfLeadingZeros(range);
		}
	}

	/** A scan: its name, number of points, record fields, pose and where its points lie. */
	public static class PointsPrototype {
		public String name = "";
		public long recordCount;
		/**
		 * The physical offset of the scan's compressed-vector section header.
		 */
		public long fileOffset;
		public final List<Field> fields = new ArrayList<>();
		/** Rotation (w, x, y, z) and translation of the scan in the file's frame. */
		public double[] rotation = { 1, 0, 0, 0 };
		public double[] translation = { 0, 0, 0 };

		public int indexOf(String fieldName) {
			for (int i = 0; i < fields.size(); i++)
				if (fields.get(i).name.equals(fieldName))
					return i;
			return -1;
		}
	}

	private final File m_file;
	private final RandomAccessFile m_raf;
	private final long m_pageSize;
	private final List<PointsPrototype> m_protos = new ArrayList<>();

	private E57Reader(File file) throws IOException {
		m_file = file;
		m_raf = new RandomAccessFile(file, "r");
		try {
			// Header layout, little-endian: the signature at byte 0, the physical XML offset at
			// 24, the logical XML length at 32 and the page size at 40.
			byte[] head = new byte[48];
			m_raf.readFully(head);
			ByteBuffer bb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
			String sig = new String(head, 0, 8, StandardCharsets.US_ASCII);
			if (!SIGNATURE.equals(sig))
				throw new IOException("Not an E57 file: " + file);
			bb.position(24);
			long xmlOffset = bb.getLong();
			long xmlLength = bb.getLong();
			m_pageSize = bb.getLong();
			// The page must be larger than its 4-byte checksum; otherwise dataPerPage would be
			// zero or negative and readLogical would never advance.
			if (m_pageSize <= 4)
				throw new IOException("Bad E57 page size: " + m_pageSize);
			readXml(readLogical(xmlOffset, (int) xmlLength));
		} catch (IOException | RuntimeException e) {
			m_raf.close();
			throw e;
		}
	}

	/**
	 * Opens the file and reads its XML part.
	 * @param bVerbose	logs the scans found
	 */
	public static E57Reader initReader(File file, boolean bVerbose) throws IOException {
		E57Reader reader = new E57Reader(file);
		if (bVerbose)
			for (PointsPrototype p : reader.m_protos)
				Rvlog.logger.info("E57 " + file.getName() + ": scan '" + p.name + "', " + p.recordCount + " points");
		return reader;
	}

	public File getFile() {
		return m_file;
	}

	public Collection<PointsPrototype> getAllPointsProto() {
		return m_protos;
	}

	/** The first scan; null when the file holds none. */
	public PointsPrototype getDefaultPointsProto() {
		return m_protos.isEmpty() ? null : m_protos.get(0);
	}

	/** Bytes of logical data (checksums left out) starting at a physical offset. */
	byte[] readLogical(long physicalOffset, int length) throws IOException {
		byte[] out = new byte[length];
		// With 1024-byte pages each page holds 1020 data bytes. Reading 50 bytes from offset 1000
		// takes bytes 1000-1019, skips the checksum at 1020-1023, then takes bytes 1024-1053.
		long dataPerPage = m_pageSize - 4;
		long pos = physicalOffset;
		int done = 0;
		while (done < length) {
			long inPage = pos % m_pageSize;
			if (inPage >= dataPerPage) {
				pos += m_pageSize - inPage;
				continue;
			}
			int n = (int) Math.min(dataPerPage - inPage, length - done);
			m_raf.seek(pos);
			m_raf.readFully(out, done, n);
			done += n;
			pos += n;
		}
		return out;
	}

	/** Physical offset reached after moving a number of logical bytes from a physical offset. */
	long advance(long physicalOffset, long logicalBytes) {
		long dataPerPage = m_pageSize - 4;
		long page = physicalOffset / m_pageSize;
		// Counts every whole page before the start as dataPerPage logical bytes and maps the total
		// back to a physical offset. For example, offset 1000 plus 50 logical bytes gives logical
		// 1050 and physical 1*1024 + 30 = 1054, matching the readLogical example.
		long logical = page * dataPerPage + (physicalOffset % m_pageSize) + logicalBytes;
		return (logical / dataPerPage) * m_pageSize + logical % dataPerPage;
	}

	private void readXml(byte[] xml) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Parses the bytes with secure processing on, no external entities, no external DTD
			// and no XInclude, so no outside resource is loaded.
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			throw new IOException("Bad E57 XML part", e);
		}
		// A file with no data3D element yields no scans rather than an error.
		Element data3D = child(doc.getDocumentElement(), "data3D");
		if (data3D == null)
			return;
		for (Node n = data3D.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element scan = (Element) n;
			Element points = child(scan, "points");
			// child returns null for a null parent, so a scan without points reaches the null
			// check below instead of failing here.
			Element proto = child(points, "prototype");
			if (points == null || proto == null)
				continue;
			PointsPrototype p = new PointsPrototype();
			Element name = child(scan, "name");
			p.name = name == null ? "" : name.getTextContent().trim();
			// recordCount and fileOffset are required; a missing attribute makes parseLong throw,
			// and during construction that closes the file.
			p.recordCount = Long.parseLong(points.getAttribute("recordCount").trim());
			p.fileOffset = Long.parseLong(points.getAttribute("fileOffset").trim());
			// Each element child of the prototype becomes one field, in document order; that order
			// is the order of the byte streams in the data packets.
			for (Node f = proto.getFirstChild(); f != null; f = f.getNextSibling())
				if (f instanceof Element)
					p.fields.add(new Field((Element) f));
			Element pose = child(scan, "pose");
			Element rot = child(pose, "rotation");
			Element tr = child(pose, "translation");
			// A missing rotation or translation keeps the identity defaults.
			if (rot != null)
				p.rotation = new double[] { number(rot, "w", 1), number(rot, "x", 0), number(rot, "y", 0), number(rot, "z", 0) };
			if (tr != null)
				p.translation = new double[] { number(tr, "x", 0), number(tr, "y", 0), number(tr, "z", 0) };
			m_protos.add(p);
		}
	}

	private static Element child(Element parent, String name) {
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(((Element) n).getTagName()))
				return (Element) n;
		return null;
	}

	private static double number(Element parent, String name, double dDefault) {
		Element el = child(parent, name);
		return el == null ? dDefault : Double.parseDouble(el.getTextContent().trim());
	}

	/**
	 * The values of every field of the scan, one array per field in the prototype's order, in
	 * the units of the file (scaled integers already scaled).
	 */
	public double[][] readFields(PointsPrototype p) throws IOException {
		int nbFields = p.fields.size();
		ByteArrayOutputStream[] streams = new ByteArrayOutputStream[nbFields];
		for (int i = 0; i < nbFields; i++)
			streams[i] = new ByteArrayOutputStream();
		ByteBuffer section = ByteBuffer.wrap(readLogical(p.fileOffset, 32)).order(ByteOrder.LITTLE_ENDIAN);
		// Byte 0 is the section id, and 1 means compressed vector; the section length sits at byte
		// 8 and the physical offset of the first packet at byte 16.
		if (section.get(0) != 1)
			throw new IOException("Bad compressed vector section in " + m_file);
		long sectionLength = section.getLong(8);
		long pos = section.getLong(16);
		// Packets are read until the bytes needed for every field have been gathered or the
		// physical end of the section is reached.
		long end = advance(p.fileOffset, sectionLength);
		long needed = 0;
		for (Field f : p.fields)
			needed += bytesFor(f, p.recordCount);
		long have = 0;
		while (have < needed && pos < end) {
			ByteBuffer hdr = ByteBuffer.wrap(readLogical(pos, 6)).order(ByteOrder.LITTLE_ENDIAN);
			int type = hdr.get(0) & 0xff;
			// The packet length is stored minus one. A data packet (type 1) holds a stream count
			// at byte 4, then that many 2-byte stream lengths, then the stream bytes back to back.
			// For example, three streams of 8 bytes start at byte 12, 20 and 28. Packets of any
			// other type are skipped by their length.
			int length = (hdr.getShort(2) & 0xffff) + 1;
			if (type == 1) {
				int count = hdr.getShort(4) & 0xffff;
				// Reads the whole packet again through readLogical, so a packet that crosses a
				// page checksum still comes out contiguous.
				ByteBuffer packet = ByteBuffer.wrap(readLogical(pos, length)).order(ByteOrder.LITTLE_ENDIAN);
				int offset = 6 + 2 * count;
				// Streams beyond the prototype's field count are not read.
				for (int i = 0; i < count && i < nbFields; i++) {
					int len = packet.getShort(6 + 2 * i) & 0xffff;
					streams[i].write(packet.array(), offset, len);
					offset += len;
					have += len;
				}
			}
			// Moves by logical length, because a packet may span a checksum.
			pos = advance(pos, length);
		}
		double[][] values = new double[nbFields][];
		for (int i = 0; i < nbFields; i++)
			values[i] = decode(p.fields.get(i), streams[i].toByteArray(), (int) p.recordCount);
		return values;
	}

	private static long bytesFor(Field f, long n) {
		if ("Float".equals(f.type))
			return n * (f.bDouble ? 8 : 4);
		// Bit-packed sizes are rounded up to whole bytes: 1000 values at 10 bits make 10000 bits,
		// which is 1250 bytes.
		return (n * f.bits() + 7) / 8;
	}

	static double[] decode(Field f, byte[] data, int n) {
		double[] v = new double[n];
		if ("Float".equals(f.type)) {
			ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < n; i++)
				v[i] = f.bDouble ? bb.getDouble(8 * i) : bb.getFloat(4 * i);
			return v;
		}
		int bits = f.bits();
		boolean bScaled = "ScaledInteger".equals(f.type);
		for (int i = 0; i < n; i++) {
			long raw = 0;
			// Values are packed back to back, least significant bit first, across byte boundaries.
			// At 10 bits, value 1 starts at bit 10, which is bit 2 of byte 1.
			long bitPos = (long) i * bits;
			for (int b = 0; b < bits; b++, bitPos++) {
				int byt = data[(int) (bitPos >> 3)] & 0xff;
				if (((byt >> (bitPos & 7)) & 1) != 0)
					raw |= 1L << b;
			}
			// The packed number is the offset from the minimum. For a ScaledInteger with raw 500,
			// min 0, scale 0.001 and offset 0, the value is 0.5.
			long value = raw + (long) f.min;
			v[i] = bScaled ? value * f.scale + f.offset : value;
		}
		return v;
	}

	/**
	 * Points x, y, z (interleaved) of the scan in the file's frame.
	 */
	public double[] readCartesian(PointsPrototype p) throws IOException {
		int ix = p.indexOf("cartesianX"), iy = p.indexOf("cartesianY"), iz = p.indexOf("cartesianZ");
		if (ix < 0 || iy < 0 || iz < 0)
			throw new IOException("Scan '" + p.name + "' has no cartesian coordinates");
		double[][] values = readFields(p);
		int n = (int) p.recordCount;
		double[] xyz = new double[3 * n];
		// The formula below is v + w·t + q×t with t = 2 q×v, which equals the rotation only for a
		// unit quaternion; the translation is added afterwards.
		double w = p.rotation[0], qx = p.rotation[1], qy = p.rotation[2], qz = p.rotation[3];
		for (int i = 0; i < n; i++) {
			double x = values[ix][i], y = values[iy][i], z = values[iz][i];
			// v' = q v q*, written out
			double tx = 2 * (qy * z - qz * y), ty = 2 * (qz * x - qx * z), tz = 2 * (qx * y - qy * x);
			xyz[3 * i] = x + w * tx + (qy * tz - qz * ty) + p.translation[0];
			xyz[3 * i + 1] = y + w * ty + (qz * tx - qx * tz) + p.translation[1];
			xyz[3 * i + 2] = z + w * tz + (qx * ty - qy * tx) + p.translation[2];
		}
		return xyz;
	}

	@Override
	public void close() throws IOException {
		// Closing is the only release of the file handle, so every reader must be closed after
		// use.
		m_raf.close();
	}
}
