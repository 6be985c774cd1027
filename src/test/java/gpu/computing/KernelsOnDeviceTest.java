/*
 * Builds the program's OpenCL sources on the available device and runs their kernels on small
 * hand-made buffers. The three tests cover a work-group sum, collision flags for points near a
 * cylinder, and the three-kernel demolition pass over a panoramic depth buffer. All of them share
 * one context and one command queue, created once before the tests and released after them.
 * Without OpenCL every test is skipped.
 */
package gpu.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLContext;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLMemory.Mem;
import com.jogamp.opencl.CLPlatform;
import com.jogamp.opencl.CLProgram;

/** The OpenCL sources of the program, built and run on the OpenCL device (pocl here). */
class KernelsOnDeviceTest {

	static CLContext ctx;
	static CLCommandQueue queue;

	@BeforeAll
	static void device() {
		// An assumption failing inside @BeforeAll skips every test in the class.
		assumeTrue(CLPlatform.isAvailable(), "no OpenCL");
		ctx = CLContext.create();
		// The queue is created without options, so commands run in the order they are queued, and
		// later kernels see earlier results.
		queue = ctx.getMaxFlopsDevice().createCommandQueue();
	}

	@AfterAll
	static void release() {
		// ctx is still null when the assumption above skipped the class.
		if (ctx != null)
			ctx.release();
	}

	/** The sources joined in order, as RvGPUManager.compileCode does. */
	static CLProgram build(String... files) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String f : files)
			try (InputStream in = KernelsOnDeviceTest.class.getResourceAsStream("/PROGRAMDATA/RESOURCES/gpu/demolition/" + f)) {
				// A newline follows each source so that the last line of one file never joins the
				// first line of the next.
				sb.append(new String(in.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
			}
		// -DNULL=0 defines the NULL macro for the kernel sources.
		return ctx.createProgram(sb.toString()).build("-DNULL=0");
	}

	@Test
	void benchmarkReductionSumsEachGroup() throws IOException {
		CLProgram p = build("GPU_Bench.cl");
		// With 1024 items in groups of 64, the reduction leaves 16 partial sums.
		int n = 1024, group = 64;
		CLBuffer<IntBuffer> src = ctx.createIntBuffer(n, Mem.READ_WRITE), sums = ctx.createIntBuffer(n / group, Mem.WRITE_ONLY);
		for (int i = 0; i < n; i++)
			src.getBuffer().put(i, i);
		// The expected total implies that scalarAdd adds its first argument, 1, to every element.
		CLKernel add = p.createCLKernel("scalarAdd").putArg(1).putArg(src);
		// The null argument reserves local memory for one int per work item: 64 × 4 = 256 bytes.
		CLKernel red = p.createCLKernel("reduceSum").putArg(src).putArg(sums).putNullArg(group * 4);
		// Only the final read blocks. Because the queue runs in order, the data is written,
		// incremented and reduced before that read completes.
		queue.putWriteBuffer(src, false).put1DRangeKernel(add, 0, n, group).put1DRangeKernel(red, 0, n, group)
				.putReadBuffer(sums, true);
		long total = 0;
		for (int g = 0; g < n / group; g++)
			total += sums.getBuffer().get(g);
		// The values 0 to 1023 plus 1 each give 1024·1023/2 + 1024 = 524800. Group 0 holds 0 to 63
		// plus 1 each: 2016 + 64 = 2080.
		assertEquals((long) n * (n - 1) / 2 + n, total);
		assertEquals(64 * 63 / 2 + 64, sums.getBuffer().get(0));
	}

	@Test
	void clashFlagsThePointsInsideAndNearACylinderVolume() throws IOException {
		CLProgram p = build("GPU_Util.cl", "GPU_DistanceTo.cl", "GPU_Demolition.cl", "GPU_Collision.cl");
		// one cylinder (class 3430): half height 1, radius 0.5, moved by +10 along x
		CLBuffer<ByteBuffer> vol = ctx.createByteBuffer(4 * 6, Mem.READ_ONLY);
		// Native byte order is required because the kernel reads these bytes as ints and floats
		// directly. The rewind makes the write start at byte 0.
		vol.getBuffer().order(ByteOrder.nativeOrder()).putInt(1).putInt(3430).putInt(2).putInt(2).putFloat(1f).putFloat(0.5f).rewind();
		// Holds 33 floats: two 4×4 matrices followed by one more float set to 1.
		CLBuffer<FloatBuffer> mtx = ctx.createFloatBuffer(33, Mem.READ_ONLY);
		// Row-major matrices with the translation in the fourth column: toItem moves by -10 along
		// x, and toOctree moves back by +10.
		float[] toItem = { 1, 0, 0, -10, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
		float[] toOctree = { 1, 0, 0, 10, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
		mtx.getBuffer().put(toItem).put(toOctree).put(1f).rewind();
		// The points are the centre; 0.05 beyond the radius; 0.4 beyond the radius; 0.05 beyond
		// the cap; and a point 10 away.
		float[][] pts = { { 10, 0, 0 }, { 10.55f, 0, 0 }, { 10.9f, 0, 0 }, { 10, 0, 1.05f }, { 0, 0, 0 } };
		CLBuffer<FloatBuffer> points = ctx.createFloatBuffer(4 * pts.length, Mem.READ_ONLY);
		// Each point is padded to four floats with a zero fourth component.
		for (float[] q : pts)
			points.getBuffer().put(q).put(0f);
		points.getBuffer().rewind();
		CLBuffer<FloatBuffer> flags = ctx.createFloatBuffer(pts.length, Mem.WRITE_ONLY);
		CLBuffer<FloatBuffer> cells = ctx.createFloatBuffer(1, Mem.READ_ONLY);
		CLBuffer<IntBuffer> polys = ctx.createIntBuffer(1, Mem.READ_ONLY);
		CLKernel k = p.createCLKernel("identifyCollisions").putArg(vol).putArg(cells).putArg(polys).putArg(points)
				.putArg(flags).putArg(0).putArg(mtx).putArg(1).putArg(pts.length).putArg(0.1f).putArg(0.5f);
		queue.putWriteBuffer(vol, false).putWriteBuffer(mtx, false).putWriteBuffer(points, false)
				.put1DRangeKernel(k, 0, pts.length, 0).putReadBuffer(flags, true);
		FloatBuffer f = flags.getBuffer();
		assertEquals(1f, f.get(0), "inside");
		assertEquals(1f, f.get(1), "within the tolerance");
		// The expected value is 1 − (0.4 − 0.1)/(0.5 − 0.1) = 0.25. The flag falls linearly from 1
		// at the 0.1 argument to 0 at the 0.5 argument.
		assertEquals(1f - (0.4f - 0.1f) / 0.4f, f.get(2), 1e-4, "between tolerance and threshold");
		assertEquals(1f, f.get(3), 1e-6, "near the cap");
		assertEquals(0f, f.get(4), "far away");
		// The collision sources must also provide the kernel that the demolition test runs.
		assertTrue(p.createCLKernels().containsKey("flattenPixelRecords"));
	}

	/** Depth pixel of the panoramic depth buffer: distance in mm (range class 0), point in the pixel's middle. */
	static int depthPixel(double metres) {
		// Packs alpha 0xFF, the value 4 at bits 19 to 21 and at bits 16 to 18, and the distance in
		// millimetres in the low 16 bits. 5 m gives 5000. Distances of 65.536 m or more would
		// spill into bit 16.
		return 0xFF000000 | (4 << 19) | (4 << 16) | (int) Math.round(metres * 1000);
	}

	@Test
	void demolitionRedrawsThePixelsSeenInsideTheVolumeFromThePointsBehindIt() throws IOException {
		CLProgram p = build("GPU_Util.cl", "GPU_DistanceTo.cl", "GPU_Demolition.cl", "GPU_Collision.cl");
		// An 8×4 buffer of 32 pixels, all at 5 m.
		int W = 8, H = 4, n = W * H;
		CLBuffer<IntBuffer> depth = ctx.createIntBuffer(n, Mem.READ_ONLY);
		for (int i = 0; i < n; i++)
			depth.getBuffer().put(i, depthPixel(5));
		// clipping box (class 3427, half sizes x, z, y) of half size 6 x 20 x 20 centred on (-6, 0, 0)
		CLBuffer<ByteBuffer> vol = ctx.createByteBuffer(4 * 7, Mem.READ_ONLY);
		// The box's three half sizes follow its class and the two ints. The two matrices translate
		// by +6 and -6, which centres the box at x = −6.
		vol.getBuffer().order(ByteOrder.nativeOrder()).putInt(1).putInt(3427).putInt(2).putInt(3).putFloat(6).putFloat(20).putFloat(20).rewind();
		CLBuffer<FloatBuffer> mtx = ctx.createFloatBuffer(33, Mem.READ_ONLY);
		mtx.getBuffer().put(new float[] { 1, 0, 0, 6, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 })
				.put(new float[] { 1, 0, 0, -6, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }).put(1f).rewind();
		CLBuffer<FloatBuffer> identity = ctx.createFloatBuffer(16, Mem.READ_ONLY);
		identity.getBuffer().put(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }).rewind();
		CLBuffer<FloatBuffer> flags = ctx.createFloatBuffer(n, Mem.READ_WRITE);
		// Each pixel gets a 28-byte record.
		CLBuffer<ByteBuffer> records = ctx.createByteBuffer(28 * n, Mem.READ_WRITE);
		// one point 15 m away along -x, behind the demolished surface
		CLBuffer<ByteBuffer> points = ctx.createByteBuffer(20, Mem.READ_ONLY);
		// The point at x = −15 carries the colour 0x00123456; it comes back with alpha 0xFF in the
		// image.
		points.getBuffer().order(ByteOrder.nativeOrder()).putFloat(-15).putFloat(0).putFloat(0).putInt(0x00123456).putInt(1).rewind();
		CLBuffer<ByteBuffer> draw = ctx.createByteBuffer(28, Mem.READ_ONLY);
		draw.getBuffer().order(ByteOrder.nativeOrder()).putFloat(1).putInt(100).putFloat(1).putInt(2).putFloat(1).putFloat(0).putFloat(0).rewind();
		CLBuffer<FloatBuffer> dummy = ctx.createFloatBuffer(4, Mem.READ_ONLY);
		CLBuffer<IntBuffer> depthOut = ctx.createIntBuffer(n, Mem.WRITE_ONLY), imageOut = ctx.createIntBuffer(n, Mem.WRITE_ONLY);

		CLKernel select = p.createCLKernel("selectPixelsIntersectingVolList2").putArg(flags).putArg(records).putArg(depth)
				.putArg(vol).putArg(identity).putArg(mtx).putArg(W).putArg(H);
		CLKernel flatten = p.createCLKernel("flattenPixelRecords").putArg(points).putArg(1).putArg(1).putArg(W).putArg(H)
				.putArg(flags).putArg(dummy).putArg(0).putArg(0).putArg(identity).putArg(mtx).putArg(records).putArg(draw)
				.putArg(dummy).putArg(vol);
		CLKernel drawK = p.createCLKernel("drawPixelRecords").putArg(depthOut).putArg(imageOut).putArg(records).putArg(flags)
				.putArg(identity).putArg(W).putArg(H).putArg(draw).putArg(dummy).putArg(0);
		queue.putWriteBuffer(depth, false).putWriteBuffer(vol, false).putWriteBuffer(mtx, false).putWriteBuffer(identity, false)
				.putWriteBuffer(points, false).putWriteBuffer(draw, false)
				.put1DRangeKernel(select, 0, n / 2, 0).put1DRangeKernel(flatten, 0, 1, 0).put1DRangeKernel(drawK, 0, n, 0)
				.putReadBuffer(depthOut, false).putReadBuffer(imageOut, true);
		IntBuffer d = depthOut.getBuffer(), img = imageOut.getBuffer();
		// All three checked pixels are in row 1, at columns 7, 6 and 3.
		int behind = 1 * W + 7, emptied = 1 * W + 6, kept = 1 * W + 3;
		// The point's depth reads back as 15000 mm.
		assertEquals(15000, d.get(behind) & 0xFFFF, "the point behind is drawn");
		assertEquals(0xFF123456, img.get(behind));
		assertEquals(0, d.get(emptied), "seen inside the volume, nothing behind");
		assertEquals(0xFFFF0000, img.get(emptied));
		assertEquals(5000, d.get(kept) & 0xFFFF, "outside the volume, kept");
		assertEquals(0, img.get(kept));
	}
}
