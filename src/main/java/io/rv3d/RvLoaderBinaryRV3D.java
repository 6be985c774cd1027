/*
 * Reads a binary RV3D stream into a tree of item groups and the items that belong to them.
 * parseObjectStreamBinary reads the header and its option flags, then takes one of two paths. In
 * the flat layout it builds an RvBaseOBS tree from the group records. prepareEmptyGroup then turns
 * that tree into item groups and stores an OBS-to-group/node mapping, and readItemBinary reads the
 * items one by one and uses that mapping to place each item. In the tree layout the whole read is
 * handed to RvDEItemGroup.readBinaryRecursive. Both paths share the item counters and the timing
 * array, and the groups must exist before any item is read.
 */
package io.rv3d;

import app.appstate.RvAppState;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.CountingDataInputStream;
import io.RvLoader;
import io.files.GroupFileFormat;

import java.awt.Color;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import rv3D.NotNull;

import tuples.Matrices;

import util.components.RvProgressBar;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;

/**
 * Takes its inputs from the inherited configManager and puts the top group in the inherited
 * resultManager under highestLevelGroup.
 */
public class RvLoaderBinaryRV3D extends RvLoader {

  public final static String FORMAT_TAG_NO_TEXTURE = "untextured";
  public final static String FORMAT_LIGHT = "light";
  public final static String FORMAT_COMPLETE = "complete";
  /**
   * Joins two tags with a comma, so this value is "complete,untextured"; the light variant below
   * is "light,untextured".
   */
  public final static String FORMAT_COMPLETE_NO_TEXTURE = FORMAT_COMPLETE + "," + FORMAT_TAG_NO_TEXTURE;
  public final static String FORMAT_LIGHT_NO_TEXTURE = FORMAT_LIGHT + "," + FORMAT_TAG_NO_TEXTURE;

  /**
   * Counts the items that were accepted and placed. It is an AtomicInteger so the static
   * readItemBinary can increment the caller's counter, and it is reset at the start of each parse.
   */
  private AtomicInteger m_nbPrim = new AtomicInteger(0);
  /**
   * Counts the items read but not placed: null, invalid, or excluded by the debug class filter.
   */
  private AtomicInteger m_nbPrimNonInstance = new AtomicInteger(0);
  public int[] nbPrimPerType = new int[12];
  public int groupCtr = 0;
  private RvAppState m_appState;

  /**
   * Root of the group tree built from a flat file. Groups with no father, or whose father id is
   * unknown, become its direct children.
   */
  protected RvBaseOBS organisationBreakdownStructure;

  @Override
  public RvBaseOBS getRootNode() {
    return organisationBreakdownStructure;
  }
  /**
   * Stays empty with the first constructor. It is compared with the header NAME and becomes the id
   * of the root node.
   */
  private String rootGroupName = "";
  private RvProject m_project;

  /**
   * Replaced by a new empty list at the start of each parse, so callers of the accessor see only
   * the latest read.
   */
  private ArrayList<RvConfigurationManager> levelItemManagers = new ArrayList<RvConfigurationManager>();
  /**
   * Set only when a progress bar is given. It receives percentages from 0 to 100.
   */
  private Consumer<Float> m_progressConsumer;
  private boolean m_bKeepGeometries;

  public ArrayList<RvConfigurationManager> levelItemManagers() {
    return levelItemManagers;
  }

  public RvBaseOBS organisationBreakdownStructure() {
    return organisationBreakdownStructure;
  }

  public int getNbPrim() {
    return m_nbPrim.get();
  }

  public int getNbPrimNonInst() {
    return m_nbPrimNonInstance.get();
  }

  /**
   * Has no message manager or progress bar and leaves rootGroupName empty. m_bKeepGeometries stays
   * false.
   */
  public RvLoaderBinaryRV3D(RvAppState appState, RvProject project) {
    organisationBreakdownStructure = new RvBaseOBS();
    for (int i = 0; i < nbPrimPerType.length; i++)
      nbPrimPerType[i] = 0;
    m_appState = appState;
    m_project = project;
  }

  // version pour la lecture de fichier simple
  public RvLoaderBinaryRV3D(RvAppState appState, RvProject project, RvMessageManager mgr,
      boolean bEmbedInFilenamedGroup, String rootGroupName, RvProgressBar progressBar) {
    // The bEmbedInFilenamedGroup argument is not stored. Embedding is decided later from the
    // header.
    super(mgr);
      this.rootGroupName = rootGroupName;

    organisationBreakdownStructure = new RvBaseOBS();

    // The bar is reset to zero here, and its setProgress becomes the consumer that the item loop
    // calls.
    if (progressBar != null) {
      progressBar.setProgress(0);
      m_progressConsumer = progressBar::setProgress;
    }

    Arrays.fill(nbPrimPerType, 0);
    m_appState = appState;
    m_project = project;

    // cas 1 : importation standard -> on veut importer les triangles
    // cas 2 : chargement d'un projet existant -> pas besoin de recharger les
    // triangles, RvPrimitive suffit
    m_bKeepGeometries = ((m_project == null) || (m_project.getDE() == null));
  }

  /**
   * Requires a fatherGroupNode in configManager that belongs to this loader's project. It returns
   * null when that is missing, when the header cannot be read, or when the tree-layout tags are
   * wrong. Otherwise it returns the top group and stores it in resultManager.
   */
  @Override
  public RvDEItemGroup parseObjectStreamBinary(CountingDataInputStream ctdis) throws Exception {

    RvGroupStructureNode fatherGroupNode = (RvGroupStructureNode) configManager
        .getConfigurationItem("fatherGroupNode");
    if (fatherGroupNode == null) {
      Rvlog.logger.error("Trying to load an orphan group structure node (not allowed)");
      return null;
    }

    if (!RvProjectManager.belongToTheSameProject(fatherGroupNode, m_project)) {
      Rvlog.logger.error("Trying to perform a conflicting operation between different projects (not allowed)");
      return null;
    }

    long totalTimeStart = System.currentTimeMillis();
    // Taken before the header is read and used as the denominator of the progress percentage.
    int nbTotalBytes = ctdis.available();

    levelItemManagers = new ArrayList<RvConfigurationManager>();
    m_nbPrim.set(0);
    m_nbPrimNonInstance.set(0);
    RvConfigurationManager newItemsMgr = new RvConfigurationManager();
    // Holds time in nanoseconds for each stage. readItemBinary adds to slots 0 to 5, and the slots
    // are logged in whole seconds at the end.
    long[] sections = new long[10];

    RvConfigurationManager header = RvIoBinaryRV3D.readHeaderBinary(ctdis, messageMgr);
    if (header == null)
      return null;

    inputFileVersionId = header.getString("VERSIONID", null);
    boolean bIgnoreRootLevel = false;
    boolean bNameInHeader = false;
    boolean bAsTreeStructure = false;

    // Entries are separated by semicolons and split on '='. Keys are trimmed and lowercased. For
    // "Internal Format = light; tree structure", inputFileInternalFormat becomes "light" and
    // bAsTreeStructure becomes true. Only "internal format" reads a value, and it needs exactly
    // one '='. The other keys act on presence alone.
    String additionalInfo = (String) header.getConfigurationItem("ADDITIONAL INFO");
    if (additionalInfo != null) {
      String[] tmpSplit = additionalInfo.split(";");
      for (int i = 0; i < tmpSplit.length; i++) {
        String[] tmpSplit2 = tmpSplit[i].trim().split("=");
        switch (tmpSplit2[0].trim().toLowerCase()) {
          case "internal format":
            if (tmpSplit2.length == 2) {
              String data = tmpSplit2[1].trim();
              inputFileInternalFormat = data;
            }
            break;
          case "ignore root level":
            bIgnoreRootLevel = true;
            break;
          case "name in header":
            bNameInHeader = true;
            break;
          case "tree structure":
            bAsTreeStructure = true;
            Rvlog.logger.debug("WARNING : This MSB file is TREE STRUCTURED");
          default:
        }
      }
    }

    // When the root level is not ignored, embedding is on only if the header NAME differs from
    // rootGroupName once both are trimmed and lowercased. "Site " and "site" match, so embedding
    // stays off. The header must then carry NAME, because it is dereferenced.
    boolean embedInFilenamedGroup = false;
    if (bIgnoreRootLevel) {
      embedInFilenamedGroup = false;
    } else {
      String rootGroupNameAsSpecifiedInHeader = (String) header.getConfigurationItem("NAME");
      // cas où le fichier est à la fois un fichier simple et "non ignore root
      // level" -> test si
      // les noms correspondent
      if (rootGroupNameAsSpecifiedInHeader.toLowerCase().trim().equals(rootGroupName.toLowerCase().trim())) {
        embedInFilenamedGroup = false;
      } else {
        embedInFilenamedGroup = true;
      }
    }

    RvDEItemGroup existingRootGroup = (RvDEItemGroup) configManager.getConfigurationItem("highestLevelGroup");
    boolean bStoreInDB = configManager.getBoolean("bStoreInDB", false);

    RvConfigurationManager dataManager = null;
    RvConfigurationManager groupInfo = null;

    Color col = (Color) configManager.getConfigurationItem("col");
    RvElementStatusFlag statusFlag = (RvElementStatusFlag) configManager.getConfigurationItem("statusFlag");
    File srcAttachedFilesDirectory = (File) configManager.getConfigurationItem("srcAttachedFilesDirectory");
    // The default of Integer.MAX_VALUE means no cap. The cap applies only to the flat-layout item
    // loop.
    int nbItemsMaxCreationAllowed = configManager.getInt("nbItemsMaxCreationAllowed", Integer.MAX_VALUE);
    boolean bAddToDE = configManager.getBoolean("addToDE", true);
    boolean bAllowTexture = configManager.getBoolean("allowTexture", true);

    RvDEItemGroup highestLevelGroup = null;
    // CAS 1 : version non structuree arborescemment (old school)
    if (!bAsTreeStructure) {
      // The root node gets a fresh data manager that holds the whole header and a GROUP INFO with
      // only the header's GROUPCOLOR.
      organisationBreakdownStructure.setDataManager(new RvConfigurationManager());
      organisationBreakdownStructure.setId(rootGroupName);
      dataManager = organisationBreakdownStructure.dataManager();
      dataManager.setConfigurationItem("HEADER INFO", header);
      groupInfo = new RvConfigurationManager();
      groupInfo.setConfigurationItem("COLOR", header.getConfigurationItem("GROUPCOLOR"));
      dataManager.setConfigurationItem("GROUP INFO", groupInfo);
      // premier objet crée --> réparti le niveau d'ignore
      dataManager.setConfigurationItem("IGNORE LEVEL", !embedInFilenamedGroup);
      // lesOBS keeps the file order, and OBSmgr maps each group id to its node. If an id repeats,
      // the later node replaces the earlier one in the map, but both stay in the list.
      List<RvBaseOBS> lesOBS = new ArrayList<RvBaseOBS>();
      List<RvBaseOBS> lesOrphelins = new ArrayList<RvBaseOBS>();
      Map<Integer, RvBaseOBS> OBSmgr = new HashMap<Integer, RvBaseOBS>();
      // The group records follow the count directly. A null record from readBinaryDum is skipped
      // and gets no node.
      int nbGroups = ctdis.readInt();
      for (int i = 0; i < nbGroups; i++) {
        groupInfo = RvDEItemGroup.readBinaryDum(ctdis, inputFileVersionId, inputFileInternalFormat);

        if (groupInfo != null) {
          int grpid = (int) groupInfo.getConfigurationItem("ID");
          String grpname = (String) groupInfo.getConfigurationItem("NAME");
          // Integer.MIN_VALUE stands for "no father" when the record has no FATHER ID.
          int grpfatherid = (groupInfo.containsConfigurationItem("FATHER ID")
              ? (int) groupInfo.getConfigurationItem("FATHER ID")
              : Integer.MIN_VALUE);
          RvBaseOBS OBS = new RvBaseOBS();
          lesOBS.add(OBS);
          OBS.setDataManager(new RvConfigurationManager());
          dataManager = OBS.dataManager();
          dataManager.setConfigurationItem("GROUP INFO", groupInfo);
          // With "name in header", every group node gets rootGroupName as its id instead of its
          // own name.
          OBS.setId(bNameInHeader ? rootGroupName : grpname);
          OBSmgr.put(grpid, OBS);

          if (grpfatherid == Integer.MIN_VALUE) {
            Rvlog.logger.debug("Reading orphan group (root?) : " + OBS.id() + ", groupId = " + grpid);
            lesOrphelins.add(OBS);
          }

        }
      }

      RvBaseOBS fatherOBS;

      // Fathers are linked in a second pass because a father may come after its child in the file.
      // If group 5 names father 9 and no group 9 was read, group 5 is attached to the root.
      for (RvBaseOBS obs : lesOBS) {
        dataManager = obs.dataManager();
        groupInfo = (RvConfigurationManager) dataManager.getConfigurationItem("GROUP INFO");
        int grpid = (int) groupInfo.getConfigurationItem("ID");
        int grpfatherid = (groupInfo.containsConfigurationItem("FATHER ID")
            ? (int) groupInfo.getConfigurationItem("FATHER ID")
            : Integer.MIN_VALUE);
        fatherOBS = (grpfatherid != Integer.MIN_VALUE ? OBSmgr.get(grpfatherid) : null);
        if (fatherOBS != null) {
          fatherOBS.addChild(obs);
        } else {
          organisationBreakdownStructure.addChild(obs);
        }
      }

      // Lancer le parsage des primitives dans l'organisation group breakdown
      // structure
      // parcours recursif de l'arbre

      Rvlog.logger.debug("Creating groups");
      RvConfigurationManager groupObsMappingMgr = new RvConfigurationManager();

      // Must run before any item is read, because readItemBinary finds each item's group and node
      // through groupObsMappingMgr.
      highestLevelGroup = prepareEmptyGroup(existingRootGroup, organisationBreakdownStructure, m_appState,fatherGroupNode, col,
          bAddToDE, bStoreInDB, messageMgr, groupObsMappingMgr);
    
        if (highestLevelGroup != null) {
          highestLevelGroup.startLoading(this);
        }
    
        resultManager.setConfigurationItem("highestLevelGroup", highestLevelGroup);
    
      // Runs once the tree is complete and before items are placed.
      organisationBreakdownStructure.fixatePath(true);

      Rvlog.logger.debug("Creating items");

      final int thousand = 1000;
      int nbItems = 0;
      // The item count is optional: a boolean flag, followed by an int only when the flag is true.
      boolean hasNbItem = ctdis.readBoolean();

      if (hasNbItem) {
        nbItems = ctdis.readInt();
      }

      int previousPercentRead = 0;

      int remainingBytes = 0;
      // When the file gives an item count, the post-decrement reads exactly that many items;
      // otherwise reading goes on until available() reports 0. The cap is checked before each read
      // with <, so with a limit of 2 the loop runs at counts 0 and 1, and at most two items
      // are created.
      while ((hasNbItem ? (nbItems--) > 0 : ctdis.available() > 0) && m_nbPrim.get() < nbItemsMaxCreationAllowed) {

        try {
          // If available() fails, only the loop stops, so statistics, timings and the result are
          // still produced.
          remainingBytes = ctdis.available();
        } catch (Exception e) {
          Rvlog.logger.error("error reading CountingDataInputStream : ctdis.available() couldn't be computed!");
          break;
        }

        long positionBefore = ctdis.getByteCount();
        // For example, at byte 2,500 of 10,000 the percentage is 25.0. Progress is reported only
        // when the whole-number part changes, so at most once per percent.
        float percentRead = ((float) 100 * (float) positionBefore / (float) nbTotalBytes);
        if (Math.floor(percentRead) != previousPercentRead) {

          previousPercentRead = (int) Math.floor(percentRead);

          if (m_progressConsumer != null) {
            // notifie progression client
            m_progressConsumer.accept(percentRead);
          }
          setProgress(positionBefore, (long) nbTotalBytes);

        }

        // A null imposed node makes readItemBinary find the group through the item's group id in
        // OBSmgr.
        RvDEItem item = readItemBinary(ctdis, inputFileVersionId, inputFileInternalFormat, bAllowTexture,
            m_mtxUserToProjMotor, statusFlag, srcAttachedFilesDirectory, bAddToDE, bStoreInDB, null/* = use group structure */, m_project, OBSmgr, 
            organisationBreakdownStructure,
            groupObsMappingMgr, 
            messageMgr, sections, newItemsMgr, m_nbPrim, m_nbPrimNonInstance);

        // A null item ends the whole read, not just that item. This covers a creation exception and
        // a null from the legacy factory. An item rejected by isValid() or excluded by the debug
        // class filter is still returned non-null, so reading continues.
        if (item == null) {
          break;
        }
      }

      if (messageMgr != null)
        messageMgr.logMessage(RvMessageManager.KEY_STATISTIQUES, "Nombre d'items créés = " + m_nbPrim);

      // Keys are item class ids and values are creation counts, filled by readItemBinary.
      Set<Map.Entry<Object, Object>> set = newItemsMgr.getiterableSet();
      for (Map.Entry<Object, Object> entry : set) {
        int itemClassId = (int) entry.getKey();
        int nbItemsOfThatType = (int) entry.getValue();
        if (messageMgr != null) {
          messageMgr.logMessage(RvMessageManager.KEY_STATISTIQUES, "Nombre d'items créés ("
              + RvDEItem.getTranslatedNameForID(itemClassId) + ") = " + nbItemsOfThatType);
        }
      }

      // For example, 125,000 ms gives 125 s, which is reported as 2 mins 5.
      long totalTimeTaken = (System.currentTimeMillis() - totalTimeStart);
      long seconds = (totalTimeTaken) / 1000;
      long mins = seconds / 60;
      seconds -= mins * 60;
      Rvlog.logger.info(String.format("imported the file in %d mins %d", mins, seconds));

      Rvlog.logger.info(String.format("times per section : "));
      // Each slot is divided by 1e9 and truncated, so a stage under one second shows 0.
      Rvlog.logger.info("  > item creation : " + (int) (sections[0] / 1e9));
      Rvlog.logger.info("  > sec2          : " + (int) (sections[1] / 1e9));
      Rvlog.logger.info("  > sec3          : " + (int) (sections[2] / 1e9));
      Rvlog.logger.info("  > sec4          : " + (int) (sections[3] / 1e9));
      Rvlog.logger.info("  > sec5          : " + (int) (sections[4] / 1e9));
      Rvlog.logger.info("  > sec6          : " + (int) (sections[5] / 1e9));
    } else {
      // CAS 2 : version structuree arborescemment

      String tag = ctdis.readUTF();
      // The tree layout must open with the tags BEGIN_STRUCTURE then BEGIN_GROUP, compared without
      // regard to case. Any other tag returns null before anything is created.
      if (!"BEGIN_STRUCTURE".equalsIgnoreCase(tag))
        return null;

      tag = ctdis.readUTF();
      if (!"BEGIN_GROUP".equalsIgnoreCase(tag))
        return null;

      // The recursive reader builds groups and items itself. The item cap and progress reporting
      // of the flat path are not used here.
      highestLevelGroup = RvDEItemGroup.readBinaryRecursive(ctdis, inputFileVersionId, inputFileInternalFormat,
          existingRootGroup,
          bNameInHeader ? rootGroupName : null, organisationBreakdownStructure.getTextAttributes(), col,
          fatherGroupNode, bAddToDE, bStoreInDB, bIgnoreRootLevel, bAllowTexture, m_mtxUserToProjMotor, statusFlag, srcAttachedFilesDirectory,
          messageMgr, sections, newItemsMgr, m_nbPrim, m_nbPrimNonInstance);

      if (highestLevelGroup != null) {
        highestLevelGroup.startLoading(this);
      }

      resultManager.setConfigurationItem("highestLevelGroup", highestLevelGroup);
    }

    // Recorded on both paths, so the format, version, internal format and layout can be read back
    // after the load.
    m_transientData = new RvTransientData();
        m_transientData.format = GroupFileFormat.MSZ.toString();
        m_transientData.versionId = this.inputFileVersionId;
        m_transientData.internalFormat = this.inputFileInternalFormat;
        m_transientData.isTreeStructure = bAsTreeStructure;

    return highestLevelGroup;
  }

  /**
   * Reads one item and places it. The group comes from imposedGroupNode when given. Otherwise it
   * is looked up through the item's group id in OBSmgr and then groupObsMappingMgr. The item is
   * then added to the project's DE, or linked directly into the group. It returns null only when
   * creation throws or the legacy factory returns null.
   */
  public static RvDEItem readItemBinary(CountingDataInputStream ctdis, String versionId, String format,
      boolean bAllowTexture, Matrices.Mat4d mtxUserToProjMotor, RvElementStatusFlag statusFlag,
      File srcAttachedFilesDirectory, boolean bAddToDE, boolean bStoreInDB,
      RvGroupStructureNode imposedGroupNode,
      
      RvProject project, Map<Integer, RvBaseOBS> OBSmgr, // cas structure pas definie en arbre
      
      RvBaseOBS organisationBreakdownStructure, 
      RvConfigurationManager groupObsMappingMgr,

      RvMessageManager messageMgr, long[] sections, RvConfigurationManager newItemsMgr,
      @NotNull AtomicInteger nbPrim, @NotNull AtomicInteger nbPrimNoInstance
  ) {
    // The clock runs only when sections is non-null. Each stage adds its elapsed time to its slot
    // and restarts the clock: 0 creation, 1 transform, 2 OBS lookup, 3 mapping lookup, 4 metadata,
    // 5 adding.
    long starttime = 0;
    if (sections != null)
      starttime = System.nanoTime();

    final int thousand = 1000;
    RvDEItem item = null;

    // These stay empty when a group node is imposed, so such items get no PATH or RF metadata.
    String thepath = "";
    String therf = "";

    try {
      item = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(ctdis, project, versionId, format,
          bAllowTexture);

    } catch (Exception e) {
      Rvlog.logger.error("error trying to create item instance");
      Rvlog.logger.error(Rvlog.toString(e));
      return null;
    }

    // An invalid item was read whole, so it is left out but still returned non-null and the
    // reading goes on with the next item.
    boolean bValid = (item == null) || item.isValid();
    if (!bValid) {
      if (messageMgr != null)
        messageMgr.logMessage("ITEMS INVALIDES", item.getName());
    }

    // filtre de certains items pour le debug
    if ((item != null) && bValid && ((RvAppState.DEBUG_classId_list_MSZ == null)
        || RvAppState.DEBUG_classId_list_MSZ.contains(item.classId()))) {

      if (sections != null)
        sections[0] += (System.nanoTime() - starttime);
      if (sections != null)
        starttime = System.nanoTime();

      // The user-to-project matrix is applied to each accepted item whenever one is set.
      if (mtxUserToProjMotor != null)
        item.addTransform_DUM(mtxUserToProjMotor);

      if (sections != null)
        sections[1] += (System.nanoTime() - starttime);
      if (sections != null)
        starttime = System.nanoTime();

      RvGroupStructureNode gsNode;
      RvDEItemGroup group;

      if (imposedGroupNode != null) {
        gsNode = imposedGroupNode;
        group = gsNode.getItemGroup();
      } else {
        int grpId = (int) item.getItemGroupId_DUM();

        RvBaseOBS concernedOBS = OBSmgr.get(grpId);
        if (concernedOBS == null) {
          // problème de définition des groupes --> on ratache l'objet au groupe
          // racine
          concernedOBS = organisationBreakdownStructure;

          // si le level d'ignore est activé
          RvConfigurationManager mgr = organisationBreakdownStructure.dataManager();
          // When the root's IGNORE LEVEL is true, an item whose group id is unknown goes to the
          // root's first child whenever the root has any children.
          if ((mgr != null) && mgr.getBoolean("IGNORE LEVEL", false)
              && organisationBreakdownStructure.hasChildren()) {
            concernedOBS = organisationBreakdownStructure.getChild(0);
          }
        }

        if (sections != null)
          sections[2] += (System.nanoTime() - starttime);
        if (sections != null)
          starttime = System.nanoTime();

        // Both values come from the entry prepareEmptyGroup stored for this node: the group as the
        // value and the structure node as the arguments.
        group = (RvDEItemGroup) groupObsMappingMgr.getConfigurationItem(concernedOBS);
        gsNode = (RvGroupStructureNode) groupObsMappingMgr.getConfigurationItemArguments(concernedOBS);

        if (sections != null)
          sections[3] += (System.nanoTime() - starttime);
        if (sections != null)
          starttime = System.nanoTime();

        thepath = concernedOBS.dataManager().getString("PATH", "");
        therf = concernedOBS.dataManager().getString("RF", "");

      }
      
      if (!"".equals(thepath)) {
        // For example, with PATH "A|B" on the node and an item named "pipe", the item gets
        // "A|B|pipe".
        item.addMetadata("PATH", thepath + "|" + item.getName(), false);
      }
      if (!"".equals(therf)) {
        item.addMetadata("RF", therf, false);
      }

      if (sections != null)
        sections[4] += (System.nanoTime() - starttime);
      if (sections != null)
        starttime = System.nanoTime();

      // The id from the file is captured before adding and passed along with the item.
      int idAsSpecifiedInFile = (int) item.id();
// Counted before the item is added, so the loop cap in parseObjectStreamBinary sees this item at
// once.
nbPrim.incrementAndGet();
      // Goes through the DE only when adding is allowed and the project has a DE. Otherwise the
      // item is linked straight into the group.
      if (bAddToDE && (project != null) && (project.getDE() != null)) {
        project.getDE().processAddItem(item, gsNode, statusFlag, bStoreInDB, idAsSpecifiedInFile, srcAttachedFilesDirectory); 

      } else {
        group.linkItemToGroup_DUM(item);
      }

      // Called only after the item has been handed to the DE or linked to its group.
      item.freeUnecessaryGeometry();

      if (sections != null)
        sections[5] += (System.nanoTime() - starttime);
      if (sections != null)
        starttime = System.nanoTime();

      if (newItemsMgr != null)
        newItemsMgr.setConfigurationItem(item.classId(), newItemsMgr.getInt(item.classId(), 0) + 1);

      // With the count checked after each increment, this logs at 10,000, 20,000 and so on.
      if (nbPrim.get() % (10 * thousand) == 0) {
        Rvlog.logger.debug("nb items already imported : " + nbPrim);
      }
    } else {
      // This also counts null and invalid items, not just filtered ones.
      nbPrimNoInstance.incrementAndGet();
    }

    return item;

  }

  /**
   * The text-reader entry point does nothing, so this format is only read through the binary
   * stream.
   */
  @Override
  public void parseObjectStream(InputStreamReader reader) throws Exception {
  }

  /**
   * Fonction de creation de groupes (permet la creation/mise à jour de groupes
   * preexistants), appliquee recursivement a l'arbre OBS.
   */
  public static RvDEItemGroup prepareEmptyGroup(RvDEItemGroup existingGroup, RvBaseOBS obs,
      RvAppState appState,
      RvGroupStructureNode nodeStructParent,
      Color col,
      boolean bAddToDE, boolean bStoreInDB, RvMessageManager messMgr,
      RvConfigurationManager groupObsMappingMgr) {
    // Returns null without creating anything when the node or the parent structure node is null.
    if (obs != null) {
      if (nodeStructParent != null) {
        boolean bIgnoreLevel = obs.dataManager().getBoolean("IGNORE LEVEL", false);
        boolean hasUniqueChild = obs.hasUniqueChild();
        RvGroupStructureNode gsNode = null;
        RvDEItemGroup thisGroup = null;

        // si une seule fille
        if (bIgnoreLevel && hasUniqueChild) {
          // A node with IGNORE LEVEL and exactly one child gets no group. Its child is built under
          // the same parent and receives existingGroup, so the child takes its place. With IGNORE
          // LEVEL and several children, the node still gets a group.
          gsNode = nodeStructParent;
          return prepareEmptyGroup(existingGroup, obs.children().get(0), appState, gsNode, col, bAddToDE, bStoreInDB, messMgr,
              groupObsMappingMgr);
        } else {
          // For a root with a single child, CAPABILITIES is removed from that child's metadata
          // before the child's group is created. The metadata is written back even when the child
          // had none.
          if (hasUniqueChild && obs.parent() == null) {
            RvBaseOBS uniqueChild = obs.children().get(0);

            RvConfigurationManager uniqueChildGroupInfo = (RvConfigurationManager) uniqueChild.dataManager()
                .getConfigurationItem("GROUP INFO");
            String uniqueChildMetadata = uniqueChildGroupInfo != null
                ? (String) uniqueChildGroupInfo.getConfigurationItem("METADATA") : null;

            RvMetadataSet metadataSet = new RvMetadataSet();
            if (uniqueChildMetadata != null)
              metadataSet.addFromString(uniqueChildMetadata);
            metadataSet.removeMetadata("CAPABILITIES");

            if (uniqueChildGroupInfo != null) {
              uniqueChildGroupInfo.setConfigurationItem("METADATA", metadataSet.serialize());
            }

          }

          // ajout de l'information noeud de structure associé à chaque
          // groupe
          RvConfigurationManager groupInfo = (RvConfigurationManager) obs.dataManager()
              .getConfigurationItem("GROUP INFO");
          // Only this first call can reuse existingGroup. Child calls below pass null, so
          // descendants are always created or updated by name under their parent node.
          gsNode = RvGroupStructureNode.createOrUpdateGroup(existingGroup, groupInfo, appState, obs.id(),
              obs.getTextAttributes(), col, nodeStructParent, bAddToDE, bStoreInDB, messMgr);

          thisGroup = gsNode.getItemGroup();

          // mappage
          groupObsMappingMgr.setConfigurationItem(obs, thisGroup, gsNode);

          if (obs.children() != null) {
            for (RvBaseOBS child : obs.children()) {
              // Children are built under this node's structure node, and their returned groups are
              // discarded. The caller gets this node's group.
              prepareEmptyGroup(null, child, appState, gsNode, col, bAddToDE, bStoreInDB, messMgr, groupObsMappingMgr);
            }
          }
          return thisGroup;
        }
      }
    }
    return null;
  }

}
