package pov;

import pov.panoramic.errorCodes;

import rv3D.Nullable;

/**
 * Specialized OpenCL exception, a {@link RuntimeException} that is associated with an error code.
 * Its message warns that OpenCL is usually unrecoverable after such an error.
 */
public class RvOCLException extends RuntimeException {

	// * * * * * * * * * * * * * * * Models & Data  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

	private final errorCodes m_errorCode;

	// * * * * * * * * * * * * * * * Constructors * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

	public RvOCLException(String sMessage, errorCodes errorCode) {
		this(sMessage, errorCode, null);
	}

	/**
	 * cause may be null. The error code is stored as given.
	 */
	public RvOCLException(String sMessage, errorCodes errorCode, @Nullable Throwable cause) {
		super(sMessage, cause);
		m_errorCode = errorCode;
	}

	// * * * * * * * * * * * * * * Access methods  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

	/**
	 * @return the errorCodes of the exception.
	 */
	public errorCodes getErrorCode() {
		return m_errorCode;
	}

	/**
	 * @return the overriden message, with additional infos
	 */
	@Override
	public String getMessage() {

		// The warning is prepended to every message. A null message shows up as the text "null"
		// after the newline.
		return "IMPORTANT: OpenCL is usually unrecoverable after this type of error and requires restarting the app.\n"
						+ super.getMessage();
	}
}
