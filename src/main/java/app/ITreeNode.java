package app;

import io.CountingDataInputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.indexation.BlockType;
import util.logging.Rvlog;
import util.text.RvUtilText;

/**
 *	Abstract tree-node with most features implemented.
 *
 */

public abstract class ITreeNode<T>
{
	public enum SearchStyle
	{
		ANCESTOR, 		// search anywhere up the chain (ignore children)
		CHILD_DIRECT, 	// ONLY CHECK DIRECT CHILDREN
		DFS 			// depth first search
	}
	
	// Data
	@Nullable protected T m_payload;
	
	// Creation -------------------------------------------------------------------------
	protected ITreeNode(@Nullable ITreeNode<T> node)
	{
		// The child registers itself through addChild while still being constructed, so overrides
		// see it before the subclass constructor body has run.
		if (node != null)
		{
			node.addChild(this);
		}
	}
	
	protected ITreeNode()
	{
		this(null); // Root constructor
	}
	
	// Parent ---------------------------------------------------------------------------
	@NotNull public abstract ITreeNode<T> getParent();
	/**
	 * Defaults to notifying when the parent changes.
	 */
	protected final RvUtil.Result setParent(@Nullable ITreeNode<T> nodeParent)
	{
		return setParent(nodeParent, true);
	}
	protected abstract RvUtil.Result setParent(@Nullable ITreeNode<T> nodeParent, boolean bNotify);
	
	// Payload --------------------------------------------------------------------------
	@Nullable
	public T detachPayload()
	{
		// Leaves the node with no payload; the caller takes over the old value.
		T payloadOld = m_payload;
		m_payload = null;
		return payloadOld;
	}
	
	@Nullable public T getPayload() { return m_payload; }
	
	/** Utility, get the payload as specific class */
	public <C> C getPayload(Class<C> cls)
	{
		// Only an exact class match is returned; a payload that is a subclass of cls gives null.
		if (m_payload != null && m_payload.getClass() == cls)
		{
			return (C)m_payload;
		}
		return null;
	}
	
	/**
	 * Set the payload for this node
	 * @param payload 	new value
	 * @return 			True if payload changed
	 */
	public boolean setPayload(@Nullable T payload)
	{
		// This is a reference comparison, so the same object returns false without being detached.
		if (m_payload == payload)
		{
			return false; // no change
		}
		// The old payload goes through detachPayload, so a subclass override of it runs before the
		// new value is stored.
		detachPayload();
		m_payload = payload;
		
		return true;
	}
	
	// Children ---------------------------------------------------------------------------
	/**
	 * @return Fast way to stream over children
	 */
	public abstract Stream<ITreeNode<T>> childrenStream();
	public abstract int getNumChildren();
	public abstract int getNumSiblings();
	public boolean isEmpty() {	return (getNumChildren() == 0) ? true : false;	}
	
	/**
	 * A base node has no name, and setName always refuses.
	 */
	public String getName() { return ""; }
	public boolean setName(String sName) { return false; }
	
	/**
	 * Walk up the node tree and return the root node
	 * @return root node (not null)
	 */
	@NotNull
	public ITreeNode<T> getRoot()
	{
		ITreeNode<T> node = this;
		// This ends only if the parent chain has no cycle.
		while( node.getParent() != null)
		{
			node = node.getParent();
		}
		return node;
	}
	
	/**
	 * Walk up the node tree and return the root payload
	 * @return
	 */
	@Nullable
	public T getRootPayload() { return getRoot().getPayload(); }
	
	/**
	 * @param nodeParent
	 * @return True if this parent type is valid (override in sub-class if needed)
	 */
	protected boolean acceptsParent(ITreeNode<T> nodeParent) { return (nodeParent != null) ? true : false; }
	
	/**
	 * @param nodeChild
	 * @return True if this child type is valid (override in sub-class if needed)
	 */
	protected boolean acceptsChild(ITreeNode<T> nodeChild) { return true; }
	
	/**
	 * Remove nodeChild
	 * @param nodeChild
	 * @return True if the child was removed
	 */
	protected abstract boolean removeChild(@Nullable ITreeNode<T> nodeChild);
	
	/**
	 * Add a new child
	 * @param nodeChild		What to add
	 * @return				Result SUCCESS or FAIL
	 */
	@NotNull 
	public final RvUtil.Result addChild(@Nullable ITreeNode<T> nodeChild)
	{
		// -1 appends at the end.
		return addChild(nodeChild, -1);
	}
	
	/**
	 * Add a new child
	 * @param nodeChild		What to add
	 * @param childIndex	Index to insert node (-1 appends)
	 * @return				Result SUCCESS of FAIL
	 */
	@NotNull public abstract RvUtil.Result addChild(@Nullable ITreeNode<T> nodeChild, int childIndex);
	
	/**
	 * Add child with payload as argument
	 * @param payload 		Our child's payload
	 * @param childIndex	Index to insert node (-1 appends)
	 * @return
	 */
	public RvUtil.Result addChild(@Nullable T payload, int childIndex)
	{
		ITreeNode<T> pNodeChild = createFrom(payload);
		// The child is inserted at childIndex (-1 appends). A payload mismatch is only logged, and the
		// call still reports SUCCESS.
		if (addChild(pNodeChild, childIndex) != RvUtil.Result.SUCCESS)
		{
			return RvUtil.Result.FAIL;
		}
		else if (pNodeChild.getPayload() != payload)
		{
			Rvlog.logger.error("Payload wasn't set!");
		}
		return RvUtil.Result.SUCCESS;
	}
	
	public final RvUtil.Result addChild(@Nullable T payload)
	{
		return addChild(payload, -1);
	}
	
	/**
	 * A factory create, much like static 'create from' but dependent on known sub-classes (if there are any)
	 * @param payload 	Our child's payload
	 * @return 			New node with payload
	 */
	protected abstract ITreeNode<T> createFrom(T payload);
	
	/**
	 * Remove all children right now!
	 */
	public abstract void removeChildren();
	
	/**
	 * Remove all children that match predicate
	 * @param whatToTest
	 */
	public void removeChildren(@Nullable Predicate<ITreeNode<T>> whatToTest)
	{
		// Matches are collected first so that removeChild does not alter the child collection
		// while it is being streamed.
		List<ITreeNode<T>> vToRemove = new ArrayList<ITreeNode<T>>();
		if (whatToTest == null)
		{
			return;
		}
		
		childrenStream()
			.filter(whatToTest)
			.forEach(vToRemove::add);
		
		vToRemove.forEach(this::removeChild);
	}
	
	/**
	 * Walk up the parent chain and return the first ancestor matching predicate.
	 * @param whatToDo
	 * @return Matching ancestor or null
	 */
	@Nullable
	public ITreeNode<T> findAncestor(@Nullable Predicate<ITreeNode<T>> whatToDo)
	{
		if (whatToDo == null)
		{
			return null;
		}
		// Starts at the parent, so this node is never tested.
		ITreeNode<T> nodeParent = getParent();
		while(nodeParent != null)
		{
			if (whatToDo.test(nodeParent))
			{
				return nodeParent;
			}
			nodeParent = nodeParent.getParent();
		}
		return null;
	}
	
	@Nullable
	public <C> C findAncestorPayload(Class<C> cls)
	{
		ITreeNode<T> node = findAncestor((ITreeNode<T> n) -> 
		{
			// isAssignableFrom also accepts subclasses of cls, unlike getPayload(Class).
			if (n == null || n.getPayload() == null || cls.isAssignableFrom(n.getPayload().getClass()) == false)
			{
				return false;
			}
			return true;
		});
		if (node == null)
		{
			return null;
		}
		else
		{
			return (C)node.getPayload();
		}
	}
	
	/**
	 * Recursively search for nodes matching predicate.
	 * Walk/traverse from one child to another as well.
	 * @param whatToDo
	 * @return First node(payload) that matched predicate or null if nothing was found
	 */
	@Nullable
	public ITreeNode<T> findFirst(@Nullable Predicate<ITreeNode<T>> whatToDo, SearchStyle eWalk)
	{
		// Every direct child is tested before any subtree, so a match at a shallow level wins over
		// a deeper one.
		if (whatToDo == null)
		{
			return null;
		}
		if (eWalk == SearchStyle.ANCESTOR)
		{
			return findAncestor(whatToDo);
		}
		// Look for direct child first
		ITreeNode<T> nodeFound = childrenStream()
				.filter(whatToDo)
				.findFirst()
				.orElse(null);
		
		// Extended style search?
		if (eWalk == SearchStyle.CHILD_DIRECT || nodeFound != null)
		{
			return nodeFound;
		}
		// Keep looking in each child's subtree
		List<ITreeNode<T>> vChildren = childrenStream().collect(Collectors.toList());
		// Iterates over a snapshot list rather than the live stream.
		for(ITreeNode<T> child : vChildren)
		{
			ITreeNode<T> res = child.findFirst(whatToDo, eWalk);
			if (res != null)
			{
				return res;
			}
		}
		return null;
	}
	
	@Nullable
	public T findFirstPayload(@Nullable Predicate<ITreeNode<T>> whatToDo, SearchStyle eWalk)
	{
		ITreeNode<T> node = findFirst(whatToDo,eWalk);
		if (node == null)
		{
			return null;
		}
		return node.getPayload();
	}
	
	/**
	 * Finds all child that match criteria (optionally recursive)
	 * @param whatToTest
	 * @param bRecursive		Set false to only search direct children, true to search entire hierarchy
	 * @return					List (possibly empty) of all nodes matching the criteria
	 */
	@Nullable
	public List<ITreeNode<T>> findAll(@Nullable Predicate<ITreeNode<T>> whatToTest, boolean bRecursive)
	{
		if (whatToTest == null)
		{
			return new ArrayList<ITreeNode<T>>();
		}
		
		List<ITreeNode<T>> vNodes = childrenStream()
				.filter(whatToTest)
				.collect(Collectors.toList());
		
		if( bRecursive == false)
		{
			return vNodes;
		}
		// Results list direct matches first, followed by each child's descendants in child order.
		for(ITreeNode<T> child : childrenStream().collect(Collectors.toList()) ) // copy of children
		{
			vNodes.addAll( child.findAll(whatToTest, bRecursive));
		}
		return vNodes;
	}
	
	/**
	 * Counts direct children (or all descendants if bRecursive) that match predicate
	 * @param whatToTest
	 * @param bRecursive
	 * @return Number of children (long) that match predicate
	 */
	public long countAll(@Nullable Predicate<ITreeNode<T>> whatToTest, boolean bRecursive)
	{
		if (whatToTest == null)
		{
			return 0;
		}
		return childrenStream()
					.filter(whatToTest)
					.count()
				+ (bRecursive ? childrenStream().mapToLong(child -> child.countAll(whatToTest, true)).sum() : 0);
	}
	
	/**
	 * Applies whatToDo to all descendants (not to this node itself).
	 * @param whatToDo
	 */
	public void forAllChildrenRecursive(@Nullable Consumer<ITreeNode<T>> whatToDo)
	{
		if (whatToDo == null)
		{
			return;
		}
		// For all children...
		childrenStream().forEach( child -> 
		{
			if (child != null)
			{
				// Each child is visited before its own descendants (pre-order). The root of the
				// call itself is never visited.
				child.forAllNodesRecursive(whatToDo,true);
			}
		});
	}
	
	public void forAllChildren(@Nullable Consumer<ITreeNode<T>> whatToDo)
	{
		if (whatToDo == null)
		{
			return;
		}
		childrenStream().forEach(whatToDo);
	}
	
	public List<ITreeNode<T>> childrenAsList()
	{
		List<ITreeNode<T>> vChildren = new ArrayList<>();
		childrenStream().forEach(vChildren::add);
		
		return vChildren;
	}
	
	public void forAllNodesRecursiveIncludingMe(@Nullable Consumer<ITreeNode<T>> whatToDo)
	{
		forAllNodesRecursive(whatToDo, true /*me*/);
	}
	
	/**
	 * Iterate over node and all children, each node becomes target for 'consumer'
	 * @param whatToDo
	 * @param bIncludingMe		True to apply forall to self first THEN children
	 */
	public void forAllNodesRecursive(@Nullable Consumer<ITreeNode<T>> whatToDo, boolean bIncludingMe)
	{
		if (whatToDo == null)
		{
			return;
		}
		if (bIncludingMe)
		{
			whatToDo.accept(this);
		}
		// Pre-order: this node is handled before anything below it.
		forAllChildrenRecursive(whatToDo);
	}
	
	public boolean hasChild(ITreeNode<T> child)
	{
		// Reference identity, not equals.
		return childrenStream().anyMatch((ITreeNode<T> n) -> child == n);
	}
	
	// Family Ordering -----------------------------------------------------------------
	/**
	 * 
	 * @return Zero based index with parent node (-1 if parent is missing)
	 */
	public abstract int getSiblingIndex();
	
	/**
	 * @return True if this node has no parent (top level)
	 */
	public boolean isRoot() { return (getParent() == null) ? true : false; }
	
	/**
	 * Returns True if this node has no children
	 * @return
	 */
	public boolean isLeaf() { return isEmpty(); }
	
	/**
	 * Find 'child' index in there
	 * @param nodeChild
	 * @return
	 */
	protected abstract int getChildIndex(@NotNull ITreeNode<T> nodeChild);
	
	public abstract void moveToFront();
	public abstract int moveToEnd();
	
	public abstract int moveToIndex(int iTargetPosition);
	public abstract boolean moveToIndex(int indexSrc, int indexNew);
	public abstract boolean swapChildren(int childIndex1, int childIndex2);
	
	// Persistent storage ------------------------------------------------------------------
	/**
	 * Overrides here write data specific to *this* node
	 * @param dos
	 * @return true for OK
	 * @throws IOException 
	 */
	public boolean serialize(@NotNull DataOutputStream dos) throws IOException
	{
		return true;
	}
	
	// Utilities --------------------------------------------------------------------------
	@Nullable public abstract ITreeNode<T> getChild(int index);
	
	/**
	 * Whole node hierarchy is dumped out as a single nicely indented string.
	 * @return			String 
	 */
	public String toStringRecursive()
	{
		StringBuilder sb = new StringBuilder();
		
		toStringRecursive(0 /*level*/, sb);
		
		return sb.toString();
	}
	
	/**
	 * Similar to toString() - work-horse routine.
	 * @param iLevel		What is the level, when starting use 0 for the root
	 * @param sb			String buffer to append to.
	 */
	protected void toStringRecursive(int iLevel,StringBuilder sb)
	{
		final String sIndent = RvUtilText.getIndentLine(iLevel);
		
		int iChildren = this.getNumChildren();
		boolean bShowChildren = true; // Show all children
		
		// [Plus][Line] icon renders number of children ----------------
		String sIcon;
		// Leaves print "[*] ". Up to 199 children are expanded under "[-] ". At 200 or more only
		// "[+] " and a count are printed. For example, 250 children give "      250 children...".
		if (iChildren == 0)
		{
			sIcon = "[*] ";
			bShowChildren = false;
		}
		else if (iChildren < 200)
		{
			sIcon = "[-] ";
		}
		else
		{
			sIcon = "[+] ";
			bShowChildren = false; // Just too many
		}
		// ---------------------------------------------------------------------------
		
		// add payload as string
		sb.append(sIndent).append(sIcon).append(this.toString());
		
		if (bShowChildren)
		{
			// ... and for all kids
			childrenStream().forEach((ITreeNode<T> nodeChild) -> 
			{
				nodeChild.toStringRecursive(iLevel+1 /*next level */, sb);
			});
		}
		else if (iChildren > 0) // [+] case
		{
			sb.append( sIndent + "      " + iChildren + " children...");
		}
	}
	
	/**
	 * Print all MslNode descendants (recursive), one per line
	 * @param out
	 */
	public void printRecusrive(PrintWriter out)
	{
		// Only MslNode descendants are printed, and this node itself is skipped.
		forAllChildrenRecursive((ITreeNode<T> n) -> 
		{
			if (n instanceof MslNode)
			{
				MslNode node = (MslNode)n;
				out.write(node.toString()+"\n");
			}
		});
	}
	
	/**
	 * Search recursively for ancestor object that derives from the parameter class!
	 * @param cls			Any parent object derived from this class matches
	 * @return				NULL if not found anywhere in ancestor hierarchy
	 */
	@Nullable
	public <N extends ITreeNode<T>> N findAncestor(@Nullable Class<N> cls)
	{
		// Subclasses of cls also match, and the search starts at the parent.
		if (cls == null)
			return null;
		
		ITreeNode<T> nodeParent = getParent();
		while(nodeParent != null)
		{
			if ( cls.isInstance(nodeParent))
			{
				return (N) nodeParent;
			}
			nodeParent = nodeParent.getParent();
		}
		return null;
	}
	
	/**
	 * Base versions write nothing and return false or null, so serializeSelfRecursive fails unless
	 * a subclass overrides both.
	 */
	public boolean serializeNew(final DataOutputStream dos) throws IOException
	{
		return false;
	}
	
	public T serializeNew(final CountingDataInputStream dis) throws IOException
	{
		return null;
	}
	
	/**
	 * The node's own record comes before its children, which matches what serializeRecursive
	 * expects.
	 */
	public boolean serializeSelfRecursive(final DataOutputStream dos) throws IOException
	{
		if (! serializeNew(dos))
		{
			return false;
		}
		if (! serializeRecursive(dos) )
		{
			return false;
		}
		return true;
	}
	
	public boolean serializeSelfRecursive(final CountingDataInputStream dis) throws IOException
	{
		T payload = serializeNew(dis);
		if (payload == null)
		{
			return false;
		}
		setPayload(payload);
		if (! serializeRecursive(dis) )
		{
			return false;
		}
		return true;
	}
	
	/**
	 * @param dos
	 * @return
	 * @throws IOException
	 */
	public boolean serializeRecursive(final DataOutputStream dos) throws IOException
	{
		// The count is written even when zero, so the reader always finds one. The reader narrows
		// it to a short, so only counts in 0..32767 read back unchanged.
		int iChildren = getNumChildren();
		// Save child count even when its zero 
		BlockType.writeIntType(dos, iChildren, 2 /*short*/);
		// Stream order is pre-order: each child's own record, then its child count, then its
		// subtree. The reader below consumes fields in exactly this order.
		for(int i = 0; i < iChildren; i++)
		{
			final ITreeNode<T> nodeChild = this.getChild(i);
			
			// A null child stops the write midway, and bytes already written stay in the stream.
			if(nodeChild == null)
			{
				return false;
			}
			// Virtual call writing the child itself
			if  ( ! nodeChild.serializeNew(dos) )
			{
				return false;
			}
			// Recursively call children
			if ( ! nodeChild.serializeRecursive(dos))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Read children recursively into this node. Subclass should implement OoP Factory 'create'
	 * @param dis
	 * @return
	 * @throws IOException
	 */
	public boolean serializeRecursive(final CountingDataInputStream dis) throws IOException
	{
		// Children 
		short iNumChildren = (short)(int)BlockType.readIntType(dis, 2 /*short*/);
		for(int i = 0; i < iNumChildren; i++)
		{
			// The blank node is attached before its serializeNew runs, so it already has its
			// parent while reading.
			ITreeNode<T> pNode = cloneBlank();
			addChild(pNode);
			//	Invoke create, so sub-class is instantiated and payload is set accordingly
			T payload = pNode.serializeNew(dis);
			// Only this unreadable child is dropped; children read earlier stay attached.
			if (payload == null)
			{
				removeChild(pNode);
				return false;
			}
						
			//	Recursively call children
			if ( ! pNode.serializeRecursive(dis))
			{
				// A failure deeper down leaves this partly read child attached.
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sub-classes must override this to create a fresh blank node of their own type.
	 * Responsibility: don't handle sibling-index or parent. Child and payloads already take care of.
	 * Do create fresh objects please !!!
	 * @return Plain empty node
	 */
	@NotNull
	public abstract TreeNode<T> cloneBlank();

	/**
	 * Clone sub-class specific parameters from source
	 * @param pSource
	 * @return Payload of that class type
	 */
	@Nullable
	public abstract T clonePayload(ITreeNode<T> pSource);
	
	/**
	 * Full recursive clone
	 * @param pSource	Source object
	 * @return			False if pSource is null, true otherwise
	 */
	public boolean cloneFrom(@Nullable ITreeNode<T> pSource)
	{
		// A null source leaves this node's payload and children untouched.
		if (pSource == null) // not my job
		{
			return false;
		}
		// Clean house
		removeChildren();
		
		// Me
		setPayload(clonePayload(pSource));
		
		// Children loop
		for(int i = 0; i < pSource.getNumChildren(); i++)
		{
			// Each clone is made by the source child's own cloneBlank, so it keeps the child's
			// subclass type. It is filled completely before being attached.
			final ITreeNode<T> nodeChild = pSource.getChild(i);
			final ITreeNode<T> nodeClone = nodeChild.cloneBlank();
			nodeClone.cloneFrom(nodeChild);
			addChild(nodeClone);
		}
		return true;
	}
}
