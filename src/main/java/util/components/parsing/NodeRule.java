package util.components.parsing;

import app.ITreeNode;
import app.TreeNode;

import java.util.function.Consumer;

import properties.IRvPropertyProvider;

/**
 * An abstract rule tree node.
 * It can represent a {@linkplain RuleCondition Preconditional branch} or an {@linkplain RuleAction Action branch}.
 *
 */
public abstract class NodeRule extends TreeNode<IRvPropertyProvider>
{
	/**
	 * Allows a function to operate on all child nodes in the simplest iteration possible.
	 * @param actionToApply A simple action, perhaps for a lambda method
	 * @param subject The item to which the rules are being applied
	 * @return False if the action node is null or cannot be applied
	 */
	public boolean forAllChildrenRecursive(Consumer<ITreeNode<IRvPropertyProvider>> actionToApply, IRvPropertyProvider subject)
	{
		if (actionToApply == null)
			return false; 
		
		// Set once a condition in the current chain has matched, so the later branches of that
		// chain are not tested.
		boolean bSkipCond = false;
		for (final ITreeNode<IRvPropertyProvider> nodeChild : childrenAsList())
		{
			// Children are handled in list order. Children that are neither actions nor conditions
			// are ignored.
			if (nodeChild instanceof RuleAction)
			{
				final RuleAction 
					actionChild = (RuleAction) nodeChild; 
				
				actionToApply.accept(actionChild); 
				// An action ends any chain, so a condition after it is tested even when it is not
				// an IF.
				bSkipCond = false;
				continue;
			}
			
			if (nodeChild instanceof RuleCondition)
			{
				final RuleCondition
					cond = (RuleCondition) nodeChild;

				// An IF starts a new chain; once a branch in the chain matched, later branches are skipped
				if (cond.m_eType == RuleCondition.ConditionType.IF)
					bSkipCond = false;
				// Only IF resets the chain. ELSE, AND, OR and UNKNOWN nodes continue the chain
				// opened before them.
				if (!bSkipCond && cond.test(subject))
				{	
					bSkipCond = true;
					// A failure deeper in the tree stops the whole walk, and no later sibling is
					// visited.
					if (!cond.forAllChildrenRecursive(actionToApply, subject))
						return false;
				}
			}
		}

		return true;
	}

	/**
	 * Creates a node without a parent.
	 */
	NodeRule()
	{ this(null); }
	
	/**
	 * Creates a node attached to the given parent.
	 * @param parent The parent used to represent a connection between a collection of predicates (IF) and the action chain bound to them
	 */
	NodeRule(NodeRule parent)
	{ super(parent); }

	/**
	 * Tells whether or not this node's condition is satisfied
	 * @param prov The subjec to which rules are applied at runtime
	 * @return False in the case of {@linkplain RuleAction}
	 */
	abstract protected boolean test(IRvPropertyProvider prov);
}
// NodeRule
