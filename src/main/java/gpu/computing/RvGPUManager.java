package gpu.computing;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;

import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLContext;
import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLException;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLMemory.Mem;
import com.jogamp.opencl.CLPlatform;
import com.jogamp.opencl.CLProgram;
import com.jogamp.opencl.JoclVersion;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.util.Pair;

import javax.swing.JOptionPane;

import org.jogamp.vecmath.Tuple3f;

import resource.ResourceManager;
import resource.ResourceString;
import resource.StreamResource;
import resource.StringDescriptor;

import rv3D.Nullable;

import tuples.Matrices;

import util.RvDebug;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.RvUtilImage;
import util.io.RvUtilCommandLine;
import util.logging.Rvlog;
import util.orga.Feature;

import lorranix.RegionContainer;
import lorranix.RvGPUManListener;

/**
 * RvGPUManager <pre>
 *  Main GPU computing manager class.
 * 
 * @module GPU
 * </pre>
 */
public class RvGPUManager
{

	/**
	 * UNACTIVATED holds until activate() runs. NOCL means the feature is off, native libraries are
	 * missing, or initialization threw. NODEVICE means no device could be selected. READY means a
	 * device and queue exist.
	 */
	public static enum OCL_STATUS
	{
		UNACTIVATED,
		NOCL,
		NODEVICE,
		READY
	}

	public static final Mem WRITE_ONLY = Mem.WRITE_ONLY;
	public static final Mem READ_ONLY = Mem.READ_ONLY;
	public static final Mem READ_WRITE = Mem.READ_WRITE;
	public static final String QUADRO_PROFILE_NAME = "Workstation App - Dynamic Streaming";
	public static final Path OUTDIR = Paths.get("C:\\tmp\\DEMOL");

	/** Maximum work group size of the selected device. */
	private int m_maxWorkGroupSize = 0;

	private CLPlatform m_platform;
	private CLContext m_context;
	private CLDevice m_device;
	private CLCommandQueue m_queue;
	private ArrayList<CLDevice> m_allDevices;

	public List<CLDevice> getAllDevices()
	{
		// The live list, which is null before activation and after release().
		return m_allDevices;
	}

	/** Bytes allocated by the created RvBuffers. */
	private long m_iAllocatedBytes = 0;

	public long getAllocatedBytes()
	{
		return m_iAllocatedBytes;
	}

	private String m_strDefaultFlags = "-cl-mad-enable";
	private List<String> m_vHeaderList;
	private List<Pair<String, String>> m_vSources;
	private List<Pair<String, String>> m_vDefines;
	private CLProgram m_program;
	private List<RvKernel> m_infoKernels;
	private Map<String, CLKernel> m_kernelsToFind;

	private String m_programName = "";

	private OCL_STATUS m_status = OCL_STATUS.UNACTIVATED;

	public OCL_STATUS getStatus()
	{
		return m_status;
	}

	public CLPlatform getPlatform()
	{
		return m_platform;
	}

	public CLContext getContext()
	{
		return m_context;
	}

	public CLDevice getDevice()
	{
		return m_device;
	}

	public CLCommandQueue getCommandQueue()
	{
		return m_queue;
	}

	public List<Pair<String, String>> getCode()
	{
		return m_vSources;
	}

	public final List<RvKernel> getKernels()
	{
		return m_infoKernels;
	}

	public CLProgram getProgram()
	{
		return m_program;
	}

	/**
	 * Returns the selected GPU device's max work group size.
	 */
	public int getMaxWorkGroupSize()
	{
		return m_maxWorkGroupSize;
	}

	public boolean isReady()
	{
		if (m_status == OCL_STATUS.READY)
			return true;
		else
			return false;
	}

	private AtomicBoolean m_bGPUBusy = new AtomicBoolean(false);

	/**
	 *     struct STPointRecord
	{
		float3 position;
		// pack in cell index, since its already calculated, might as well
		// sort elsewhere so we dont move physics data around.
		uint cellIndex;
	};
	 */
	public static final int STPOINTRECORD = 20;			// 5*4 bytes

	/**
	 * 	struct STPixelRecord
	{
		uint color;			// use packed int channels
		float3 vGradient;
		float fTransparency;
		float fSize;
		float fLineWidth;
	}
	 */
	public static final int STPIXELRECORD = 28;			// 1 + 3 + 1+1+1=7 * 4 bytes

	public static boolean isRecompileForced()
	{
		return false;
	}

	private static boolean DO_BLINK_DEMOPATCHES = true;

	public static boolean isBlinkDemoPatches()
	{
		return DO_BLINK_DEMOPATCHES;
	}

	public static void setBlinkDemoPatches(boolean val)
	{
		DO_BLINK_DEMOPATCHES = val;
	}

	public static void toggleBlinkDemoPatches()
	{
		DO_BLINK_DEMOPATCHES = !DO_BLINK_DEMOPATCHES;
	}

	public static String m_args = "";

	public static float getClashAmplitude()
	{
		// Always returns 1.
		float sign = 1;
		return sign * 1;
	}

	public static float getDemoAmplitude()
	{
		// Returns a constant 1 while blinking is off.
		if (!isBlinkDemoPatches()) {
			return 1.0f;
		}

		long time = System.currentTimeMillis();
		float amp = 0.8f;
		// 0.8 + 0.8·cos(2t), with t in seconds, ranges from 0 to 1.6 with a period of π seconds.
		// The clamp holds it at 1 for about 42% of each cycle.
		float val = (amp + amp * (float) Math.cos(time / 1000.0 * 2.0));
		val = RvUtil.clamp(val, 0, 1); //cos range is [-1,1]
		return val;
	}

	// Static instance.
	private static RvGPUManager s_instance = new RvGPUManager();

	/**
	 * Returns the shared instance, activating OpenCL on first use.
	 */
	public static RvGPUManager getInstance()
	{
		// Activation is tried on the first call only. The instance is returned even when not
		// ready, so callers check isReady().
		if (s_instance.getStatus() == OCL_STATUS.UNACTIVATED) {
			if (!s_instance.activate()) {
				Rvlog.logger.error("Failed to activate GPUManager!");
			}
		}
		return s_instance;
	}

	public void printAll()
	{
		Rvlog.logger.info("---------------------------------");
		printAllPlatforms(true);
	}

	/**
	 * Initialize the OpenCL environment and select the best device.
	 * 
	 * @return Returns true at the ready state.
	 */
	public boolean activate()
	{
		if (activate(null, CLDevice.Type.GPU) == OCL_STATUS.READY) {
			return true;
		}
		return false;
	}

	public OCL_STATUS activate(String strFilter, CLDevice.Type type)
	{
		// Runs only from UNACTIVATED. After a failure the status stays NOCL or NODEVICE, so
		// getInstance does not retry until release() resets it.
		if (m_status == OCL_STATUS.UNACTIVATED) {

			if (!Feature.OCL.isAvailable()) {
				Rvlog.logger.info("GPUManager skipping OCL initialization...");
				m_status = OCL_STATUS.NOCL;
			} else {
				// Clears leftover code, program, context and device list before initializing.
				release();
				m_status = init(strFilter, type);
			}
		}
		return m_status;
	}

	private OCL_STATUS init(String strFilter, CLDevice.Type type)
	{
		if (!CLPlatform.isAvailable()) {
			Rvlog.logger.error("OpenCL is not available on this machine. Not all native libraries could be loaded (CL and CL/JNI).");
			return OCL_STATUS.NOCL;
		}

		try {
			CLPlatform.initialize();

			if (RvDebug.isDevelopmentEnvironment()) {
				printAll();
			}

			if (createAllDevices().isEmpty()) {
				return OCL_STATUS.NODEVICE;
			}
			//----------------------------------------
			// First try to use saved device
			//----------------------------------------
			if (useSavedDevice()) {
				return OCL_STATUS.READY;
			}

		} catch (OutOfMemoryError | InternalError ex) {
			// Fatal JVM errors are passed on. Any other throwable leaves the manager in NOCL.
			throw ex;
		} catch (Throwable ex) {
			Rvlog.logger.error(ex.getMessage());
			return OCL_STATUS.NOCL;
		}

		//----------------------------------------
		// Otherwise find then use the best device that matches the provided filters
		//----------------------------------------
		return useMaxFlopsDevice(strFilter, type);
	}

	/**
	 * Choose the device that was already saved under config.
	 */
	private boolean useSavedDevice()
	{
		// See if the device is saved.
		String savedName = RvConfiguration.getUSEROCLDEVICE();
		if (!RvUtil.isNullOrEmpty(savedName)) {
			Rvlog.logger.info("Found saved OpenCL device: " + savedName);
		}
		// A null name matches every device. Without a saved name this still selects the fastest
		// GPU, else accelerator, else CPU. A saved name is matched as a case-insensitive
		// substring.
		return findThenUseBestDevice(savedName);
	}

	/**
	 * Find and choose device automatically based on filters and best FLOPS.
	 * 
	 * @param strFilter - Name or NULL to ignore.
	 * @param type - Type or NULL to ignore.
	 */
	private OCL_STATUS useMaxFlopsDevice(String strFilter, CLDevice.Type type)
	{
		//-----------------------------------
		// Find suitable devices matching the filters
		//-----------------------------------
		try {
			Rvlog.logger.info("Searching for best OpenCL device named '" + strFilter + "' of type " + type + " ...");
			if (findThenUseBestDevice(strFilter, type)) {
				return OCL_STATUS.READY;
			}
		} catch (Exception ex) {
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
		}

		//------------------------------------
		// If filters were provided, retry ignoring them.
		//------------------------------------
		if (strFilter != null || type != null) {
			Rvlog.logger.error("No OpenCL devices found matching name '" + strFilter + "' and type " + type + "."
					+ " Getting best device ignoring filters...");
			// This retry passes both filters as null, so the recursion goes at most one level
			// deep. A null type arrives as a one-element varargs array holding null, which matches
			// any type.
			if (useMaxFlopsDevice(null, null) == OCL_STATUS.READY) {
				return OCL_STATUS.READY;
			}
		}
		Rvlog.logger.error("No OpenCL devices found!");
		return (OCL_STATUS.NODEVICE);
	}

	/**
	 * Calls findDevices for each type in the given order. As soon as a device of a given type is found, the one with max FLOPS is selected.
	 * A null type matches any type.
	 * 
	 * @param strFilter - Name filter, or NULL to match any.
	 * @param types - Types to check for, in order.
	 * @return True if a device was found and selected.
	 */
	private boolean findThenUseBestDevice(String strFilter, CLDevice.Type... types)
	{
		for (CLDevice.Type type : types) {
			List<CLDevice> allDevices = findDevices(strFilter, type);
			CLDevice device = findMaxFlopsDevice(allDevices);
			if (device != null) {
				return selectDevice(device);
			}
		}
		return false;
	}

	private boolean findThenUseBestDevice(String strFilter)
	{
		// Query order: GPU, then accelerator, then CPU.
		CLDevice.Type[] types = { CLDevice.Type.GPU, CLDevice.Type.ACCELERATOR, CLDevice.Type.CPU };

		return findThenUseBestDevice(strFilter, types);
	}

	/**
	 * Fill the list of all OpenCL devices discovered.
	 */
	private List<CLDevice> createAllDevices()
	{
		// The list is built once per activation. release() sets it back to null.
		if (m_allDevices != null) {
			Rvlog.logger.error("createAllDevices duplicated!");
			return m_allDevices;
		}

		/*
		 * Get all devices across all compute platforms.
		 */
		m_allDevices = new ArrayList<>();
		CLPlatform[] platforms;
		try {
			platforms = CLPlatform.listCLPlatforms();
		} catch (Exception ex) {
			Rvlog.logger.error("createAllDevices listCLPlatforms failed with " + ex.getMessage()
					+ ". Is OCL installed on at least 1 device?");
			m_status = OCL_STATUS.NOCL;
			return m_allDevices;
		}

		for (int i = 0; i < platforms.length; i++) {

			/*
			 * For each platform we create a context that will hold the OpenCL state. Our code later queries all devices for all platforms.
			 */
			CLContext context;
			try {
				// One context per platform, holding all of its devices. selectDevice later uses
				// the chosen device's context rather than creating a new one.
				context = CLContext.create(platforms[i]);
			} catch (Exception e) {
				Rvlog.logger.error("Could not create a context for platform: " + platforms[i]);
				// A failing platform is skipped, so the list may be partial.
				continue;
			}

			CLDevice[] devices;
			try {
				devices = context.getDevices();
			} catch (Exception e) {
				Rvlog.logger.error("Error getting devices for platform: " + platforms[i]);
				Rvlog.logger.debug(Rvlog.toString(e));
				context.release();
				// Skip this broken platform.
				continue;
			}
			for (int j = 0; j < devices.length; j++) {
				m_allDevices.add(devices[j]);
			}
		}
		if (m_allDevices.isEmpty()) {
			m_status = OCL_STATUS.NODEVICE;
		}
		return m_allDevices;
	}

	/**
	 * Finds devices matching the required filters from all platforms and devices on this machine.
	 * 
	 * @param strFilter - Value NULL is ignored in order to match any.
	 * @param type - Value NULL is ignored in order to match any.
	 * @return Empty non-null list when no devices were found.
	 */
	private List<CLDevice> findDevices(String strFilter, CLDevice.Type type)
	{
		List<CLDevice> devices = new ArrayList<CLDevice>();
		// Returns an empty list before createAllDevices has run.
		if (m_allDevices == null) {
			return devices;
		}
		for (int j = 0; j < m_allDevices.size(); j++) {
			if (strFilter == null || m_allDevices.get(j).getName().toUpperCase().contains(strFilter.toUpperCase())) {
				if (type == null || type.equals(m_allDevices.get(j).getType())) {
					devices.add(m_allDevices.get(j));
				}
			}
		}
		return devices;
	}

	/**
	 * Choose best GPU device based on Flops
	 * 
	 * @param devices - List of devices to choose among. Returns NULL if devices is NULL.
	 * @return Will be NULL if the list is empty.
	 */
	static CLDevice findMaxFlopsDevice(List<CLDevice> devices)
	{
		if (devices == null) {
			return null;
		}
		CLDevice maxFLOPSDevice = null;
		int maxflops = -1;

		for (int i = 0; i < devices.size(); i++) {
			CLDevice device = devices.get(i);

			// The score is 192 × compute units × clock in MHz. The constant is the same for every
			// device, so only units × clock decides the ranking. For example, 20 units at 1500 MHz
			// score 5,760,000.
			int maxComputeUnits = device.getMaxComputeUnits();
			int ncores = 192 * maxComputeUnits;
			int maxClockFrequency = device.getMaxClockFrequency();
			int flops = ncores * maxClockFrequency;

			// The strict comparison keeps the first of equally scored devices. Starting at -1 lets
			// a device scoring 0 still be chosen. An empty list returns null.
			if (flops > maxflops) {
				// Max performance device for now, will keep searching and will then switch to other devices found if they are faster.
				maxflops = flops;
				maxFLOPSDevice = device;
			}
		}

		return maxFLOPSDevice;
	}

	/**
	 * Select an OpenCL device.
	 *
	 * @param device OpenCL device.
	 * @return Returns true on success.
	 */
	public boolean selectDevice(CLDevice device)
	{
		if (device == null) {
			Rvlog.logger.error("RvGPUManager:: couldn't select any compatible GPU device.");
			return false;
		}
		// Set first so that every failure path below leaves the manager not ready.
		m_status = OCL_STATUS.NODEVICE;
		try {
			if (m_device != null) {
				// Releases the old program, the queue and every buffer of the current context.
				// Existing RvBuffers become unusable.
				releaseDevice();
			}

			Rvlog.logger.info("Selecting OpenCL device:");
			m_platform = device.getPlatform();
			printPlatform(m_platform);

			//-----------------------------------------------------
			// Use the device's context, then create the command queue.
			//-----------------------------------------------------
			m_context = device.getContext();
			if (m_context == null) {
				Rvlog.logger.error("Couldn't get device's GPU context.");
				releaseDevice();
				return false;
			}

			// Save device now to be able to release all below.
			m_device = device;
			printDevice(m_device);

			m_maxWorkGroupSize = device.getMaxWorkGroupSize();

			// Create the shared queue of commands for the selected device.
			m_queue = m_device.createCommandQueue();
		} catch (Exception ex) {
			Rvlog.logger.error("selectDevice failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			return false;
		}

		if (m_queue == null) {
			Rvlog.logger.error("selectDevice couldn't create command queue for device.");
			releaseDevice();
			return false;
		}

		// READY is set before listeners run, so they can already use the new device.
		m_status = OCL_STATUS.READY;
		onNewDeviceSelected();
		return true;
	}

	/**
	 * Callback.
	 */
	private void onNewDeviceSelected()
	{
		Rvlog.logger.info("Successfully selected OpenCL device: " + m_device.getName());
		// The stored name becomes the substring filter of useSavedDevice on the next start.
		RvConfiguration.setUSEROCLDEVICE(m_device.getName());

		RvAppState appState = RvAppState.getCurrent();
		if (appState != null && appState.getGPUManListeners() != null) {
			for (RvGPUManListener listener : appState.getGPUManListeners()) {
				listener.onNewDeviceSelected();
			}
		}
	}

	/**
	 * Release the OCL context together with its device and program.
	 */
	private void releaseContext()
	{
		releaseDevice();
		releaseProgram();

		if (m_context != null) {
			// Devices of the released context are dropped, since they refer to it. Devices of
			// other platforms stay selectable.
			ArrayList<CLDevice> remainingDevices = new ArrayList<CLDevice>();
			for (CLDevice device : m_allDevices) {
				if (device.getContext() != this.m_context) {
					// Keep devices of other contexts.
					remainingDevices.add(device);
				}
			}
			m_allDevices = remainingDevices;
			m_context.release();
			m_context = null;
		}
		m_platform = null;
	}

	private void releaseDevice()
	{
		// m_context is still set here, so releaseBuffers can list its memory objects.
		releaseProgram();
		releaseQueue();
		releaseBuffers();
		m_device = null;
		m_maxWorkGroupSize = 0;
	}

	/**
	 * Release all buffers.
	 */
	public void releaseBuffers()
	{
		if (m_context == null) {
			return;
		}
		List<CLMemory<? extends Buffer>> list = m_context.getMemoryObjects();
		if (RvDebug.isDevelopmentEnvironment() && !list.isEmpty()) {
			Rvlog.logger.warn(String.format("WARNING: %d buffers are beeing freed.", list.size()));
		}

		for (CLMemory<? extends Buffer> buff : list) {
			// The counter is lowered before each release. getAllocatedBytes() returns to 0 only if
			// every buffer in the context came from the create*Buffer methods.
			freeBytes(buff.getCLSize());
			buff.release();
		}

		if (m_iAllocatedBytes != 0) {
			Rvlog.logger.error("Did not free all buffers properly? " + m_iAllocatedBytes);
		}
	}

	private void releaseQueue()
	{
		if (m_queue != null) {
			m_queue.release();
			m_queue = null;
		}
	}

	/**
	 * Clears the source files, header dirs and defines.
	 * 
	 * @see #appendSourceCode(String)
	 * @see #includeHeaderDir(String)
	 * @see #addDefine(String, String)
	 */
	public void releaseCode()
	{
		m_vSources = new ArrayList<Pair<String, String>>();
		m_vHeaderList = new ArrayList<String>();
		m_vDefines = new ArrayList<Pair<String, String>>();
	}

	public void releaseProgram()
	{
		m_programName = "";
		releaseKernels();
		if (m_program != null) {
			m_program.release();
			m_program = null;
		}
	}

	/**
	 * Release each kernel in m_infoKernels and m_kernelsToFind.
	 * 
	 * @see RvKernel#release()
	 */
	private void releaseKernels()
	{
		if (m_infoKernels == null) {
			m_infoKernels = new ArrayList<RvKernel>();
		}
		// Walking backwards keeps indices valid while removing. Null entries are left in place.
		for (int i = m_infoKernels.size() - 1; i >= 0; i--) {
			if (m_infoKernels.get(i) != null) {
				m_infoKernels.get(i).release();
				m_infoKernels.remove(i);
			}
		}

		// Kernels that parsing never matched are released as well.
		if (m_kernelsToFind != null) {
			Iterator<Map.Entry<String, CLKernel>> it = m_kernelsToFind.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, CLKernel> pair = it.next();
				pair.getValue().release();
			}
		}
		m_kernelsToFind = new HashMap<String, CLKernel>();
	}

	/*
	 * Static helpers.
	 */
	/**
	 * Just prints the comma-separated attributes for each platform.
	 * 
	 * @param bDevices - Set to true to list all devices for all platforms.
	 */
	public static void printAllPlatforms(boolean bDevices)
	{
		CLPlatform[] platforms;
		try {
			platforms = CLPlatform.listCLPlatforms();
		} catch (Exception ex) {
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
			return;
		}
		for (int i = 0; i < platforms.length; i++) {
			Rvlog.logger.info("Platform[" + i + "]:");
			printPlatform(platforms[i]);

			if (bDevices) {
				printAllDevices(platforms[i]);
			}
		}
	}

	/**
	 * Just prints the comma-separated attributes for each device for the given platform.
	 */
	public static void printAllDevices(CLPlatform platform)
	{
		if (platform == null) {
			return;
		}
		CLDevice[] devices;
		try {
			devices = platform.listCLDevices();
		} catch (Exception ex) {
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
			return;
		}
		for (int i = 0; i < devices.length; i++) {
			Rvlog.logger.info("  Device[" + i + "]:");
			printDevice(devices[i]);
		}
	}

	private static void printPlatform(CLPlatform platform)
	{
		if (platform == null) {
			return;
		}
		Rvlog.logger.info("  Platform: " + platform.getName() + " by " + platform.getVendor() + ", Version: "
				+ platform.getVersion() + ", Jocl version: " + JoclVersion.getInstance().getSpecificationVersion());
	}

	private static void printDevice(CLDevice device)
	{
		if (device == null) {
			return;
		}
		int maxWorkGroupSize = device.getMaxWorkGroupSize();
		long iMaxMemAllocSize = device.getMaxMemAllocSize();
		// Three dimensions are read. OpenCL requires at least three for non-custom devices.
		int[] sizes = device.getMaxWorkItemSizes();

		StringBuilder str = new StringBuilder();
		str.append(String.format("\n    '%s' device '%s', Driver v%s", device.getType(), device.getName(),
				device.getDriverVersion()));
		str.append(String.format("\n    Global Memory: %.1fGB, MaxClockFrequency: %dMHz, Max Compute Units: %d",
				getGBofRAM(device), getMaxClockFrequency(device), getMaxComputeUnits(device)));
		str.append(
				String.format(
						"\n    getMaxMemAllocSize: %dMB, GlobalMemCacheSize: %dKB, getLocalMemSize: %dKB, MaxConstantBufferSize: %dKB",
						iMaxMemAllocSize / 1024 / 1024, device.getGlobalMemCacheSize() / 1024,
						device.getLocalMemSize() / 1024, device.getMaxConstantBufferSize() / 1024));

		// See also CLkernelArg and CL_KERNEL_ARG_TYPE
		str.append(String.format(
				"\n    isLittleEndian=%b, MaxWorkItemSizes: [%d,%d,%d], MaxParameterSize: %d, MaxWorkGroupSize: %d",
				device.isLittleEndian(), sizes[0], sizes[1], sizes[2], device.getMaxParameterSize(), maxWorkGroupSize));

		Rvlog.logger.info(str);
	}

	public float getGBofRAM()
	{
		return getGBofRAM(getDevice());
	}

	public static float getGBofRAM(CLDevice device)
	{
		// Example: 8,589,934,592 bytes give 8.0. No device gives 0.
		return (device == null) ? 0 : (((float) device.getGlobalMemSize()) / 1024 / 1024 / 1024);
	}

	public long getMaxComputeUnits()
	{
		return getMaxComputeUnits(getDevice());
	}

	public static long getMaxComputeUnits(CLDevice device)
	{
		return (device == null) ? 0 : device.getMaxComputeUnits();
	}

	public long getMaxClockFrequency()
	{
		return getMaxClockFrequency(getDevice());
	}

	public static long getMaxClockFrequency(CLDevice device)
	{
		return (device == null) ? 0 : device.getMaxClockFrequency();
	}

	public <T extends Buffer> RvBuffer<T> releaseBuffer(@Nullable RvBuffer<T> rvb)
	{
		if (rvb != null) {
			// An already released buffer is not counted again, so a second call does not lower the
			// byte count twice.
			if (!rvb.isReleased()) {
				freeBytes(rvb.getSize());
				rvb.release();
			}
			rvb = null;
		}
		// Returns null for any input. Assign it back, as in buf = releaseBuffer(buf), to drop the
		// reference.
		return rvb;
	}

	public void release()
	{
		// Order: code lists, then program and kernels, then context with device, queue and
		// buffers. UNACTIVATED lets getInstance activate again.
		releaseCode();
		releaseProgram();
		releaseContext();
		if (m_allDevices != null) {
			for (CLDevice device : m_allDevices) {
				if (!device.getContext().isReleased()) {
					device.getContext().release();
				}
			}
		}
		m_allDevices = null;
		m_status = OCL_STATUS.UNACTIVATED;
	}

	public ByteBuffer getWorkGroupInfo(RvKernel kernel, int flag, long paramValueByteLen)
	{
		// flag is e.g. CL_KERNEL_WORK_GROUP_SIZE or CL_KERNEL_PREFERRED_WORK_GROUP_SIZE_MULTIPLE.
		return kernel.getWorkGroupInfo(m_device, flag, paramValueByteLen);
	}

	/**
	 * @param localSize - May be zero, then 0 is returned.
	 * @param globalSize
	 * @return globalSize rounded up to a multiple of localSize.
	 */
	public static int roundUp(int localSize, int globalSize)
	{
		// Example: localSize 64 and globalSize 1000 give r = 40 and a result of 1024.
		if (localSize == 0) {
			return 0;
		}
		// Round Up Global Size to a multiple of the local size
		int r = globalSize % localSize;
		if (r == 0) {
			return (globalSize);
		} else {
			return (globalSize + localSize - r);
		}
	}

	@Deprecated
	public int correctGlobalSize(int iMultiple, int iGlobalSize)
	{
		return roundUp(iMultiple, iGlobalSize);
	}

	public int correctGlobalSize(RvKernel kernel, int iGlobalSize)
	{
		// Returns 0 when no device is ready or the kernel is null.
		if (getStatus() != OCL_STATUS.READY || kernel == null) {
			return 0;
		}
		// Example: max group 256 and global 1000 give 1024. With global 100 and a preferred
		// multiple of 32, groupSize becomes 128 and so does the result. A preferred multiple of 0
		// gives 0.
		int groupSize = m_maxWorkGroupSize;
		if (groupSize > iGlobalSize) {
			// For small work sizes use the kernel's preferred multiple.
			groupSize = roundUp(kernel.getPreferredWorkGroupSizeMultiple(), iGlobalSize);
		}
		int iResGlobal = roundUp(groupSize, iGlobalSize);
		return iResGlobal;
	}

	//----------------------------------------------------
	//CODE (Source files)
	//----------------------------------------------------

	/**
	 * Compile a predefined set of source files.
	 * 
	 * @param sProgram Name of program to build.
	 * 
	 * @return program object
	 */
	public CLProgram compileProgram(String sProgram)
	{
		if (getStatus() != OCL_STATUS.READY) {
			return null;
		}

		// Already compiled.
		if (!sProgram.isEmpty() && m_programName.equals(sProgram))
		{
			return m_program;
		}

		//---------------------------------------
		// Start compiling
		//---------------------------------------
		if (!sProgram.isEmpty()) {
			if (m_program != null) {
				releaseCode();
			}
		} else {
			Rvlog.logger.debug("Will attempt to compile the manually provided source files.");
		}
		// Always define NULL as 0.
		addDefine("NULL", "0");
		switch (sProgram) {
		case "":
			// Manually appended sources only.
			break;
		case "ClashDemo":
			// Files are joined in the order appended, so GPU_Util.cl comes before the code that
			// follows it.
			appendSourceCode("GPU_Util.cl");
			appendSourceCode("GPU_DistanceTo.cl");
			appendSourceCode("GPU_Demolition.cl");
			appendSourceCode("GPU_Collision.cl");
			break;
		case "EliminatePoints":
			appendSourceCode("GPU_Util.cl");
			appendSourceCode("GPU_KERNEL_EliminePointsRasants.cl");
			break;
		default:
			Rvlog.logger.error(
					String.format("getProgram(): Unknown pre-defined program name: %s. Aborting compile.", sProgram));
			return null;
		}
		// Compile the source files previously added.
		m_program = compileCode(sProgram);

		return m_program;
	}

	/**
	 * 
	 * @param fileName - File should be located under the gpu.demolition package.
	 */
	private static String readSourceCode(String fileName)
	{
		String strCode = null;
		InputStream is = null;
		try {
			// Loaded as an application resource under gpu/demolition. Returns null on IOException.
			StringDescriptor desc = StringDescriptor.create(StreamResource.Source.APP_PACKAGE, Paths.get("gpu", "demolition", fileName));
			ResourceString sourceRes = ResourceManager.DEFAULT.getString(desc);
			strCode = sourceRes.loadNow();
		} catch (IOException ex) {
			Rvlog.logger.error(String.format("Couldn't read source code file: %s", fileName));
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
		}
		return strCode;
	}

	private static String readSourceCode(Path pathFile)
	{
		String strCode = null;
		InputStream is = null;
		try {
			StringDescriptor desc = StringDescriptor.create(StreamResource.Source.GENERIC, pathFile);
			ResourceString sourceRes = ResourceManager.DEFAULT.getString(desc);
			strCode = sourceRes.loadNow();
		} catch (IOException ex) {
			Rvlog.logger.error(String.format("Couldn't read source code file: %s", pathFile));
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
		}
		return strCode;
	}

	/**
	 * Before calling compileCode(), include either a header file or a directory in the search path.
	 */
	@SuppressWarnings("unused")
	public void includeHeaderDir(String fileName)
	{
		m_vHeaderList.add(fileName);
	}

	@SuppressWarnings("unused")
	public void addDefine(String sKey)
	{
		addDefine(sKey, null);
	}

	/**
	 * 
	 * @param sKey
	 * @param sValue If null will be translated to just #define sKey.
	 */
	public void addDefine(String sKey, String sValue)
	{
		// A repeated key is logged and ignored, so the first value wins.
		for (Pair<String, String> def : m_vDefines) {
			if (def.getKey().equals(sKey)) {
				Rvlog.logger.error("Redundant #define '%s' '%s'.", def.getKey(), def.getValue());
				return;
			}
		}
		m_vDefines.add(new Pair<String, String>(sKey, sValue));
	}

	/**
	 * Before adding a new set of source files, call releaseCode().
	 * 
	 * @see #releaseCode()
	 */
	public boolean appendSourceCode(String fileName)
	{
		String strAppendCode = readSourceCode(fileName);
		return checkDuplicate(strAppendCode, fileName);
	}

	/**
	 * Before adding a new set of source files, call releaseCode().
	 * 
	 * @see #releaseCode()
	 */
	public boolean appendSourceCode(Path pathFileAbsolute)
	{
		String strAppendCode = readSourceCode(pathFileAbsolute);
		// Only the file name is the key, so two paths ending in the same name count as one file.
		final String fileName = pathFileAbsolute.getFileName().toString();
		return checkDuplicate(strAppendCode, fileName);
	}

	private boolean checkDuplicate(String strAppendCode, final String fileName)
	{
		// An already included file is not added again and still returns true. The result is false
		// only when the file could not be read.
		for (Pair<String, String> source : m_vSources) {
			if (source.getKey().equals(fileName)) {
				Rvlog.logger.error("File '%s' has been included already!", fileName);
				return true;
			}
		}
		if (strAppendCode != null) {
			m_vSources.add(new Pair<String, String>(fileName, strAppendCode));
			return true;
		}
		Rvlog.logger.error("Source file '" + fileName + "' was not found!");
		return false;
	}

	/**
	 * Compiles the source files added by appendSourceCode, then clears them.
	 * 
	 * @param sProgramName - The program name, mostly for debugging purposes.
	 */
	public CLProgram compileCode(String sProgramName)
	{
		// Release old Program, then compile.
		releaseProgram();
		if (m_vSources != null) {
			// build the program from every set of source files.
			StringBuilder strBuild = new StringBuilder(50);
			// '-cl-mad-enable' lets the compiler fuse a * b + c at reduced accuracy.
			strBuild.append(m_strDefaultFlags);

			//---------------------------------------
			// Auxiliary includes and definitions
			//---------------------------------------
			for (int i = 0; i < m_vDefines.size(); i++) {
				String key = m_vDefines.get(i).getKey();
				String value = m_vDefines.get(i).getValue();
				if (key == null) {
					Rvlog.logger.error("Null key in #define, index %d", i);
					continue;
				}
				if (value != null) {
					// Each define becomes a -D build option. A null value gives a bare name.
					strBuild.append(" " + CLProgram.define(key, value));
				} else {
					strBuild.append(" " + CLProgram.define(key));
				}
			}
			for (int i = 0; i < m_vHeaderList.size(); i++) {
				// Each entry becomes ' -I <entry>' in the build options.
				strBuild.append(" -I " + m_vHeaderList.get(i));
			}

			//-------------------------------------------
			// Strip comments and undefined #ifdef sections in Java.
			//-------------------------------------------
			removeComments();

			try {
				// create program from sources, followed by kernel creation.
				Rvlog.logger.debug("Compiling: " + strBuild);
				// Sources are joined in m_vSources order, after comment removal, into one program
				// text.
				StringBuilder strSource = new StringBuilder(1500);
				for (Pair<String, String> source : m_vSources) {
					strSource.append(source.getValue());
				}
				// If createProgram or build throws, m_program stays null, because releaseProgram
				// cleared it first.
				CLProgram program = m_context.createProgram(strSource.toString());
				try {
					m_program = program.build(strBuild.toString());
				} catch (Exception eBuild) {
					program.release();
					throw eBuild;
				}

				// Break into kernels.
				createAllKernels();

			} catch (Exception e2) {
				Rvlog.logger.error("Compile failed. " + e2.getMessage() + "\r\n" + e2.getStackTrace());
			}
		} else {
			Rvlog.logger.error("Nothing to compile! Call appendSourceCode at least once.");
		}
		// Sources, headers and defines are cleared whether or not the build worked. Each compile
		// needs them added again.
		releaseCode();
		if (m_program != null) {
			m_programName = sProgramName;

			detPreferredWorkGroupSizeMultiple();
		}
		return m_program;
	}

	/*
	 * Determine each kernel's limits on the selected device. Needs to be called after every compile.
	 */
	private void detPreferredWorkGroupSizeMultiple()
	{
		for (int i = 0; i < m_infoKernels.size(); i++) {
			m_infoKernels.get(i).detLimits(m_device);
		}
	}

	/**
	 * Creates the kernels of the compiled program and parses their arguments from the sources.
	 */
	private List<RvKernel> createAllKernels()
	{
		releaseKernels();
		// createCLKernels yields one kernel per kernel function, keyed by name. scanKernels then
		// matches those names against the parsed sources.
		m_kernelsToFind = m_program.createCLKernels();

		scanKernels();
		return m_infoKernels;
	}

	/**
	 * Find all kernels functions in included header files.<br>
	 * 
	 * @return 0 if all kernels were found, 1 if not all functions were found.
	 */
	private int scanKernels()
	{
		int f = 0;
		// The size is read again on every pass because parseCode can append files named in
		// #include. The loop also stops early once m_kernelsToFind is empty.
		while ((m_kernelsToFind.size() > 0) && (f < m_vSources.size())) {
			// Find all kernel endpoints in the code.
			parseCode(m_vSources.get(f).getKey(), m_vSources.get(f).getValue());
			++f;
		}

		// Returns 1 when kernels created by the build are still unmatched after every source has
		// been parsed.
		if (m_kernelsToFind.size() > 0) {
			Rvlog.logger.error("Error: %d kernels were not found by parser:", m_kernelsToFind.size());
			return 1;
		}
		for (int i = 0; i < m_infoKernels.size(); i++) {
			Rvlog.logger.debug("Kernel[" + i + "]: " + m_infoKernels.get(i).toString());
		}
		Rvlog.logger.debug("---------------------------------");
		return 0;
	}

	/**
	 * Calls removeComments(Pair(filename, sOutput)) per source file in m_vSources.
	 * Does any of the following:
	 *      does not store single-line or mutiline comments.
	 *      does not store #ifdef sections whose word has not been defined.
	 *      
	 * m_vDefines must be filled in.
	 */
	private void removeComments()
	{
		if (m_vSources.isEmpty()) {
			return;
		}
		for (int f = 0; f < m_vSources.size(); f++) {
			m_vSources.set(f, removeComments(m_vSources.get(f)));
		}
	}

	/**
	 * Calls removeComments(String sInput).
	 */
	private Pair<String, String> removeComments(Pair<String, String> hFile)
	{
		return new Pair<String, String>(hFile.getKey(), removeComments(hFile.getValue()));
	}

	/**
	 * Does any of the following:
	 *      does not store single-line or mutiline comments.
	 *      does not store #ifdef sections whose word has not been defined.
	 * m_vDefines must be filled in.
	 */
	private String removeComments(String sInput)
	{
		// Works on one file at a time, so a comment or #ifdef section must close in the file it
		// opens in. Only #ifdef and #endif are recognized; other directives such as #ifndef or
		// #else are copied as plain text.
		StringBuilder sOutput = new StringBuilder(sInput.length());
		// iDepth counts #ifdef lines met inside a dropped section, so only the #endif matching the
		// outer #ifdef resumes copying. bStarting means the previous character was a slash;
		// bEnding means the previous one was an asterisk inside a block comment.
		int iComment = 0;			//0 = nothing, 1 = single-line, 2 = multiline, 3 = #ifdef-section
		int iDepth = 0;
		int bStarting = 0;
		int bEnding = 0;
		int iLength = 0;				//length of line
		for (int i = 0; i < sInput.length(); i++) {
			char cCur = sInput.charAt(i);
			switch (cCur) {
			case '/':
				if (bStarting > 0 && iComment == 0) {
					bStarting = 0;
					iComment = 1;
					// The first slash was already copied on the previous step, so it is taken back
					// out once the pair turns out to open a comment.
					sOutput.setLength(sOutput.length() - 1);
				} else if (iComment == 2 && bEnding == 2) {
					bEnding = 0;
					iComment = 0;
					// continue skips the copy below, so the closing slash never reaches the
					// output.
					continue;
				} else {
					bStarting = 1;
				}
				break;
			case '*':
				if (bStarting > 0 && iComment == 0) {
					bStarting = 0;
					iComment = 2;
					// As above, the slash before the asterisk is removed from the output.
					sOutput.setLength(sOutput.length() - 1);
				} else if (iComment == 2) {
					bEnding = 2;
				}
				break;
			case '\t':
			case '\r':
				sOutput.append(' ');
				break;
			// A newline ends a line comment and is then copied. If at most one character of that
			// line was copied, a space is copied instead, so a line holding only a comment
			// collapses.
			case '\n':
				if (iComment == 1) {
					iComment = 0;
					if (iLength <= 1) {
						cCur = ' ';
					}
				}
				// No break here: the newline falls into default, so a slash or asterisk before it
				// cannot pair with one after it.
				iLength = 0;
			default:
				bStarting = 0;
				bEnding = 0;
				break;
			case '#':
				// Inside comments '#' is dropped. Inside a skipped #ifdef section it is still
				// examined, so nested #ifdef and #endif can be counted.
				if (iComment > 0 && iComment < 3) {
					continue;
				}
				// The '#' and the directive keyword are copied even inside a skipped section. The
				// output keeps the #ifdef and #endif lines and drops only what lies between them.
				sOutput.append(cCur);

				if (sInput.substring(i + 1, i + 6).equals("ifdef")) {
					// Moves i from '#' to the character right after 'ifdef'. getNextWord then
					// skips the spaces that follow.
					i += 6;
					sOutput.append("ifdef ");
					//Read next word
					if (iComment == 0) {
						Pair<Integer, String> hPair = getNextWord(i, sInput);
						String sWord = hPair.getValue();
						// getNextWord returns the index just past the word. One is subtracted
						// because the for loop increments i.
						i = (int) hPair.getKey() - 1;
						sOutput.append(sWord);

						//Check word against defines
						int iFound = 0;
						// Only the key is compared, so a define's value does not matter. NULL,
						// added by compileProgram, counts as defined.
						for (Pair<String, String> hFlag : m_vDefines) {
							if (hFlag.getKey().equals(sWord)) {
								++iFound;
								break;
							}
						}
						if (iFound == 0) {
							iComment = 3; //start skipping
						}
					} else if (iComment == 3) {
						++iDepth;
					}
				} else if (sInput.substring(i + 1, i + 6).equals("endif")) {
					// Moves i onto the last letter of 'endif'. The loop step then moves past it.
					i += 5;
					sOutput.append("endif");

					if (iComment == 3) {
						if (iDepth <= 0) {
							iComment = 0;
						} else {
							--iDepth;
						}
					}
				}
				continue;
			}
			if (iComment == 0) {
				sOutput.append(cCur);

				++iLength;
			}
		}
		return sOutput.toString();
	}

	public static Pair<Integer, String> getNextWord(int i, String sInput)
	{
		// Skips leading spaces only. The word ends at a space, a newline or the end of input.
		// Example: '  ABC\n' from 0 gives (5, "ABC").
		int j = i;
		while (j < sInput.length() && sInput.charAt(j) == ' ') {
			++j;
		}
		int iStart = j;
		while (j < sInput.length() && (sInput.charAt(j) != ' ') && (sInput.charAt(j) != '\n')) {
			++j;
		}
		return new Pair<Integer, String>(j, sInput.substring(iStart, j));
	}

	public static boolean isNextWord(String sInput, int i, String sWord)
	{
		// Returns false when fewer than sWord.length() characters remain from i, so the substring
		// cannot run past the end.
		if (i > sInput.length() - sWord.length()) {
			return false; //not long enough
		}
		return sInput.substring(i, i + sWord.length()).equals(sWord);
	}

	/**
	 * Parses a source file for #include directives and kernel functions.
	 * Included files not yet in the sources are appended; an RvKernel is added per kernel found.
	 * 
	 * @param sFileName - File name of this source.
	 * @param sInput - The source code.
	 * 
	 * @see RvKernel#parseArgs
	 */
	public void parseCode(String sFileName, String sInput)
	{
		// Sources built by compileCode have already passed through removeComments. Files pulled in
		// here through #include are parsed as read, without that step.
		String sFunctionName = "";
		int iLen = sInput.length();
		for (int i = 0; i < iLen; i++) {
			char cCur = sInput.charAt(i);
			switch (cCur) {
			case 'k':
				// Match kernel.
				if (isNextWord(sInput, i, "kernel")) {
					// Skips 'kernel' and the one separator after it. For example, in 'kernel void
					// f(' i lands on 'v'.
					i += 7;
					int j = i;
					while (j < sInput.length() && sInput.charAt(j) != '(') {
						// OpenCL kernels return void, so stepping over it leaves i at the function
						// name.
						if (sInput.substring(i, i + 4).equals("void")) {
							i += 5;
							j = i;
						} else {
							++j;
						}
					}

					for (; j < sInput.length(); ++j) {
						if (sInput.charAt(j) == '(') {
							// The name is the text between i and '(' and is trimmed below. i moves
							// past the '('.
							sFunctionName = sInput.substring(i, j);
							i = j + 1;
							break;
						}
					}

					// j stops at the first ')', so the argument text must not contain parentheses.
					while (j < sInput.length() && sInput.charAt(j) != ')') {
						++j;
					}

					if (!sFunctionName.isEmpty()) {
						sFunctionName = sFunctionName.trim();
						RvKernel kInfo = new RvKernel(m_queue);

						//Push to array
						if (kInfo.parseArgs(sInput.substring(i, j), sFunctionName, m_kernelsToFind)) {
							m_infoKernels.add(kInfo);
						}
						i = j + 1;
						sFunctionName = "";
					}
				}
				break;
			case '#':
				i += 1;
				if (isNextWord(sInput, i, "include")) {
					i += 8;
					int j = i;
					Pair<Integer, String> hPair = getNextWord(i, sInput);
					i = hPair.getKey() - 1;
					String sFilename = hPair.getValue();
					while (j < sInput.length() && sInput.charAt(j) != ' ') {
						++j;
					}
					// Quotes and angle brackets are stripped, so both "x.cl" and <x.cl> give x.cl.
					sFilename = sFilename.replaceAll("['\"<>]+", "");

					// Put into parser list of code to run, if not already included
					int iFound = 0;
					for (Pair<String, String> source : m_vSources) {
						if (source.getKey().equals(sFilename)) {
							++iFound;
							break;
						}
					}
					// A new file is appended to m_vSources and looked up under gpu/demolition.
					// scanKernels parses it in turn. It only affects parsing, because the program
					// was already built from the earlier list.
					if (iFound == 0) {
						String sCode = readSourceCode(sFilename);
						if (sCode != null) {
							m_vSources.add(new Pair<String, String>(sFilename, sCode));
						}
					}
				} else if (isNextWord(sInput, i, "define")) {
					// The name after #define is skipped, so for example '#define kernelSize 8' is
					// not read as a kernel.
					i += 7;

					Pair<Integer, String> hPair = getNextWord(i, sInput);
					i = (int) hPair.getKey() - 1;
				}
				break;
			}
		}
	}

	public RvKernel getKernel(int ind)
	{
		try {
			return m_infoKernels.get(ind);
		} catch (Exception e) {
			Rvlog.logger.error("ERROR: getKernel(%d) out of bounds? (0-%d)", ind, m_infoKernels.size() - 1);
		}
		return null;
	}

	public RvKernel getKernel(String strName)
	{
		for (RvKernel kernel : m_infoKernels) {
			if (kernel.getName().equals(strName)) {
				return kernel;
			}
		}
		Rvlog.logger.error("ERROR: Kernel '" + strName + "' not found in program!");
		return null;
	}

	//----------------------------------------------------
	//VOLUME
	//----------------------------------------------------

	public class RVBuffException extends Exception
	{

		RVBuffException(CLException e)
		{
			super(e);
		}

		RVBuffException(String e)
		{
			super(e);
		}
	}

	private void allocateBytes(long nBytes)
	{
		// Zero or negative sizes are logged and not counted.
		if (nBytes <= 0) {
			Rvlog.logger.error("Negative OCL allocateBytes (" + nBytes + ") = " + RvUtil.readableByteSize(getAllocatedBytes()));
			return;
		}

		m_iAllocatedBytes += nBytes;
	}

	private void freeBytes(long nBytes)
	{
		if (nBytes <= 0) {
			Rvlog.logger.error("Negative OCL freeBytes (" + nBytes + ") = " + RvUtil.readableByteSize(getAllocatedBytes()));
			return;
		}
		m_iAllocatedBytes -= nBytes;
	}

	/**
	 * 
	 * @param iWorkSizeJava - Number of pixels for this RvBuffer.
	 * @param tupleOCL - The tuple, ie. the '4' in a uchar4 RGBA image.
	 * @param flags One or more of the following: Mem.WRITE_ONLY, Mem.READ_ONLY, Mem.USE_BUFFER, Mem.ALLOCATE_BUFFER, Mem.COPY_BUFFER.
	 * @return RvBuffer or null if the OCL tuple doesn't evenly fit into ints. 
	 * @throws RVBuffException if the allocation failed.
	 */
	public RvBuffer<IntBuffer> createIntBuffer(int iWorkSizeJava,
			RvKernel.CLType typeOCL,
			int tupleOCL,
			Mem... flags) throws RVBuffException
	{
		//Validate
		int bytesTupleOCL = tupleOCL * typeOCL.getBytes();
		// A tuple must fill whole ints. Example: uchar4 is 4 bytes, giving one int per element.
		// uchar3 is 3 bytes and returns null.
		if (bytesTupleOCL % 4 != 0) {
			Rvlog.logger.error(String.format("createIntBuffer int[%d] can't evenly fit %s%d's", iWorkSizeJava, typeOCL.getName(),
					tupleOCL));
			return null;
		}
		int tupleJava = bytesTupleOCL /= 4;

		RvBuffer<IntBuffer> out;
		try {
			// The size is in ints. For example, a 640x480 uchar4 image needs 307,200 ints, or
			// 1,228,800 bytes.
			CLBuffer<IntBuffer> newBuffer = m_context.createIntBuffer(iWorkSizeJava * tupleJava, flags);

			out = new RvBuffer<IntBuffer>(newBuffer, tupleJava, typeOCL, tupleOCL, IntBuffer.class);
		} catch (CLException ex) {
			throw new RVBuffException(ex);
		}
		allocateBytes(out.getSize());
		return out;
	}

	/**
	 * 
	 * @param iWorkSizeJava - Number of pixels for this RvBuffer.
	 * @param tupleOCL 2 for short2
	 * @return RvBuffer or null if the OCL tuple doesn't evenly fit into shorts. 
	 * @throws RVBuffException if the allocation failed.
	 */
	public RvBuffer<ShortBuffer> createShortBuffer(int iWorkSizeJava,
			RvKernel.CLType typeOCL,
			int tupleOCL,
			Mem... flags) throws RVBuffException
	{
		//Validate
		int bytesTupleOCL = tupleOCL * typeOCL.getBytes();
		// Tuple bytes must be even; a 3-byte tuple returns null.
		if (bytesTupleOCL % 2 != 0) {
			Rvlog.logger.error(String.format("createShortBuffer short[%d] can't evenly fit %s%d's", iWorkSizeJava, typeOCL.getName(),
					tupleOCL));
			return null;
		}
		int tupleJava = bytesTupleOCL / 2;

		RvBuffer<ShortBuffer> out;
		try {
			CLBuffer<ShortBuffer> newBuffer = m_context.createShortBuffer(iWorkSizeJava * tupleJava, flags);

			out = new RvBuffer<ShortBuffer>(newBuffer, tupleJava, typeOCL, tupleOCL, ShortBuffer.class);
		} catch (CLException ex) {
			throw new RVBuffException(ex);
		}
		allocateBytes(out.getSize());
		return out;
	}

	/**
	 * 
	 * @param iWorkSizeJava
	 * @param typeOCL The OCL element type, ie. CL_UCHAR for uchar4. 
	 * @param tupleOCL The tuple in OpenCL: byte[ iWorkSizeJava * tupleOCL * typeOCL.getBytes() ].
	 * @param flags One or more of Mem.WRITE_ONLY, etc.
	 * @return
	 * @throws RVBuffException
	 */
	public RvBuffer<ByteBuffer> createByteBuffer(
			int iWorkSizeJava,
			RvKernel.CLType typeOCL,
			int tupleOCL,
			Mem... flags) throws RVBuffException
	{
		// No fit check here: any tuple size works, for example 3 bytes per uchar3 element.
		int bytesTupleOCL = tupleOCL * typeOCL.getBytes();
		RvBuffer<ByteBuffer> out;
		try {
			CLBuffer<ByteBuffer> newBuffer = m_context.createByteBuffer(iWorkSizeJava * bytesTupleOCL, flags);
			// Multi-byte puts then follow the device's byte order. Otherwise the buffer keeps the
			// order it came with.
			if (m_device.isLittleEndian()) {
				newBuffer.getBuffer().order(ByteOrder.LITTLE_ENDIAN);
			}

			out = new RvBuffer<ByteBuffer>(newBuffer, bytesTupleOCL, typeOCL, tupleOCL, ByteBuffer.class);
		} catch (CLException ex) {
			throw new RVBuffException(ex);
		}
		allocateBytes(out.getSize());
		return out;
	}

	/**
	 * 
	 * @param iWorkSizeJava
	 * @param bytesPerStruct The struct size in OpenCL: byte[ iWorkSizeJava * bytesPerStruct ].
	 * @param flags One or more of Mem.WRITE_ONLY, etc.
	 * @return
	 * @throws RVBuffException
	 */
	public RvBuffer<ByteBuffer> createStructBuffer(
			int iWorkSizeJava,
			int bytesPerStruct,
			Mem... flags) throws RVBuffException
	{
		RvBuffer<ByteBuffer> out;
		try {
			CLBuffer<ByteBuffer> newBuffer = m_context.createByteBuffer(iWorkSizeJava * bytesPerStruct, flags);
			if (m_device.isLittleEndian()) {
				newBuffer.getBuffer().order(ByteOrder.LITTLE_ENDIAN);
			}

			// With CL_STRUCT, tupleJava carries the struct size, so getTypeBytes() returns
			// bytesPerStruct.
			out = new RvBuffer<ByteBuffer>(newBuffer, bytesPerStruct, RvKernel.CLType.CL_STRUCT, 1, ByteBuffer.class);
		} catch (CLException ex) {
			throw new RVBuffException(ex);
		}
		allocateBytes(out.getSize());
		return out;
	}

	/**
	 * 
	 * @param iWorkSizeJava - Number of pixels in RvBuffer.
	 * @param tupleOCL 2 for float2
	 * @return RvBuffer or null if the OCL tuple doesn't evenly fit into floats. 
	 * @throws RVBuffException if the allocation failed.
	 */
	public RvBuffer<FloatBuffer> createFloatBuffer(int iWorkSizeJava,
			RvKernel.CLType typeOCL,
			int tupleOCL,
			Mem... flags) throws RVBuffException
	{
		//Validate
		int bytesTupleOCL = tupleOCL * typeOCL.getBytes();
		if (bytesTupleOCL % 4 != 0) {
			Rvlog.logger.error(String.format("createFloatBuffer float[%d] can't evenly fit %s%d's", iWorkSizeJava, typeOCL.getName(),
					tupleOCL));
			return null;
		}
		int tupleJava = bytesTupleOCL / 4;

		RvBuffer<FloatBuffer> out;
		try {
			CLBuffer<FloatBuffer> newBuffer = m_context.createFloatBuffer(iWorkSizeJava * tupleJava, flags);

			out = new RvBuffer<FloatBuffer>(newBuffer, tupleJava, typeOCL, tupleOCL, FloatBuffer.class);
		} catch (CLException ex) {
			throw new RVBuffException(ex);
		}
		allocateBytes(out.getSize());
		return out;
	}

	/**
	 * 
	 * @param iWorkSizeJava - Number of pixels for this RvBuffer.
	 * @param tupleOCL 2 for double2
	 * @return RvBuffer or null if the OCL tuple doesn't evenly fit into doubles. 
	 * @throws RVBuffException if the allocation failed.
	 */
	public RvBuffer<DoubleBuffer> createDoubleBuffer(int iWorkSizeJava, RvKernel.CLType typeOCL, int tupleOCL, Mem... flags)
			throws RVBuffException
	{
		//Validate
		int bytesTupleOCL = tupleOCL * typeOCL.getBytes();
		// Tuple bytes must be a multiple of 8. For example, a float2 of 8 bytes fits one double.
		if (bytesTupleOCL % 8 != 0) {
			Rvlog.logger.error(String.format("createDoubleBuffer double[%d] can't evenly fit %s%d's", iWorkSizeJava, typeOCL.getName(),
					tupleOCL));
			return null;
		}
		int tupleJava = bytesTupleOCL / 8;

		RvBuffer<DoubleBuffer> out;
		try {
			CLBuffer<DoubleBuffer> newBuffer = m_context.createDoubleBuffer(iWorkSizeJava * tupleJava, flags);

			out = new RvBuffer<DoubleBuffer>(newBuffer, tupleJava, typeOCL, tupleOCL, DoubleBuffer.class);
		} catch (CLException ex) {
			throw new RVBuffException(ex);
		}
		allocateBytes(out.getSize());
		return out;
	}

	public static int callInterface(
			String sFlag,
			String sArg,
			StringWriter writer)
	{
		// The executable path is relative to the working directory and differs between the
		// development and deployed layouts.
		String sDir = RvDebug.isDevelopmentEnvironment() ? "..\\lib\\cInterface.exe " : ".\\PROGRAMDATA\\JRE\\bin\\cInterface.exe ";
		return RvUtilCommandLine.runCommand(writer, sDir, sFlag, sArg);
	}

	/**
	 * Writes the buffer to the device, blocking. Uses the shared command queue.
	 * 
	 * @param buff
	 * @return
	 */
	public <B extends Buffer> boolean sendBuffer(RvBuffer<B> buff)
	{
		return sendBuffer(buff, true);
	}

	public <B extends Buffer> boolean sendBuffer(RvBuffer<B> buff, boolean bBlock)
	{
		if (buff == null) {
			Rvlog.logger.error("RvGPUManager.sendBuffer() provided NULL.");
			return false;
		}

		if (buff.getCLBuffer().isWriteOnly()) {
			// Only a warning; the write still goes ahead.
			Rvlog.logger.warn("RvGPUManager.sendBuffer() called on a write-only buffer.");
		}

		try {
			// Rewound so the host buffer sits at position 0 when handed to the queue.
			buff.getBuffer().rewind();
			// With bBlock false, the host buffer must stay unchanged until the write has run, for
			// example until finish().
			m_queue.putWriteBuffer(buff.getCLBuffer(), bBlock);
		} catch (Exception e) {
			Rvlog.logger.error("sendBuffer failed");
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
		return true;
	}

	/**
	 * Reads the buffer back from the device. 
	 * 
	 * @param buff
	 * @return
	 */
	public <B extends Buffer> boolean receiveBuffer(RvBuffer<B> buff, boolean bBlock)
	{
		if (buff == null) {
			Rvlog.logger.error("RvGPUManager.receiveBuffer() provided NULL.");
			return false;
		}

		try {
			buff.getBuffer().rewind();

			// With bBlock false, host data is valid only after the read completes, for example
			// after finish().
			m_queue.putReadBuffer(buff.getCLBuffer(), bBlock);

		} catch (Exception e) {
			Rvlog.logger.error("receiveBuffer failed");
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
		return true;
	}

	private boolean checkQuadroSettingOK()
	{
		String sProfile = getQuadroProfile();
		// No matching device or a failed query counts as OK, so no dialog is shown.
		if (sProfile == null) {
			return true;
		}
		return sProfile.contains(QUADRO_PROFILE_NAME);
	}

	@SuppressWarnings("unused")
	public boolean restartQuadro()
	{
		if (m_status != OCL_STATUS.READY) {
			return false;
		}
		if (changeToQuadro()) {
			try {
				restartMySurvey();
			} catch (Exception ex) {
				Rvlog.logger.error("Could not restart Mysurvey.");
			}
			// The process exits with status 0 after a successful change.
			System.exit(0);
			return true;
		}
		return false;
	}

	private boolean changeToQuadro()
	{
		if (checkQuadroSettingOK()) {
			return false;
		}
		int result = JOptionPane.showOptionDialog(null,
				"A nVidia Quadro GPU card was detected and the current global Windows profile may"
						+ "\n" + "cause sub-optimal performance in MySurvey."
						+ "\n" + "\n" + "Would you like MySurvey to change to the optimal setting now?"
						+ "\n" + "(Restarting MySurvey is required to take effect).",
				"Quadro detected", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
		if (result == JOptionPane.YES_OPTION) {
			StringWriter writer = new StringWriter(200);
			int exitCode = callInterface("setGloProf", QUADRO_PROFILE_NAME, writer);
			String sOut = writer.toString();
			// Success needs exit code 0 and the marker text in the output.
			if (exitCode != 0) {
				Rvlog.logger.error("callInterface failed:\n" + sOut);
				return false;
			} else {
				Rvlog.logger.debug(sOut);
				if (sOut.contains("Global profile set:")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Queries the current global driver profile when a Quadro GPU is present.
	 * 
	 * @return null if no Quadro was found or the query failed, else the query output.
	 */
	private String getQuadroProfile()
	{
		List<CLDevice> quadros = findDevices("Quadro", CLDevice.Type.GPU);
		if (quadros.isEmpty()) {
			return null;
		}

		StringWriter writer = new StringWriter(200);
		int exitCode = callInterface("getGloProf", null, writer);
		String sOut = writer.toString();
		if (exitCode != 0) {
			Rvlog.logger.error("callInterface failed:\n" + sOut);
			return null;
		}
		Rvlog.logger.debug(sOut);
		return sOut;
	}

	/**
	 * Asks the user to launch the application again.
	 */
	private static void restartMySurvey() throws IOException
	{
		JOptionPane.showMessageDialog(null, "The global profile has been updated. Please launch MySurvey again.", "Success",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Serialize all primtive params.
	 */
	public static RvBuffer<ByteBuffer> createVolParams(List<RegionContainer> listCont)
	{
		// Returns null when no device is ready or when serialization fails.
		RvGPUManager hGPUManager = getInstance();
		if (!hGPUManager.isReady()) {
			return null;
		}
		//Get buffer lengths
		int lenTot = 1;
		int numVols = 0;
		for (RegionContainer cont : listCont) {
			RvDEItem item = cont.getItem();
			// Items are skipped by the same test in both loops, so numVols matches what is
			// serialized.
			if (item == null) {
				continue;
			}
			lenTot += item.getSizeInnerOCL() + 3;
			++numVols;
		}

		//-------------------------------------------------------
		// volVector: The global parameter buffer is filled in so that
		// all the thread are accessing their corresponding volume parameters.
		//-------------------------------------------------------
		RvBuffer<ByteBuffer> rvbVolParams = null;
		try {
			rvbVolParams = hGPUManager.createByteBuffer(lenTot, RvKernel.CLType.CL_UCHAR, 4, Mem.READ_ONLY);
			ByteBuffer buff = rvbVolParams.getBuffer();
			//Serialize 
			buff.putInt(numVols);
			for (RegionContainer cont : listCont) {
				RvDEItem item = cont.getItem();
				if (item == null) {
					continue;
				}
				if (item.serializeToOCL(buff) < 0) {
					Rvlog.logger.error("serializetoOCL failed.");
					hGPUManager.releaseBuffer(rvbVolParams);
					return null;
				}
			}

			// Rewound after the relative puts, so the buffer is read or sent from the start.
			rvbVolParams.getBuffer().rewind();

		} catch (Exception ex) {
			Rvlog.logger.error("createVolParams failed: " + ex.getMessage() + "\n" + ex.getStackTrace());
			hGPUManager.releaseBuffer(rvbVolParams);
			return null;
		}
		return rvbVolParams;
	}

	public CLCommandQueue finish()
	{
		// Blocks until every command queued so far has completed. Results of non-blocking
		// transfers are valid only after this.
		return m_queue.finish();

	}

	public boolean setBusyIfNot()
	{
		// Only the caller that flips false to true gets true, and it must call freeBusy() when
		// done.
		return m_bGPUBusy.compareAndSet(false, true);
	}

	public boolean isBusy()
	{
		return m_bGPUBusy.get();
	}

	public void freeBusy()
	{
		m_bGPUBusy.set(false);
	}

	/**
	 * Pairs a CLBuffer with its OpenCL element type. tupleJava counts host elements per OCL tuple;
	 * tupleOCL counts OCL elements per tuple.
	 */
	public static class RvBuffer<T extends Buffer> implements AutoCloseable
	{

		private final Class<T> m_type;
		private final CLBuffer<T> m_buffer;
		private final int m_iTupleOCL;
		public static int MAX_PRINT_ELEMENTS = 200;

		/**
		 * Ex. 3 for uchar3 or 7 for int7.
		 */
		public int getTupleOCL()
		{
			return m_iTupleOCL;
		}

		public String print(RvKernel.CLType typeOCL)
		{
			if (m_type == ByteBuffer.class) {
				return print((ByteBuffer) getBuffer(), typeOCL);
			} else if (m_type == IntBuffer.class || m_type == FloatBuffer.class || m_type == DoubleBuffer.class) {
				return print();
			} else {
				String str = "Don't know how to display a buffer of type: " + m_type;
				Rvlog.logger.error(str);
				return str;
			}
		}

		@Override
		public String toString()
		{
			// Byte buffers print byte by byte. Int, float and double buffers print their values.
			// Other types print an error text.
			return print(RvKernel.CLType.CL_CHAR);
		}

		private String print()
		{
			T buff = getBuffer();
			StringBuilder str = new StringBuilder();
			// Position is saved and restored, so printing does not disturb later relative reads or
			// writes.
			int pos = buff.position();
			buff.rewind();
			str.append("RvBuffer of " + m_type + " (" + buff.capacity() + "): [\n");
			while (buff.position() < buff.capacity()) {
				if (buff.position() > 0) {
					str.append("\n");
				}
				if (m_type == IntBuffer.class) {
					str.append(((IntBuffer) buff).get());
				} else if (m_type == FloatBuffer.class) {
					str.append(((FloatBuffer) buff).get());
				} else if (m_type == DoubleBuffer.class) {
					str.append(((DoubleBuffer) buff).get());
				}

				if (buff.position() >= RvGPUManager.RvBuffer.MAX_PRINT_ELEMENTS) {
					str.append(" ... ");
					break;
				}
			}
			buff.position(pos);
			str.append("]");
			return str.toString();
		}

		/**
		 * Typesafe printing: ByteBuffer is read as a double, etc.
		 * @param typeOCL - The buffer you want this buffer's contents to be read as.
		 * @return
		 */
		private static String print(ByteBuffer buff, RvKernel.CLType typeOCL)
		{
			StringBuilder str = new StringBuilder();
			int pos = buff.position();
			buff.rewind();
			str.append("RvBuffer<ByteBuffer> as " + typeOCL + " (" + buff.capacity() + "): [");
			if (typeOCL != RvKernel.CLType.CL_CHAR &&
					typeOCL != RvKernel.CLType.CL_INT && typeOCL != RvKernel.CLType.CL_FLOAT
					&& typeOCL != RvKernel.CLType.CL_DOUBLE) {
				String strErr = "Don't know how to interpret a buffer as: " + typeOCL;
				Rvlog.logger.error(strErr);
				return strErr;
			}
			// Stops when less than one element's bytes remain. For example, capacity 10 read as
			// CL_INT prints two values.
			while (buff.position() <= buff.capacity() - typeOCL.getBytes()) {
				if (buff.position() > 0) {
					str.append(", ");
				}
				switch (typeOCL) {
				case CL_CHAR:
					str.append(buff.get());
					break;
				case CL_INT:
					str.append(buff.getInt());
					break;
				case CL_FLOAT:
					str.append(buff.getFloat());
					break;
				case CL_DOUBLE:
					str.append(buff.getDouble());
					break;
				default:
					break;
				}

				// Stops after MAX_PRINT_ELEMENTS elements.
				if (buff.position() / typeOCL.getBytes() >= RvGPUManager.RvBuffer.MAX_PRINT_ELEMENTS) {
					str.append(" ... ");
					break;
				}
			}
			buff.position(pos);
			str.append("]");
			return str.toString();
		}

		/**
		 * Number of Java-side elements per OCL tuple, ie. 3 floats for a float3.
		 */
		public int getTupleJava()
		{
			return m_iTupleJava;
		}

		private final int m_iTupleJava;
		private final RvKernel.CLType m_typeOCL;

		protected RvBuffer(
				CLBuffer<T> buffer,
				int tupleJava,
				RvKernel.CLType typeOCL,
				int tupleOCL, final Class<T> type)
		{
			m_type = type;
			m_typeOCL = typeOCL;
			m_buffer = buffer;
			m_iTupleOCL = tupleOCL;
			m_iTupleJava = tupleJava;

			// Host bytes per tuple must equal OCL bytes per tuple. For float3 in a FloatBuffer, 4
			// × 3 equals 4 × 3. A mismatch is only logged.
			if (buffer.getElementSize() * tupleJava != getTypeBytes() * tupleOCL) {
				Rvlog.logger.error(String.format("RvBuffer tuple mismatch. Java-side=%dx%d bytes but OCL has %s%d?",
						buffer.getElementSize(), tupleJava, typeOCL.getName(), tupleOCL * typeOCL.getBytes()));
			}
		}

		/** 
		 * Bytes of just one OCL element, tuple not included.
		 * For CL_STRUCT the struct size.
		 *
		 * @return
		 */
		public int getTypeBytes()
		{
			return (m_typeOCL == RvKernel.CLType.CL_STRUCT) ? m_iTupleJava : m_typeOCL.getBytes();
		}

		/** 
		 * 
		 * @return Java-side bytes of one tuple.
		 */
		public int getElementSize()
		{
			// Example: an IntBuffer holding uchar4 gives 4 × 1 = 4 bytes.
			return m_buffer.getElementSize() * m_iTupleJava;
		}

		public CLBuffer<T> getCLBuffer()
		{
			return m_buffer;
		}

		public T getBuffer()
		{
			return m_buffer.getBuffer();
		}

		public RvKernel.CLType getType()
		{
			return m_typeOCL;
		}

		public int capacity()
		{
			return this.getBuffer().capacity();
		}

		/**
		 * Get the total bytes allocated by this buffer on the OpenCL memory.
		 */
		public long getSize()
		{
			return getCLBuffer().getCLSize();
		}

		private void release()
		{
			m_buffer.release();
		}

		public boolean isReleased()
		{
			return m_buffer.isReleased();
		}

		//------------------------------------------------
		// java.lang.AutoCloseable
		//------------------------------------------------
		@Override
		public void close() throws IOException
		{
			// Unlike releaseBuffer, this does not lower getAllocatedBytes().
			if (m_buffer != null) {
				m_buffer.release();
			}
		}

		public RvBuffer<T> write(final byte[] srcBuffer) throws Exception
		{
			if (srcBuffer == null || !(getBuffer() instanceof ByteBuffer)) {
				throw new Exception("RvBuffer.write(ByteBuffer) input type mismatch.");
			}
			ByteBuffer temp = (ByteBuffer) this.getBuffer();
			temp.position(0);
			// put throws BufferOverflowException if the array is longer than the buffer. A shorter
			// array leaves the tail unchanged.
			temp.put(srcBuffer);
			temp.position(0);
			return this;
		}

		public RvBuffer<T> write(final char[] srcBuffer) throws Exception
		{
			if (srcBuffer == null || !(getBuffer() instanceof ByteBuffer)) {
				throw new Exception("RvBuffer.write(CharBuffer) input type mismatch.");
			}
			ByteBuffer temp = (ByteBuffer) this.getBuffer();
			temp.position(0);
			// Each char is narrowed to its low byte. Input longer than the buffer is cut at
			// capacity.
			for (int i = 0; i < srcBuffer.length && i < temp.capacity(); i++) {
				temp.put((byte) srcBuffer[i]);
			}
			temp.position(0);
			return this;
		}

		public RvBuffer<T> write(final short[] srcBuffer) throws Exception
		{
			if (srcBuffer == null || !(getBuffer() instanceof ShortBuffer)) {
				throw new Exception("RvBuffer.write(ShortBuffer) input type mismatch.");
			}
			ShortBuffer temp = (ShortBuffer) this.getBuffer();
			temp.position(0);
			temp.put(srcBuffer);
			temp.position(0);
			return this;
		}

		public RvBuffer<T> write(final int[] srcBuffer) throws Exception
		{
			if (srcBuffer == null || !(getBuffer() instanceof IntBuffer)) {
				throw new Exception("RvBuffer.write(IntBuffer) input type mismatch.");
			}
			IntBuffer temp = (IntBuffer) this.getBuffer();
			temp.position(0);
			temp.put(srcBuffer);
			temp.position(0);
			return this;
		}

		public RvBuffer<T> write(final long[] srcBuffer) throws Exception
		{
			if (srcBuffer == null || !(getBuffer() instanceof LongBuffer)) {
				throw new Exception("RvBuffer.write(LongBuffer) input type mismatch.");
			}
			LongBuffer temp = (LongBuffer) this.getBuffer();
			temp.position(0);
			temp.put(srcBuffer);
			temp.position(0);
			return this;
		}

		public RvBuffer<T> write(final float[] srcBuffer) throws Exception
		{
			if (srcBuffer == null || !(getBuffer() instanceof FloatBuffer)) {
				throw new Exception("RvBuffer.write(FloatBuffer) input type mismatch.");
			}
			FloatBuffer temp = (FloatBuffer) this.getBuffer();
			temp.position(0);
			temp.put(srcBuffer);
			temp.position(0);
			return this;
		}

		public RvBuffer<T> write(final double[] srcBuffer) throws Exception
		{
			if (srcBuffer == null || !(getBuffer() instanceof DoubleBuffer)) {
				throw new Exception("RvBuffer.write(DoubleBuffer) input type mismatch.");
			}
			DoubleBuffer temp = (DoubleBuffer) this.getBuffer();
			temp.position(0);
			temp.put(srcBuffer);
			temp.position(0);
			return this;
		}
	}

	public RvBuffer<DoubleBuffer> createMatrixBuffer(Matrices.Mat4d tMatrix) throws RvGPUManager.RVBuffException
	{
		final int mtxLen = 16;
		// 16 doubles, one per element of the 4x4 matrix, making 128 bytes.
		RvGPUManager.RvBuffer<DoubleBuffer> rvbMtx = createDoubleBuffer(mtxLen, RvKernel.CLType.CL_DOUBLE, 1,
				RvGPUManager.READ_ONLY);
		overwriteMatrixBuffer(rvbMtx, tMatrix);
		return rvbMtx;
	}

	public RvBuffer<FloatBuffer> createMatrixBuffer(Matrices.Mat4f tMatrix) throws RvGPUManager.RVBuffException
	{
		final int mtxLen = 16;
		RvGPUManager.RvBuffer<FloatBuffer> rvbMtx = createFloatBuffer(mtxLen, RvKernel.CLType.CL_FLOAT, 1,
				RvGPUManager.READ_ONLY);
		overwriteMatrixBuffer(rvbMtx, tMatrix);
		return rvbMtx;
	}

	public void overwriteMatrixBuffer(RvGPUManager.RvBuffer<DoubleBuffer> rvbMtx, Matrices.Mat4d tMatrix)
	{
		DoubleBuffer buffMtx = rvbMtx.getBuffer();
		buffMtx.rewind(); // serializeMatrix doesn't rewind.
		RvGPUManager.serializeMatrix(buffMtx, tMatrix);
	}

	public void overwriteMatrixBuffer(RvGPUManager.RvBuffer<FloatBuffer> rvbMtx, Matrices.Mat4f tMatrix)
	{
		FloatBuffer buffMtx = rvbMtx.getBuffer();
		buffMtx.rewind(); // serializeMatrix doesn't rewind.
		RvGPUManager.serializeMatrix(buffMtx, tMatrix);
	}

	/**
	 * Copies 4x4 forward matrix row-major.
	 * @param buffMtx
	 * @param mtx - If NULL the identity matrix is written.
	 */
	public static void serializeMatrix(DoubleBuffer buffMtx, Matrices.Mat4d mtx)
	{
		if (mtx == null) {
			mtx = RvMatrixTransformation.getIdentity4dByRef();
		}
		// Relative puts advance the position by 16 values, so callers rewind first.
		for (int iRow = 0; iRow < 4; iRow++) {
			for (int iCol = 0; iCol < 4; iCol++) {
				buffMtx.put(mtx.getElement(iRow, iCol));
			}
		}
	}

	/**
	 * Copies 4x4 forward matrix row-major.
	 * @param buffMtx
	 * @param mtx - If NULL the identity matrix is written.
	 */
	public static void serializeMatrix(FloatBuffer buffMtx, Matrices.Mat4f mtx)
	{
		if (mtx == null) {
			mtx = RvMatrixTransformation.getIdentity4fByRef();
		}
		for (int iRow = 0; iRow < 4; iRow++) {
			for (int iCol = 0; iCol < 4; iCol++) {
				buffMtx.put(mtx.getElement(iRow, iCol));
			}
		}
	}

	/**
	 * Creates a matrix buffer and sends it to the device.
	 * @param tMatrix If NULL the identity matrix is sent.
	 * @return null if sending failed.
	 */
	public RvGPUManager.RvBuffer<DoubleBuffer> uploadMatrixBuffer(Matrices.Mat4d tMatrix)
			throws RvGPUManager.RVBuffException
	{
		RvGPUManager.RvBuffer<DoubleBuffer> rvbMtx = createMatrixBuffer(tMatrix);
		// Sent without blocking, so the matrix in the host buffer must stay unchanged until the
		// queue finishes.
		if (!sendBuffer(rvbMtx, false)) {
			return releaseBuffer(rvbMtx);
		}
		return rvbMtx;
	}

	/**
	 * Creates a matrix buffer and sends it to the device.
	 * @param tMatrix If NULL the identity matrix is sent.
	 * @return null if sending failed.
	 */
	public RvGPUManager.RvBuffer<FloatBuffer> uploadMatrixBuffer(Matrices.Mat4f tMatrix) throws RvGPUManager.RVBuffException
	{
		RvGPUManager.RvBuffer<FloatBuffer> rvbMtx = createMatrixBuffer(tMatrix);
		if (!sendBuffer(rvbMtx, false)) {
			return releaseBuffer(rvbMtx);
		}
		return rvbMtx;
	}

	/**
	 * Creates an int buffer holding the image's ARGB data and sends it to the device.
	 * @param srcDepth
	 * @return
	 */
	public RvBuffer<IntBuffer> createImageBuffer(BufferedImage srcDepth, Mem flag) throws RVBuffException
	{
		if (srcDepth == null || !RvUtilImage.isOpenCLFormat(srcDepth)) {
			throw new RVBuffException("The provided BufferedImage must be an int ARGB format! Use RvUtilImage.convertToARGB().");
		}
		RvBuffer<IntBuffer> rvbSrcDepth = null;
		// Example: 1920x1080 gives 2,073,600 ints, one packed pixel each.
		int globalWorkSize = srcDepth.getWidth() * srcDepth.getHeight();
		// One uchar4 per pixel.
		rvbSrcDepth = createIntBuffer(globalWorkSize, RvKernel.CLType.CL_UCHAR, 4, flag);
		DataBufferInt dataBuffInt = (DataBufferInt) srcDepth.getRaster().getDataBuffer();
		try {
			// Copies the raster's int array into the host buffer and leaves the position at 0.
			rvbSrcDepth.write(dataBuffInt.getData());
		} catch (Exception ex) {
			Rvlog.logger.error("createImageBuffer write failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			return releaseBuffer(rvbSrcDepth);
		}
		// Sent without blocking, so the host buffer must not be rewritten before the queue
		// finishes.
		if (!sendBuffer(rvbSrcDepth, false)) {
			return releaseBuffer(rvbSrcDepth);
		}
		return rvbSrcDepth;
	}

	/**
	 * Creates the image buffer and sends it to the device.
	 * @param srcDepth
	 * @return
	 */
	public RvBuffer<IntBuffer> uploadImageBuffer(BufferedImage srcDepth, Mem flags) throws RvGPUManager.RVBuffException
	{
		RvGPUManager.RvBuffer<IntBuffer> rvbSrcDepth = createImageBuffer(srcDepth, flags);
		if (!sendBuffer(rvbSrcDepth, false)) {
			return releaseBuffer(rvbSrcDepth);
		}
		return rvbSrcDepth;
	}

	/**
	 * Reads the image buffer back from the device into destImage.
	 *
	 * @param destImage
	 * @param rvbImage
	 * @return
	 */
	public BufferedImage downloadImageBuffer(BufferedImage destImage, RvBuffer<IntBuffer> rvbImage) throws RVBuffException
	{
		if (destImage == null || !RvUtilImage.isOpenCLFormat(destImage)) {
			throw new RVBuffException(
					"The provided BufferedImage must be in the proper OCL format! " + (destImage == null ? "NULL" : destImage.getType()));
		}

		int imageSize = destImage.getWidth() * destImage.getHeight();
		int buffSize = rvbImage.capacity();
		if (imageSize != buffSize) {
			Rvlog.logger.debug("downloadImageBuffer size mismatch " + imageSize + ", " + buffSize);
		}
		// The read blocks, so the host buffer is complete before copying.
		if (!receiveBuffer(rvbImage, true)) {
			return null;
		}
		final IntBuffer buffGPU = rvbImage.getBuffer();
		buffGPU.rewind();
		DataBufferInt destBuffImage = (DataBufferInt) destImage.getRaster().getDataBuffer();

		// Copies only the overlap. A 100x100 image and a 12,000-element buffer copy 10,000 pixels.
		int canvasSize = Math.min(imageSize, buffSize);
		for (int i = 0; i < canvasSize; i++) {
			destBuffImage.setElem(i, buffGPU.get());
		}
		return destImage;
	}

	public BufferedImage downloadImageBuffer(RvBuffer<IntBuffer> rvbImage, int w, int h) throws RVBuffException
	{
		BufferedImage destImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		return downloadImageBuffer(destImage, rvbImage);
	}

	public static ByteBuffer putFloat3(ByteBuffer buffer, Tuple3f point)
	{
		// Writes 12 bytes at the current position in the buffer's byte order and advances the
		// position.
		return buffer.putFloat(point.x).putFloat(point.y).putFloat(point.z);
	}

}
