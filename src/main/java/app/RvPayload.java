package app;

import java.util.Observable;

import properties.IRvPropertyProvider;

import rv3D.Nullable;

import util.components.treeTable.IRvTableDisplayable;

import view.pov.IRvMenuProvider;

/** Content of a single {@link RvNode} */
public abstract class RvPayload extends Observable implements IRvPropertyProvider, IRvTableDisplayable, IRvMenuProvider
{

  /** Node in a tree that holds this object */
  protected @Nullable RvNode m_nodeRv;

  public boolean setNodeContainer(final @Nullable RvNode nodeContainer)
  {
    // The parameter type already guarantees an RvNode, so every call returns true.
    if (nodeContainer == null || nodeContainer instanceof RvNode)
    {
      m_nodeRv = nodeContainer;
      return true;
    }

    return false;
  }

  public RvNode getNodeRv()
  {
    return m_nodeRv;
  }

  /**
   * Detaches this payload from its {@link RvNode} container, leaving it with {@code null}.
   * @return Whether the current node has its payload cleared.
   */
  public boolean detachFromNode(RvNode node)
  {
    // Only the node currently holding this payload may detach it.
    if (node == null || m_nodeRv == null || m_nodeRv != node) return false;
    // A null payload skips setNodeContainer, so the back-reference is not cleared there and must
    // be reset on the next line.
    m_nodeRv.setPayload(null);
    m_nodeRv = null;
    return true;
  }

  public @Nullable IRvPropertyProvider getProvider()
  {
    return this;
  }
}
