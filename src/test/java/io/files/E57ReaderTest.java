/*
 * Writes a small E57 file byte by byte and reads it back. The file has a header, a
 * compressed-vector section, a data packet with two float streams and one packed 10-bit stream,
 * and an XML part. Logical offsets are mapped to physical ones through phys, and paged then splits
 * the bytes into 1024-byte pages. The test checks the points in the file's frame, both through the
 * reader and through the provider built on it.
 */
package io.files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import converter.e57.E57Converter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * An E57 file made here (pages of 1020 data bytes and a checksum, XML part, one compressed vector
 * of single floats and 10-bit scaled integers spread over a page boundary) read back as points.
 */
class E57ReaderTest {

	/** Lays logical bytes out in 1024-byte pages with a 4-byte (unchecked) checksum each. */
	private static byte[] paged(byte[] logical) {
		// Copies 1020 logical bytes into each page. The last page may be partial, and its unused
		// bytes and the checksum stay zero.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < logical.length; i += 1020) {
			byte[] page = new byte[1024];
			System.arraycopy(logical, i, page, 0, Math.min(1020, logical.length - i));
			out.write(page, 0, 1024);
		}
		return out.toByteArray();
	}

	private static long phys(long logical) {
		// Maps a logical offset to a physical one: 1020 → 1024, and 1500 → 1024 + 480 = 1504.
		return (logical / 1020) * 1024 + logical % 1020;
	}

	private static File writeE57(Path dir, float[] xs, float[] ys, int[] zRaw) throws IOException {
		int n = xs.length;
		ByteBuffer x = ByteBuffer.allocate(4 * n).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer y = ByteBuffer.allocate(4 * n).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < n; i++) {
			x.putFloat(xs[i]);
			y.putFloat(ys[i]);
		}
		// Packs each value in 10 bits, least significant bit first. 300 values take 3000 bits,
		// which is 375 bytes.
		byte[] z = new byte[(n * 10 + 7) / 8];
		for (int i = 0; i < n; i++)
			for (int b = 0; b < 10; b++)
				if (((zRaw[i] >> b) & 1) != 0)
					z[(i * 10 + b) / 8] |= 1 << ((i * 10 + b) % 8);
		ByteBuffer logical = ByteBuffer.allocate(20000).order(ByteOrder.LITTLE_ENDIAN);
		// With a 48-byte header and 200 spare bytes, the section begins at logical offset 248.
		logical.position(48 + 200); // header, then some room so that the data crosses a page
		long sectionLogical = logical.position();
		// The data packet follows the 32-byte section header, at logical 280.
		long dataLogical = sectionLogical + 32;
		// The packet is a 6-byte header, three 2-byte stream lengths, then the streams: 6 + 6 +
		// 1200 + 1200 + 375 = 2787, padded to a multiple of 4, giving 2788. The packet ends at
		// 3068, past the page boundaries at 1020, 2040 and 3060.
		int packetLength = 6 + 6 + x.capacity() + y.capacity() + z.length;
		packetLength = (packetLength + 3) / 4 * 4;
		// The section header holds id 1 and 7 zero bytes, then the section length, then the data's
		// physical offset. Only these offsets are converted with phys.
		logical.put((byte) 1).put(new byte[7]).putLong(32 + packetLength).putLong(phys(dataLogical)).putLong(0);
		// The packet header holds type 1, flags 0, the packet length minus 1, and 3 streams.
		logical.put((byte) 1).put((byte) 0).putShort((short) (packetLength - 1)).putShort((short) 3);
		logical.putShort((short) x.capacity()).putShort((short) y.capacity()).putShort((short) z.length);
		logical.put(x.array()).put(y.array()).put(z);
		// Skips the zero padding to the end of the packet.
		logical.position((int) (dataLogical + packetLength));
		// The pose is a half turn about Z (w = 0, z = 1), then 10 along X. Z is stored as a raw
		// value from the minimum of −512, scaled by 0.01; 10 bits cover the 1024 values from −512
		// to 511.
		String xml = "<?xml version=\"1.0\"?><e57Root type=\"Structure\"><data3D type=\"Vector\"><vectorChild type=\"Structure\">"
				+ "<name type=\"String\">scan1</name>"
				+ "<pose type=\"Structure\"><rotation type=\"Structure\"><w type=\"Float\">0</w><x type=\"Float\">0</x><y type=\"Float\">0</y><z type=\"Float\">1</z></rotation>"
				+ "<translation type=\"Structure\"><x type=\"Float\">10</x><y type=\"Float\">0</y><z type=\"Float\">0</z></translation></pose>"
				+ "<points type=\"CompressedVector\" fileOffset=\"" + phys(sectionLogical) + "\" recordCount=\"" + n + "\"><prototype type=\"Structure\">"
				+ "<cartesianX type=\"Float\" precision=\"single\"/><cartesianY type=\"Float\" precision=\"single\"/>"
				+ "<cartesianZ type=\"ScaledInteger\" minimum=\"-512\" maximum=\"511\" scale=\"0.01\"/>"
				+ "</prototype></points></vectorChild></data3D></e57Root>";
		long xmlLogical = logical.position();
		byte[] xmlBytes = xml.getBytes(StandardCharsets.UTF_8);
		logical.put(xmlBytes);
		int end = logical.position();
		logical.position(0);
		// The header holds the signature, version 1.0, the physical file length, the XML's
		// physical offset and length, and the page size.
		logical.put("ASTM-E57".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(0).putLong(phys(end))
				.putLong(phys(xmlLogical)).putLong(xmlBytes.length).putLong(1024);
		byte[] all = new byte[end];
		System.arraycopy(logical.array(), 0, all, 0, end);
		File f = dir.resolve("scan.e57").toFile();
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(paged(all));
		}
		return f;
	}

	@Test
	void pointsAcrossPagesComeBackInTheFileFrame(@TempDir Path dir) throws IOException {
		int n = 300;
		float[] xs = new float[n], ys = new float[n];
		int[] zRaw = new int[n];
		for (int i = 0; i < n; i++) {
			xs[i] = i * 0.5f;
			ys[i] = -i;
			// For i below 300 this raw value is just i, and it reads back as (raw − 512)·0.01; for
			// example, 157 gives −3.55.
			zRaw[i] = i % 1024;
		}
		File f = writeE57(dir, xs, ys, zRaw);
		try (E57Reader reader = E57Reader.initReader(f, false)) {
			assertEquals(1, reader.getAllPointsProto().size());
			assertEquals("scan1", reader.getDefaultPointsProto().name);
			double[] xyz = reader.readCartesian(reader.getDefaultPointsProto());
			assertEquals(3 * n, xyz.length);
			for (int i : new int[] { 0, 1, 157, 299 }) {
				// a half turn about Z, then 10 along X
				assertEquals(10 - xs[i], xyz[3 * i], 1e-4);
				assertEquals(-ys[i], xyz[3 * i + 1], 1e-4);
				assertEquals((zRaw[i] - 512) * 0.01, xyz[3 * i + 2], 1e-6);
			}
			// the same points through the provider the depth buffer cleaning reads
			IRvSpatialIndexingProvider provider = E57Converter.initReader(reader, p -> 7, 100);
			assertEquals(n, provider.size());
			List<IRvSpatialIndexingRecord> recs = new ArrayList<>();
			// A step of 2 yields every second point, 150 records, so record 1 is point 2.
			provider.iterator(2).forEachRemaining(recs::add);
			assertEquals(n / 2, recs.size());
			assertEquals(xyz[3 * 2], recs.get(1).getXD(), 1e-9);
			assertEquals(7, recs.get(1).getId());
		}
	}
}
