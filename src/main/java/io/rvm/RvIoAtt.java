/*
 * Imports an ATT file into the project's group tree. A loader parses the file into a tree of
 * transformable nodes. Nodes that name an owner are then re-parented under the node bearing that
 * name, and the resulting tree is mirrored as item groups. Each node with children becomes a named
 * group with a structure node, and its matrix is made absolute by composing it with its parent's.
 * Each childless node becomes a small sphere item at its absolute position. Parsing and
 * re-parenting must finish before building starts, because the build reads the re-parented tree.
 */
package io.rvm;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.RvLoader;
import io.files.GroupFileFormat;
import io.files.RvImportOperation;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;

import object.obj3d.volumes.RvSphereItem;

import org.apache.commons.io.FilenameUtils;

import tuples.Matrices;

import util.HyperPath;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvTransformableOBS;

public class RvIoAtt extends RvIoGroup {
  public RvIoAtt(RvImportOperation importer) {
    super(importer);
  }

  /**
   * The loader's primitive counts are reported even when loadGroup returns null because parsing
   * failed.
   */
  public static RvDEItemGroup loadAtt(RvImportOperation importer) {
    RvIoAtt io = new RvIoAtt(importer);
    RvDEItemGroup groupRoot = io.loadGroup();
    importer.reportOkAndMissCounts(io.getNbPrim(), io.getNbPrimNonInst());
    return groupRoot;
  }

  @Override
  public RvDEItemGroup loadGroup() {
    // Returns null without building anything when parsing fails or yields no root; statistics are
    // shown only after a successful parse.
    RvLoaderAtt loaderAtt = loadOBS();
    if (loaderAtt == null) return null;
    RvTransformableOBS nodeRoot = loaderAtt.getRootNode();
    if (nodeRoot == null) return null;
    showStats();
    return createGroupStructure(nodeRoot);
  }

  /**
   * Parses the file into a node tree and returns the loader, or returns null when load throws; the
   * exception is logged, not rethrown. The project is resolved from the father group node first,
   * so createChild later finds it through getImporter().getProject().
   */
  public RvLoaderAtt loadOBS() {
    createProgressBar(getImporter());
    m_importer.setProject(RvProjectManager.getRelatedProject(m_importer.getFatherGroupNode(), RvProject.class));
    RvLoaderAtt loader = new RvLoaderAtt();
    loader.setMatUserToProjMotor(getImporter().getUserMatrixMotor());
    loader.setProgressWatcher(m_progressWatcher);
    try {
      loader.load(getFileName());
    } catch(Exception e) {
      Rvlog.logger.error("Error trying to load " + getFileName());
      Rvlog.logger.error(Rvlog.toString(e));
      return null;
    }
    // Passes the file's base name, with directory and extension stripped (e.g. "unit" for
    // "plant/unit.att"), to insertRootAtTop.
    loader.insertRootAtTop(FilenameUtils.getBaseName(getFileName().getName()));
    m_iPrims = loader.getNumPrims();
    m_iPrimsSkipped = loader.getNumPrimsSkipped();
    // post-process by moving items to owners
    postProcessATT(loader.getRootNode());
    return loader;
  }

  private boolean postProcessATT(RvBaseOBS nodeRoot) {
    moveNodesToOwners(nodeRoot);
    return true;
  }

  /**
   * Breadth-first walk from the root that calls moveToOwner on each node. A node's children are
   * queued only after the node itself is handled, so a moved node's subtree is still visited under
   * its new parent. Always returns true.
   */
  private boolean moveNodesToOwners(RvBaseOBS nodeRoot) {
    Deque<RvBaseOBS> queue = new ArrayDeque<RvBaseOBS>();
    queue.add(nodeRoot);
    while(!queue.isEmpty()) {
      RvBaseOBS node = queue.pollFirst();
      moveToOwner(node, nodeRoot);
      queue.addAll(node.children());
    }
    return true;
  }

  /**
   * Follows vPath one child id per level from nodeRoot. Returns null if nodeRoot is null or any
   * step finds no child, and nodeRoot itself for an empty path; e.g. ["A","B"] yields child B of
   * the root's child A.
   */
  public static RvBaseOBS getNodeByPath(Collection<String> vPath, RvBaseOBS nodeRoot) {
    if (nodeRoot == null) return null;
    RvBaseOBS node = nodeRoot;
    for(String sID : vPath) {
      RvBaseOBS child = node.getChildById(sID, false);
      if (child == null) return null;
      node = child;
    }
    return node;
  }

  /**
   * Returns false for a null node, an empty owner, or an owner name that matches no node. Returns
   * true when the parent's name already equals the owner, or after a move. A parentless node
   * compares as "", which never matches because empty owners return earlier.
   */
  private boolean moveToOwner(RvBaseOBS node, RvBaseOBS nodeRoot) {
    if (node == null) return false;
    String sOwner = node.getOwner();
    if (RvUtil.isNullOrEmpty(sOwner)) return false;
    String sNameParent = node.parent() == null ? "" : node.parent().getName();
    if (sNameParent.equals(sOwner)) return true;
    // Try to move node to node with same name as its owner
    RvBaseOBS nodeOwnerNew = nodeRoot.getChildByName(sOwner, true);
    if (nodeOwnerNew == null) return false;
    // Transfer node
    Rvlog.logger.warn(String.format("Moving node %s from (%s) %s to %s.", node.id(), 
      (node.parent() == null ? "null" : node.parent().id()), sNameParent, nodeOwnerNew.id()));
    node.setParent(nodeOwnerNew);
    return true;
  }

  /**
   * Builds the group tree and hands its root to finalizeImportAttributes tagged as ATT, forwarding
   * the importer's add, store, read-only, single-group and event options. Returns null only for a
   * null root.
   */
  protected RvDEItemGroup createGroupStructure(RvTransformableOBS nodeRoot) {
    if (nodeRoot == null) return null;
    if (keepFullPaths) nodeRoot.fixatePath(true);
    RvDEItemGroup groupRoot = generateGroupStructure(nodeRoot);
    // Finalize OBS root nodeRoot
    RvLoader.finalizeImportAttributes(groupRoot, getFileName(), GroupFileFormat.ATT,
      getImporter().getAddToDE(), getImporter().getStoreInDB(), true,
      getImporter().getWriteTransiantData(), getImporter().getBOneSingleGroup(),
      getImporter().getFatherGroupNode(), null, getImporter().getReadOnly(),
      getImporter().getFireEventGroupAdded(), null, true, null, null, null);
    return groupRoot;
  }

  protected RvDEItemGroup generateGroupStructure(RvTransformableOBS nodeRoot) {
    // The fresh root group is attached below the importer's father group node through the
    // structure node created for it.
    RvDEItemGroup groupRoot = new RvDEItemGroup(getImporter().getAppState());
    createStructThenChildren(nodeRoot, groupRoot, getImporter().getFatherGroupNode());
    return groupRoot;
  }

  /**
   * Creates this node's structure first, which sets nodeOBS's absolute matrix and structure node,
   * and only then its children, which read both. Every child must be an RvTransformableOBS, or the
   * cast throws ClassCastException.
   */
  private RvGroupStructureNode createStructThenChildren(RvTransformableOBS nodeOBS, RvDEItemGroup group, 
    RvGroupStructureNode nodeStructParent) {
    RvGroupStructureNode nodeStruct = createNodeStruct(nodeOBS, group, nodeStructParent);
    for (RvBaseOBS nodeOBSChild : nodeOBS.children()) {
      createChild(nodeOBS, (RvTransformableOBS)nodeOBSChild);
    }
    return nodeStruct;
  }

  /**
   * A childless node becomes a sphere of radius 0.2, named by its id, in the parent's structure. A
   * node with children becomes a new group under the parent's item group and is built recursively.
   * The sphere goes through the project's DE when add-to-DE is requested and a project with a DE
   * exists; otherwise it is only linked to the group.
   */
  protected void createChild(RvTransformableOBS nodeOBS, RvTransformableOBS nodeOBSChild) {
    RvProject project = getImporter().getProject();
    RvAppState appState = getImporter().getAppState();
    boolean bFireEvent = false;
    RvGroupStructureNode nodeStruct = nodeOBS.getGroupStructure();
    if (nodeOBSChild.hasChildren() == false) {
      nodeOBSChild.setGroupStructure(nodeStruct);
      RvSphereItem item = new RvSphereItem(appState, project);
      item.name(nodeOBSChild.id(), bFireEvent);
      // nodeOBS already holds its absolute matrix from createNodeStruct, so multiplying by the
      // child's relative one places the sphere absolutely. With translations only, a group at
      // absolute x=12 and a leaf at relative x=1 give x=13.
      item.setTransformationMatrix(getRelativityImport() ? RvMatrixTransformation.prod(new Matrices.Mat4f[]{nodeOBS.getTransformationMatrix(), nodeOBSChild.getTransformationMatrix()}) : nodeOBSChild.getTransformationMatrix());
      item.setRadius(0.2, bFireEvent);
      item.setDateModified(RvUtilDate.getCurDateTime(), bFireEvent);
      if (getImporter().getAddToDE() && project != null && project.getDE() != null) {
        // Starts from the importer's status flag, then shows the sphere only in the POV view,
        // hidden in the 3D and top views.
        RvElementStatusFlag statusFlag = new RvElementStatusFlag(getImporter().getElementStatusFlag());
        statusFlag.setDrawnOn3DView(false);
        statusFlag.setDrawnOnPovView(true);
        statusFlag.setDrawnOnTopView(false);
        project.getDE().processAddItem(item, nodeStruct, statusFlag, getImporter().getStoreInDB(), -1, null);
      } else {
        nodeStruct.getItemGroup().linkItemToGroup_DUM(item);
      }
    } else {
      RvDEItemGroup groupChild = new RvDEItemGroup(appState);
      nodeStruct.getItemGroup().addChild(groupChild, bFireEvent);
      createStructThenChildren(nodeOBSChild, groupChild, nodeStruct);
    }
  }
  
  @Override
  public boolean getRelativityImport() { return true; } 
  
  /**
   * Names the group by node id and stamps current creation and modification dates. It stores the
   * absolute matrix as text metadata prefixed MATRIX::, then creates the structure node under
   * nodeStructParent and records it on the node.
   */
  protected RvGroupStructureNode createNodeStruct(RvTransformableOBS nodeOBS,
    RvDEItemGroup group, RvGroupStructureNode nodeStructParent) {
    group.setName(nodeOBS.id(), false);
    nodeOBS.setGroupStructure(nodeStructParent);

    String comments = null;
    HyperPath hyperPath = null;
    Date dateCreation = RvUtilDate.getCurDateTime();
    Date dateModified = dateCreation;

    Matrices.Mat4f mtxAbsolute;
    Matrices.Mat4f mtx = nodeOBS.getTransformationMatrix();
    if (getRelativityImport() == true) {
      // Combine parent matrix with the relative matrix to get the absolute transformation
      RvTransformableOBS nodeParent = (RvTransformableOBS)(nodeOBS.parent());
      // For the root, the parent slot is null. Overwriting nodeOBS's matrix with the absolute one
      // lets its children form a single product with it instead of walking up the chain.
      mtxAbsolute = RvMatrixTransformation.prod(new Matrices.Mat4f[]{nodeParent == null ? null : nodeParent.getTransformationMatrix(), mtx});
      nodeOBS.setTransformationMatrix(mtxAbsolute);
    } else mtxAbsolute = mtx;

    String metadata = null;
    if (mtxAbsolute != null) metadata = "MATRIX::" + RvMatrixTransformation.toString(mtxAbsolute);

    group.setDateCreation(dateCreation == null ? RvUtilDate.getCurDateTime() : dateCreation);
    group.setDateLastModified_DUM(dateModified == null ? RvUtilDate.getCurDateTime() : dateModified);
    if (comments != null) group.setComments(comments, false);
    if (hyperPath != null) group.setHyperlink(hyperPath, false);
    group.getMetadataSet().addFromString(metadata);

    RvGroupStructureNode nodeStruct = RvGroupStructureNode.createGroupStructure(nodeStructParent,
      getImporter().getAddToDE(), getImporter().getStoreInDB(),
      getImporter().getProject(), group);
    nodeOBS.setGroupStructure(nodeStruct);

    return nodeStruct;
  }
}
