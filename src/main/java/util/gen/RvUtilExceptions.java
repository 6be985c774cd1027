package util.gen;

/** Exceptions of the program's own. */
public final class RvUtilExceptions
{
	private RvUtilExceptions() {}

	/** Thrown by an operation that this kind of object does not offer. */
	public static class NotImplementedException extends UnsupportedOperationException
	{
		private static final long serialVersionUID = 1L;

		public NotImplementedException() { super("not implemented"); }
		public NotImplementedException(String msg) { super(msg); }
	}
}
