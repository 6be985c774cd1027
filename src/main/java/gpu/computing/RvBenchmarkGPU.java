/*
 * Runs OpenCL timing benchmarks through the shared RvGPUManager singleton. main picks one
 * benchmark family from a fixed action string, then calls the chosen runner once per case name and
 * per iteration, storing the returned milliseconds in a table and printing per-iteration times,
 * means, and each mean as a percentage of the first case. Each runner compiles the manager's
 * program only when none is loaded yet, fetches kernels by name, allocates device buffers, writes
 * and sends host data, times kernel execution, reads results back and releases buffers. A return
 * of zero or below means failure, and main stops that case's iterations at the first one. Because
 * the manager is static shared state, the program compiled by the first call is reused by the
 * later cases of the same family.
 */
package gpu.computing;

import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLMemory.Mem;
import com.jogamp.opencl.CLProgram;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.function.Function;

import gpu.computing.RvGPUManager.RvBuffer;
import gpu.computing.RvKernel.CLType;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

import static gpu.computing.RvKernel.CLType.CL_INT;

public class RvBenchmarkGPU {
    /**
     * Assigned at the start of main before any runner is called; every runner dereferences it
     * without a null check, so the runners must only be invoked after main has set it.
     */
    private static RvGPUManager           s_hGPUManager;        // Class handling GPU computing

    
    
    public static void main(String[] args) {

        // Logging is set up before the device check so that the missing-device error below can be
        // written.
        Rvlog.initialize("./log/");

        //----init. classes
        s_hGPUManager = RvGPUManager.getInstance();
        // Without a usable device, main returns before any benchmark runs and before anything is
        // allocated, so nothing needs releasing.
        if (!s_hGPUManager.isReady()) {
            Rvlog.logger .error("ERROR: Can't run benchmark because no valid OpenCL device was found."); 
            return;
        }
        
        //----run benchmarks
        String action = "runContains";
        // These defaults apply when action matches no case: zero cases means every loop below runs
        // zero times, so only blank lines and the done marker are printed.
        String sAbbr[] = new String[0];
        String sCases[] = new String[0];
        Function<String, Long> func = RvBenchmarkGPU::runVoid;
        int maxIter = 1; 
        // action is a fixed literal, so only the "runContains" branch runs unless that literal is
        // changed.
        switch (action) {
        // Each label is padded to ten characters to line up with the "%5dms   " result column (5
        // digits + "ms" + 3 spaces = 10).
        case "BenchCond" : maxIter = 10;
            sAbbr  = new String[] {
                    "NoCond----",   "Cond------",   "CrazyCond-", };    
            sCases = new String[] {
                    "benchNoCondition",   "benchCondition",     "benchCondCrazy" };
            func = RvBenchmarkGPU::runCondition;
            break;
        // runBenchTree never reads its argument, so the single case name only labels the column.
        case "BenchTree" : maxIter = 5;
            sAbbr  = new String[] {
                    "Normal---", };    
            sCases = new String[] {
                    "Unused" };
            func = RvBenchmarkGPU::runBenchTree;
            break;
        // runBenchReduce ignores its argument too, so both cases run identical work and differ
        // only in their column.
        case "BenchReduce" : maxIter = 1;
            sAbbr  = new String[] {
                    "Normal---", "Reduce---"   };    
            sCases = new String[] {
                    "Normal",    "Reduce"  };
            func = RvBenchmarkGPU::runBenchReduce;
            break;
        // These two kernel names are passed to runContains, which also builds the diagnostic image
        // file name from whether the second name was used.
        case "runContains" : maxIter = 1;
        sAbbr  = new String[] {
                "360-------",   "180-------",   };    
        sCases = new String[] {
                "identifyImpactedPixels",   "selectPixelsIntersectingVolList2" };
        func = RvBenchmarkGPU::runContains;
        break;

        }            


        //----run each case, stopping a case at its first failure
        int numCases = sCases.length;  // total benchmark cases
        // Entries start at zero, and any iteration skipped after a failure stays zero and is still
        // counted in the mean.
        long[][] timers = new long[numCases][maxIter]; // results
        float[] vMeans = new float[numCases];
        // Cases run from last to first, so the last case's first call is the one that finds no
        // program and compiles it; the compile happens before each runner starts its clock.
        for (int c = numCases-1; c>=0 ; c--) {
            for (int i=0; i<maxIter; i++) {
                timers[c][i] = func.apply(sCases[c]);
                // A zero or negative result (0 from runVoid, -1 to -4 from the runners) ends this
                // case's iterations; the other cases still run.
                if (timers[c][i]<=0) break;
            }
        }
        //----display benchmark results
        System.out.println("");
        for (int c = 0; c<numCases ; c++) {
            System.out.print(sAbbr[c]);
        }
        System.out.println("");
        // One printed row per iteration, one column per case, in the same left-to-right order as
        // the labels.
        for (int i=0; i<maxIter; i++) {
            for (int c = 0; c<numCases ; c++) {
                System.out.printf("%5dms   ", timers[c][i]);
            }
            System.out.println("");
        }
        for (int c = 0; c<numCases ; c++) {
            System.out.print("----------");
        }
        System.out.println("");
        for (int c = 0; c<numCases ; c++) {
            // The mean includes zero entries left by a failed iteration, so a failure lowers that
            // case's average.
            vMeans[c] = mean(timers[c]);
            System.out.printf("%5.1fms   ", vMeans[c]);
        }
        System.out.println("");
        for (int c = 0; c<numCases ; c++) {
            // Each mean is shown relative to case 0; for example, means of 40.0 and 50.0 print
            // 100.0% and 125.0%. A zero mean for case 0 makes the float division print NaN or
            // Infinity.
            System.out.printf("%5.1f%%    ", 100.0f*vMeans[c]/vMeans[0]);
        }
        System.out.println("");


        // Manager resources are released once, after every case and the report are done.
        s_hGPUManager.release();
        System.out.println("======DONE=======");
    }

    /**
     * Sums into a float, so very large long values lose precision. An empty array gives 0/0, which
     * is NaN rather than an exception.
     */
    public static float mean(long[] values) {   
        float sum=0;
        for(int i=0;i<values.length;i++) sum+=values[i];
        float mean = sum / values.length;
        return mean;
    }
    

    

    //--------------------------------------------------------------------------
    //
    public static long runVoid(String strInput) {
        // Returns 0, which main treats as a failure, so each case stops after one iteration when
        // no runner was chosen.
        Rvlog.logger.error("ERROR: No function specified!");
        return 0;
    }    

    //--------------------------------------------------------------------------
    //
    public static long runCondition(String strKernel) {
        // W*H = 14,000,000 pixels, one work item each.
        int W = 7000;
        int H = 2000;
            
        // Set the global and local worksizes
        CLProgram program = s_hGPUManager.getProgram();
        // The corrected size is used as the array and buffer length, and the fill loop below
        // writes up to index W*H-1 = 13,999,999, so it must not come back smaller than W*H.
        int globalWorkSize = s_hGPUManager.correctGlobalSize(32, W*H);
        // Source and define are added only when no program exists yet; later calls reuse the
        // compiled program and skip this block.
        if (program==null) {
            //----add source code
            s_hGPUManager.appendSourceCode("GPU_BenchCond.cl");
            // The define is registered before compileCode so the kernel source sees VAR as 2 at
            // compile time.
            s_hGPUManager.addDefine("VAR", "2");

            program = s_hGPUManager.compileCode("BenchCond");
            // A failed compile releases the whole manager and returns -2, which main treats as a
            // failure for this case.
            if (program==null) {
                s_hGPUManager.release();
                return -2;
            }
        }
        // The kernel is chosen by the case name passed from main; an unknown name releases the
        // manager and returns -3.
        RvKernel kernel = s_hGPUManager.getKernel(strKernel);
        if (kernel==null) {
            s_hGPUManager.release();
            return -3;
        }

        // Create my source and destination images 
        int[] srcBuff = new int[globalWorkSize];
        // Only the first W*H slots are set to 1; any padding slots beyond that keep Java's default
        // of 0.
        for(int j=0;j<H;j++) {
            for(int i=0;i<W;i++) {
                srcBuff[i+j*W] = 1;
            } 
        }
        
        // Both start as null so the catch block can release whichever buffer was created before an
        // exception.
        RvBuffer<IntBuffer> srcCLBuff = null;
        RvBuffer<IntBuffer> destCLBuff = null;
        try {
            srcCLBuff = 
                s_hGPUManager.createIntBuffer(globalWorkSize, CL_INT, 1, Mem.READ_WRITE);
            destCLBuff = 
                s_hGPUManager.createIntBuffer(globalWorkSize, CL_INT, 1, Mem.WRITE_ONLY);   
            //--------------------------------------------------------------------------


            // Sends clIByte buffers to cls memory
            srcCLBuff.write(srcBuff);
            
            // set arguments
            kernel.rewind();
            // The arguments are put after rewind in the order width, height, source, destination,
            // and that order must match the kernel's parameter list.
            kernel
                .putArg(W)
                .putArg(H)
                .putArg(srcCLBuff)
                .putArg(destCLBuff);
            
        } catch (Exception ex) {
            // Either buffer may still be null here, depending on where the exception came from.
            Rvlog.logger.error("runCondition failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            s_hGPUManager.releaseBuffer(srcCLBuff);
            s_hGPUManager.releaseBuffer(destCLBuff);
            return -1;
        }

        // Transfer images
        s_hGPUManager.sendBuffer(srcCLBuff, true);

        // execute kernel and wait for finish.
        if(globalWorkSize % s_hGPUManager.getMaxWorkGroupSize() != 0) {
            Rvlog.logger.error("ERROR: The global size isn't evenly divisible by the local size!");
            s_hGPUManager.release();
            return -4;
        }
        //----run kernel
        long timeCalc = System.currentTimeMillis();
        // The same kernel is launched twenty times inside the timed span, so the returned time
        // covers all twenty launches, not a single one.
        try {
            for(int i=0;i<20;i++) 
            kernel.runKernel(0, globalWorkSize, 0);
        } catch (Exception ex) {
            Rvlog.logger.error("put1DRangeKernel failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            return -1;
        }
        // The clock stops only after finish returns, so the figure includes queued kernel work
        // rather than only the enqueue calls.
        s_hGPUManager.finish();
        long timeGPU = System.currentTimeMillis() - timeCalc;

        // Reads the result from GPU to array
        s_hGPUManager.receiveBuffer(destCLBuff, true);
        System.out.println("calc : GPU computing done in " +timeGPU+ " ms");

        
        int[] destBuff = new int[W*H];

        // Cleanup
        s_hGPUManager.releaseBuffers();
        return timeGPU;
    }



    //--------------------------------------------------------------------------
    //
    public static long runContains(String strKernel) {
            
        // Set the global and local worksizes
        CLProgram program = s_hGPUManager.getProgram();
        // The NULL define is added before the sources, which are appended in this order and
        // compiled together as one program.
        if (program==null) {
            //----add source code
            s_hGPUManager.addDefine("NULL", "0");
            s_hGPUManager.appendSourceCode("GPU_Util.cl");
            s_hGPUManager.appendSourceCode("GPU_KERNEL_IdentifyImpactedPixels1.cl");
            s_hGPUManager.appendSourceCode("GPU_DistanceTo.cl");
            s_hGPUManager.appendSourceCode("GPU_Demolition.cl");
            s_hGPUManager.appendSourceCode("GPU_Collision.cl");

            program = s_hGPUManager.compileCode("runContains");
            if (program==null) {
                s_hGPUManager.release();
                return -2;
            }
        }
        // Same contract as in runCondition: an unknown kernel name releases the manager and
        // returns -3.
        RvKernel kernel = s_hGPUManager.getKernel(strKernel);
        if (kernel==null) {
            s_hGPUManager.release();
            return -3;
        }
        String depthBufferKey = "D:\\DATA\\_TMP\\SAS_001\\IMG\\I_1 DEPTH.png";
        // The image is converted to ARGB before use; the later cast of its data buffer to
        // DataBufferInt depends on the result being backed by int pixels.
        BufferedImage srcDepthBufferImage = RvUtilImage.load(depthBufferKey);
        srcDepthBufferImage = RvUtilImage.convertToARGB(srcDepthBufferImage);

        int depthW = srcDepthBufferImage.getWidth();
        int depthH = srcDepthBufferImage.getHeight();
        // The work size starts from the pixel count and is corrected against this specific kernel,
        // not against a fixed value as in runCondition.
        int globalWorkSize = s_hGPUManager.correctGlobalSize(kernel, depthW*depthH);

        int numVols = 2;            // number of volumes
        // With two volumes, len = 1 + 2*6 = 13 four-byte slots: one count plus six values per
        // volume. Allocated as 13 elements of 4 uchar each, that gives the 52 bytes written below.
        int len = 1 + numVols*6;    // volume count + length of volume parameters
        float[] srcMatrix = new float[4*4];
        // Setting indices 0, 5, 10 and 15 puts ones on the diagonal of the 4x4 matrix, which makes
        // it the identity.
        srcMatrix[15] = 1; srcMatrix[10] = 1; srcMatrix[5] = 1; srcMatrix[0] = 1; 

        // Each pixel record is 7 four-byte values, i.e. 28 bytes, with one record per work item.
        int stPixelRecord = 7 * 4;

        RvBuffer<FloatBuffer> rvbDest;
        RvBuffer<IntBuffer> rvbSrcDepth;
        RvBuffer<ByteBuffer> rvbVolParams;
        RvBuffer<FloatBuffer> rvbMtx;
        RvBuffer<ByteBuffer> rvbPixelRecords;
        try {
            rvbDest =       //destination buffer
                s_hGPUManager.createFloatBuffer(
                        globalWorkSize, 
                        CLType.CL_FLOAT, 
                        1, 
                        Mem.WRITE_ONLY);
            // Each int pixel of the ARGB image is passed to the device as four unsigned chars.
            rvbSrcDepth =   //source depth images
                s_hGPUManager.createIntBuffer(
                        globalWorkSize, 
                        CLType.CL_UCHAR, 
                        4, 
                        Mem.READ_ONLY);
            rvbVolParams =   //volume parameters
                s_hGPUManager.createByteBuffer(
                        len, 
                        CLType.CL_UCHAR, 
                        4, 
                        Mem.READ_ONLY);
            rvbMtx =   //viewpoint matrix
                s_hGPUManager.createFloatBuffer(
                        srcMatrix.length, 
                        CLType.CL_FLOAT, 
                        1, 
                        Mem.READ_ONLY);
            // The host never writes to or reads from the pixel-record buffer; it only gives the
            // kernel per-work-item storage of stPixelRecord bytes.
            rvbPixelRecords =   //pixel records
                    s_hGPUManager.createStructBuffer(
                            globalWorkSize, 
                            stPixelRecord, 
                            Mem.READ_WRITE);

            // copy depth values from image
            DataBufferInt dataBuffInt = (DataBufferInt) srcDepthBufferImage.getRaster().getDataBuffer();
            // The image's int array is copied into the host side of the depth buffer; it reaches
            // the device only at the later send.
            rvbSrcDepth.write( dataBuffInt.getData() );

        } catch (Exception ex) {
            Rvlog.logger.error("runContains failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            // On allocation or copy failure, every buffer the manager holds is released and -4 is
            // returned.
            s_hGPUManager.releaseBuffers();
            return -4;
        }
            
        
        // Send volume parameters
        try {
            //----fill buffer with byte data 
            ByteBuffer buff = rvbVolParams.getBuffer();
            // Rewinding makes the writes start at byte 0. The layout is then one int for the
            // volume count, followed for each volume by two ints, three floats and a scale float.
            buff.rewind();
            // add size
            buff.putInt(numVols); 
            // Add parameters
        

            // add volume
            buff.putInt(3408);
            buff.putInt(4);
            buff.putFloat(2f);
            buff.putFloat(0f);
            buff.putFloat(0f);
            // add scale
            buff.putFloat(1.5f);

            // add volume
            buff.putInt(3408);
            buff.putInt(4);
            buff.putFloat(0f);
            buff.putFloat(0f);
            buff.putFloat(0.5f);
            // add scale
            buff.putFloat(0.4999f);

            // Rewound again so the buffer is positioned at its start when it is sent.
            buff.rewind();
        } catch (Exception ex) {
            Rvlog.logger.error("dosVols failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            // This failure path, unlike the allocation failure, returns without releasing the
            // buffers.
            return -1;
        }


        // set kernel arguments
        try {
            // The matrix is only written to the host buffer here; it is transferred with the other
            // sends further down.
            rvbMtx.write( srcMatrix );
            
            kernel.rewind();
            // Argument order is destination, depth, volume parameters, pixel records, matrix,
            // width, height, and it must match the kernel signature.
            kernel
                .putArg(rvbDest)
                .putArg(rvbSrcDepth)
                .putArg(rvbVolParams)
                .putArg(rvbPixelRecords)
                .putArg(rvbMtx)
                .putArg(depthW)
                .putArg(depthH);
        } catch (Exception ex) {
            Rvlog.logger.error("putArg failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            return -1;
        }

        
        // Transfer depth texture onto GPU
        s_hGPUManager.sendBuffer(rvbSrcDepth, false);
        s_hGPUManager.sendBuffer(rvbMtx, false);
        s_hGPUManager.sendBuffer(rvbVolParams, false);

        // twice is 2 only for the second kernel name; it is used solely in the output file name,
        // so the two cases write to separate images.
        int twice = (strKernel.equals("selectPixelsIntersectingVolList2")) ? 2 : 1;

        // Here a single launch is timed, unlike runCondition's twenty.
        long timeCalc = System.currentTimeMillis();
        //----run kernel
        try {
            kernel.runKernel(0, globalWorkSize, 0);
        } catch (Exception ex) {
            Rvlog.logger.error("put1DRangeKernel failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            return -1;
        }
        s_hGPUManager.finish();
        long timeGPU = System.currentTimeMillis() - timeCalc;
        
        // Reads the result from GPU to array
        System.out.println("calc : GPU computing done in " +timeGPU+ " ms");
        s_hGPUManager.receiveBuffer(rvbDest, true);

            
        // set image pixel values for different depth mask state
        BufferedImage depthMask = 
            new BufferedImage( 
                depthW, depthH, 
                BufferedImage.TYPE_INT_ARGB);
        // Only the first depthW*depthH results are read; any padding work items added by the size
        // correction are ignored.
        FloatBuffer buffFloat = rvbDest.getBuffer();
        for (int i=0; i<depthW*depthH; i++) {
            float val = buffFloat.get(i);
            // Converts the linear index to coordinates; for example, with depthW = 640, i = 1300
            // gives row 2, col 20.
            int row = i/depthW;
            int col = i%depthW;
            
            // The test order matters. Zero (including -0f) is checked first, then both infinities
            // before the sign tests, because +Infinity would otherwise count as positive and
            // -Infinity as negative. NaN fails every comparison, so it falls through to the isNaN
            // test.
            if (val==0f)   {        //inactive or out-of-reach
                depthMask.setRGB(col, row, Color.BLACK.getRGB());
            } else if (val==Float.POSITIVE_INFINITY)   {        //in reach, not in depth
                depthMask.setRGB(col, row, Color.CYAN.getRGB());
            } else if (val==Float.NEGATIVE_INFINITY)   {        //inactive or out-of-reach
                depthMask.setRGB(col, row, Color.RED.getRGB());
            } else if (val>0f)  {   //in reach, opaque
                depthMask.setRGB(col, row, Color.GREEN.getRGB());
            } else if (val<0f)   {     //out-of-reach, transparent
                depthMask.setRGB(col, row, Color.YELLOW.getRGB());
            } else if (Float.isNaN(val)) {  //out-of-depth
                depthMask.setRGB(col, row, Color.GRAY.getRGB());
            } else {
                depthMask.setRGB(col, row, Color.WHITE.getRGB());
            }

        }

        // Release buffers and write the image for diagnosis
        s_hGPUManager.releaseBuffer(rvbDest);
        s_hGPUManager.releaseBuffer(rvbSrcDepth);
        s_hGPUManager.releaseBuffer(rvbVolParams);
        s_hGPUManager.releaseBuffer(rvbMtx);
        s_hGPUManager.releaseBuffer(rvbPixelRecords);
            
        String dir = "D:\\DATA\\_TMP";
        // The file is named DEMO_DEPTH_MASK followed by 1 or 2 and the PNG extension, so the
        // second case does not overwrite the first.
        RvUtilImage.saveImage(
                depthMask, 
                dir + "/DEMO_DEPTH_MASK" + twice + ImageFileExt.PNG.getDotExt(), 
                ImageFileExt.PNG);

        //----done
        return timeGPU;
    }        
        
    
    //--------------------------------------------------------------------------
    //
    public static long runBenchTree(String strKernel) {

        // 2^24 work items before correction against the add kernel.
        int iGlobalSize = 16777216; // 2^24 = 4096 * 4096;
        
        CLProgram program = s_hGPUManager.getProgram();
        if (program==null) {
            //----add source code
            s_hGPUManager.releaseCode();
            s_hGPUManager.includeHeaderDir("D:\\repos\\MySurveySuite\\RV3D\\src\\gpu\\computing");
            s_hGPUManager.appendSourceCode("GPU_Bench.cl");
            // The define is added after the header directory and source, all before compileCode; a
            // failed compile returns -1 without releasing the manager.
            s_hGPUManager.addDefine("UTIL", "1");
            
            program = s_hGPUManager.compileCode("runBenchTree");
            if (program==null) {
                Rvlog.logger.error("ERROR: CL compilation failed."); 
                return -1;
            }
        }
        // The kernels are used without a null check, so a missing kernel name surfaces as an
        // exception later rather than as a return code.
        RvKernel knlAdd =  
            s_hGPUManager.getKernel("scalarAdd");
        RvKernel knlMult =  
            s_hGPUManager.getKernel("benchMult");
        s_hGPUManager.getKernel("add");
        iGlobalSize = s_hGPUManager.correctGlobalSize(knlAdd, iGlobalSize);
        
        // Setup buffers in CL memory
        IntBuffer buffer;
        RvBuffer<IntBuffer> srcCLBuff;
        RvBuffer<IntBuffer> tempCLBuff;
        // The clock starts before allocation, so the returned time includes allocation, four
        // host-side zero fills, transfers, launches and reads, not only kernel time.
        long timeStart = System.currentTimeMillis();
        try {
            srcCLBuff =
                //----create a buffer of Integers in host memory
                s_hGPUManager.createIntBuffer(
                    iGlobalSize, 
                    RvKernel.CLType.CL_INT, 
                    1, 
                    CLMemory.Mem.READ_WRITE); 
            tempCLBuff =
                //----create another buffer of Integers in host memory
                    s_hGPUManager.createIntBuffer(
                    iGlobalSize, 
                    RvKernel.CLType.CL_INT, 
                    1, 
                    CLMemory.Mem.READ_WRITE); 
            
        } catch (Exception ex) {
            Rvlog.logger.error("runBenchTree allocation failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            s_hGPUManager.releaseBuffers();
            return -4;
        }
        
        //--------------------------------------------------------------------------
        //----for each integer
        for (int i=0; i<4; i++) {
            System.out.printf("%d, ", i);
            //----reset the buffer to zero
            buffer = srcCLBuff.getBuffer();
            buffer.rewind();
            // Absolute put writes leave the buffer position alone, and each round zeroes all
            // 16,777,216 ints on the host.
            for(int j=0; j <iGlobalSize; j++) {
                buffer.put(j, 0);
            }
            // Set kernel arguments
            try {
                // Arguments are set by index: index 0 is the scalar (1 for the add, 2 for the
                // multiply) and index 1 is the buffer.
                knlAdd.rewind();
                knlAdd.setArg(0, 1);
                knlAdd.setArg(1, srcCLBuff);
                knlMult.rewind();
                knlMult.setArg(0, 2);
                knlMult.setArg(1, srcCLBuff);
            } catch (Exception ex) {
                Rvlog.logger.error("Set args failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
                return -3;
            }
                
            // Transfer buffer to the GPU
            s_hGPUManager.sendBuffer(srcCLBuff, false);

            // run kernel and wait for finish.
            if(iGlobalSize % s_hGPUManager.getMaxWorkGroupSize() != 0) {
                Rvlog.logger.error("ERROR: The global size isn't evenly divisible by the local size!");
                s_hGPUManager.release();
                return -4;
            }
            try {
                // Add and multiply both run on the source buffer. The add kernel is then rebound
                // to the temp buffer and run again, and the top of the next round points it back
                // at the source buffer.
                knlAdd.runKernel(0, iGlobalSize, 0);
                knlMult.runKernel(0, iGlobalSize, 0);
                
                knlAdd.rewind();
                knlAdd.setArg(0, 1);
                knlAdd.setArg(1, tempCLBuff);
                knlAdd.runKernel(0, iGlobalSize, 0);

        
                // Read the results back from the gpu
                s_hGPUManager.receiveBuffer(srcCLBuff, true);
            } catch (Exception ex) {
                Rvlog.logger.error("OpenCL test failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
                return -3;
            }
        }
        
        
        // =======Cleanup=============================
        s_hGPUManager.releaseBuffer(tempCLBuff);
        s_hGPUManager.releaseBuffer(srcCLBuff);
        // The two buffers are released explicitly before releaseBuffers clears whatever else the
        // manager holds.
        s_hGPUManager.releaseBuffers();
        long timeEnd = System.currentTimeMillis();
        return (timeEnd - timeStart);
    }        
    
    //--------------------------------------------------------------------------
    //
    public static long runBenchReduce(String strKernel) {

        int iGlobalSize = 2048;
        
        CLCommandQueue queue = s_hGPUManager.getCommandQueue();
        CLProgram program = s_hGPUManager.getProgram();
        if (program==null) {
            //----add source code
            s_hGPUManager.releaseCode();
            s_hGPUManager.includeHeaderDir("D:\\repos\\MySurveySuite\\RV3D\\src\\gpu\\computing");
            s_hGPUManager.appendSourceCode("GPU_Bench.cl");
            s_hGPUManager.addDefine("UTIL", "1");
            
            program = s_hGPUManager.compileCode("runBenchReduce");
            if (program==null) {
                Rvlog.logger.error("ERROR: CL compilation failed."); 
                return -2;
            }
        }
        RvKernel knlScalarAdd =  
            s_hGPUManager.getKernel("scalarAdd");
        RvKernel knlRedSum =  
            s_hGPUManager.getKernel("reduceSum");
        iGlobalSize = s_hGPUManager.correctGlobalSize(knlScalarAdd, iGlobalSize);
        // Each group takes a quarter of the device maximum; for example, a maximum of 256 gives
        // groups of 64, and 2048 items then make 32 groups, each producing one partial sum.
        int iGroupSize = s_hGPUManager.getMaxWorkGroupSize() / 4;
        int iNumGroups = iGlobalSize/iGroupSize;
        
        // Setup buffers in CL memory
        IntBuffer buffer;
        RvBuffer<IntBuffer> srcCLBuff;
        RvBuffer<IntBuffer> partialSums;
        try {
            srcCLBuff =
                //----create a buffer of Integers in host memory
                s_hGPUManager.createIntBuffer(
                    iGlobalSize, 
                    RvKernel.CLType.CL_INT, 
                    1, 
                    CLMemory.Mem.READ_WRITE); 
            // Holds one int per work group, which is what the host adds up after the reduction.
            partialSums =
                //----create another buffer of Integers in host memory
                    s_hGPUManager.createIntBuffer(
                        iNumGroups, 
                    RvKernel.CLType.CL_INT, 
                    1, 
                    CLMemory.Mem.WRITE_ONLY); 
            
        } catch (Exception ex) {
            Rvlog.logger.error("runBenchReduce allocation failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            s_hGPUManager.releaseBuffers();
            return -4;
        }
        
        // Set kernel arguments
        try {
            knlScalarAdd.rewind();
            // putArg fills arguments in sequence after rewind: the scalar 1, then the buffer it is
            // applied to.
            knlScalarAdd
                .putArg(1)
                .putArg(srcCLBuff);
            knlRedSum.rewind();
            // The reduction takes the input, the per-group output and a third argument that
            // carries no host data, only the size iGroupSize.
            knlRedSum
                .putArg(srcCLBuff)
                .putArg(partialSums)
                .putNullArg(iGroupSize);
        } catch (Exception ex) {
            Rvlog.logger.error("Set args failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            return -3;
        }
        
        // The timed span includes the blocking send of the input, in addition to both kernel
        // launches.
        long timeStart = System.currentTimeMillis();
        //----run benchmark
        try {
            // Transfer buffer to the GPU
            s_hGPUManager.sendBuffer(srcCLBuff, true);
            //----run first kernel
            knlScalarAdd.runKernel(0, iGlobalSize, iGroupSize);
            //----run second kernel
            knlRedSum.runKernel(0, iGlobalSize, iGroupSize);

        } catch (Exception ex) {
            Rvlog.logger.error("Running kernel failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            return -4;
        }

        // The clock stops after the raw command queue's finish, so both kernels have completed
        // before the elapsed time is taken.
        queue.finish();
        long timeGPU = System.currentTimeMillis() - timeStart;
        
        //----read back the results
        s_hGPUManager.receiveBuffer(partialSums, true);


// add partial res==================================================
        
        int iSum = 0;
        int iVal;
        buffer = partialSums.getBuffer();
        buffer.rewind();
        // The host adds the per-group results in int, so a total above Integer.MAX_VALUE would
        // wrap without any error.
        for(int j=0;j<iNumGroups;j++) {
            //read a value
            iVal = buffer.get(j);
            System.out.printf("%d, ", iVal);
            //----add to final result
            iSum += iVal;
        }
        System.out.printf("Sum: %d, ", iSum);
            

        // =======Cleanup=============================
        s_hGPUManager.releaseBuffers();
        System.out.println("GPU computing done in " +timeGPU+ " ms");
        return timeGPU;
    }        
        

    
    //--------------------------------------------------------------------------
    //
    public static byte[] getStreamFloat(float myFloat) {
        // Returns the IEEE 754 bit pattern most significant byte first; for example, 1.0f has bits
        // 0x3F800000 and gives the bytes 0x3F, 0x80, 0x00, 0x00.
        int bits = Float.floatToIntBits(myFloat);
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (bits >> 24);
        bytes[1] = (byte) (bits >> 16);
        bytes[2] = (byte) (bits >> 8);
        bytes[3] = (byte) (bits);
        return bytes;
    }
    
    
}
