/*
 * Handles commands that arrive as string maps over an external two-way connection and applies them
 * to the active project and views. AcceptParams reads the "action" key, logs it and handles
 * "initialize" by deferring that action, reading the port and starting the connection. Every other
 * action goes to DoAction, which switches on the lower-cased action to move to a station or floor,
 * aim the camera, load a building, colour, hide or show imported model groups, select items by
 * path, load zipped model files or shut down. Models loaded by LoadMSZ are tracked by id in
 * m_loadedRvms together with the group that holds their items. The connection is a static that
 * InitConnection must set before any call reaches bidirectionnalConnection. Subclasses supply the
 * stream source, path splitting, system group, status panel and status content.
 */
package external;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureAdapter;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.localarea.RvSiteLocalAreaStructure;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import io.files.RvImportOperation;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.util.Pair;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import main.MySurveyAppState;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import pov.RvLocator;

import resource.IStreamSupplier;

import tuples.Points;

import util.RvNonTranslation;
import util.RvSystemDef;
import util.components.RvPopupContent;
import util.components.RvProgressBar;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

import view.gen.RvPanel;
import view.gen.RvScenegraphManagerLight;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;

public abstract class MySurveyAppState_Connected extends MySurveyAppState
{
	/**
	 * Popup templates: the first %s fills the title and the second the body. The STRONG form is
	 * used when an item's own name matches the RF pattern, and the plain form when only an
	 * enclosing group path matches.
	 */
	static final String HTML_POPUP_STRONG = "<HTML><HEAD><TITLE>%s</TITLE></HEAD><BODY><P>RF : <STRONG>%s</STRONG></P></BODY></HTML>";
	static final String HTML_POPUP = "<HTML><HEAD><TITLE>%s</TITLE></HEAD><BODY><P>RF : %s</P></BODY></HTML>";

	/**
	 * Shared by every instance and by the static helpers; it stays null until InitConnection is
	 * called.
	 */
	protected static MySurveyExternalConnection s_bidirectionnalConnection;

	public static void InitConnection(MySurveyExternalConnection connection)
	{
		s_bidirectionnalConnection = connection;
	}

	/**
	 * Throws IllegalStateException instead of returning null, so callers need no null check, but
	 * InitConnection must have run first.
	 */
	public static MySurveyExternalConnection bidirectionnalConnection()
	{
		if (s_bidirectionnalConnection == null)
			throw new IllegalStateException("A connected MySurvey needs a connexion, please call InitConnection at the earliest time possible.");

		return s_bidirectionnalConnection;
	}

	public static final int DEFAULT_PORT = 14779;
	/**
	 * Overwritten by the "port" argument of initialize or by SetPort; the value held when connect
	 * runs is the one used.
	 */
	protected static int PORT = DEFAULT_PORT;

	protected static final List<Pair<Map<String, String>, Consumer<Map<String, String>>>> s_messageQueue = new ArrayList<>();

	/**
	 * Keyed by model id. LoadMSZ creates an entry and removes it again when loading fails;
	 * getImportedGroup and the selection actions read it to find a model's group.
	 */
	protected Map<String, LoadedModelInfo> m_loadedRvms = new HashMap<>();

	/**
	 * In this file state moves from "" to "loading", then to "OK" or "error", and to "deleted"
	 * when the group is removed. The two group fields stay null until LoadMSZ sets them, and the
	 * group-removal listener sets them back to null.
	 */
	protected static class LoadedModelInfo
	{
		public String state = "";
		public final String displayName;
		public final String modelId;

		public RvDEItemGroup containingGroup;
		public RvGroupStructureNode containingGroupNode;

		public LoadedModelInfo(String displayName, String docId)
		{
			this.displayName = displayName;
			this.modelId = docId;
		}
	}

	/**
	 * Entry i holds the locator last shown in point-of-view view i of getCore().df_PovViews();
	 * only the first two views are tracked.
	 */
	protected RvLocator[] m_lastStations = new RvLocator[2];
	protected String m_lastSelectionPath;
	protected RvSiteStructureNode[] m_previousFloors = new RvSiteStructureNode[2];
	protected LoadedModelInfo m_previousSelectedModel;
	/**
	 * Set when transient project data is ready: true only if that project has a site structure.
	 */
	protected boolean m_siteStructureLoaded;

	/**
	 * Undecorated window with an animated "please wait" label. doShow starts a thread that
	 * animates the label while the window is visible; doHide ends that loop, and the thread then
	 * disposes the window.
	 */
	protected static class WaitWindow extends JWindow
	{
		private JLabel m_label;

		public WaitWindow()
		{
			m_label = new JLabel("<html>...<br />Viewport launching : Please wait<br />...</html>");
			getContentPane().add(m_label);
			pack();
		}

		public void doShow(String text)
		{
			setVisible(true);
			toFront();
			setLocationRelativeTo(null);
			new Thread(()->animateLabel(text)).start();
		}

		public void doHide()
		{
			setVisible(false);
		}

		/**
		 * Cycles the dots around the text. The first pass finds "..." at the end and replaces
		 * every "..." with ".", so it shows ".". Each later pass wraps one more dot on each side
		 * ("..", then "...") until "..." collapses back to ".". Any "..." inside the caller's text
		 * is also collapsed. The loop checks isVisible every 300 ms, and an interrupt is logged
		 * without ending the loop.
		 */
		private void animateLabel(String text)
		{
			text = "...<br />" + text + "<br />...";

			while (isVisible()) {
				if (text.endsWith("..."))
					text = text.replace("...", ".");
				else
					text = "." + text + ".";

				m_label.setText("<html><center>" + text + "</center></html>");
				pack();
				setLocationRelativeTo(null);

				try {
					Thread.sleep(300L);
				} catch (InterruptedException e) {
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}

			dispose();
		}
	}

	/**
	 * Instance route to the shared connection, so it fails the same way before InitConnection.
	 */
	public MySurveyExternalConnection connection() {
		return bidirectionnalConnection();
	}

	/**
	 * Result of walkPath; either field may be null when nothing matches.
	 */
	protected static class ItemAndGroup {
		public RvDEItemGroup group;
		public RvDEItem item;
	}

	@Override
	public boolean AcceptParams(Map<String, String> args, RvConfigurationManager mgr)
	{
		// A missing action becomes "", which falls to the default branch. GetCurrentStatus is not
		// logged, stationflags is logged without its arguments, and LoadModel is logged a second
		// time through a supplier.
		final String action = args.getOrDefault("action", "");
		final int count = extractParamCount(args);

		if (!"GetCurrentStatus".equalsIgnoreCase(action)) {
			if ("stationflags".equalsIgnoreCase(action)) {
				Rvlog.logger.info("accepting parameters : setstationflags (omitted)");
			} else {
				Rvlog.logger.info("accepting parameters : " + args.toString());
				if ("LoadModel".equalsIgnoreCase(action))
					Rvlog.logger.info(args::toString);
			}
		}
		
		switch (action.toLowerCase())
		{
			// DoAction is deferred until the app is ready and receives a null manager. The port is
			// parsed before any connect attempt, and an unparsable port keeps the previous PORT.
			// The connection is started on a new thread only when none has connected yet, and true
			// is returned whatever the outcome.
			case "initialize":
				//initialisation du connecteur wbsockets
				whenReady(appState -> DoAction(action, count, args, null), new RvNonTranslation("Init Arg"));
				
				if (args.containsKey("port"))
				{
					String port = args.get("port");
					try
					{
						PORT = Integer.parseInt(port);
					}
					catch (NumberFormatException e)
					{
						Rvlog.logger.error("Error setting port, couldn't parse '" + port +
																									"' as a valid port");
					}
				}

				if (!bidirectionnalConnection().hasConnected())
				{
					Runnable r = () -> {
						try
						{
							bidirectionnalConnection().connect(PORT);
						}
						catch (Exception ex)
						{
							Rvlog.logger.error("Error connecting to the websocket.");
							Rvlog.logger.error(Rvlog.toString(ex));
						}
					};

					new Thread(r).start();
				}

				return true;

			default:
				return DoAction(action, count, args, mgr);
		}
	}

	/**
	 * A missing or empty "count" gives 0, and a non-numeric one gives 0 with a warning. "3" gives
	 * 3. A negative value is returned as is; the loadmodels loop then runs no iterations and its
	 * wait loop ends at once.
	 */
	protected static int extractParamCount(Map<String, String> args) {
		int count = 0; // For loadModels
		try {
			final String countText = args.get("count");
			if (!RvUtil.isNullOrEmpty(countText))
				count = Integer.parseInt(countText);
		} catch (NumberFormatException e) {
			Rvlog.logger.warn("couldn't parse 'count' as an int. Assuming 0.");
		}
		return count;
	}

	@Override
	public void performAfterAction(RvAppState.OperationType opType, Object concernedData)
	{
		if (opType == RvAppState.OperationType.APP_READY)
		{
			// A subclass may return null to add no toolbar component.
			Component connexionStatus = createStatusPanel();
	
			if (connexionStatus != null)
				getCore().addToolBarRight(connexionStatus);
		}
		// what the status tells: the project's site once loaded, the station of each station view
		if (opType == RvAppState.OperationType.LOAD_TRANSIANT_DATA_READY && concernedData instanceof RvProject project)
			m_siteStructureLoaded = project.getSiteStructure() != null;
		// Finds which of the first two point-of-view views owns the panel whose locator just
		// changed, by comparing panel identity, and records that locator at the same index.
		if (opType == RvAppState.OperationType.AFTER_CHANGE_LOCATOR_IN_CURRENT_WINDOW && concernedData instanceof RvPanelPointOfView pov && getCore().df_PovViews() != null)
			for (int i = 0; i < Math.min(m_lastStations.length, getCore().df_PovViews().length); i++)
				if (getCore().df_PovViews()[i].panel() == pov)
					m_lastStations[i] = pov.locator();
		
		// The base class runs after the local state above has been updated.
		super.performAfterAction(opType, concernedData);
	}
	
	protected abstract Component createStatusPanel();

	/**
	 * Fetches the active project and its group and site structures once, before the switch, so
	 * every case works on the project active at call time. Each case returns true on success and
	 * false on failure; unknown actions are passed to the base AcceptParams.
	 */
	protected boolean DoAction(final String action, final int count, final Map<String, String> args, final RvConfigurationManager mgr)
	{
		RvProject activeProject = RvSelectionManager.getActiveProject();
		RvGroupStructure activeGroupStructure = activeProject.getGroupStructure();
		RvSiteStructure activeSiteStructure = activeProject.getSiteStructure();

		switch(action.toLowerCase())
		{
			case "getcurrentstate":
			case "getcurrentstatus":


				// Fills the manager the caller passed; the caller reads the status back from it.
				getStatusMsg(mgr);
				return true;

			case "setstation":
			{
				// Any exception, such as one from a missing station name, gives false. A lookup
				// that yields null is still passed on, and setStation then skips the site-level
				// move.
				try
				{
					String station = args.get("station");
					RvLocator loc = activeSiteStructure.getLocatorWhetherStandardOrHighReso(station);

					setStation(loc, null);

					return true;
				}
				catch (Exception ex)
				{
					return false;
				}
			}

			case "setfloor":
			{
				try
				{
					String floor = args.get("floor");
					RvSiteStructureNode node = activeSiteStructure.getNodeByName(floor);

					// The node is selected before navigating, so the selection changes even when
					// there is no site node container and false is returned.
					RvSelectionManager.getCurrent().setSelectedSiteStructureNode(node);
					return (siteNodeContainer() != null)
							? siteNodeContainer().goToSiteLevel(node, null, null, true)
							: false;
				}
				catch (Exception ex)
				{
					return false;
				}
			}

			case "lookat":
			{
				String X, Y, Z;

				// Two key spellings are accepted. "lookat-x" decides which set is read, so a
				// message must not mix the spellings.
				if (args.containsKey("lookat-x"))
				{
					X = args.get("lookat-x");
					Y = args.get("lookat-y");
					Z = args.get("lookat-z");
				}
				else
				{
					X = args.get("lookat_X");
					Y = args.get("lookat_Y");
					Z = args.get("lookat_Z");
				}

				boolean isAlreadyMotor = false;
				boolean isRelative = false;

				// With "motor" the coordinates are already in the data system. With "relative"
				// they are converted in place from the current locator's frame. Any other or
				// missing value treats them as native coordinates and converts them with
				// getCopyNatifToData.
				if (args.containsKey("system"))
				{
					isAlreadyMotor = args.get("system").toLowerCase().equals("motor");
					isRelative = args.get("system").toLowerCase().equals("relative");
				}

				try
				{
					IRvProject project = activeSiteStructure.getProject();
					Points.Point3d whereInDataSyst = new Points.Point3d(Double.parseDouble(X), Double.parseDouble(Y), Double.parseDouble(Z));

					RvPanelPointOfView pointOfView = RvPanelPointOfView.getLatestActive();
					RvLocator loc = (pointOfView != null) ? pointOfView.locator() : null;

					if (loc != null)
					{
						if (isRelative)
							loc.toAbsoluteCoordinates(whereInDataSyst);

						else if (!isAlreadyMotor)
							whereInDataSyst = project.getCopyNatifToData(whereInDataSyst, true);

						// The current camera coordinates are passed as the first argument and the
						// converted point as the target. A missing coordinate makes parseDouble
						// throw, which the Throwable handler turns into false.
						pointOfView.canvas().setLookAt(pointOfView.canvas().getCameraCoordinates(null), null, whereInDataSyst, project, true, true);

						return true;
					}
					else
					{
						Rvlog.logger.error("no point of view is reachable");
					}
				}
				catch (Throwable t)
				{
					Rvlog.logger.error("error trying to lookat : " + args.toString());
					Rvlog.logger.error(Rvlog.toString(t));
				}

				return false;
			}

			case "loadbuilding":
			{
				try
				{
					// "file" is preferred; "building" is used when "file" is missing or empty.
					String file = args.get("file");

					if (file == null || file.equals(""))
						file = args.get("building");

					if (file == null)
						return false;

					// Case-insensitive check. For example ".../Proj/MySurvey.xml" becomes
					// ".../Proj/DATA/" followed by SITE_STRUCTURE_XML, which then passes the
					// suffix check below.
					if (file.toLowerCase().endsWith("mysurvey.xml")) {
						Path path = Paths.get(file);
						file = path.getParent().resolve("DATA").resolve(RvSiteStructure.SITE_STRUCTURE_XML).toString();
					}

					if (!file.endsWith(RvSiteStructure.SITE_STRUCTURE_XML))
						return false;

					// Changes the caller's map. Removing "action" makes the base class treat the
					// call as a plain project load instead of dispatching the action again.
					args.put("project", file);
					args.remove("action");

					return super.AcceptParams(args, mgr);
				}
				catch (Throwable e)
				{
					return false;
				}
			}

			case "iscurrentbuilding":
			case "iscurentbuilding":
			{
				String building = args.get("building");

				// Compares the site's operational root name with the requested building; gives
				// false when there is no site structure or root name.
				return (activeSiteStructure != null && activeSiteStructure.operationalRootName() != null)
						? activeSiteStructure.operationalRootName().equals(building)
						: false;
			}

			case "colorrvm":
			case "color-rvm":
			{
				try
				{
					String id = args.get("id");
					String color_rep = args.get("colorRVB");
					String path = "";
					if (args.containsKey("path"))
						path = args.get("path");

					Color color = null;

					// "colorRVB" holds "r,g,b", so "255,0,0" gives red. A missing or empty value
					// passes a null colour. Fewer than three parts or non-numeric parts throw,
					// which gives false.
					if (color_rep != null && !color_rep.equals(""))
					{
						String[] split = color_rep.split(",");
						color = new Color(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
					}

					RvDEItemGroup group = getImportedGroup(id, path, activeProject);

					if (group != null)
					{
						ColorGroup(group, color);
					}

					// Returns true even when no group was found for the id.
					return true;
				}
				catch (Exception ex)
				{
					Rvlog.logger.error(Rvlog.toString(ex));
					return false;
				}
			}

			case "loadmodels":
			case "loadmodel":
			{
				// Per model i the keys "i_fileName", "i_modelId", "i_renderModePano",
				// "i_renderMode2D" and "i_rootPath" are read. With count 2 the prefixes are "0_"
				// and "1_". Each outcome is written back to mgr as "i_isOK".
				IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();

				AtomicInteger ok = new AtomicInteger(0);
				AtomicInteger errors = new AtomicInteger(0);

				try
				{
					// The map from the subclass is looked up by file name, including the extension
					// added below.
					Map<String, IStreamSupplier> data = LoadZips(args);

					for (int i = 0; i < count; i++) {
						final String num = String.valueOf(i);

						String fileName = args.get(num + "_fileName");
						final String modelId = args.get(num + "_modelId");
						String ext = FilenameUtils.getExtension(fileName);

						// FilenameUtils gives "" for a name without an extension, so "plan"
						// becomes "plan" plus the MSZ dot extension.
						if ("".equals(ext))
							fileName = fileName + mszDotExtension();

						final String renderModePano = args.get(num + "_renderModePano");
						final String renderMode2D = args.get(num + "_renderMode2D");
						final String rootPath = args.get(num + "_rootPath");

						IStreamSupplier supplier = data.get(fileName);
						final InputStream is = (supplier != null) ? supplier.get() : null;

						if (is != null) {
							Path dataFolder = mainproject.getFullPathToDataFolder();
							// The compressed extension is ensured and the path is normalized. A
							// name such as "../x" resolves outside the data folder, is rejected
							// and is counted as an error.
							Path target = dataFolder.resolve(RvConfiguration.mySurveyObjectFilesExtension_compressed.ensureAppend(fileName, false)).normalize();
							if (!target.startsWith(dataFolder.normalize())) {
								Rvlog.logger.error("could not load msz : " + modelId +
									" because the file name " + fileName + " points outside the data folder");
								errors.incrementAndGet();
								if (mgr != null)
									mgr.setConfigurationItem(num + "_isOK", "false");
								continue;
							}
							File file = target.toFile();
							// The target is overwritten, and the stream is closed by the try block
							// before loading starts.
							try(FileOutputStream out = new FileOutputStream(file, false)) {
								IOUtils.copy(is, out);
								out.flush();
							}

							final String id = modelId;
							final File finalFile = file;
							// Runs after LoadMSZ completes. It counts the outcome, records it in
							// mgr and deletes the temporary file whether loading succeeded or not.
							Function<Boolean, CompletableFuture<Boolean>> end = result -> {
								if (result) {
									ok.incrementAndGet();
									if (mgr != null)
										mgr.setConfigurationItem(num + "_isOK", "true");

									Rvlog.logger.info("loaded msz : " + id);
								} else {
									errors.incrementAndGet();
									if (mgr != null)
										mgr.setConfigurationItem(num + "_isOK", "false");

									Rvlog.logger.error("could not load msz : " + id);
								}

								finalFile.delete();
								return CompletableFuture.completedFuture(result);
							};

							CompletableFuture<Boolean> loadFuture = LoadMSZ(file, modelId, fileName, renderModePano, renderMode2D, rootPath);
							// A failed future goes to the exceptionally branch, which does the
							// same counting and cleanup. Each index increments ok or errors once
							// on whichever path it takes, and the wait loop below relies on that.
							loadFuture
								.thenCompose(end)
								.exceptionally(throwable -> {
									Rvlog.logger.error("could not load msz : " + id + " because ");
									Rvlog.logger.error(Rvlog.toString(throwable));
									errors.incrementAndGet();
									if (mgr != null)
										mgr.setConfigurationItem(num + "_isOK", "false");
									finalFile.delete();
									return false;
								});
						} else {
							Rvlog.logger.error("could not load msz : " + modelId +
								" because the stream " + fileName + " was not present in checkout url");
							errors.incrementAndGet();
							if (mgr != null)
								mgr.setConfigurationItem(num + "_isOK", "false");
						}
					}

					// Blocks the calling thread, polling every 250 ms until every index has been
					// counted. It returns true even when some models failed; the per-model result
					// is in "_isOK".
					while ((errors.get() + ok.get()) < count)
						Thread.sleep(250);

					Rvlog.logger.info(String.format("LoadModels : loaded %d of %d files", ok.get(), count));

					return true;
				}
				catch (Exception ex)
				{
					Rvlog.logger.error(Rvlog.toString(ex));
					return false;
				}
			}

			case "hidervm":
			case "hide-rvm":
			case "showrvm":
			case "show-rvm":
			{
				try
				{
					String id = args.get("id");

					// Any action containing "show" makes the group visible. Unlike colorrvm, a
					// missing group gives false.
					boolean visible = action.toLowerCase().contains("show");

					String path = "";
					if (args.containsKey("path"))
						path = args.get("path");

					RvDEItemGroup group = getImportedGroup(id, path, activeProject);

					if (group == null)
						return false;

					SetGroupVisible(group, visible);

					return true;
				}
				catch (Exception ex)
				{
					Rvlog.logger.error(Rvlog.toString(ex));
					return false;
				}
			}

			case "locatepath":
			case "addselection":
			case "removeselection":
			{
				// doSelect is null for locatepath, true for addselection and false for
				// removeselection.
				Boolean doSelect = null;

				if (!action.toLowerCase().equals("locatepath")) {
					doSelect = action.toLowerCase().equals("addselection");
				}

				String path = args.get("annotationPath");
				String modelId = args.get("modelId");
				if (path == null)
					path = args.get("path");

				if (path == null)
					return false;

				// The search starts at the model's group node when the model id is known and still
				// has a node, otherwise at the root of the group structure.
				RvGroupStructureNode from = activeGroupStructure.root();

				LoadedModelInfo info = m_loadedRvms.get(modelId);

				if (info != null && info.containingGroupNode != null) {
					from = info.containingGroupNode;
				}

				ItemAndGroup found = walkPath(path, from);
				RvDEItemGroup gpFound = RvUtil.defaultIfNull(found, itemAndGroup -> itemAndGroup.group, null);
				RvDEItem itemFound = RvUtil.defaultIfNull(found, itemAndGroup -> itemAndGroup.item, null);

				final RvDEItem itemSelected = RvSelectionManager.getSelectedItem();

				// When the current selection's PATH metadata equals the requested path, that item
				// is reused for locate and remove but not for add.
				if (itemSelected != null && path.equals(itemSelected.getStringMetadata("PATH")))
				{
					if (doSelect == null || !doSelect)
						itemFound = itemSelected;
				}

				// When the path ended at a group, the first item reached recursively in that group
				// stands in for it.
				if (itemFound == null && gpFound != null) {
					RvDEItem[] firstItemFound = new RvDEItem[] { null };
					gpFound.forAllItemsRecursive(item -> {
						if (firstItemFound[0] != null)
							return;
						firstItemFound[0] = item;
					});

					if (firstItemFound[0] != null) {
						itemFound = firstItemFound[0];
					}
				}

				if (itemFound != null)
				{
					if (doSelect != null) {
						if (doSelect)
							RvSelectionManager.getCurrent().selectElement(itemFound);
						else
							RvSelectionManager.getCurrent().deselectElement(itemFound);
					} else {
						// Locating shows the item in a point of view and, when a locator is
						// returned, places it on the key plan.
						RvLocator bestVisibleLocator = showElementInPov(itemFound, null, true, false);
						if (bestVisibleLocator != null)
							locatePovLocatorOnKeyPlan(bestVisibleLocator, false, false);
					}
				}
				else if (gpFound != null)
				{
					// With only a group found, removeselection deselects it, while locatepath and
					// addselection select it.
					if (Boolean.FALSE.equals(doSelect))
						RvSelectionManager.getCurrent().deselectElement(gpFound);
					else
						RvSelectionManager.getCurrent().selectElement(gpFound);
				}

				// True whenever walkPath returned a result, even if nothing was selected or
				// located.
				if (found != null) {
					return true;
				}

				return false;
			}

			case "shutdown":
			{
				try
				{
					// Shutdown is queued on the Swing event thread, so the disconnect on this
					// thread runs before it.
					SwingUtilities.invokeLater(getCore()::shutdown);
					bidirectionnalConnection().disconnect();

					return true;
				}
				catch (Exception ex)
				{
					return false;
				}
			}

			case "loadrvm":
			case "load-rvm":
			{
				return false;
			}

			case "setrfregexp":
			case "setrfregex":
			case "set-rf-regex":
			case "set-rf-regexp":
			{
				// Replaces the global pattern that findRF uses on later loads. A missing or empty
				// value leaves it unchanged and returns true. An invalid pattern throws, is logged
				// and gives false, with the old pattern kept.
				String regex = args.get("regex");

				try {
					if (regex != null && !"".equals(regex))
						RvBaseOBS.RF_REGEX = Pattern.compile(regex);

					return true;
				} catch (Exception e) {
					Rvlog.logger.error("Error setting regex, couldn't parse '" + regex + "' as a valid regex");
					return false;
				}
			}

			default:
				return super.AcceptParams(args, mgr);
		}
	}

	/**
	 * Overridable dot extension appended to file names that have none in loadmodels.
	 */
	protected String mszDotExtension() {
		return RvUtilFormat.EXT_MSZ.getDotExt();
	}

	/**
	 * Must return suppliers keyed by the file names loadmodels looks up, with their extension.
	 */
	protected abstract Map<String, IStreamSupplier> LoadZips(Map<String, String> args) throws IOException, MalformedURLException;

	protected ItemAndGroup walkPath(String path, RvGroupStructureNode from) {
		if (from == null || path == null)
			return null;

		// The subclass decides the separator; walkPath needs at least two names to match anything.
		String[] names = splitInputPath(path);
		return walkPath(names, from);
	}

	/**
	 * Looks first in m_loadedRvms. Otherwise it scans the direct children of the system group's
	 * node for "3DS-ID" metadata equal to the id, which LoadMSZ sets; that system group is created
	 * if needed. A known id whose group was removed yields null. With a non-empty path it walks
	 * below the model group and prefers a group found there, keeping the model group when the walk
	 * finds none.
	 */
	RvDEItemGroup getImportedGroup(String id, String path, RvProject project)
	{
		RvDEItemGroup group = null;

		if (m_loadedRvms.containsKey(id))
		{
			group = m_loadedRvms.get(id).containingGroup;
		}
		else
		{
			RvGroupStructureNode parent = project.getDE().getSystemGroup_createIfNeeded(getSystemGroup()).getGroupStructureNode();

			if (parent != null && !parent.children().isEmpty())
			{
				RvGroupStructureNode child;

				for (Iterator<RvGroupStructureNode> it = parent.children().iterator(); it.hasNext();)
				{
					child = it.next();

					if (id.equals(child.getMetadata("3DS-ID"))) {
						group = child.getItemGroup();
						break;
					}
				}
			}
		}

		if (path == null || path.equals(""))
			return group;

		RvGroupStructureNode from = group.getGroupStructureNode();
		ItemAndGroup ret = walkPath(path, from);

		if (ret.group != null)
			group = ret.group;

		return group;
	}

	protected abstract String[] splitInputPath(String path);

	/**
	 * Fewer than two names gives an empty result. Each name but the last moves the current node;
	 * empty or unmatched names are skipped, leaving the position unchanged. For ["A","B","pipe"]
	 * the walk reaches A, then B. If "pipe" is a child group, that group and its first item are
	 * returned. Otherwise B's group is returned together with its first item named "pipe", if any.
	 */
	protected ItemAndGroup walkPath(String[] names, RvGroupStructureNode from)
	{
		ItemAndGroup ret = new ItemAndGroup();

		if (names.length < 2)
			return ret;

		String lastName = names[names.length - 1];

		final String[] copyOfRange = Arrays.copyOfRange(names,0, names.length - 1, String[].class);
		RvGroupStructureNode node;

		for (int i = 0; i < copyOfRange.length; i++)
		{
			String name = copyOfRange[i];
			if (name.equals(""))
				continue;

			node = from.getFirstChildByName_BreadthFirst(name, null);

			if (node != null)
				from = node;
		}

		node = from.getFirstChildByName_BreadthFirst(lastName, null);

		RvDEItemGroup group = (node != null) ? node.getItemGroup() : null;

		if (group != null)
		{
			ret.item = group.getFirstFoundItemRecursive();
			ret.group = group;
		}
		else
		{
			ret.group = from.getItemGroup();

			if (ret.group != null)
			{
				// A one-element array lets the lambda record a result; once an item is found later
				// ones are ignored, so the first in visit order wins.
				RvDEItem[] itemPtr = new RvDEItem[] { null };
				ret.group.forAllItemsRecursive(item -> {
					if (itemPtr[0] != null)
						return;
					if (item.getName().equals(lastName))
						itemPtr[0] = item;
				});
				ret.item = itemPtr[0];
			}
		}

		return ret;
	}

	/**
	 * Command-line style arguments; later arguments override earlier ones. "-lookat x y z" accepts
	 * commas as decimal separators, so "1,5" becomes 1.5, and converts the point from native to
	 * data coordinates. Without three following values the point stays as constructed, and a parse
	 * failure sets it to 0,0,0. "-loadstation", "-l" and "-load" take the next value. A bare
	 * argument ending in ".loc" is taken as the station. No station leaves the locator null.
	 */
	public void callWithArgs(String[] args)
	{
		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();

		Rvlog.logger.debug("new arguments for " + this + " : " + Arrays.toString(args));

		String station = "";
		Points.Point3d pointAtInCommonSystem = null;

		for (int i = 0; i < args.length; i++)
		{
			String currentArg = args[i];

			switch (currentArg.toLowerCase())
			{
				case "-lookat":
					pointAtInCommonSystem = new Points.Point3d();

					if (args.length > (i + 3))
					{
						String x = args[++i].replace(",", ".");
						String y = args[++i].replace(",", ".");
						String z = args[++i].replace(",", ".");

						try {
							pointAtInCommonSystem.set(Double.parseDouble(x), Double.parseDouble(y), Double.parseDouble(z));
							pointAtInCommonSystem = project.getCopyNatifToData(pointAtInCommonSystem, true);
						} catch (NumberFormatException e) {
							pointAtInCommonSystem.set(0.0f, 0.0f, 0.0f);
						}
					}

					break;

				case "-loadstation":
				case "-l":
				case "-load":
					station = "";
					if (args.length > (i + 1))
						station = args[++i];

					break;

				default:
					if (currentArg.endsWith(".loc") || currentArg.endsWith(".loc\""))
						station = args[i];

					break;
			}
		}

		RvLocator theStation = null;
		if (!station.equals(""))
			theStation = siteStructure.getLocatorWhetherStandardOrHighReso(station);

		setStation(theStation, pointAtInCommonSystem);
	}

	/**
	 * Moves the site node container to the parent level of the locator's station before the panel
	 * is set, then defers setPovPanel until the app is ready. With a null locator the container is
	 * not moved, but the panel is still set with a null LOCATOR.
	 */
	protected void setStation(RvLocator loc, Points.Point3d pointAtInCommonSystem)
	{
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("LOCATOR", loc);
		mgr.setConfigurationItem("SMOOTH MODE", true);

		if (pointAtInCommonSystem != null)
		{
			mgr.setConfigurationItem("POINT AT", pointAtInCommonSystem);
			mgr.setConfigurationItem("POINT AT REF PROJECT", null);
		}
		
		RvSiteNodeContainer cont = siteNodeContainer();
		if (cont != null && loc != null) {
			RvSiteStructureNode parent = RvUtil.defaultIfNull(loc.siteStructurePov(), RvSiteStructurePov::getParent, null);
			cont.goToSiteLevel(parent, loc.getCenter(), loc.getRelatedProject(), true);
		}
		
		whenReady(appState -> appState.setPovPanel(mgr), new RvNonTranslation("Set POV Panel"));
	}

	protected CompletableFuture<Boolean> LoadMSZ(File file, String id, String name, String renderModePano, String renderMode2D, String rootPath) {
		RvProject activeProject = RvSelectionManager.getActiveProject();
		RvDE activeDE = activeProject.getDE();
		RvGroupStructure activeGroupStructure = activeProject.getGroupStructure();
		RvSiteStructure activeSiteStructure = activeProject.getSiteStructure();

		// Reloading an id reuses its entry, so the group and listener of the earlier load stay
		// attached to it.
		LoadedModelInfo theInfo = m_loadedRvms.get(id);

		if (theInfo == null)
		{
			theInfo = new LoadedModelInfo(name, id);
			m_loadedRvms.put(id, theInfo);
		}

		final LoadedModelInfo info = theInfo;
		// ROOMS mode treats the file as a zip, writes the first ".MSB" entry next to it, installs
		// a new local-area structure and switches every point-of-view panel to nearest-local-area
		// display. Visibility is then recalculated on the Swing thread. Criteria are reset to
		// DEFAULT first, so without an ".MSB" entry they stay DEFAULT and the state is still "OK".
		// A missing file gives false without logging.
		if ("ROOMS".equals(renderModePano))
		{
			RvSiteLocalAreaStructure locals = new RvSiteLocalAreaStructure(activeProject, null);

			return CompletableFuture.supplyAsync(() -> {
				try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(file))) {
					ZipEntry zipEntry = null;
					
					configurationManager().setConfigurationItem("ITEM DISPLAY DETAILED CRITERIA", RvPanel.DisplayCriteria.DEFAULT.getIndex());

					for(RvPanelPointOfView panel : RvPanelPointOfView.all())
					{
						panel.displayDetailedCriteria = RvPanel.DisplayCriteria.DEFAULT;
					}

					while ((zipEntry = zipInputStream.getNextEntry()) != null)
					{
						if (!zipEntry.isDirectory()  && zipEntry.getName().endsWith(".MSB"))
						{
							Path targetDir = file.toPath().getParent();
							File newFile = targetDir.resolve(zipEntry.getName()).normalize().toFile();
							// entries resolving outside the target folder are skipped
							if (!newFile.toPath().startsWith(targetDir.normalize()))
								continue;
							newFile.createNewFile();
							System.out.println(newFile.getAbsolutePath() + "!");
							try (FileOutputStream zipStream = new FileOutputStream(newFile)) {
								IOUtils.copy(zipInputStream, zipStream);
								zipStream.flush();
							}
							zipInputStream.closeEntry();
							newFile.delete();
							activeSiteStructure.setSiteLocalAreaStructure(locals);
							configurationManager().setConfigurationItem("ITEM DISPLAY DETAILED CRITERIA", RvPanel.DisplayCriteria.DISPLAY_NEAREST_SITE_LOCAL_AREAS.getIndex());
							for(RvPanelPointOfView panel : RvPanelPointOfView.all())
							{
								panel.displayDetailedCriteria = RvPanel.DisplayCriteria.DISPLAY_NEAREST_SITE_LOCAL_AREAS;
								RvScenegraphManagerLight scenegraphMgr = panel.canvas().getSceneGraphManager();
								
								if(scenegraphMgr != null) 
								{
									SwingUtilities.invokeLater(() -> {
										scenegraphMgr.recalculatePovItemsVisibility(activeProject);
									});
								}
							}
							
							break;
						}
					}
					
					info.state = "OK";
					
					return true;
				} catch (FileNotFoundException e) {
					return false;
				} catch (IOException e) {
					Rvlog.logger.error("erreur au chargement des locaux :");
					Rvlog.logger.error(Rvlog.toString(e));
					
					return false;
				}
			}).exceptionally(t -> { t.printStackTrace(); return false; });
		}

		RvDEItemGroup group = null;
		// The group name is the text after the last dot of the model id, e.g. "a.b.c" gives "c"
		// (the file name always ends with ".msz"). An id without a dot is used whole.
		String[] groupNameSplit = id.split("\\.");
		String groupName = groupNameSplit[groupNameSplit.length - 1];

		info.state = "loading";

		// A known model whose group still exists is reloaded into the same group after its content
		// is cleared through emptyGroup.
		if (info.containingGroup != null) {
			group = info.containingGroup;
			emptyGroup(group);
		}

		if (group == null) {
			RvDEItemGroup loadroot = activeDE.getSystemGroup_createIfNeeded(getSystemGroup());

			// A new group node is created under the system group, with parent id 0 when there is
			// none. A listener then clears this model's info when that exact group is removed.
			// Each new group registers another listener.
			RvGroupStructureNode gsnode = activeGroupStructure.createGroupStructureNode(groupName, 0,
																						loadroot != null ? loadroot.id() : 0L, null);
			group = gsnode.getItemGroup();

			final RvDEItemGroup finalgroup = group;
			
			RvProjectManager.getCurrent().addGroupStructureListener(new RvGroupStructureAdapter()
			{
				@Override
				public void onEventGroup(RvGroupStructureEvent e)
				{
					try {
						RvDEItemEvent.Type type = e.type();
						switch (type)
						{
							case GROUPS_REMOVED:
								RvGroupStructureNode gsnode = e.getGroupStructureNode();
								RvDEItemGroup group = (gsnode != null) ? gsnode.getItemGroup() : null;

								if (gsnode != null && group != null)
								{
									if (m_loadedRvms.containsKey(id))
									{
										if(group == info.containingGroup)
										{
											info.state = "deleted";
											info.containingGroup = null;
											info.containingGroupNode = null;
										}
									}
								}
								break;
								
							default:
								break;
						}
					} catch (Exception ex) {
						Rvlog.logger.error("error in onEventGroup");
						Rvlog.logger.error(Rvlog.toString(ex));
					}
				}
			});
			
			// Lets getImportedGroup find this group by id even when no entry exists in
			// m_loadedRvms.
			group.addMetadata("3DS-ID", id, true);
		}

		final RvDEItemGroup finalFatherGroup = group;

		final RvGroupStructureNode fatherGroupNode = finalFatherGroup.getGroupStructureNode();

		final RvIoBinaryRV3D binaryLoader = new RvIoBinaryRV3D(this, new RvMessageManager());
		binaryLoader.keepFullPaths = true;

		// Set before the load starts, so the selection and colour actions can reach the group
		// while loading runs.
		info.containingGroup = finalFatherGroup;
		info.containingGroupNode = fatherGroupNode;

		// One executor per call, shut down in whenComplete once the task finishes.
		ExecutorService service = Executors.newSingleThreadExecutor();
		
		final Object lock = this;		
		return CompletableFuture.supplyAsync(() -> {
			try {
				boolean bStoreInDB = false;
				boolean bFireEventGroupAdded = true;
				boolean bShowInPovView = true;
				boolean bShowInTopView = false;
				boolean bShowIn3D = false;
				Color col = null;

				// "FULL" turns on the point-of-view or top view, and the 3D view is never enabled
				// here. "BIM" keeps items hidden in every view but still reacting to the mouse.
				bShowInPovView = "FULL".equals(renderModePano);
				bShowInTopView = "FULL".equals(renderMode2D);
				
				final RvImportOperation importer = new RvImportOperation(this, file);

				importer.setFatherGroupNode(fatherGroupNode);
				importer.setColor(col);
				importer.setStoreInDB(bStoreInDB);
				importer.setFireEventGroupAdded(bFireEventGroupAdded);
				importer.setShowInViews(bShowInPovView, bShowIn3D, bShowInTopView);
				importer.setReadOnly(false);
				importer.setEmbedInFilenamedGroup(false);
				importer.setAddTransientDataToProject(true);
				importer.setWriteTransientData(false);
				importer.setProgressBar(new RvProgressBar());
				if("BIM".equals(renderModePano))
				{
					importer.getElementStatusFlag().setDrawnOn3DView(false);
					importer.getElementStatusFlag().setDrawnOnPovView(false);
					importer.getElementStatusFlag().setDrawnOnTopView(false);
					importer.getElementStatusFlag().setMouseReact(true);
					bShowInPovView = true;
				}
				importer.setAddToDE(true);

				RvDEItemGroup loadedGroup = binaryLoader.load(importer);

				if (loadedGroup == null) {
					// Removes the entry only if it still maps to this info, so a newer load of the
					// same id is not dropped.
					m_loadedRvms.remove(id, info);
					Rvlog.logger.error("Rvm loader returned null");
					info.state = "error";
					return false;
				}

				final long loadTime = System.nanoTime();
				if (finalFatherGroup != null)
				{
					Rvlog.logger.debug(String.format("drawn your RVM in %.3f", (float)((System.nanoTime()-loadTime)/10E5) ));
				}
				
				// Holds the RF of the previously visited item, so a run of items under the same
				// matching path gets only one popup, on its first item, unless an item's own name
				// matches.
				final String[] currentRF = new String[]{ null };

				// Popup assignment is serialized on this state object across concurrent loads.
				synchronized (lock) {
					loadedGroup.forAllItemsRecursive(item -> {
						String rfSelf = findRF(item.name());
						String rf = findRF(item.getGroup().path().split("/"));

						RvPopupContent content = null;

						if (rfSelf != null) {
							content = new RvPopupContent(item);
							content.addContent(String.format(HTML_POPUP_STRONG, rfSelf, rfSelf));
						} else if (rf != null && !rf.equals(currentRF[0])) {
							content = new RvPopupContent(item);
							content.addContent(String.format(HTML_POPUP, rf, rf));
						}

						currentRF[0] = rf;

						if (content != null) {
							item.setPopupContent(content);
						}
					});
				}

				info.state = "OK";
			} catch (Throwable e) {
				Rvlog.logger.error("Rvm threw an error");
				Rvlog.logger.error(Rvlog.toString(e));
				// Same cleanup as for a null result: only this info is removed and its state
				// becomes "error".
				m_loadedRvms.remove(id, info);
				info.state = "error";

				return false;
			}

			return true;
		}, service).whenComplete((result, t) -> service.shutdown());
	}

	/**
	 * Each name must match the whole pattern. The last matching name wins, and null means none
	 * matched. A group path "A/B/C" where both A and C match returns C.
	 */
	private String findRF(String ... names) {
		Pattern regex = RvBaseOBS.RF_REGEX;
		String ret = null;

		for (String name : names) {
			Matcher matcher = regex.matcher(name);
			if (matcher.matches())
				ret = matcher.group();
		}

		return ret;
	}

	/**
	 * The system group under which model groups are created and searched.
	 */
	protected abstract RvSystemDef.SystemGroup getSystemGroup();

	/**
	 * Hands the group's node to deleteGroup with forced deletion and without deleting the node
	 * itself; LoadMSZ then reuses the group.
	 */
	protected void emptyGroup(RvDEItemGroup group) {
		final RvConfigurationManager mgr = new RvConfigurationManager();

		RvGroupStructureNode node = group.getGroupStructureNode();

		mgr.setConfigurationItem("FORCE DELETION", true);
		mgr.setConfigurationItem("DELETE ME IF POSSIBLE", false);
		mgr.setConfigurationItem("GROUP NODE", node);
		deleteGroup(mgr);
	}

	private void ColorGroup(RvDEItemGroup group, Color color) {
		// A null colour is passed through as is.
		RvGroupStructure.setGroupColor(group, color, true);
	}

	/**
	 * Only the point-of-view flag changes. Each item recalculates its shape, then one light
	 * group-modified event is fired for the whole group.
	 */
	private void SetGroupVisible(RvDEItemGroup group, boolean visible) {
		
		group.forAllItemsRecursive(item -> {
			item.setDrawnOnPovView(visible,false);
			
			item.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		});
		
		group.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, RvDEItemGroup.GroupModificationDetail.datelastmodified);
	}

	/**
	 * Unlike initialize, this connects synchronously on the caller's thread when not yet
	 * connected; errors are logged.
	 */
	public static void SetPort(int port) {
		PORT = port;

		if (!bidirectionnalConnection().hasConnected())
			try {
				bidirectionnalConnection().connect(port);
			} catch (Exception e) {
				Rvlog.logger.error(Rvlog.toString(e));
			}
	}

	public static MySurveyAppState_Connected getCurrent() {
		// The cast throws ClassCastException if the current application state is of another type.
		return (MySurveyAppState_Connected)RvAppState.getCurrent();
	}

	/**
	 * Goes through the current state's connection() when a state exists, otherwise straight to the
	 * shared connection.
	 */
	public static void QueueMessage(final Map<String, String> map, Consumer<Map<String, String>> then)
	{
		if (getCurrent() != null)
			getCurrent().connection().sendMessageWithAnswerThen(map, then);
		else
			bidirectionnalConnection().sendMessageWithAnswerThen(map, then);
	}
	
	public void sendStatus() {
		// One-way message; no answer is awaited.
		connection().sendMessageWithoutAnswer(getStatusMsg());
	}

	/**
	 * Fills a fresh manager through the subclass and converts it to a map for sending.
	 */
	protected final Map<String, String> getStatusMsg() {
		RvConfigurationManager ret = new RvConfigurationManager();
		getStatusMsg(ret);
		return ret.toMap();
	}

	/**
	 * Also called by the getcurrentstatus action with the caller's manager.
	 */
	protected abstract void getStatusMsg(RvConfigurationManager mgr);

	public abstract void onConnectionStateChange(boolean isConnected, boolean connectedWithoutAnswer);
}
