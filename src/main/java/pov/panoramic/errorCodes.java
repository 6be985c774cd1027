package pov.panoramic;

/**
 * Result codes of projector operations. Callers test for SUCCESS; UNKNOWN marks a result not yet
 * known.
 */
public enum errorCodes {
	
	//Common error codes
	UNKNOWN,	//	! The error code is still unknown.
	SUCCESS,	// ! Successful operation.
	SKIPPED,	// ! Skipped operation.
	ABORT,		// ! Aborted operation.
	VOLUME_PARAMS,
	UNPREPARED,
	LOW_DENSITY,
	EXCEPTION,	//	! Exception occurred in the try.
	MASK,
	
	//Processing error codes
	FLATTEN,	//	! Error in flattening the DB for the depth test.
	CREATE_BUFFERS,	//! Error when creating the buffers.
	DL_BUFFERS,	//! Error when downloading the photo buffer.
	PROJECTION, // !Error when projecting.
	
	//Update errors.
	OCL_NOT_READY,	//OpenCL is not ready yet.
	
	//Compilation and memory errors
	COMPILE_FAILED, //OpenCL program failed to compile.
	OUT_OF_HOST_MEMORY,//Indicates a failure to allocate memory for the data arguments.
	OUT_OF_OCL_MEMORY,//Indicates a failure to allocate memory for the data arguments.
	OCL_KERNEL_ERROR, //OpenCL kernel run end with error.
	
	
	//Kernel error codes.
	WRITE_FAILED, // ! Could not write the buffer (rendering buffer).
	BUSY;		// ! Error for a thread pool that is still busy.
}
