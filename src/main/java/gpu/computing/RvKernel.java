package gpu.computing;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLPlatform;

import gpu.computing.RvGPUManager.RvBuffer;
import util.logging.Rvlog;

/**
 * A kernel of the compiled OpenCL program, with the arguments read from its source (names and
 * types), its limits on the device, and the calls that set its arguments and run it on the queue.
 */
public class RvKernel {

	/** OpenCL scalar types of kernel arguments and buffer elements, with their size in bytes. */
	public enum CLType {
		CL_CHAR("char", 1), CL_UCHAR("uchar", 1), CL_SHORT("short", 2), CL_USHORT("ushort", 2), CL_INT("int", 4),
		CL_UINT("uint", 4), CL_LONG("long", 8), CL_ULONG("ulong", 8), CL_FLOAT("float", 4), CL_DOUBLE("double", 8),
		/** A struct: its size is given by the buffer. */
		CL_STRUCT("struct", 0);

		private final String m_name;
		private final int m_bytes;

		CLType(String name, int bytes) {
			m_name = name;
			m_bytes = bytes;
		}

		public String getName() {
			return m_name;
		}

		public int getBytes() {
			return m_bytes;
		}

		/** The type of an OpenCL type name (vector sizes such as float4 and qualifiers aside). */
		public static CLType fromName(String typeName) {
			String base = typeName.replaceAll("[0-9]+$", "");
			for (CLType t : values())
				if (t != CL_STRUCT && t.m_name.equals(base))
					return t;
			switch (base) {
			case "unsigned char":
				return CL_UCHAR;
			case "unsigned int":
				return CL_UINT;
			default:
				return CL_STRUCT;
			}
		}
	}

	/** An argument as declared in the kernel's source. */
	public static class Arg {
		public final String name;
		public final CLType type;
		/** 2 for float2, 4 for int4... */
		public final int tuple;
		public final boolean bPointer;

		Arg(String name, CLType type, int tuple, boolean bPointer) {
			this.name = name;
			this.type = type;
			this.tuple = tuple;
			this.bPointer = bPointer;
		}

		@Override
		public String toString() {
			return type.getName() + (tuple > 1 ? tuple : "") + (bPointer ? "* " : " ") + name;
		}
	}

	private final CLCommandQueue m_queue;
	private CLKernel m_kernel;
	private String m_name = "";
	private final List<Arg> m_args = new ArrayList<>();
	private int m_preferredWorkGroupSizeMultiple = 1;

	public RvKernel(CLCommandQueue queue) {
		m_queue = queue;
	}

	public String getName() {
		return m_name;
	}

	/**
	 * Reads the arguments of the kernel from its source and takes its compiled kernel out of the
	 * map of kernels still to find.
	 * @param sArgs the text between the parentheses of the kernel's declaration
	 * @return false when the program holds no kernel of this name
	 */
	public boolean parseArgs(String sArgs, String sName, Map<String, CLKernel> kernelsToFind) {
		m_name = sName.trim();
		CLKernel kernel = kernelsToFind != null ? kernelsToFind.remove(m_name) : null;
		if (kernel == null)
			return false;
		m_kernel = kernel;
		m_args.clear();
		for (String decl : sArgs.split(",")) {
			String d = decl.trim();
			if (d.isEmpty())
				continue;
			boolean bPointer = d.contains("*");
			d = d.replace("*", " ").replaceAll("\\b(__)?(global|local|constant|private|const|restrict|volatile|read_only|write_only)\\b", " ")
					.replaceAll("\\s+", " ").trim();
			int sp = d.lastIndexOf(' ');
			if (sp < 0)
				continue;
			String argName = d.substring(sp + 1).replaceAll("\\[.*\\]", "");
			String typeName = d.substring(0, sp).trim();
			if (typeName.startsWith("struct "))
				typeName = typeName.substring(7);
			String digits = typeName.replaceAll("^[^0-9]*", "");
			int tuple = digits.isEmpty() ? 1 : Integer.parseInt(digits);
			m_args.add(new Arg(argName, CLType.fromName(typeName), tuple, bPointer));
		}
		if (m_args.size() != m_kernel.numArgs)
			Rvlog.logger.warn("Kernel " + m_name + ": " + m_args.size() + " arguments read in the source, " + m_kernel.numArgs + " compiled");
		return true;
	}

	/** Reads the work-group limits of the kernel on the device. */
	public void detLimits(CLDevice device) {
		if (m_kernel == null || device == null)
			return;
		m_preferredWorkGroupSizeMultiple = (int) Math.max(1, m_kernel.getPreferredWorkGroupSizeMultiple(device));
	}

	public int getPreferredWorkGroupSizeMultiple() {
		return m_preferredWorkGroupSizeMultiple;
	}

	/** A work-group information of the kernel on the device (CL_KERNEL_... flag), as raw bytes. */
	public ByteBuffer getWorkGroupInfo(CLDevice device, int flag, long paramValueByteLen) {
		ByteBuffer buf = ByteBuffer.allocateDirect((int) paramValueByteLen).order(ByteOrder.nativeOrder());
		int ret = CLPlatform.getLowLevelCLInterface().clGetKernelWorkGroupInfo(m_kernel.ID, device.ID, flag,
				paramValueByteLen, buf, null);
		if (ret != 0)
			Rvlog.logger.error("clGetKernelWorkGroupInfo(" + m_name + ", " + flag + ") failed: " + ret);
		return buf;
	}

	// ---- arguments: put in order from the first (after rewind), or set by index

	public RvKernel rewind() {
		m_kernel.rewind();
		return this;
	}

	public <T extends Buffer> RvKernel putArg(RvBuffer<T> buffer) {
		m_kernel.putArg(buffer.getCLBuffer());
		return this;
	}

	public RvKernel putArg(int value) {
		m_kernel.putArg(value);
		return this;
	}

	public RvKernel putArg(float value) {
		m_kernel.putArg(value);
		return this;
	}

	/** Puts a local-memory argument of this many bytes. */
	public RvKernel putNullArg(int size) {
		m_kernel.putNullArg(size);
		return this;
	}

	public <T extends Buffer> RvKernel setArg(int index, RvBuffer<T> buffer) {
		m_kernel.setArg(index, buffer.getCLBuffer());
		return this;
	}

	public RvKernel setArg(int index, int value) {
		m_kernel.setArg(index, value);
		return this;
	}

	public RvKernel setArg(int index, float value) {
		m_kernel.setArg(index, value);
		return this;
	}

	// ---- running

	/** Runs the kernel over the range and waits for it. A local size of 0 lets the driver choose. */
	public void runKernel(int offset, int globalWorkSize, int localWorkSize) {
		runKernel(offset, globalWorkSize, localWorkSize, true);
	}

	/** Runs the kernel over the range, waiting for it when bWait (else {@link #finish()} waits). */
	public void runKernel(int offset, int globalWorkSize, int localWorkSize, boolean bWait) {
		m_queue.put1DRangeKernel(m_kernel, offset, globalWorkSize, localWorkSize);
		if (bWait)
			m_queue.finish();
	}

	/** Waits for the kernels queued so far. */
	public void finish() {
		m_queue.finish();
	}

	public void release() {
		if (m_kernel != null && !m_kernel.isReleased())
			m_kernel.release();
	}

	@Override
	public String toString() {
		return m_name + m_args;
	}
}
