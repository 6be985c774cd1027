package resource;

import java.util.concurrent.CancellationException;

import javax.management.RuntimeErrorException;

import org.apache.logging.log4j.Logger;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.logging.Rvlog;

/** An unchecked exception meant to represent errors that can
 *  happen during the asynchronous handling of a resource.
 *  This mostly means errors relative to loading a resource's data.
 * <p>
 *  It is relative to a single {@link Resource}.
 * <p>
 *  We can also use this to wrap {@link Error}s, in which case the details of that error can be seen in {@link #exception}. 
 * <p>
 *  It keeps track of a resource and of the asynchronous call site. */
public class AsyncException extends RuntimeException
{
	/** Local reference to the resource from which the asynchronous call originated. */
	@NotNull 			 private final Resource<?> 	resource;
	/** Actual error that occurred. */
	@NotNull public final Exception 				exception;
	/** Stack trace of the call site. */
	@NotNull public final Throwable 				callSite;

	/** If the original call site is the direct request problem, instead pass the same throwable for both origin and expectation.
	 *  */
	AsyncException(@NotNull Resource<?> r, @NotNull Throwable site, @NotNull Exception e) {
		// Fields are stored as given; the annotations are not checked here.
		this.resource  = r;
		this.exception = e;
		this.callSite  = site;
	}
	/** Error (a serious problem that shouldn't happen, but might) can be wrapped in a proxy exception. */
	AsyncException(@NotNull Resource<?> r, @NotNull Throwable site, @NotNull Error e) {this(r, site, new RuntimeErrorException(e, e.getMessage()));}

	/**
	 * The argument order differs from the constructors: the error comes second and the call site
	 * third. Errors become RuntimeErrorException, and any other Throwable becomes an
	 * UnsupportedOperationException carrying it as cause, so the exception field always holds an
	 * Exception.
	 */
	public static RuntimeException wrap(Resource<?> res, Throwable t, Throwable callSite) {
		if (t instanceof Error) {
			return new AsyncException(res, callSite, (Error) t);
		} else if(t instanceof Exception) {
			return new AsyncException(res, callSite, (Exception) t);
		} else {
			return new AsyncException(res, callSite, new UnsupportedOperationException("unknown type of problem",t));
		}
	}
	
	/** Log the message associated with the error to the appropriate {@link Logger}
	 *  @param logger */
	public void log(Logger logger)
	{
		// Cancellations are logged at info level only, without the call-site trace.
		if(isCancellation()) {
			logger.info("loading resource asynchronously was cancelled : " + resource.toString());
		} else {
			logger.error("Error loading resource asynchronously");
			logger.error(">> " + resource.toString());
			logger.error(RvUtil.sprintf(">> Error was : %s", exception));
			logger.error(Rvlog.exceptionToString(callSite,">> Asynchronous call site was :"));
		}
	}
	
	/** Cancellations are reported as {@link CancellationException}s.
	 *  These should be considered normal. */
	private boolean isCancellation() {
		// Only a direct CancellationException counts; one wrapped as the cause of another
		// exception is logged as an error.
		return exception instanceof CancellationException;
	}
}
