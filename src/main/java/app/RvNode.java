/*
 * Wraps an RvPayload in a tree node and keeps the payload's back-reference to its node in step.
 * Property, type, command and menu queries are forwarded to the payload. createFrom reuses the
 * node a payload is already attached to and otherwise wraps it in a blank node, while clonePayload
 * copies a source node's payload through cloneSelf.
 */
package app;

import decision.IRvFilterable;

import java.util.Collection;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;

import rv3D.Nullable;

import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtil;

import view.pov.IRvMenuProvider;

/**
 * A node in a tree. Primarily for containing an instance of a {@link RvPayload}.
 */
public class RvNode extends TreeNode<RvPayload> implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvPropertyProvider, IRvTreeTableComponent
{

  /** Create a new node without a parent */
  public RvNode()
  {
    this(null, null);
  }

  /** Create a new node with a parent */
  public RvNode(final @Nullable RvNode parent, final @Nullable RvPayload payload)
  {
    super(parent);
    // setPayload is final, so this constructor call also links the payload back to this node.
    setPayload(payload);
  }

  public @Nullable RvPayload getUserData()
  {
    return getPayload();
  }

  public String name()
  {
    return getName();
  }

  @Override
  public Stream<IProperty> getAllPropertiesStream()
  {
    return getPayload().getAllPropertiesStream();
  }

  @Override
  public String contextDependentType()
  {
    return getPayload().contextDependentType();
  }

  @Override
  public Collection<IRvMenuItem> getContextualMenuItems(final Object from)
  {
    // With a null payload the instanceof test fails and an empty list is returned.
    if (getPayload() instanceof IRvMenuProvider)
    {
      IRvMenuProvider mp = (IRvMenuProvider) getPayload();
      return mp.getContextualMenuItems(from);
    }
    return RvUtil.listOf();
  }

  @Override
  public Object invoke(final String command, final String... args)
  {
    return getPayload().invoke(command, args);
  }

  @Override
  public final boolean setPayload(final @Nullable RvPayload payload)
  {
    // The back-reference is set only after the base class accepts the payload; clearing with null
    // leaves the old payload's reference untouched.
    if (!super.setPayload(payload)) return false;
    if (payload != null)
    {
      payload.setNodeContainer(this);
    }
    return true;
  }

  @Override
  public RvNode cloneBlank()
  {
    return new RvNode();
  }

  @Override
  protected RvNode createFrom(final RvPayload payload)
  {
    if (payload == null) return null;
    // Returning the existing container keeps one payload from being attached to two nodes.
    RvNode node = payload.getNodeRv();
    if (node != null) return node;

    node = cloneBlank();
    node.setPayload(payload);
    return node;
  }

  @Override
  public RvPayload clonePayload(final ITreeNode<RvPayload> nodeSource)
  {
    RvPayload p = nodeSource.getPayload();
    // A source node without a payload gives null.
    if (p == null) return null;
    return p.cloneSelf();
  }

}
