/*
 * Keeps a list of demolition campaigns, each holding region containers, and makes one of them
 * active by passing its containers to the inherited GPU volume list through setContList. Campaigns
 * load lazily through hydrate from a linked file in the project's DE directory, and standalone
 * import and export files also embed the region items themselves. Campaign and volume events go to
 * registered structure listeners, and afterwards the linked file is rewritten. Activation creates
 * the OpenCL buffers for station positions, serialized draw parameters and a depth-buffer quality
 * table, and release frees them. Demolition runs follow locators marked dirty near changed
 * regions, and virtual stations are built one at a time or in batches while the busy flag is held.
 */
package demolition;

import algo.IRvRegion;
import algo.IRvVolume;

import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvElementStatusFlag;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import com.jogamp.opencl.CLMemory;

import gpu.computing.RvGPUManager;
import gpu.computing.RvKernel;

import io.LocSourceType;
import io.project.IRvProject;
import io.util.RvUtilFormat;
import io.workorder.SourceType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;
import notifications.RvNotificationsManager;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import org.apache.commons.io.FilenameUtils;

import pov.RvLocator;
import pov.panoramic.RvDemolisher;
import pov.panoramic.RvProjector;
import pov.panoramic.RvVirtualProjector;
import pov.panoramic.errorCodes;

import preferences.Translation;

import resource.IOwner;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.RvUtilFile;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.picking.CanvasDimensions;

import view.gen.RvCanvas3D;
import view.pov.RvPanelPointOfView;

import lorranix.RegionContainer;
import lorranix.RvDemoCampaignStructure;
import lorranix.RvDemoRegionStructure;
import lorranix.RvGPUVolListManager;
import lorranix.RvVolListManager;

/**
 * Single shared instance: the constructor is package-private and callers use getInstance, which
 * activates the manager on first use.
 */
public class RvDemoManager extends RvGPUVolListManager {
	private static RvDemoManager s_instance = new RvDemoManager();

	/**
	 * getNumStations divides the station buffer size by this value and then by 4, and subtracts
	 * one; a size of 64 gives 64/4/4-1 = 3.
	 */
	private static int FLOATS_PER_STATION = 2*2;

	/**
	 * Standalone campaign files carry their region items as well; HEAVY_FILE_NAME uses this
	 * extension.
	 */
	public static final IRvFileExt.RvFileExt EXT_STANDALONE = new IRvFileExt.RvFileExt("msd");
	/**
	 * Linked campaign files hold only campaigns, which refer to regions already in the project;
	 * LINKED_FILE_NAME uses this extension.
	 */
	public static final IRvFileExt.RvFileExt EXT_LINKED = new IRvFileExt.RvFileExt("cmp");
	public static final String LINKED_FILE_NAME = "linkedCamps." + RvDemoManager.EXT_LINKED.getExt();
	public static final String HEAVY_FILE_NAME = "DemoCamps." + RvDemoManager.EXT_STANDALONE.getExt();
	/**
	 * Passed as the version id both when region items are read from a standalone file and when
	 * they are written to one, so both sides agree on the item layout.
	 */
	public static final String MYSURVEY_FILE_VERSION = "v1.1";

	/**
	 * Each constant keeps a translation key, and getTitle resolves it on every call, so titles
	 * follow the current language.
	 */
	public enum OctreeProjectionType {
		DISABLED				("DemoCampaignDialog.disabled"),
		VIRTUAL					("OCLSettingsDialog.ttc.virtualStation"),
		DEMO_PATCH				("OCLSettingsDialog.ttc.demolition"),
        DEMO_HQ_FLATTEN			("OCLSettingsDialog.ttc.batchDemolition"),
		AUGMENT					("OCLSettingsDialog.ttc.augment");

		private final String m_sTitle;
		OctreeProjectionType(String sTitle) {
			m_sTitle = sTitle;
		}
		public String getTitle() {
			return Translation.getString(m_sTitle);
		}
	};

	/**
	 * Unlike OctreeProjectionType, names are translated once in the constructor when the enum is
	 * first loaded, and later language changes do not reach them.
	 */
	public enum DEMO_STATUS {
		 NONE					("DemoCampaignDialog.none"),
		 SIMULATED				("DemoCampaignDialog.simulated"),
		 PLANNED				("DemoCampaignDialog.planned"),
		 AS_IS					("DemoCampaignDialog.asIs");

		private String m_sName;
		DEMO_STATUS(String sKey) {
			m_sName = RvTranslation.getString(sKey);
		}
		public String getName() {
			return m_sName;
		}
	}

	/**
	 * Reads the parameters stored in the current configuration for the type; uploadOCLDrawParams
	 * handles the case where none are stored yet and this returns null.
	 */
	public RvOCLDrawParams getDrawParams(OctreeProjectionType type) {
		return RvConfiguration.getcurrent().getDrawParams(type);
	}

	/**
	 * Follows getActiveCampProjType, so a projection override set during a virtual-station run
	 * changes which parameters come back.
	 */
	public RvOCLDrawParams getDrawParams() {
		return getDrawParams(getActiveCampProjType());
	}

    public boolean isAutoPreview() {
		return m_bAutoPreview;
	}
	public void setAutoPreview(boolean bAutoPreview) {
		m_bAutoPreview = bAutoPreview;
	}

    public RvGPUManager.RvBuffer<FloatBuffer> getStationList() {
        return m_rvbStationList;
    }
    public RvGPUManager.RvBuffer<ByteBuffer> getDrawParamBuff() {
        return m_rvbDrawParams;
    }
    public RvGPUManager.RvBuffer<ByteBuffer> getDBQuality() {
        return m_rvbDBQuality;
    }
    public int getActiveCampaignIndex() {
    	return m_iActiveCampaign;
    }
    /**
     * Calls hydrate first, so the first call may read the linked campaign file; the list returned
     * is the manager's own list, not a copy.
     */
    public List<RvDemoCampaign> getCampaigns() {
    	hydrate();
    	return m_vCamps;
    }
    /**
     * Does not hydrate; an index outside the list gives null.
     */
    public RvDemoCampaign getCampaign(int index) {
    	return (index >= 0 && index < m_vCamps.size()) ?
    			m_vCamps.get(index) : null;
    }
    /**
     * Returns null whenever the demolition feature is off. If the stored index is out of range but
     * at least one campaign exists (or can be loaded), campaign 0 becomes active through
     * setActiveCampaign(0), which also refreshes views and saves the linked file.
     */
    @Nullable
    public RvDemoCampaign getActiveCampaign() {
    	if (!Feature.DEMOL_EDIT.isAvailable()) {
    		return null;
    	}
    	if (m_iActiveCampaign >= 0 && m_iActiveCampaign < getCampaigns().size()) {
			return getCampaigns().get(m_iActiveCampaign);
		} else if (hydrate() && isHydrated()) {
    		setActiveCampaign(0);
    		return getCampaigns().get(0);
    	} else {
    		Rvlog.logger.warn("Cannot obtain active campaign, not yet hydrated!");
    	}
    	return null;
    }
    /**
     * With no active campaign the stage is reported as DESIGN.
     */
    public RvDemoCampaign.DEMO_CAMP_STAGE	getActiveStage() {
		RvDemoCampaign activeCampaign = getActiveCampaign();
		if (activeCampaign != null) {
			return activeCampaign.getStage();
		}
		return RvDemoCampaign.DEMO_CAMP_STAGE.DESIGN;
	}
    /**
     * Precedence: an override set for a virtual-station run wins, then the feature flag, then the
     * active campaign's own type, and DISABLED when there is none.
     */
    public OctreeProjectionType getActiveCampProjType() {
    	if (m_projectionTypeOverride != null) {
    		return m_projectionTypeOverride;
    	}
    	if (!Feature.DEMOL_EDIT.isAvailable()) {
    		return OctreeProjectionType.DISABLED;
    	}
    	RvDemoCampaign activeCampaign = getActiveCampaign();
		if (activeCampaign != null) {
			return activeCampaign.getProjType();
		}
    	return OctreeProjectionType.DISABLED;
    }
    public OctreeProjectionType	getProjectionTypeOverride() {
		return m_projectionTypeOverride;
	}
	/**
	 * A null override is rejected with a log; clearProjectionOverride is the way to remove one.
	 */
	public void setProjectionTypeOverride(OctreeProjectionType type) {
		if (type == null) {
			Rvlog.logger.error("Cannot set null projection type!");
			return;
		}
		m_projectionTypeOverride = type;
	}
	public void clearProjectionOverride() {
		m_projectionTypeOverride = null;
	}
	public boolean inDesignStage() {
		if (getActiveStage() == RvDemoCampaign.DEMO_CAMP_STAGE.DESIGN) {
			return true;
		}
		return false;
	}
	RvDemoManager() {
	}
	@Override
	public synchronized boolean activate() {
		if (getStatus() != RvVolListManager.STATUS.UNACTIVATED) {
			return true;
		}
		super.activate();

		m_hManClipping = RvOctreeContext.getDefaultClippingMan();
		setGranularity(0.002f, 1.0f, false);
		hydrate();
        if (m_hGPUManager == null || !m_hGPUManager.isReady()) {
        	m_status = RvVolListManager.STATUS.FAILED;
        	return false;
        }
        // createDeviceBuffers sets the status to READY or FAILED from the buffer results.
        return createDeviceBuffers();
    }
	@Override
	public RvDemoRegionStructure createStructure() {
		if (m_structure == null) {
			m_structure = new RvDemoRegionStructure(this);
		}
		return (RvDemoRegionStructure) getStructure();
	}
	/**
	 * Replaces any in-memory campaigns with one default campaign and makes it active, which
	 * refreshes views and saves the linked file.
	 */
	private void useDefaultCampaign() {
		m_vCamps = new ArrayList<>();
		m_vCamps.add(new RvDemoCampaign(RvTranslation.getString("RvDemoManager.default")));
    	setActiveCampaign(0);
	}

	/**
	 * Loads with bInit set, so a linked file that does not exist yet yields the default campaign
	 * and success rather than an error.
	 */
	private boolean loadLinkedCampaigns() {
		Path path = getCampaignSaveFile(getCampaignSavePath(), true);
		if (path == null) {
			return false;
		}
		return loadCampaigns(true, path.toFile());
	}

	/**
	 * Hydrated means at least one campaign is in memory, which is why every path that loads or
	 * fails to load leaves at least one campaign.
	 */
	public boolean isHydrated() {
		return !m_vCamps.isEmpty();
	}

	/**
	 * Fails without a loaded main project or without the demolition feature; otherwise it reads
	 * the linked campaign file once, and later calls return true at once.
	 */
	public boolean hydrate() {
		if (isHydrated()) {
			return true;
		}
		RvProject projMain = RvProjectManager.getCurrent().getMainProject(RvProject.class);
		if (projMain == null || !projMain.isLoaded()) {
			return false;
		} else if (!Feature.DEMOL_EDIT.isAvailable()) {
			return false;
		}
		return loadLinkedCampaigns();
	}

	//==============================================================================
	// LOAD/SAVE
	//==============================================================================

	private boolean loadCampaigns(boolean bInit, File fileImport) {
		// bInit true replaces the in-memory campaigns and restores the saved active index; bInit
		// false is an import whose campaigns are merged with the existing ones. Both need a loaded
		// main project, because standalone files add their region items to it.
		RvProject projMain = RvProjectManager.getCurrent().getMainProject(RvProject.class);
		if (projMain == null || !projMain.isLoaded()) {
			Rvlog.logger.error("Campaign cannot be loaded until DE is hydrated!");
			return false;
		}

		// A missing file is an error for imports, but on initial load it just means nothing was
		// saved yet.
		if (fileImport == null) {
            Rvlog.logger.error("No file specified to load campaign!");
			return false;
		} else if (!fileImport.exists()) {
			if (!bInit) {
				Rvlog.logger.error("Cannot load missing demolition campaign file: " + fileImport);
				return false;
			}
			useDefaultCampaign();
			return true;
		}

		// read the file's contents.
        if (bInit) {
        	// Cleared before reading so the loaded campaigns replace, rather than add to, what is
        	// in memory; a failed read below then falls back to the default campaign.
        	m_vCamps.clear();
        }
		int iActive = 0;
		List<RvDemoCampaign> listCamps = null;
		try (DataInputStream input = new DataInputStream(new FileInputStream(fileImport))) {
            // File layout: a linked-flag byte (1 means linked); for standalone files, a region
            // count byte (an int when the flag byte is 2) followed by that many regions; then a
            // campaign count byte, the campaigns, and the active campaign index byte.
            // saveCampaigns writes the same order.
            int iFlag = input.read();
            boolean bLinked = iFlag == 1;
			List<RvDEItem> listItems = null;
            String format = bLinked ? "light" : "complete";
            // Standalone files create each stored region as a new item under a new top group named
            // after the file's base name, for example "site" for site.msd, so campaigns read below
            // can refer to these items.
            if (!bLinked) {
				int numRegions = iFlag == 2 ? input.readInt() : input.read();
				// read() returns -1 at end of stream, so a file holding only the flag byte is
				// reported as empty.
				if (numRegions < 0) {
					throw new IOException("File appears to be empty!");
				}
				listItems = new ArrayList<>(numRegions);
				boolean bStoreInDB = true;
				RvGroupStructureNode gsnDemoImport = projMain.getDE().addNewTopGroup(
						FilenameUtils.getBaseName(fileImport.getName()), bStoreInDB);
				for (int i = 0; i < numRegions; i++) {
					RvDEItem item = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(input,
							projMain, RvDemoManager.MYSURVEY_FILE_VERSION, format, true);
					projMain.getDE().processAddItem(item, gsnDemoImport, new RvElementStatusFlag(false, false, false),
							bStoreInDB, -1, null);
					listItems.add(item);
				}
            	// A single STRUCTURE_MODIFIED event is fired on the new group's parent after all
            	// items are added, rather than one per item.
            	projMain.getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED,
            			gsnDemoImport.parent(), false, null);
            }

            // At end of stream this is -1, and new ArrayList(-1) throws IllegalArgumentException,
            // which lands in the catch below like any other read failure.
            int numCamps = input.read();
			listCamps = new ArrayList<>(numCamps);
			for (int i = 0; i < numCamps; i++) {
				// listItems stays null for linked files and holds the freshly created items, in
				// file order, for standalone ones.
				RvDemoCampaign camp = new RvDemoCampaign(input, listItems);
				listCamps.add(camp);
			}

			// The other counts and the active index are single bytes written with write(int), which
			// keeps only the low 8 bits, so read() returns 0..255, or -1 at end of stream. A saved
			// active index of -1 reads back as 255 and is reported as out of bounds below.
			iActive = input.read();

			if (bInit) {
		    	// The active index is reset first so setActiveCampaign does not skip an index
		    	// equal to the old one and sends no REMOVE for containers of campaigns just
		    	// cleared; passing false avoids a view refresh and a save during loading.
		    	m_iActiveCampaign = -1;
				m_vCamps.addAll(listCamps);
				if (iActive >= 0 && iActive < listCamps.size()) {
					setActiveCampaign(iActive, false);
				} else {
					Rvlog.logger.error("Loaded active campaign ID (" + iActive +
							") is out of bounds: " + listCamps.size());
				}
			} else {
				mergeImported(listCamps);
			}
        } catch (Exception ex) {
        	String sMess = RvTranslation.getString("RvDemoCampaign.demoCampLoadFail",
    				fileImport.toString());

			Rvlog.logger.warn(sMess);
    		Rvlog.logger.error(Rvlog.toString(ex));
			int res = JOptionPane.showOptionDialog(null, sMess,
					RvTranslation.getString("RvDemoCampaign.demoCampLoadFail.title"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
					null, null, null);
			if (res == JOptionPane.YES_OPTION) {
				File fileBak = new File(fileImport.toString() + RvUtilFormat.EXT_BAK.getDotExt());
				if (fileBak.exists()) {
					fileBak.delete();
				}
				fileImport.renameTo(fileBak);
			}
			// Keeps the hydrated invariant: at least one campaign exists even after a failed load.
			if (m_vCamps.isEmpty()) {
				useDefaultCampaign();
			}
			return false;
        }

		return true;
	}

	/**
	 * intersection returns pairs [imported, existing] with equal names, so the loops step by two
	 * and read index i as the imported campaign and i + 1 as its existing namesake.
	 */
	private void mergeImported(List<RvDemoCampaign> listCamps) {
		List<RvDemoCampaign> listConflict = intersection(listCamps, m_vCamps);
		if (RvUtil.isNullOrEmpty(listConflict)) {
			addAll(listCamps);
			return;
		}

		StringBuilder strList = new StringBuilder(100);
		for (int i = 0; i < listConflict.size(); i += 2) {
			strList.append("\n" + listConflict.get(i).getName());
		}
		int res = JOptionPane.showOptionDialog(null,
				RvTranslation.getString("RvDemoManager.theFollowingImportedCampaignsHave")
				+ strList.toString() + RvTranslation.getString("RvDemoManager.wouldYouLikeToAdd"),
				RvTranslation.getString("RvDemoManager.mergeCampaigns"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, null, null);
		// Choosing No adds every imported campaign unchanged, so two campaigns can share a name.
		// Closing the dialog returns CLOSED_OPTION, not NO_OPTION, so it takes the merge path
		// below.
		if (res == JOptionPane.NO_OPTION) {
			addAll(listCamps);
			return;
		}

		// Merge: the containers of each conflicting imported campaign are appended to its existing
		// namesake, and the ADD event covers only those containers.
		List<RegionContainer> listConts = new ArrayList<>();
		for (int i = 0; i < listConflict.size(); i += 2) {
			RvDemoCampaign campSource = listConflict.get(i);
			RvDemoCampaign campDest = listConflict.get(i + 1);
			listConts.addAll(campSource.getContainers());
			campDest.getContainers().addAll(campSource.getContainers());
		}
		getInstance().fireEventVolumesOp(listConts, CONTAINER_OP.ADD);
		List<RvDemoCampaign> listNew = new ArrayList<>(listCamps);
		// removeAll drops the conflicting imported campaigns, so only campaigns with new names are
		// added as campaigns.
		listNew.removeAll(listConflict);
		addAll(listNew);
	}

	/**
	 * Keeps the first occurrence of each region in container order; contains on a list makes this
	 * quadratic in the number of containers.
	 */
	public static List<IRvRegion> getUniqueRegions(List<RegionContainer> listConts) {
		List<IRvRegion> listRegions = new ArrayList<>();
		for (RegionContainer cont : listConts) {
			if (!listRegions.contains(cont.getRegion())) {
				listRegions.add(cont.getRegion());
			}
		}
		return listRegions;
	}

	/**
	 * The ADD volume event comes before the campaignsAdded event, and each event may save the
	 * linked file when it has listeners.
	 */
	private void addAll(List<RvDemoCampaign> listCamps) {
		List<RegionContainer> listConts = new ArrayList<>();
		for (RvDemoCampaign camp : listCamps) {
			listConts.addAll(camp.getContainers());
		}
		m_vCamps.addAll(listCamps);

		fireEventVolumesOp(listConts, CONTAINER_OP.ADD);
		fireEventCampaignsAdded(listCamps);
	}

	// pairs each campaign of list1 with the first campaign of list2 having the same name
	private List<RvDemoCampaign> intersection(List<RvDemoCampaign> list1, List<RvDemoCampaign> list2) {
	    List<RvDemoCampaign> list = new ArrayList<>();
	    for (RvDemoCampaign camp1 : list1) {
	        for (RvDemoCampaign camp2 : list2) {
	        	if (camp1.getName().equals(camp2.getName())) {
	            	list.add(camp1);
	            	list.add(camp2);
	            	break;
	            }
	        }
	    }
	    return list;
	}

	/**
	 * Writes the linked form, with campaigns only and no region items, to the project's demolition
	 * subdirectory.
	 */
	public boolean saveLinkedCampaigns() {
		return saveCampaigns(true, getCampaignSaveFile(getCampaignSavePath(), true).toFile());
	}

	/**
	 * Writes the standalone form, holding regions and campaigns, to pathParent with
	 * HEAVY_FILE_NAME.
	 */
	public boolean saveStandaloneCampaigns(Path pathParent) {
		return saveCampaigns(false, getCampaignSaveFile(pathParent, false).toFile());
	}

	/**
	 * Writes the layout that loadCampaigns reads: flag byte, then the regions for standalone
	 * files, then the campaigns, then the active index.
	 */
	private boolean saveCampaigns(boolean bLinked, File fileExport) {
		if (fileExport == null) {
            Rvlog.logger.error("Null file list specified to load campaign!");
			return false;
		}
		// prepare the directory to store file:
		if (!RvUtilFile.ensurePathToFileExists(fileExport)) {
			String sError = "Unable to create file at:\n" + fileExport;
			Rvlog.logger.error(sError);
			JOptionPane.showMessageDialog(null, sError, "Saving demolition campaign",
					JOptionPane.ERROR_MESSAGE);
			return false;
        }
		// write the file's contents.
        String format = bLinked ? "light" : "complete";
		List<IRvRegion> listItems = null;
    	try (DataOutputStream output = new DataOutputStream(new FileOutputStream(fileExport))) {
            // The region list is deduplicated across all campaigns, and this order is what each
            // campaign's writeBinary receives along with the loader's rebuilt item list.
            listItems = bLinked ? null : getRegionList();
            // More regions than a count byte holds: flag 2, and the region count is an int.
            output.write(bLinked ? 1 : listItems.size() > 255 ? 2 : 0);
            // For example, 300 regions give flag 2 and writeInt(300), and 40 regions give flag 0
            // and a single byte 40; the loader reads an int only when the flag is 2.
            if (!bLinked) {
            	int numRegions = listItems.size();
            	if (numRegions > 255) {
            		output.writeInt(numRegions);
            	} else {
            		output.write(numRegions);
            	}
            	for (int i = 0; i < numRegions; i++) {
            		IRvRegion region = listItems.get(i);
            		// Every region in the list must be an RvDEItem; otherwise the cast throws, and
            		// the catch below returns false.
            		RvDEItem item = (RvDEItem) region;
            		WriteBinaryParameters params = new WriteBinaryParameters()
            				.setDataOut(output)
            				.setVersionId(RvDemoManager.MYSURVEY_FILE_VERSION)
            				.setFormat(format)
            				.setCopyAttachedData(false)
            				.setOutputDirectory(null)
            				.setMapGroupIds(null);
					item.writeBinary(params);
				}
            }

			// write(int) keeps only the low 8 bits, so the loader's read() gets the campaign count
			// modulo 256.
			output.write(m_vCamps.size());
        	for (int i = 0; i < m_vCamps.size(); i++) {
        		m_vCamps.get(i).writeBinary(output, listItems);
            }
        	output.write(m_iActiveCampaign);
        } catch (Exception ex) {
	        Rvlog.logger.error("Saving Campaign failed.");
	        return false;
	    }

		return true;
	}

	public boolean importCampaigns(File fileImport) {
		return importCampaigns(RvUtil.listOf(fileImport));
	}
	/**
	 * Stops at the first file that fails to load; campaigns merged from earlier files stay.
	 */
	public boolean importCampaigns(Collection<File> filesImport) {
		if (filesImport == null) {
            Rvlog.logger.error("Null file list specified to load campaign!");
			return false;
		}
		for (File file : filesImport) {
			if (!loadCampaigns(false, file)) {
				return false;
			}
		}
		fireEventCampaignsModified(new ArrayList<>(), true);
		return true;
	}
	public boolean exportCampaigns(File fileExport) {
		return saveCampaigns(false, fileExport);
	}

	/**
	 * A null parent gives RvUtilFile.PATH_EMPTY instead of a path under a directory.
	 */
	private Path getCampaignSaveFile(Path dirParent, boolean bLinked) {
		return (dirParent == null) ? RvUtilFile.PATH_EMPTY :
			dirParent.resolve(
					bLinked ? LINKED_FILE_NAME : HEAVY_FILE_NAME);
	}

	@Override
	public boolean removeAllRegions(List<? extends IRvRegion> vRegions) {
		boolean bRes = false;
		RvDemoCampaign campActive = getActiveCampaign();
		for (RvDemoCampaign camp : getCampaigns()) {
			if (campActive == camp) {
				bRes = super.removeAllRegions(vRegions);
				continue;
			}
			for (IRvRegion item : vRegions) {
				RegionContainer cont = camp.findContainer(item);
				if (cont != null) {
					camp.getContainers().remove(cont);
				}
			}
		}
		return bRes;
	}

	/**
	 * A project in site mode counts as no project, so getProjectPathDE gets null in that case.
	 */
	public Path getCampaignSavePath() {
		RvProject proj = RvSelectionManager.getActiveProject();
		if (proj == null || proj.isSiteMode()) {
			proj = null;
		}
		return RvUtilFile.getPath(IRvProject.getProjectPathDE(proj), RvDemolisher.PATCH_SUBDIR.toString());
	}

	//==============================================================================
	// Buffers
	//==============================================================================

	@Override
	protected boolean createDeviceBuffers() {
		// The parameter buffers are built even if the base buffers failed, because the call sits
		// on the left of &&; the status is READY only when both succeed.
		boolean bSuccess = super.createDeviceBuffers();
		bSuccess = createDefaultOCLParamBuffs() == errorCodes.SUCCESS && bSuccess;

		m_status = bSuccess ? RvVolListManager.STATUS.READY : RvVolListManager.STATUS.FAILED;

		return bSuccess;
	}

	// STATIONS
	// the stations are the SOURCE of the points.
	//create a locator list buffer
	public boolean createStationPositions(RvPointCloudOctree octree, RvLocator locDest, int iStationID) {
		if (!m_hGPUManager.isReady()) {
			return false;
		}
		RvSiteStructure ss = octree.getProject().getSiteStructure();
		Set<RvLocator> vLocsInSS = RvProjectManager.getLocators(false, ss);
		int maxLocId = -1;
		for (RvLocator loc : vLocsInSS) {
			if (maxLocId < loc.id()) {
				maxLocId = loc.id();
			}
		}
		Points.Point3f[] stationPositions = new Points.Point3f[Math.max(1, maxLocId+1)];
		int iDuplicatesFound = 0;
		for (RvLocator loc : vLocsInSS) {
			if (!loc.hasValidID()) {
				continue;
			} else if (stationPositions[loc.id()] != null) {
				if (!s_bDuplicatesDetected) {
					Rvlog.logger.error("createStationPositions() duplicate locator ID found! " + loc.id());
				}
				++iDuplicatesFound;
				continue;
			}
			stationPositions[loc.id()] = new Points.Point3f(loc.position());
		}
		if (!s_bDuplicatesDetected && iDuplicatesFound > 0) {
			Rvlog.logger.error("Found " + iDuplicatesFound + " duplicate locators, demolition will ignore angular tolerance.");
		}
		RvProject projSource = octree.getProject().getSiteStructure().getProject();
		// A non-negative iStationID only enables this step: the stored index becomes 0 when
		// locDest belongs to another project than the octree's source, and locDest's own id
		// otherwise.
		if (locDest != null && iStationID >= 0) {
			if (locDest.getRelatedProject() != projSource) {
				iStationID = 0;
			} else {
				iStationID = locDest.id();
			}
			locDest.getPackPano().getDemoInfo().setStationIndex(iStationID);
		}

		// station positions are packed tight in a stride of 4.
		final int FLOATS_PER_LOC = 4;
		try {
			m_rvbStationList = releaseBuffer(m_rvbStationList);
			{
				// Only a highest id above 0 counts as having locators, so a site whose only
				// locator has id 0 is treated as having none.
				boolean	bHasLocators = maxLocId > 0;
				final boolean bNeedsLocators = (octree.getSourceType() == SourceType.SourceTypeImport.LOCATORS)
						|| (octree.getSourceType() == SourceType.SourceTypeImport.UNDEFINED);
				// Setting the static flag here turns off the duplicate-id log messages above for
				// every later call in the session.
				if (!s_bDuplicatesDetected && !bHasLocators && bNeedsLocators) {
					s_bDuplicatesDetected = true;
				}
				// The full table is uploaded only when there are locators and no duplicates;
				// otherwise the buffer has one entry. For ids 0..4 with no duplicates that is 5
				// entries of 4 floats.
				m_rvbStationList = m_hGPUManager.createFloatBuffer(bHasLocators && iDuplicatesFound == 0 ?
						stationPositions.length : 1,
						RvKernel.CLType.CL_FLOAT, FLOATS_PER_LOC, CLMemory.Mem.READ_ONLY);
			}
		} catch (Exception ex) {
			Rvlog.logger.error("createStationPositions() allocation failed. "
					+ ex.getMessage() + "\n" + Rvlog.toString(ex));
			return false;
		}
		FloatBuffer buffStations = m_rvbStationList.getBuffer();
		// Ids with no locator get a zero entry, and the fourth float of every entry is 0. With a
		// one-entry buffer only stationPositions[0] is written.
		for (int i = 0; i < buffStations.capacity()/FLOATS_PER_LOC; i++) {
			if (stationPositions[i] == null) {
				buffStations.put(0.0f).put(0.0f).put(0.0f).put(0.0f);
			} else {
				buffStations.put(stationPositions[i].x).put(stationPositions[i].y).
						put(stationPositions[i].z).put(0.0f);
			}
		}
		return m_hGPUManager.sendBuffer(m_rvbStationList, true);
	}

	public int getNumStations() {
		if (m_rvbStationList == null) {
			Rvlog.logger.error("Could not obtain the number of stations in the site for OCL.");
			return 0;
		}
		return (int) (m_rvbStationList.getSize()/FLOATS_PER_STATION/4) - 1;
	}

	/**
	 * Stores the parameters in the configuration, uploads them, and refreshes views only when they
	 * are for the projection type in use now.
	 */
	public boolean setOCLDrawParams(RvOCLDrawParams hParams, boolean bRefreshViews) {
		if (hParams == null) {
			return false;
		}
		RvConfiguration.getcurrent().setDrawParams(hParams);
		if (!uploadOCLDrawParams(hParams.m_type)) {
			return false;
		}
		if (bRefreshViews && hParams.m_type == RvDemoManager.getInstance().getActiveCampProjType()) {
			refreshDrawParamViews();
		}
		return true;
	}

	/**
	 * There is one GPU draw-parameter buffer for all types, so after this call it holds the
	 * parameters of the last type uploaded.
	 */
	public boolean uploadOCLDrawParams(OctreeProjectionType type) {
		RvOCLDrawParams hDrawParams;
		if (RvConfiguration.getcurrent() == null) {
			hDrawParams = new RvOCLDrawParams(type);
		} else {
			hDrawParams = getDrawParams(type);
		}
		// When the configuration has no parameters for the type, defaults are stored through
		// setOCLDrawParams, which calls this method again and uploads them; this call then reads
		// them back and uploads once more.
		if (hDrawParams == null) {
			Rvlog.logger.debug("uploadOCLDrawParams() creating default.");
			if (!setOCLDrawParams(new RvOCLDrawParams(type), false)) {
				return false;
			}
			hDrawParams = getDrawParams(type);
		}

		try {
			// Allocated once with room for a single struct of ST_DRAW_PARAMS bytes; later uploads
			// reuse it.
			if (m_rvbDrawParams == null) {
				m_rvbDrawParams = m_hGPUManager.createStructBuffer(1, ST_DRAW_PARAMS, CLMemory.Mem.READ_ONLY);
			}
		} catch (Exception ex) {
			Rvlog.logger.error("setDrawParams() allocation failed. "
					+ ex.getMessage() + "\n" + Rvlog.toString(ex));
			// An allocation failure releases all of this manager's buffers, not just this one.
			release();
			return false;
		}
		ByteBuffer buff = m_rvbDrawParams.getBuffer();
		// Rewinding lets each upload overwrite the struct from its first byte.
		buff.rewind();
		hDrawParams.serialize(buff);
		return m_hGPUManager.sendBuffer(m_rvbDrawParams, true);
	}

	/**
	 * The VIRTUAL parameters are the ones uploaded at activation; the quality table is built only
	 * once and kept until release.
	 */
	private errorCodes createDefaultOCLParamBuffs() {
		if (!uploadOCLDrawParams(OctreeProjectionType.VIRTUAL)) {
			return errorCodes.CREATE_BUFFERS;
		}

		try {
			if (m_rvbDBQuality == null) {
				m_rvbDBQuality = createDBQualityStruct();
			}

		} catch (Exception ex) {
			Rvlog.logger.error("createDrawParams() allocation failed. "
					+ ex.getMessage() + "\n" + Rvlog.toString(ex));
			release();
			return errorCodes.CREATE_BUFFERS;
		}
		return errorCodes.SUCCESS;
	}

	// size in bytes of the serialized draw parameters
	private static final int ST_DRAW_PARAMS = 28;

	/**
	 * GPU buffers owned by this manager; release frees them and sets each one to null.
	 */
	private RvGPUManager.RvBuffer<ByteBuffer> m_rvbDrawParams;
	private RvGPUManager.RvBuffer<FloatBuffer> m_rvbStationList;
	private RvGPUManager.RvBuffer<ByteBuffer> m_rvbDBQuality;
	protected boolean m_bAutoPreview = false;
	private IRvNotifProgress	m_progressBarNotif;
	@NotNull
	private OctreeProjectionType m_projectionTypeOverride = null;
	private RvClippingManager m_hManClipping;
	/**
	 * Loaded from the campaign file; the hydrate logic keeps it non-empty once loaded.
	 */
	private List<RvDemoCampaign> m_vCamps = new ArrayList<>();
	/**
	 * Index into m_vCamps, or -1 while no campaign is active.
	 */
	private int m_iActiveCampaign = -1;
	/**
	 * Static and public, so its value is shared by every caller; once set it stays set and turns
	 * off the duplicate-locator logging in createStationPositions.
	 */
	public static boolean s_bDuplicatesDetected = false;

	/**
	 * Builds one struct per depth-buffer version, each holding one byte per point-quality value,
	 * in version-major order. With 3 versions and 4 qualities that is 12 bytes, and quality q of
	 * version v sits at byte v*4+q. The buffer is uploaded at once; null is returned when the
	 * upload fails.
	 */
	public RvGPUManager.RvBuffer<ByteBuffer> createDBQualityStruct() throws RvGPUManager.RVBuffException {
		final int ST_DB_POINT_QUALITY = RvDepthBuffer.DepthBufferPointQuality.values().length;
		final int numVers = RvDepthBuffer.DepthBufferVersion.values().length;
		RvGPUManager.RvBuffer<ByteBuffer> rvb = m_hGPUManager.createStructBuffer(numVers,
				ST_DB_POINT_QUALITY, CLMemory.Mem.READ_ONLY);
		ByteBuffer buff = rvb.getBuffer();
		try {
			// write the actual config format.
			for (int v = 0; v < numVers; v++) {
				RvDepthBuffer.DepthBufferVersion ver = RvDepthBuffer.DepthBufferVersion.values()[v];
				for (RvDepthBuffer.DepthBufferPointQuality val : RvDepthBuffer.DepthBufferPointQuality.values()) {
					buff.put((byte) val.getVal(ver));
				}
			}
		} catch (Exception ex) {
			Rvlog.logger.error("createImageBuffer write failed. "
					+ ex.getMessage() + "\n" + Rvlog.toString(ex));
			releaseBuffer(rvb);
		}
		if (!m_hGPUManager.sendBuffer(rvb, false)) {
			return null;
		}
		return rvb;
	}

	//==============================================================================
	//STATIC
	//==============================================================================
	static public RvDemoManager getInstance() {
		if (s_instance.getStatus() == STATUS.UNACTIVATED) {
			s_instance.activate();
		}
		return s_instance;
	}

	//==============================================================================
	//LIST Manager
	//==============================================================================
	@Override
	public void reset() {
		super.reset();
	}

	@Override
	public boolean itemUpdated(RegionContainer cont, List<RegionContainer> listToUpdate) {
		if (m_hManClipping != null && cont.getItem().canClip()) {
			if (cont.isParticipating()) {
				m_hManClipping.add(cont);
			} else {
				m_hManClipping.remove(cont);
			}
		}
		if (!m_hGPUManager.isReady()) {
			failMessage("OpenCL is missing and is required for demolition.");
			return false;
		} else if (!dirtyLocatorsInRange(cont.getItem(), false)) {
			return false;
		}
		return updateAllViews(listToUpdate);
	}

	@Override
	public boolean updateAllViews(List<RegionContainer> listToUpdate) {
		if (isAutoPreview()) {
			return updateAllViewsForce(listToUpdate);
		}
		return false;
	}

	public boolean updateAllViewsForce() {
		return updateAllViewsForce(getContList());
	}

	public boolean updateAllViewsForce(List<RegionContainer> listToUpdate) {
		return super.updateAllViews(listToUpdate);
	}
	/**
	 * Marks every locator dirty first, so the forced update recomputes every station rather than
	 * only those near changed regions.
	 */
	public boolean refreshDrawParamViews() {
		dirtyAllLocators();
		return updateAllViewsForce(getContList());
	}

	/**
	 * True when at least one site structure has locators, whether or not any of them lies within
	 * range.
	 */
	public boolean dirtyLocatorsInRange(RvDEItem item, boolean bFromDE) {
		List<RvSiteStructure> vSS = RvProjectManager.getCurrent().getSiteStructures();
		boolean bRes = false;
		for (RvSiteStructure ss : vSS) {
			bRes |= dirtyLocatorsInRange(item, bFromDE, ss);
		}
		return bRes;
	}

	protected boolean dirtyLocatorsInRange(RvDEItem item, boolean bFromDE, RvSiteStructure ss) {
		// A locator is dirtied only when the approximate distance from the item to its center is
		// strictly below the touch radius.
		float radius = getTouchRadius();

		Set<RvLocator> vLocsInSS = RvProjectManager.getLocators(false, ss);
		if (RvUtil.isNullOrEmpty(vLocsInSS)) {
			return false;
		}
		for (RvLocator loc : vLocsInSS) {
			if (item.distanceToApproxFast(loc.getCenter(), loc.getRelatedProject()) < radius) {
				loc.setDirtyDemo();
			}
		}
		return true;
	}

	@Override
	public float getTouchRadius() {
		OctreeProjectionType projType = getActiveCampProjType();
		if (projType == OctreeProjectionType.DISABLED) {
			projType = OctreeProjectionType.DEMO_HQ_FLATTEN;
		}
		return getDrawParams(projType).m_iMaxDistance;
	}

	public void dirtyAllLocators() {
		Set<RvLocator> allTheLocators = RvProjectManager.getCurrent().getAllLocatorsFlatList(false);
		for (RvLocator loc : allTheLocators) {
			loc.setDirtyDemo();
		}
	}

	@Override
	protected boolean onUpdateCanvasses(Iterable<RvCanvas3D> canvasses, List<RegionContainer> items) {
		return RvProjectManager.getCurrent().updateAllOctreeDisplayedNodesBranchGroups();
	}

	@Override
	public boolean onUpdatePanel(RvPanelPointOfView pov, boolean bLight) {
		if (!Feature.DEMOL_EDIT.isAvailable()) {
			return false;
		}
		boolean bSuccess = true;
		RvLocator loc = pov.locator();
		// a station view showing no station has nothing to update
		if (loc == null) {
			return true;
		}
		CompletableFuture<errorCodes> runDemo = loc.runDemolition(loc, "");
		if (runDemo == null) {
			bSuccess = false;
			Rvlog.logger.error("Demolition onUpdatePanel has no octree?");
		} else {
			runDemo.thenAccept(result -> {
				boolean bHQ = RvDemoManager.getInstance().getActiveCampProjType() ==
						OctreeProjectionType.DEMO_HQ_FLATTEN;
				if (bHQ) {
					if (result != errorCodes.SUCCESS && bLight) {
						if (result == errorCodes.SKIPPED) {
							pov.refreshImageType(false, bLight);
						}
					} else {
						pov.refreshImageType();
					}
				}
				if (result != errorCodes.SUCCESS && result != errorCodes.SKIPPED) {
					getProgressBarNotif().setTitle(RvTranslation.getString("RvDemoManager.incomplete"));
					getProgressBarNotif().setText(result.name());
					getProgressBarNotif().setPercent(101f);
				}
			}).exceptionally((t) -> {
				Rvlog.logger.error("onUpdatePanel failed: " + Rvlog.toString(t));
				return null;
			});
		}
		return bSuccess;
	}
	@Override
	protected void onUpdateItem(RegionContainer item, RvDEItemEvent event) {
		if (!isInList(item)) {
			return;
		}
		if (m_hManClipping != null) {
			m_hManClipping.onUpdateItem(item, event);
		}
		switch (event.type()) {
		case RECALCULATE_SHAPE: {	// scale, position, changes
			List<RegionContainer> conts = new ArrayList<>(1);
			conts.add(item);
			setVolsDirtyOCL();
			updateItemsNow(conts);
		}
		break;
		default:
			break;
		}
	}
	@Override
	public boolean toggleInList(RegionContainer cont, boolean bFromDE) {
		if (m_hManClipping != null) {
			m_hManClipping.toggleInList(cont, bFromDE);
		}
		return super.toggleInList(cont, bFromDE);
	}

	@Override
	public boolean updateItemsNow(List<RegionContainer> conts) {
		dirtyNearbyLocators(conts);
		setMatrixDirtyOCL();
		updateAllViews(conts);
		if (m_hManClipping != null) {
			m_hManClipping.updateItemsNow(conts);
		}
		return true;
	}

	/**
	 * Views update when auto-preview is on or when the projection type is HQ flatten.
	 */
	public boolean shouldUpdateViews() {
		if (!isAutoPreview() &&
				getActiveCampProjType() != OctreeProjectionType.DEMO_HQ_FLATTEN) {
			return false;
		}
		return true;
	}
	// assume a transformation of at least one items has taken place
	private void dirtyNearbyLocators(List<RegionContainer> conts) {
		Set<RvLocator> locs = getLocatorsTouching(conts);
		for (RvLocator loc : locs) {
			loc.setDirtyDemo();
		}
	}

	@Override
	public void clearList() {
		super.clearList();
	}
	@Override
	public void release() {
    	m_rvbDrawParams = releaseBuffer(m_rvbDrawParams);
    	m_rvbDBQuality = releaseBuffer(m_rvbDBQuality);
        m_rvbStationList = releaseBuffer(m_rvbStationList);
    	super.release();
	}

	@Override
    public void fireEventVolumesOp(List<? extends RegionContainer> list, RvVolListManager.CONTAINER_OP iOperation) {
		if (RvUtil.isNullOrEmpty(list)) {
			return;
		}
		IRvDemoCampaignListener[] lorraNixListeners = getListeners(RvDemoRegionStructure.class);
		if (RvUtil.isNullOrEmpty(lorraNixListeners)) {
			 return;
		}
		RvGenericEvent event = new RvGenericEvent("LIST", list);
		for (IRvDemoCampaignListener listener : lorraNixListeners) {
			switch (iOperation) {
			case MODIFY:
			case REMOVE:
				event.setEventData("OP", CONTAINER_OP.MODIFY);
				listener.volumesModified(event);
			break;
			case ADD:
				event.setEventData("OP", CONTAINER_OP.ADD);
				listener.volumesAdded(event);
			break;
			case DELETE:
				event.setEventData("OP", CONTAINER_OP.REMOVE);
				listener.volumesRemoved(event);
	        break;
			default:
			break;
			}
		}
		saveLinkedCampaigns();
	}

	private void fireEventCampaignsRemoved(final List<RvDemoCampaign> listAffected) {
		fireEventCampaigns(listAffected, -1, true);
	}
	public void fireEventCampaignsModified(final List<RvDemoCampaign> listAffected, boolean bRefreshViews) {
		fireEventCampaigns(listAffected, 0, bRefreshViews);
	}
	private void fireEventCampaignsAdded(final List<RvDemoCampaign> listAffected) {
		fireEventCampaigns(listAffected, 1, true);
	}
	/**
	 * iOperation is 0 for modified, -1 for removed and 1 for added. Whether the active campaign is
	 * affected is decided before dispatch, and a view refresh follows only when it is affected and
	 * bRefreshViews is set. An empty list or no listeners returns before the save.
	 */
	private void fireEventCampaigns(final List<RvDemoCampaign> listAffected, int iOperation,
			boolean bRefreshViews) {
		if (RvUtil.isNullOrEmpty(listAffected)) {
			return;
		}
		boolean bActiveAffected = listAffected.indexOf(getActiveCampaign()) != -1;

		List<IRvDemoCampaignListener> listeners = getDemoListeners();
		if (RvUtil.isNullOrEmpty(listeners)) {
			 return;
		}
		RvGenericEvent event = new RvGenericEvent("LIST", listAffected);
		for (IRvDemoCampaignListener listener : listeners) {
			switch (iOperation) {
			case  0:	listener.campaignsModified(event);	break;
			case -1:	listener.campaignsRemoved(event);	break;
			case  1:	listener.campaignsAdded(event);		break;
			}
		}
		if (bRefreshViews && bActiveAffected) {
			refreshDrawParamViews();
		}
		saveLinkedCampaigns();
	}

	/**
	 * Campaign-structure listeners come first, then region-structure listeners, so both see
	 * campaign events in that order.
	 */
	private List<IRvDemoCampaignListener> getDemoListeners() {
		List<IRvDemoCampaignListener> listeners = new ArrayList<>();
		listeners.addAll(Arrays.asList(getListeners(RvDemoCampaignStructure.class)));
		listeners.addAll(Arrays.asList(getListeners(RvDemoRegionStructure.class)));
		return listeners;
	}

	/**
	 * Only region-structure listeners are told; the new index is passed under the "CAMP ID"
	 * configuration item.
	 */
	private void fireEventChangedActiveCampaign(int iCamp) {
		IRvDemoCampaignListener[] contListeners = getListeners(RvDemoRegionStructure.class);
		RvGenericEvent event = new RvGenericEvent();
		RvConfigurationManager dataMgr = event.dataManager();
		dataMgr.setConfigurationItem("CAMP ID", iCamp);
		for (IRvDemoCampaignListener listener : contListeners) {
			listener.changedActiveCampaign(event);
		}
	}
	/**
	 * A pixel density ratio of zero or less skips the run, and a busy manager refuses it; both
	 * return null.
	 */
	public RvProjector createVirtualStationHere(RvVirtualProjector locInfo,
			RvDepthBuffer.ImageSize imageSize, final @NotNull IRvNotifProgress notif) {
		final OctreeProjectionType projType = OctreeProjectionType.VIRTUAL;
		RvOCLDrawParams hDrawParams = getDrawParams(projType);
		if (hDrawParams.m_fPixelDensityRatio <= 0.0f) {
			Rvlog.logger.info("Virtual station was skipped because 0 cloud points were requested.");
			return null;
		}

		if (!setBusyIfNot(false, false, this)) {
			Rvlog.logger.error("Virtual station requested, but OCL is already performing a demolition!");
			return null;
		}
		// The override makes getDrawParams() and the touch radius follow VIRTUAL during the run.
		// The busy flag taken above and this override are released by the overload that follows.
		setProjectionTypeOverride(projType);
		return createVirtualStationHere(imageSize, locInfo, notif);
	}
	/**
	 * Runs the projection, then frees the busy flag, hides the progress notification and clears
	 * the override, whatever the result. On success the notification pops up only when it holds
	 * warnings or errors; SKIPPED returns null without marking a failure.
	 */
	public RvProjector createVirtualStationHere(RvDepthBuffer.ImageSize imageSize,
			RvVirtualProjector locInfo, final @NotNull IRvNotifProgress notif) {
		errorCodes res = locInfo.virtualFromOctree(locInfo.getMatFrustumToCommon(), imageSize, notif);
		freeBusy();
		onTaskCompleted();
		clearProjectionOverride();
		if (res == errorCodes.SUCCESS) {
			if (notif.hasWarnings() || notif.hasErrors()) {
				notif.popup();
			}
			return locInfo;
		}
		if (res != errorCodes.SKIPPED) {
			notif.setTitle(RvTranslation.getString("RvDemoManager.virtualStationFailed"));
			notif.fail(res.toString());
		}
		return null;
	}

    /**
     * A station name and its center; centers read by batchVirtualStations(File) are already
     * converted with realToMotor.
     */
    public static class NamedPosition {
		NamedPosition(String sName, Points.Point3d ptCenter) {
			m_sName		= sName;
			m_ptCenter	= ptCenter;
		}
        String      m_sName;
        Points.Point3d		m_ptCenter;
    }
	/**
	 * Each line reads "name,x,y,z"; further columns are ignored. A line such as "S1, 1.5, 2, 3"
	 * becomes station S1 at (1.5, 2, 3) before conversion to motor coordinates. Lines with fewer
	 * than four fields or an unparsable number are logged and skipped.
	 */
	public CompletableFuture<Boolean> batchVirtualStations(File file, String sCreator) {
		if (RvUtil.isNullOrEmpty(file)) {
			return null;
		}
		final List<NamedPosition> vStations = new ArrayList<>();
		Consumer<String> parseLine = sLine -> {
			String[] vParams = sLine.split(",");
			if (vParams.length < 4) {
				Rvlog.logger.error("Bad virtual station line parse: " + sLine);
				return;
			}
			final Points.Point3d pt = new Points.Point3d();
			try {
				pt.x = RvUtilParsing.string2Number(vParams[1].trim()).doubleValue();
				pt.y = RvUtilParsing.string2Number(vParams[2].trim()).doubleValue();
				pt.z = RvUtilParsing.string2Number(vParams[3].trim()).doubleValue();
			} catch (NumberFormatException e) {
				Rvlog.logger.error(Rvlog.toString(e));
				return;
			}
			RvTransformations.realToMotor(pt);
			NamedPosition namedPos = new NamedPosition(vParams[0].trim(), pt);
			vStations.add(namedPos);
		};
		RvUtilParsing.scanLines(file, parseLine);

		return this.batchVirtualStations(vStations, sCreator);
	}
	public CompletableFuture<Boolean> batchVirtualStations(List<NamedPosition> vStations, String sCreator) {
		// Returns null when busy or when no site structure is active; otherwise the stations are
		// built asynchronously, and batchDone frees the busy flag at the end.
		if (isBusy()) {
			return null;
		}
		// One matrix is reused for all stations: the identity converted from real to motor, with
		// only the translation reset per station.
		Matrices.Mat4d mat = RvMatrixTransformation.createIdentityMatrix();
		RvTransformations.realInOutToMotorInOut(mat);
		final RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		if (siteStructure == null) {
			return null;
		}
		final IRvNotifProgress notif = NotificationsUtil.createAndAddNotification(
				"Batch Virtual Stations");
		notif.popup();
		return CompletableFuture.supplyAsync(() -> {
			final int iStations = vStations.size();
			// Each station gets two progress slots of fChunk percent. With 4 stations fChunk is
			// 12.5, and station index 1 at 50 percent of a busy phase maps to slot 2, giving
			// 2*12.5 + 50*0.125 = 31.25 percent.
			float fChunk = 100.f/(float)iStations/2.f;
			AtomicInteger i = new AtomicInteger();
			while (i.get() < iStations) {
				NamedPosition station = vStations.get(i.get());
				RvVirtualStationBuilder vsb = new RvVirtualStationBuilder(null, sCreator,
						LocSourceType.VIRTUAL, station.m_sName, siteStructure.getProject(), false);
				vsb.setSize(RvDepthBuffer.ImageSize._8K);
				mat.setTranslation(new Vectors.Vector3d(station.m_ptCenter));

				notif.setTitle(RvTranslation.getString("RvLocatorDemolitionInfo.newStation", vsb.getName()));

				IRvNotifProgress notifSub = notif.createSub((fProg, sText) -> {
					Float fProgNew = null;
					if (fProg != null) {
						// Slot 2i is used while the manager is busy and slot 2i+1 once it is free,
						// so the two phases of each station fill its two halves.
						int iPart = 2*i.get() + (getInstance().isBusy() ? 0 : 1);
						fProgNew = iPart*fChunk + fProg*(fChunk/100.f);
					}
					String sNew = (sText == null) ? null :
						String.format(RvTranslation.getString("RvLocatorDemolitionInfo.VolumeNsurNS"),
								i.get()+1, iStations, sText);
					notif.accept(fProgNew, sNew);
				});
				// A station that fails to calculate or to create its locator is passed over
				// without a message, and the loop continues.
				if (vsb.calculateNow(mat, notifSub) != null) {
					if (vsb.createVirtualLocator(null, notifSub)) {
						notif.addInfo("Successfully created virtual station: " +
								vsb.getNodeParent().name() + "/" + vsb.getName());
					}
				}
				i.getAndIncrement();
			}
			notif.accept(100f, RvTranslation.getString("RvLocatorDemolitionInfo.done"));
			notif.finish(true);
			return true;
		}).exceptionally((t) -> {
				notif.fail(Rvlog.toString(t));
			return false;
		}).thenApplyAsync(this::batchDone);
	}
	private boolean batchDone(boolean bSuccess) {
		freeBusy();
        Rvlog.logger.info("Batch virtual stations: success=" + bSuccess);
		return bSuccess;
	}
		//==============================================================================
	// notifications
	//==============================================================================
	public IRvNotifProgress getDemoProgressNotif(String sTitle) {
		RvNotificationsManager notifMan = RvAppState.getCurrent().getNotificationManager();
		if (getProgressBarNotif() == null) {
			m_progressBarNotif = (IRvNotifProgress) notifMan.createAndAddNotification("", 0.0f);
		} else {
			notifMan.addNotification(getProgressBarNotif());
		}
		getProgressBarNotif().setTitle(sTitle);
	    getProgressBarNotif().setPercent(0f);
	    getProgressBarNotif().setText(RvTranslation.getString("RvDemoManager.starting"));
	    notifMan.makeNotificationHover(getProgressBarNotif());
	    getProgressBarNotif().clear();
	    return getProgressBarNotif();
	}
	/**
	 * Removes the notification from display but keeps the reference, so getDemoProgressNotif can
	 * show it again.
	 */
	public void hideProgressNotif() {
	    RvNotificationsManager notifMan = RvAppState.getCurrent().getNotificationManager();
		if (getProgressBarNotif() != null) {
	    	notifMan.deleteNotification(getProgressBarNotif());
	    }
	}

	@Override
	public void onTaskCompleted() {
		hideProgressNotif();
	}
	public IRvNotifProgress getProgressBarNotif() {
		return m_progressBarNotif;
	}
	@Override
	public String getMetaKey() {
		return "KEY_VOLUME_DEMO";
	}
	//==============================================================================
	// DAC
	//==============================================================================
	@Override
	public String getBrowserType() {
		return "DEMOLITION";
	}
	@Override
	public String getBrowserName() {
		return RvTranslation.getString("Items.ttc.Items");
	}
	@Override
	public String getBrowserTip() {
		return RvTranslation.getString("RvDemoManager.demolitionsAppliedTo");
	}
	@Override
	@Deprecated
	public boolean addFromDE(RvDEItem obj) {
		return false;
	}
	/**
	 * Requires an active campaign, whose current status the new container takes.
	 */
	public boolean add(IRvVolume vol, IRvProject project) {
		return add(new DemoContainer(vol, project, getActiveCampaign().getStatus()));
	}
	/**
	 * Fires campaignsModified for the active campaign without a view refresh, which saves the
	 * linked file, and then compiles on the common pool. A null locs means every locator touching
	 * AS_IS containers.
	 */
	public CompletableFuture<errorCodes> compileDemoThread(Set<RvLocator> locs) {
		return CompletableFuture.supplyAsync(() -> {
			RvDemoManager demoMan = RvDemoManager.getInstance();
			demoMan.fireEventCampaignsModified(Arrays.asList(getActiveCampaign()), false);

			return RvDemoManager.getInstance().compileDemoLocs(locs);
		});
	}
	/**
	 * Each locator is tied to an owner linked to a local object while it runs, and is freed after
	 * a demolition. A failed prepareDemo skips the locator but keeps its code, so a failure on the
	 * last locator is the final result. The first hard failure stops the loop, and i then counts
	 * the stations attempted, for example "(2/5)". A final SKIPPED counts as success.
	 */
	private errorCodes compileDemoLocs(Set<RvLocator> locs) {
		if (locs == null) {
			List<RegionContainer> conts = getDemoContainersWithStatus(DEMO_STATUS.AS_IS);
			locs = getLocatorsTouching(conts);
		}
		int numLocs = locs.size();
		Rvlog.logger.debug("Compiling demolition campaign with " + numLocs + " locator(s).\n\t" + locs);
		errorCodes code = errorCodes.SKIPPED;
		int i = 0;
		for (RvLocator loc : locs) {
			++i;
			Object keepAlive = new Object();
			IOwner<RvDepthBufferPano> owner = IOwner.garbageLinked(keepAlive);
			loc.addOwner(owner);
			code = loc.prepareDemo();
			if (code == errorCodes.SUCCESS) {
				code = loc.doDemolitionNow(loc, String.format(" (%d/%d)", i, numLocs));
				loc.deleteAll();
				loc.freeFrom(owner);
			} else {
				continue;
			}
			if (code != errorCodes.SUCCESS && code != errorCodes.SKIPPED) {
				break;
			}
		}
		if (code == errorCodes.SKIPPED) {
			code = errorCodes.SUCCESS;
		}
		if (code != errorCodes.SUCCESS) {
			String msg = RvTranslation.getString("RvDemoManager.demolitionCampaignIncomplete") + code;
			Rvlog.logger.error(msg);
			IRvNotifProgress notif = getDemoProgressNotif(msg);
			notif.fail(String.format(
					RvTranslation.getString("RvDemoManager.stationsCompleted"), i, numLocs));
		} else {
			Rvlog.logger.info("Demolition campaign completed.");
		}
		return code;
	}
	/**
	 * Keeps only DemoContainer entries whose status in the active campaign equals the one
	 * requested.
	 */
	public List<RegionContainer> getDemoContainersWithStatus(DEMO_STATUS status) {
		List<RegionContainer> conts = getFullList();
		return conts.stream()
				.map(cont -> {
					if (cont instanceof DemoContainer) {
						return (DemoContainer)cont;
					}
					return null;
		        } )
		        .filter(Objects::nonNull)
		        .filter(cont -> cont.getStatus(m_iActiveCampaign) == status)
		        .collect(Collectors.toList());
	}
	/**
	 * Null when depth buffers are not loaded, ORIG for HQ flatten, and the picking size of the
	 * depth-buffer quality otherwise.
	 */
	public CanvasDimensions demoSizeLimit() {
		OctreeProjectionType projType = getActiveCampProjType();
		CanvasDimensions dim = null;
		if (!RvGraphicalSettings.isLoadDB()) {
        } else if (projType == OctreeProjectionType.DEMO_HQ_FLATTEN) {
			dim = CanvasDimensions.ORIG;
		} else {
			dim = RvGraphicalSettings.getQualityDB().getDimPicking();
		}
		return dim;
	}

	/**
	 * Below 1 GB every size warns, because Z fails the first test and Z2 the second; from 1 GB up
	 * to 3 GB only Z passes. For example, Z2 at 2 GB warns and Z at 2 GB does not.
	 */
	public static String warnDemoSizeLimit(CanvasDimensions reqDim) {
		final float fGB = RvGPUManager.getInstance().getGBofRAM();
		if ((reqDim != CanvasDimensions.Z2 && fGB < 1.f) ||
				(reqDim != CanvasDimensions.Z && fGB < 3.f)) {
			String sWarn = String.format(RvTranslation.getString(
					"RvDemoManager.onlyAreAvailabletoTheOCL"), fGB);
			Rvlog.logger.warn(sWarn);
			return sWarn;
		}
		return null;
	}
	public void setActiveCampaign(int index) {
		setActiveCampaign(index, true);
	}
	/**
	 * Out-of-range indexes are logged, and the current index is a no-op. The old campaign's
	 * containers leave the clipping manager before the index changes, and the new ones join only
	 * if the base list accepts them. The change event fires even if that fails; bDirtyAllLocs adds
	 * a full refresh and a save.
	 */
	public void setActiveCampaign(int index, boolean bDirtyAllLocs) {
		if (index >= 0 && index < m_vCamps.size()) {
			if (m_iActiveCampaign == index) {
				return;
			}
			if (m_hManClipping != null && m_iActiveCampaign >= 0) {
				List<RegionContainer> listConts = getActiveCampaign().getContainers();
				m_hManClipping.fireEventVolumesOp(listConts, CONTAINER_OP.REMOVE);
			}
	        m_iActiveCampaign = index;
	        List<RegionContainer> listConts = getActiveCampaign().getContainers();
	        if (!setContList(listConts)) {
	        	Rvlog.logger.error("Was unable to set the active campaign's container list (OCL?)");
	        } else if (m_hManClipping != null) {
	        	m_hManClipping.fireEventVolumesOp(listConts, CONTAINER_OP.ADD);
	        }
	        if (bDirtyAllLocs) {
	        	refreshDrawParamViews();
	        	saveLinkedCampaigns();
	        }
			fireEventChangedActiveCampaign(index);
		} else {
			Rvlog.logger.error("Cannot set active campaign, out of bounds: " + index);
		}

	}
	public RvDemoCampaign addCampaign(int iIndex, String sName) {
		// An index outside the list means append. With 3 campaigns, -1 becomes 3 and the default
		// name is the translated prefix followed by 3.
		iIndex = (iIndex >= 0 && iIndex < m_vCamps.size()) ? iIndex : m_vCamps.size();
		if (sName == null) {
			sName = RvTranslation.getString("RvDemoManager.new") + iIndex;
		}
		return addCampaign(new RvDemoCampaign(sName), iIndex);
	}
	public RvDemoCampaign addCampaign(RvDemoCampaign camp, int iIndex) {
		if (camp == null) {
			return null;
		}
		// Here an index equal to the size is accepted and appends.
		iIndex = (iIndex >= 0 && iIndex <= m_vCamps.size()) ? iIndex : m_vCamps.size();
		m_vCamps.add(iIndex, camp);

		List<RvDemoCampaign> newList = new ArrayList<>();
		newList.add(camp);
		fireEventCampaignsAdded(newList);
		return m_vCamps.get(iIndex);
	}
	public boolean removeCampaign(int iIndex) {
		// The last remaining campaign and the active one cannot be removed; the latter is refused
		// with a dialog.
		if (m_vCamps.size() <= 1 || !(iIndex >= 0 && iIndex < m_vCamps.size())) {
			Rvlog.logger.error("Cannot remove campaign, out of bounds (cannot delete the ONLY campaign either): " + iIndex);
			return false;
		}
		if (m_iActiveCampaign == iIndex) {
			JOptionPane.showMessageDialog(m_appState.getApplicationFrame(),
					RvTranslation.getString("DemoCampaignDialog.deleteActiveCamp"),
					RvTranslation.getString("System.Warning"), JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		// Removing a campaign before the active one shifts the index down so it still names the
		// same campaign.
		if (m_iActiveCampaign > iIndex) {
			--m_iActiveCampaign;
		}
    	RvDemoCampaign camp = m_vCamps.remove(iIndex);
		List<RvDemoCampaign> delList = new ArrayList<>();
		delList.add(camp);
    	fireEventCampaignsRemoved(delList);
    	return true;
	}
	/**
	 * The copy is appended at the end, not next to its source.
	 */
	public void duplicateCampaign(int iIndex) {
		if (iIndex >= 0 && iIndex < m_vCamps.size()) {
			RvDemoCampaign camp = new RvDemoCampaign(m_vCamps.get(iIndex));
        	m_vCamps.add(camp);
			List<RvDemoCampaign> newList = new ArrayList<>();
			newList.add(camp);
        	fireEventCampaignsAdded(newList);
        	return;
        }
		Rvlog.logger.error("Cannot duplicate campaign, out of bounds: " + iIndex);
	}
	@Override
	public List<IRvRegion> getRegionList() {
		List<IRvRegion> regions = new ArrayList<>(getContList().size());
		for (RvDemoCampaign camp : getCampaigns()) {
			for (RegionContainer cont : camp.getContainers()) {
				if (!regions.contains(cont.getRegion())) {
					regions.add(cont.getRegion());
				}
			}
		}
		return regions;
	}
	@Override
	public boolean remove(IRvRegion item) {
		RvDemoCampaign campActive = getActiveCampaign();
		for (RvDemoCampaign camp : getCampaigns()) {
			RegionContainer cont = camp.findContainer(item);
			if (campActive == camp) {
				super.remove(cont);
				continue;
			}
			if (cont != null) {
				camp.getContainers().remove(cont);
			}
		}
		return true;
	}
	/**
	 * Any edit sends the active campaign back to the DESIGN stage.
	 */
	public void setDirty() {
		RvDemoCampaign activeCampaign = getActiveCampaign();
		if (activeCampaign != null) {
			activeCampaign.setStage(RvDemoCampaign.DEMO_CAMP_STAGE.DESIGN);
		}
	}
	/**
	 * Adds one toggle for the region in camp: with no status it joins with the campaign's status,
	 * otherwise it is set to NONE; a separator always follows. The region must be an RvDEItem.
	 */
	public List<IRvMenuItem> addToContextMenu(List<IRvMenuItem> contextualMenuItems,
			IRvRegion	region, RvDemoCampaign camp) {
		DemoContainer cont = camp.findContainer(region);
		DEMO_STATUS status = (cont == null) ?  DEMO_STATUS.NONE : cont.getStatus();
		if (status == DEMO_STATUS.NONE) {
			RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(
					new RvTranslation("ContextualMenuManager.participateIn", camp.getName()),
					"DAC/contextmenu/attach_front.png",
					() -> {
						camp.setGlobalStatus(region, ((RvDEItem) region).getRelatedProject(),
								camp.getStatus(), true);
					});
			contextualMenuItems.add(menuItem);
		} else {
			RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(
					new RvTranslation("ContextualMenuManager.disableIn", camp.getName()),
					"DAC/contextmenu/attach_front.png",
					() -> camp.setGlobalStatus(region, cont.getItem().getRelatedProject(),
							DEMO_STATUS.NONE, true));
			contextualMenuItems.add(menuItem);
		}
		contextualMenuItems.add(new RvPopupMenu.Separator());
		return contextualMenuItems;
	}

}
