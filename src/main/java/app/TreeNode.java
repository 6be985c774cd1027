package app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.logging.Rvlog;

/** Base class for a two-way linked tree */
public abstract class TreeNode<T> extends ITreeNode<T>
{
  /** List of nodes under this */
  private final @NotNull List<ITreeNode<T>>   m_vChildren = new ArrayList<>();

  /** Parent node of this node. */
  private @Nullable ITreeNode<T>              m_parent;

  /** Create new child-less tree node under the given parent */
  public TreeNode(ITreeNode<T> parent)
  {
    super(parent);
  }

  /** Create new child-less parent-less tree node */
  public TreeNode()
  {
    super();
  }

  @Override
  public @NotNull Stream<ITreeNode<T>> childrenStream()
  {
    return m_vChildren.stream();
  }

  @Override
  public int getNumChildren()
  {
    return m_vChildren.size();
  }

  @Override
  public void removeChildren()
  {
    // Each child is unlinked through removeChild, which also clears its parent reference.
    for (ITreeNode<T> child : new ArrayList<>(m_vChildren)) removeChild(child);
    m_vChildren.clear();
  }

  @Override
  protected int getChildIndex(final @NotNull ITreeNode<T> treeNode)
  {
    return m_vChildren.indexOf(treeNode);
  }

  @Override
  public @NotNull List<ITreeNode<T>> childrenAsList()
  {
    // Returns the backing list itself. Edits made through it bypass the parent links and the
    // acceptsChild checks.
    return m_vChildren;
  }

  @Override
  public @Nullable ITreeNode<T> getParent()
  {
    return m_parent;
  }

  @Override
  protected @NotNull RvUtil.Result setParent(final @Nullable ITreeNode<T> nodeParent, boolean bInformOld)
  {
    // Same parent returns SKIP, which ends the mutual calls between setParent and addChild.
    if (m_parent == nodeParent) return RvUtil.Result.SKIP;
    if (nodeParent == this) return RvUtil.Result.FAIL;

    // When removeChild triggered this call, the old parent no longer lists this node, so its
    // removeChild returns false and does not recurse.
    if(bInformOld && m_parent != null) m_parent.removeChild(this);
    m_parent = nodeParent;
    // m_parent is assigned first, so addChild's own call back to setParent(this) returns SKIP.
    if(m_parent != null && m_parent.addChild(this) == RvUtil.Result.FAIL)
    {
      m_parent = null;
      return RvUtil.Result.FAIL;
    }

    return RvUtil.Result.SUCCESS;
  }

  @Override
  public boolean removeChild(final @Nullable ITreeNode<T> nodeChild)
  {
    if (nodeChild == null) return false;

    final boolean bRemoved = m_vChildren.remove(nodeChild);
    if (bRemoved)
    {
      // The child is already gone from the list, so the old parent's removeChild, reached through
      // setParent, finds nothing.
      nodeChild.setParent(null);
    }
    return bRemoved;
  }

  @Override
  public @NotNull RvUtil.Result addChild(final @Nullable ITreeNode<T> nodeChild, int index)
  {
    //Do the checks specified by contracts
    if (nodeChild == null || nodeChild == getParent() || nodeChild == this
      || !acceptsChild(nodeChild) || !nodeChild.acceptsParent(this)) return RvUtil.Result.FAIL;

    /* Calling setParent will indirectly add the parent */
    if (hasChild(nodeChild)) return RvUtil.Result.SKIP;

    //Finally add to child array // if index is legal, use it
    if(index >= 0 && index < getNumChildren()) childrenAsList().add(index, nodeChild);
    else childrenAsList().add(nodeChild);

    //This will finish the tree, setting the parent as well
    RvUtil.Result eRes = nodeChild.setParent(this);
    if (eRes == RvUtil.Result.FAIL) return eRes;

    //Sanity checks
    if (nodeChild.getParent() != this) Rvlog.logger.error("Assertion failed.");
    if (!hasChild(nodeChild))          Rvlog.logger.error("Assertion failed.");

    //All done
    return RvUtil.Result.SUCCESS;
  }

  /** @return Position index in parent of this object */
  @Override
  public int getSiblingIndex()
  {
    // A root reports index 0 and counts as its own single sibling.
    if (isRoot()) return 0;
    return getParent().getChildIndex(this);
  }

  @Override
  public void moveToFront() { moveToIndex(0); }

  @Override
  public int moveToEnd() { return moveToIndex(getNumSiblings() - 1); }

  @Override
  public int getNumSiblings()
  {
    return isRoot() ? 1 : getParent().getNumChildren();
  }

  @Override
  public int moveToIndex(final int iChild)
  {
    if (isRoot()) return 0;

    final int iOld = getSiblingIndex();
    // Returns -1 if the parent rejects the move.
    return getParent().moveToIndex(iOld, iChild) ? iChild: -1;
  }

  /** Moves the child at {@code iChildSrc} to position {@code iChildDest} shifting the ones in-between up/down */
  @Override
  public boolean moveToIndex(final int iChildSrc, final int iChildDest)
  {
    if (iChildSrc < 0 || iChildSrc >= m_vChildren.size()
      || iChildDest < 0 || iChildDest >= m_vChildren.size()) return false;

    final int iLow = iChildDest > iChildSrc ? iChildSrc : iChildDest; // inclusive
    final int iHigh = iChildDest > iChildSrc ? iChildDest : iChildSrc; // inclusive
    // Example with [A,B,C,D]: moving 1 to 3 rotates [B,C,D] by -1, giving [A,C,D,B]. Moving 3 to 1
    // rotates by +1, giving [A,D,B,C].
    Collections.rotate(m_vChildren.subList(iLow, iHigh+1), iChildDest > iChildSrc ? -1 : 1);
    return true;
  }

  @Override
  public boolean swapChildren(final int iChild1, final int iChild2)
  {
    if (iChild1 < 0 || iChild1 >= m_vChildren.size()
      || iChild2 < 0 || iChild2 >= m_vChildren.size()) return false;

    Collections.swap(m_vChildren, iChild1, iChild2);
    return true;
  }

  /** @return Child node at given index, or {@code null} if out of range */
  @Override
  public @Nullable ITreeNode<T> getChild(final int iIndex)
  {
    // A negative index or one at or past the size returns null instead of throwing.
    if(iIndex < 0 || iIndex >= getNumChildren()) return null;
    return m_vChildren.get(iIndex);
  }
  
}
