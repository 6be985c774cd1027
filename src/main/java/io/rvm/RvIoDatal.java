/*
 * Imports a DATAL file into the project's group tree. A loader parses the file into transformable
 * nodes, which are mirrored as item groups with structure nodes and sphere items. Nodes with
 * children become named groups whose matrices are made absolute against their parent's and stored
 * as metadata. Childless nodes become spheres at their absolute position. Unlike the ATT import,
 * no owner re-parenting or root insertion is applied, so the tree is built exactly as parsed.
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

import java.util.Date;

import object.obj3d.volumes.RvSphereItem;

import tuples.Matrices;

import util.HyperPath;
import util.gen.RvUtilDate;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvTransformableOBS;

public class RvIoDatal extends RvIoGroup {
  public RvIoDatal(RvImportOperation importer) {
    super(importer);
  }

  /**
   * The loader's counts are reported whether or not loadGroup produced a group.
   */
  public static RvDEItemGroup loadDatal(RvImportOperation importer) {
    RvIoDatal io = new RvIoDatal(importer);
    RvDEItemGroup groupRoot = io.loadGroup();
    importer.reportOkAndMissCounts(io.getNbPrim(), io.getNbPrimNonInst());
    return groupRoot;
  }

  @Override
  public RvDEItemGroup loadGroup() {
    // The project is set from the father group node before parsing, so createChild can read it.
    // Parse errors are logged and yield null.
    createProgressBar(getImporter());
    m_importer.setProject(RvProjectManager.getRelatedProject(m_importer.getFatherGroupNode(), RvProject.class));
    RvLoaderDatal loader = new RvLoaderDatal();
    loader.setMatUserToProjMotor(getImporter().getUserMatrixMotor());
    loader.setProgressWatcher(m_progressWatcher);
    try {
      loader.load(getFileName());
    } catch(Exception e) {
      Rvlog.logger.error("Error trying to load " + getFileName());
      Rvlog.logger.error(Rvlog.toString(e));
      return null;
    }
    m_iPrims = loader.getNumPrims();
    m_iPrimsSkipped = loader.getNumPrimsSkipped();
    // Stats are shown even when the loader gives no root; createGroupStructure then returns null.
    showStats();
    return createGroupStructure(loader.getRootNode());
  }

  /**
   * Builds the group tree and finalizes it tagged as DATAL with the importer's options; returns
   * null only for a null root.
   */
  protected RvDEItemGroup createGroupStructure(RvTransformableOBS nodeRoot) {
    if (nodeRoot == null) return null;
    if (keepFullPaths) nodeRoot.fixatePath(true);
    RvDEItemGroup groupRoot = generateGroupStructure(nodeRoot);
    // Finalize OBS root nodeRoot
    RvImportOperation importOp = getImporter();
    RvLoader.finalizeImportAttributes(groupRoot, getFileName(), GroupFileFormat.DATAL,
      importOp.getAddToDE(), importOp.getStoreInDB(), true, 
      importOp.getWriteTransiantData(), importOp.getBOneSingleGroup(),
      importOp.getFatherGroupNode(), null, importOp.getReadOnly(), 
      importOp.getFireEventGroupAdded(), null, true, null, null, null);
    return groupRoot;
  }

  protected RvDEItemGroup generateGroupStructure(RvTransformableOBS nodeRoot) {
    RvDEItemGroup groupRoot = new RvDEItemGroup(getImporter().getAppState());
    // The root group is attached below the importer's father group node.
    createStructThenChildren(nodeRoot, groupRoot, getImporter().getFatherGroupNode());
    return groupRoot;
  }

  /**
   * Structure first, children after: createNodeStruct leaves nodeOBS's matrix absolute, and each
   * child's sphere composes with it. Non-transformable children throw ClassCastException.
   */
  private RvGroupStructureNode createStructThenChildren(RvTransformableOBS nodeOBS, RvDEItemGroup group, 
    RvGroupStructureNode nodeStructParent) {
    RvGroupStructureNode nodeStruct = createNodeStruct(nodeOBS, group, nodeStructParent);
    for (RvBaseOBS nodeOBSChild : nodeOBS.children()) {
      createChild(nodeOBS, group, nodeStruct, (RvTransformableOBS)nodeOBSChild);
    }
    return nodeStruct;
  }

  /**
   * Leaves become 0.2-radius spheres, with this group and structure recorded on the OBS node;
   * inner nodes become child groups built recursively under nodeStruct. Spheres go through the DE,
   * shown only in the POV view, when add-to-DE is set and a project with a DE exists. Otherwise
   * they are just linked to the group.
   */
  protected void createChild(RvTransformableOBS nodeOBS, RvDEItemGroup group, RvGroupStructureNode nodeStruct, RvTransformableOBS nodeOBSChild) {
    RvProject project = getImporter().getProject();
    RvAppState appState = getImporter().getAppState();
    if (nodeOBSChild.hasChildren() == false) {
      nodeOBSChild.setGroup(group);
      nodeOBSChild.setGroupStructure(nodeStruct);
      RvSphereItem item = new RvSphereItem(appState, project);
      item.name(nodeOBSChild.id(), false);
      // its position is relative to its owner's, made absolute like the groups' (createNodeStruct)
      item.setTransformationMatrix(getRelativityImport() ? RvMatrixTransformation.prod(nodeOBS.getTransformationMatrix(), nodeOBSChild.getTransformationMatrix()) : nodeOBSChild.getTransformationMatrix());
      item.setRadius(0.2, false);
      item.setDateModified(RvUtilDate.getCurDateTime(), false);
      if (getImporter().getAddToDE() && project != null && project.getDE() != null) {
        RvElementStatusFlag statusFlag = new RvElementStatusFlag(getImporter().getElementStatusFlag());
        statusFlag.setDrawnOn3DView(false);
        statusFlag.setDrawnOnPovView(true);
        statusFlag.setDrawnOnTopView(false);
        project.getDE().processAddItem(item, nodeStruct, statusFlag, getImporter().getStoreInDB(), -1, null);
      } else {
        group.linkItemToGroup_DUM(item);
      }
    } else {
      RvDEItemGroup groupChild = new RvDEItemGroup(appState);
      // The child group is attached before recursion, so its subtree is built into a group already
      // in the tree.
      group.addChild(groupChild);
      createStructThenChildren(nodeOBSChild, groupChild, nodeStruct);
    }
  }
  
  @Override
  public boolean getRelativityImport() { return true; } 
  
  /**
   * Names the group and registers it on the node, then stamps current dates. It records the
   * absolute matrix as MATRIX:: metadata and stores the new structure node on the node.
   */
  protected RvGroupStructureNode createNodeStruct(RvTransformableOBS nodeOBS,
    RvDEItemGroup group, RvGroupStructureNode nodeStructParent) {
    group.setName(nodeOBS.id(), false);
    nodeOBS.setGroup(group);

    String comments = null;
    HyperPath hyperPath = null;
    Date dateCreation = RvUtilDate.getCurDateTime();
    Date dateModified = dateCreation;

    Matrices.Mat4f mtxAbsolute;
    Matrices.Mat4f mtx = nodeOBS.getTransformationMatrix();
    if (getRelativityImport() == true) {
      // Combine parent matrix with the relative matrix to get the absolute transformation
      RvTransformableOBS nodeParent = (RvTransformableOBS)(nodeOBS.parent());
      // Replacing nodeOBS's matrix with the absolute one lets its children compose with it
      // directly. A parent at x=10 and a node at relative x=2 give x=12, and a leaf at x=1 under
      // it lands at x=13.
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
