package util.components.parsing;

import app.ITreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * The predicates up the tree hierarchy are the conditions to satisfy in order to reach this eventual action.
 * A conditional node encapsulates a {@linkplain Predicate}.
 * All of these nodes are ultimately IF statements on the very simplest level.
 * 
 * A condition branch node can also be thought of like an if..elseif statement
 * with its ancesters.
 *
 */
public class RuleCondition
extends NodeRule
{
	public enum 
	ConditionType 
	{ 
		UNKNOWN, 
		/**
		 * The if-conditional from standard programming
		 */
		IF, 
		/**
		 * The else-conditional from standard programming
		 */
		ELSE, 
		/**
		 * In the rule walk only IF starts a new chain. AND, OR and ELSE all continue the chain
		 * above them.
		 */
		AND,
		OR;
		
		static ConditionType find(String sKey)
		{
			if (sKey == null)
				return UNKNOWN;
			
			// Checked first and by substring, so any key containing "else" maps to ELSE. The other
			// keys must match exactly and in lower case.
			if (sKey.contains("else"))
				return ELSE;
			
			if (sKey.equals("if"))
				return IF;
			
			if (sKey.equals("and"))
				return AND;
			
			if (sKey.equals("or"))
				return OR;
			
			return UNKNOWN;
		}
	}
	
	public static final Predicate<?> TRUE_PRED = prov -> true;
	
	/**
	 * Every constructor overwrites this default, so a node built with a null predicate keeps null,
	 * which test treats as true.
	 */
	protected @Nullable Predicate<IRvPropertyProvider> 
		m_predicate = prov -> true;
	
	protected @NotNull ConditionType 
		m_eType = ConditionType.UNKNOWN;
	
	protected @Nullable 
	Predicate<IRvPropertyProvider> 
	getPredicate() { return m_predicate; }
	
	protected void setPredicate(@Nullable Predicate<IRvPropertyProvider> predicate) { m_predicate = predicate; }
	
	/**
	 * The predicate must be set here, unlike in test. The result comes back as the word "true" or
	 * "false".
	 */
	IElementCode eval(@NotNull IRvPropertyProvider prov)
	{ final boolean bRes = getPredicate().test(prov); return new ElementCodeWord(Boolean.toString(bRes)); }
	
	/**
	 * This is ostensibly for establishing the root condition node
	 * with a default if predicate
	 */
	public RuleCondition()
	{ this(null, null, ConditionType.IF);  }
	
	/**
	 * Creates a single node with the specified members
	 * @param parent The parent of eventual actions, represented by this predicate
	 * @param predicate A specific predicate about the act or entity to be tested 
	 * @param sKey The keyword naming the condition type (if, else, and, or)
	 */
	public RuleCondition(@Nullable NodeRule parent, @Nullable Predicate<IRvPropertyProvider> predicate, @Nullable String sKey)
	{ this(parent, predicate, ConditionType.find(sKey)); }

	/**
	 * Define a conditional node, to be most likely used as an {@linkplain RuleCondition.ConditionType#IF}
	 * @param parent The parent node which this branches from, supposing it's already defined
	 * @param predicate A specific predicate about the act or entity to be tested
	 * @param eType The condition type of this node
	 */
	public RuleCondition(@Nullable NodeRule parent, @Nullable Predicate<IRvPropertyProvider> predicate, @NotNull ConditionType eType)
	{ super(parent); m_predicate = predicate; m_eType = eType; }

	/**
	 * Tells whether this node's own predicate is satisfied
	 * @param prov The subjec to which rules are applied at runtime
	 * @return True if there is no predicate or the predicate holds
	 */
	@Override
	public boolean test(IRvPropertyProvider prov)
	{ if (m_predicate == null) return true; return m_predicate.test(prov); }
	
	/**
	 * Retrieves all of the {@linkplain Predicate}s representing the present node and all of its parent nodes
	 * @return The complete collection of {@linkplain Predicate}s leading to and including the present node
	 */
	List<Predicate<IRvPropertyProvider>> getAncestorPredicates()
	{
		// Collected from this node up to the root, nearest first. Non-condition ancestors are
		// skipped, and null predicates are included as they are.
		final List<Predicate<IRvPropertyProvider>> vPredicates = new ArrayList<>();
		for (ITreeNode<IRvPropertyProvider> node = this; node != null; node = node.getParent())
			if (node instanceof RuleCondition)
				vPredicates.add(((RuleCondition) node).m_predicate);
			
		return vPredicates;
	}
	
	/**
	 * Shows the type name, the number of children and the predicate.
	 */
	@Override 
	public String toString()
	{ return String.format("%s, %d children, %s", m_eType.name(), getNumChildren(), m_predicate); }

	/**
	 * A null payload yields null. Otherwise the node is a blank parentless IF carrying that
	 * payload.
	 */
	@Override
	protected RuleCondition createFrom(IRvPropertyProvider payload)
	{ if (payload == null) return null; final RuleCondition node = cloneBlank(); node.setPayload(payload); return node; }

	@Override 
	public RuleCondition cloneBlank()
	{ return createBlank(); }

	/**
	 * A parentless IF with a null predicate, so it always tests true.
	 */
	public static RuleCondition createBlank()
	{ return new RuleCondition(); }

	@Override public IRvPropertyProvider clonePayload(ITreeNode<IRvPropertyProvider> nodeSource)
	{ return nodeSource.getPayload().cloneSelf(); }
}
// RuleCondition
