package util.components.parsing;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import rv3D.NotNull;
import rv3D.Nullable;

import util.logging.Rvlog;
import util.orga.RvMessageManager;

/**
 * Stores a stack of 
 * {@linkplain ParsedBlockInfo}
 * 
 * <!> Plays no direct role in processing rules at runtime, merely storing parse results  
 *
 */
public class ParserResults<T>
{
	/**
	 * The root node of the parsed rule tree
	 */
	@NotNull
	protected NodeRule
		m_root;
	
	/**
	 * The node that newly parsed elements are attached to. It starts as the root.
	 */
	@NotNull
	protected NodeRule
		m_node;
	
	/**
	 * The source file the rules were parsed from
	 */
	@Nullable
	protected File
		m_fileSource;
	
	/**
	 * Blocks still open. A non-empty stack at the end means the input was unbalanced, and ok()
	 * fails.
	 */
	@NotNull
	protected Deque<ParsedBlockInfo> 
		m_qStack;
	
	@Nullable
	protected Exception 
		m_exception;

	@NotNull
	public Deque<ParsedBlockInfo> getStack() { return m_qStack; }
	
	public void setException(@Nullable Exception e) { m_exception = e; }

	@Nullable
	public Exception getException() { return m_exception; }
	
	public boolean hasException() { if (getException() != null) return true; else return false; }

	public boolean hasStack() { return !getStack().isEmpty(); }

	/**
	 * Success requires both an empty block stack and no recorded exception.
	 */
	public boolean ok() { if (hasStack() || hasException()) return false; return true; }
	
	/**
	 * Empty when there is no exception. The exception's own message may still be null.
	 */
	@NotNull
	public String getMessage() { return getException() == null ? "" : getException().getMessage(); }
	
	@NotNull
	public NodeRule getRoot() { return m_root; }
	
	@NotNull
	public NodeRule getNode() { return m_node; }
	
	@NotNull
	public File getFileSource() { return m_fileSource; }
	
	/**
	 * This is only used if this was declared via {@linkplain #ParserResults(File)},
	 * rather than {@link #ParserResults(Exception)}.
	 * @param fileSource Not sure if being null should be an error
	 * 
	 */
	public void setFileSource(@Nullable File fileSource) { m_fileSource = fileSource; }

	/**
	 * Emptiness is judged only by the rule tree, not by the stack or the exception.
	 */
	public boolean isEmpty() { return m_root.isEmpty(); }
	
	/**
	 * For use with live, interactive tests
	 * @param node The node on which to add new elements as they're parsed
	 * @return False if node is null
	 */
	public boolean setNode(@NotNull NodeRule node)
	{ if (node == null) return false; m_node = node; return true; }

	/**
	 * Generally a private use constructor
	 * @param fileSource A reference to the resource source
	 */
	public ParserResults(File fileSource) 
	{ m_qStack = new ArrayDeque<>(); 
	  // The root is an IF condition with a null predicate, so its test always passes and every
	  // top-level rule is reachable.
	  m_root = new RuleCondition(); 
	  m_node = m_root;
	  m_fileSource = fileSource; }
	
	/**
	 * This looks strange, but is actually only really useful 
	 * for situations where the candidate object couldn't even
	 * be parsed in the first place, requiring some error reporting
	 * via a {@link ParsingException}.  This will be interpreted as 
	 * an automatic failure.
	 * @param e A generic exception, or even better, a ParsingException
	 */
	public ParserResults(@Nullable Exception e)
	{ this((File)null); setException(e); }
	
	/**
	 * Tells whether there are currently any outstanding exceptions 
	 * or unexpected tokens on the stack
	 * @param bInspect If true, report any errors on the log
	 * @return False if exceptional or unexpected conditions have arisen
	 */
	public boolean ok(boolean bInspect)
	{
		final boolean bOK = ok();
		
		// Failures are always logged. A success is logged only when bInspect is set. No message
		// manager is passed, so only the logger receives the report.
		if (!bOK || bInspect)
			errorReport(null);
		
		return bOK;
	}

	/**
	 * Reports detected parsing issues on the logger
	 */
	public void 
	errorReport(RvMessageManager mgr)
	{
		// On success the report stops here, and nothing about the stack or exceptions is logged.
		if (ok())
		{	
			Rvlog.logger.info("Compiled successfully!"); 
			if (mgr != null) mgr.logMessage(RvMessageManager.KEY_RULES, "Règles correctement compilées");
			return;
		}
		
		if (mgr != null) mgr.logMessage(RvMessageManager.KEY_ERROR, "Il existe des erreurs liées à l'interpretation des rêgles");
		
		// Only a ParsingException message goes to the message manager. Other exceptions are logged
		// in full to the logger alone.
		if (getException() instanceof ParsingException)
		{
			Rvlog.logger.error(getException().getMessage() + "\n"); 
			
			if (mgr != null)
				mgr.logMessage(RvMessageManager.KEY_RULES, "ERREUR:" + getException().getMessage());
		}
		else if (getException() != null)
		{
			Rvlog.logger.error(Rvlog.toString(getException()));
		}
		
		// Unclosed blocks are reported after any exception, since both can be present at once.
		if (hasStack())
		{	Rvlog.logger.error(inspectStack());
		}
	}

	private String inspectStack()
	{
		StringBuilder sb = new StringBuilder();
		// One line per unclosed block, in deque iteration order.
		for (final ParsedBlockInfo s : getStack())
			sb.append(s + "\n");
		
		return sb.toString();
	}
}
// class ParserResults<T>
