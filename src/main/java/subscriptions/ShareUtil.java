package subscriptions;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvTransientData;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import license.MySurvey_versionInfo;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import org.apache.commons.io.FilenameUtils;

import rv3D.Nullable;

import util.RvMetadataDefinitions;
import util.RvSystemDef;
import util.RvUtilFile;
import util.components.RvIconHelper;
import util.components.dialogs.RvProgressDialog;
import util.config.RvConfiguration;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * 
 * The Class ShareUtil.
 */
public class ShareUtil {

	/**
	 * Instantiates a new share util.
	 */
	private ShareUtil() {
		// empty to prevent instanciating utility class
	}

	// -----------------------------------------------------
	// ----------------- statically stored Data --------------
	// -----------------------------------------------------

	/** The s dlg progress. */
	private static RvProgressDialog s_dlgProgress = null;

	/**
	 * Share group in file with default settings.
	 *
	 * @param parent              the parent
	 * @param sourceGroup         the source group
	 * @param mySurvey_Config     the my survey config
	 * @param appState            the app state
	 * @return the string
	 */
	public static String shareGroupBase(final Window parent, RvDEItemGroup sourceGroup,
			RvConfiguration mySurvey_Config, RvAppState appState) {
		Path shareFolder = mySurvey_Config.get_SHAREFOLDER_PATH(); // sharefolder path
		String shareasUser = mySurvey_Config.get_SHAREASUSER(); // myusername
		String sharedFileString = sourceGroup.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE);
		String shareFileName = sourceGroup.name() + " par " + shareasUser; // the share dialog's default name, less the login it adds when sharing as another user
		if (sharedFileString != null && !sharedFileString.equals("")) {
			// A path already stored on the group overrides the configured folder and name;
			// "/share/site.msz" gives folder "/share" and name "site".
			shareFolder = Paths.get(sharedFileString).getParent();
			shareFileName = FilenameUtils.getBaseName(sharedFileString);
		}
		// TODO : add a way to input appropriation list and comment
		String appropriationList = "";
		// Passes no subscription object, so checkState returns at once and no publication metadata
		// is bound.
		return ShareUtil.shareGroup(parent, sourceGroup, mySurvey_Config, appState, shareFileName, shareFolder,
				shareasUser, appropriationList, "", null, false, null);
	}

	/**
	 * Share group in file.
	 *
	 * @param parent              the parent
	 * @param sourceGroup         the source group
	 * @param mySurvey_Config     the my survey config
	 * @param appState            the app state
	 * @param shareFileName       the share file name
	 * @param shareFolder         the share folder
	 * @param shareasUser         the shareas user
	 * @param comments            the comments
	 * @param isValidation
	 * @param additionalZipMetaDatas - metadatas to add in the zip file 
	 * @return the string
	 */
	public static String shareGroup(final Window parent, RvDEItemGroup sourceGroup, RvConfiguration mySurvey_Config,
			RvAppState appState, String shareFileName, Path shareFolder, String shareasUser, String appropriationList,
			String comments, @Nullable SubscriptionObject subObj, boolean isValidation, String additionalZipMetaDatas) {

		// Retrieving useful stuffs
		IRvProject project = sourceGroup.getRelatedProject();
		RvGroupStructureNode gsNode = sourceGroup.getGroupStructureNode();

		// The trimmed name gets the MSZ extension appended when it lacks it.
		Path sharedFilePath = shareFolder.resolve(RvUtilFormat.EXT_MSZ.ensureAppend(shareFileName.trim(), true));

		File shareFile = sharedFilePath.toFile();

		String result = "";

		// A stale file is removed before writing; if that fails, an empty string is returned
		// without any notification.
		if (!RvUtilFile.deleteFileIfExists(shareFile)) {
			Rvlog.logger.error("Could not delete file " + shareFile);
			return result;
		}

		Date dateNow = new Date();
		// This one timestamp goes both into the shared file and into the group's publication
		// metadata, so the two match.
		long currDatetimeStamp = dateNow.getTime();

		long timeStart = Rvlog.setStartTimeStamp(); //log initial time

		// Logging the operation
		Rvlog.logger.info("Starting share of group '" + sourceGroup.name() + "' as file '" + shareFileName
				+ "' in folder: '" + shareFolder + "'");

		//GUI message
		final String msg = "<html>Publication de '" + shareFileName + "'<br>dans le dossier:<p font size='2' face='verdana'>" + shareFolder + "</p></html>";

		// The dialog is created once and reused by every later call, so it keeps the parent window
		// and flags of the first call.
		if (s_dlgProgress == null) {
			// dialog being not defined, must create it
			s_dlgProgress = new RvProgressDialog(parent, Dialog.ModalityType.APPLICATION_MODAL, msg, true, true, "");
		}
		// The message must be set on every call, because a reused dialog still shows the previous
		// file name.
		s_dlgProgress.setLabelMessage(msg);

		//gui : we define a lambda function to display the progression
		final BiConsumer<Float, String> progressHandler = (percent, message) -> {
			s_dlgProgress.setProgress(percent);
			s_dlgProgress.setAdditionalInfo(message);
		};


		CompletableFuture<RvConfigurationManager> shareResult;

		try {
			// Subscriptions : checking that we are sharing the topmost group
			ShareUtil.checkState(sourceGroup, shareFileName, subObj, isValidation, project, gsNode);

			// create a temporary folder for model rv3d -> msc transformation
			Path destinationTempFolder = Files.createTempDirectory("MySurveyTEMP");
			File tempFolder = destinationTempFolder.toFile();

			// share model
			shareResult = RvIoBinaryRV3D.ShareRV3D_Binary_Async(shareFile, shareFileName, tempFolder, gsNode, shareasUser,
					currDatetimeStamp, mySurvey_Config, MySurvey_versionInfo.getMySurveyVersion(),
					MySurvey_versionInfo.getMySurveyVersionDate(), appropriationList, comments, progressHandler, additionalZipMetaDatas);

		} catch (IOException e) {
			// The IOException becomes an already completed result carrying MSG, so it follows the
			// same path as a failed share and ends in the error notification.
			final String errMsg = "error in load MSZ : can't create temp directory";
			RvConfigurationManager resultMgr = new RvConfigurationManager();
			resultMgr.setConfigurationItem("MSG", errMsg);
			shareResult = CompletableFuture.completedFuture(resultMgr);

			Rvlog.logger.error(errMsg);
		}

		//display progress
		if (!shareResult.isDone()) {
			// The modal dialog's show() blocks this thread until the future completes, so the hide
			// callback must be registered before show() or nothing would close the dialog. It is queued
			// on the event thread, whose modal loop runs it once the dialog shows (a share that ended
			// before show() hid the dialog first, and the dialog then stayed open for good).
			shareResult.whenComplete((r, ex) -> SwingUtilities.invokeLater(s_dlgProgress::hide));
			// Reached only while the share is still running; an already completed future, such as
			// the temp-folder failure, skips the dialog entirely.
			s_dlgProgress.show();
		}

		//assert there should be no load in this return process
		assert (shareResult.isDone());

		RvConfigurationManager resultMgr = null;
		try {
			resultMgr = shareResult.get();
			result = resultMgr.getString("MSG", "");

		} catch (InterruptedException e) {
			// Restores the interrupt flag and returns null rather than "", so callers can tell an
			// interrupted share from a failed one; no notification is raised.
			Thread.currentThread().interrupt();
			return null;

		} catch (ExecutionException e) {
			// The exception text does not start with "FILEOK:", so it is reported by the error
			// notification below.
			result = Rvlog.toString(e);
		}

		//check res :
		if (result.startsWith("FILEOK:")) // file saved
		{
			Rvlog.doStamp("Succesfully published file '" + shareFileName + "'", timeStart);

			if (subObj != null) { // this is a subscription !!
				// Seven is the length of "FILEOK:", so "FILEOK:/data/site.msz" yields
				// "/data/site.msz".
				String savedFileString = result.substring(7); // we remove FILEOK:

				ShareValidationState subObjState = subObj.getValidationState();
				// Binding the group and metadata to subscriptions

				// creating or retrieving hat

				// retrieving the right DE depending on the type
				RvDE de = subObj.getSourceProject() != null ? subObj.getSourceProject().getDE() : null;
				// creating or retrieving the correct root system group depending on the type
				RvDEItemGroup rootGroup = de != null
						? de.getSystemGroup_createIfNeeded(subObjState == null ? RvSystemDef.SystemGroup.Subscriptions
								: RvSystemDef.SystemGroup.ValidationProcess)
						: null;

				// The group is looked up by the path actually written, which can differ from the
				// subscription's file name used before sharing.
				RvDEItemGroup highestLevelGroup = RvDEItemGroup.getFirstDescendingSubscriptionRootGroup(rootGroup,
						savedFileString);

				// if we don't have a matching group, we take the group we're sharing,
				// throwing a warning
				if (highestLevelGroup == null) {
					// getting our own group cuz we could not find a highest level existing
					// subscription group
					highestLevelGroup = sourceGroup;
					Rvlog.logger.warn("highestLevelGroup == null, is that OK?");
				}

				// set the publication status to OK if it's not a validation
				String publicationStatus = !additionalZipMetaDatas.contains("VALIDATIONSTATUS") ? "OK" : null;

				// binding metadatas to the TOPMOST group in the publication
				highestLevelGroup.setGroupPublicationMetadata(publicationStatus, savedFileString, shareasUser, comments,
						appropriationList, currDatetimeStamp);
			} else {
				Rvlog.logger.warn("No subscription object!"); // should not be seen
			}
			// Transient case
			if (RvDE.isTransient(sourceGroup) && subObj != null) {
				// here is the mechanism that allows a transient file to
				// remain representating sharing same data (used mainly by subscription managers)
				RvTransientData data = project.getTransiantDataManager()
						.getRegisteredData_createIfNeeded(subObj.getPath());
				// create data
				data.format = "MSZ";
				data.fatherGroupId = (int) sourceGroup.getParent().id();
				data.setRootGroup(sourceGroup);
				data.rootGroupId = (int) sourceGroup.id();
				data.bOneSingleGroup = false;
				data.bReadOnly = false;

				// get buffer
				data.buffer = (byte[]) resultMgr.getConfigurationItem("BYTES");
				data.versionId = resultMgr.getString("VERSION_ID", "");
				data.internalFormat = resultMgr.getString("INTERNAL_FORMAT", "");
				subObj.setTransientData(data);
			}

			RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("GROUP", sourceGroup);
			mgr.setConfigurationItem("FILE", shareFile);
			// Other parts of the application are told about the share only on success, with the
			// keys GROUP and FILE.
			RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.GROUP_SHARED, mgr);

		} else {
			// Every result not starting with "FILEOK:" is shown to the user with its text.
			IRvNotification notif = RvNotificationsManager.createNotif("","Sharing Error",0.0F);
			notif.addError("Error while publishing file '" + shareFileName + "' : " + result);
			notif.finish();
		}

		return result;
	}

	/**
	 * @param sourceGroup	the source group
	 * @param shareFileName the share file name
	 * @param subObj		the subscription object
	 * @param isValidation
	 * @param project		the corresponding project
	 * @param gsNode		the group structure node
	 */
	protected static void checkState(RvDEItemGroup sourceGroup, String shareFileName, SubscriptionObject subObj,
			boolean isValidation, IRvProject project, RvGroupStructureNode gsNode) {
		// No subscription object means no group reorganisation at all.
		if (subObj == null) {
			return; // if null subscription object, this fast bypass is enough.
		}
		// A plain subscription share, with no validation state and no validation flag, also leaves
		// the groups untouched.
		if ((subObj.getValidationState() == null) && (!isValidation)) {
			// we share a subscription from the Subs manager
			return;
		}
		// we share a subscription from the Validation manager
		ShareValidationState subObjState = subObj.getValidationState();

		RvDE de = subObj.getSourceProject() != null ? subObj.getSourceProject().getDE() : null;
		// The Subscriptions root is searched when there is no validation state, and the
		// ValidationProcess root otherwise; with no source project the root stays null.
		RvDEItemGroup rootGroup = de != null
				? de.getSystemGroup_createIfNeeded(subObjState == null ? RvSystemDef.SystemGroup.Subscriptions
						: RvSystemDef.SystemGroup.ValidationProcess)
				: null;

		RvDEItemGroup currentHighestGroupShared = RvDEItemGroup.getFirstDescendingSubscriptionRootGroup(rootGroup,
				subObj.getFileName());
		// Runs before the file is written, so any group move has already happened if the share
		// then fails.
		moveSharedGroupToValidationProcess(sourceGroup, shareFileName, subObj, project, gsNode, currentHighestGroupShared);
	}

	/**
	 * Moves the shared group (or the source group, in a new hat group named after the file) under the
	 * ValidationProcess system group.
	 *
	 * @param sourceGroup         the source group
	 * @param shareFileName       the share file name
	 * @param subObj              the sub obj
	 * @param project             the project
	 * @param gsNode              the gs node
	 * @param currentHighestGroupShared the current highest group shared
	 */
	protected static void moveSharedGroupToValidationProcess(RvDEItemGroup sourceGroup, String shareFileName, SubscriptionObject subObj,
			IRvProject project, RvGroupStructureNode gsNode, RvDEItemGroup currentHighestGroupShared) {

		// Groups are only ever moved under ValidationProcess here.
		RvSystemDef.SystemGroup systemGroup = RvSystemDef.SystemGroup.ValidationProcess;
		// Without an existing shared group nothing is moved.
		if (currentHighestGroupShared != null) {
			// we are adding this group to an already existing subscription
			// case where the upper shared group already exists in the database, so we don't
			// need to add to the validation process
			if (currentHighestGroupShared.getParent().getSystemGroupId() == systemGroup.id()) {
				// Already under ValidationProcess, so moving it again is skipped.
				return;
			}

			RvGroupStructure groupStructure = gsNode.structure();
			RvDEItemGroup concernedGroup = project.getDE().getSystemGroup_createIfNeeded(systemGroup);

			// When the top shared group is named differently from the file, the source group is
			// wrapped in a new hat group named after the file; otherwise the existing group itself
			// is moved.
			if (!currentHighestGroupShared.name().equals(shareFileName)) {
				// we are not under an existing group of subscription named like the file, so we
				// add this group to a newly created hat group

				RvGroupStructureNode myNewShareHatGroupNode = null;
				RvDEItemGroup myNewShareHatGroup = null;
				RvDEItemGroup father = concernedGroup;
				// A null father gives parent id 0.
				myNewShareHatGroupNode = groupStructure.createGroupStructureNode(shareFileName, 0,
						(father != null) ? father.id() : 0L, null);
				myNewShareHatGroup = myNewShareHatGroupNode.getItemGroup();
				// The hat group receives the subscription path and a copy of the source group's
				// metadata, so it can be matched like the group it wraps.
				myNewShareHatGroup.addMetadata("SUBSCRIPTIONPATH", subObj.getFileName(), true);

				// the hat group's metadatas match the metadatas of the group we're moving
				myNewShareHatGroup.getMetadataSet().addMetadata(sourceGroup.getMetadataSet());

				groupStructure.moveGroupNode(sourceGroup.getGroupStructureNode(), myNewShareHatGroupNode, true);
			} else {
				groupStructure.moveGroupNode(currentHighestGroupShared.getGroupStructureNode(),
						concernedGroup.getGroupStructureNode(), true);
			}
		}
	}

	/**
	 * The Class ShareTableCellRenderer.
	 */
	public static class ShareTableCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {

			// A new label is returned instead of this renderer, so the selection and focus colours
			// of the default renderer are not applied.
			JLabel lbl = new JLabel();

			// Values of any other type, including null, give an empty label.
			if (value instanceof ShareState) {
				String text = "";
				String ttip = "";
				String iconName = "";
				switch ((ShareState) value) {
				case UNDEFINED:
					text = ShareState.UNDEFINED.getName();
					ttip = ShareState.UNDEFINED.getDesciption();
					iconName = ShareState.UNDEFINED.geticonName();
					break;
				case NEW:
					text = ShareState.NEW.getName();
					ttip = ShareState.NEW.getDesciption();
					iconName = ShareState.NEW.geticonName();
					break;
				case UP_TO_DATE:
					text = ShareState.UP_TO_DATE.getName();
					ttip = ShareState.UP_TO_DATE.getDesciption();
					iconName = ShareState.UP_TO_DATE.geticonName();
					break;
				case OUTDATED:
					text = ShareState.OUTDATED.getName();
					ttip = ShareState.OUTDATED.getDesciption();
					iconName = ShareState.OUTDATED.geticonName();
					break;
				case IGNORED:
					text = ShareState.IGNORED.getName();
					ttip = ShareState.IGNORED.getDesciption();
					iconName = ShareState.IGNORED.geticonName();
					break;
				case DELETED:
					text = ShareState.DELETED.getName();
					ttip = ShareState.DELETED.getDesciption();
					iconName = ShareState.DELETED.geticonName();
					break;
				// ERROR and any state without its own case are shown as ERROR.
				default:
					text = ShareState.ERROR.getName();
					ttip = ShareState.ERROR.getDesciption();
					iconName = ShareState.ERROR.geticonName();
					break;
				}
				// Five pixels of left padding and a 16-pixel icon keep both state columns aligned.
				lbl.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
				lbl.setText(text);
				lbl.setToolTipText(ttip);
				lbl.setIcon(RvIconHelper.setImageIcon("", iconName, 16));
			}

			if (value instanceof ShareValidationState) {
				String text = "";
				String ttip = "";
				String iconName = "";

				switch ((ShareValidationState) value) {
				case PENDING:
					text = ShareValidationState.PENDING.getName();
					ttip = ShareValidationState.PENDING.getDesciption();
					iconName = ShareValidationState.PENDING.geticonName();
					break;
				case REFUSED:
					text = ShareValidationState.REFUSED.getName();
					ttip = ShareValidationState.REFUSED.getDesciption();
					iconName = ShareValidationState.REFUSED.geticonName();
					break;
				case VALIDATED:
					text = ShareValidationState.VALIDATED.getName();
					ttip = ShareValidationState.VALIDATED.getDesciption();
					iconName = ShareValidationState.VALIDATED.geticonName();
					break;
				// Any validation state other than the three above is shown as ERROR.
				default:
					text = ShareValidationState.ERROR.getName();
					ttip = ShareValidationState.ERROR.getDesciption();
					iconName = ShareValidationState.ERROR.geticonName();
					break;
				}
				lbl.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
				lbl.setText(text);
				
				lbl.setToolTipText(ttip);
				lbl.setIcon(RvIconHelper.setImageIcon("", iconName, 16));
			}

			return lbl;
		}
	}

	// =================================================
	// ++S++ Renderer for filename metadatas of subscription objects
	// =================================================
	// =================================================
	/**
	 * Produces the formatted result (with tool tip) to be displayed in the column
	 * of filename of a subscription object
	 * 
	 *
	 */
	public static class SubscriptionCellRendererFileName extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			JLabel lbl = new JLabel();
			// The value must be a String or null; the cell shows only the base name while the
			// tooltip keeps the full path, so "/a/b/site.msz" shows "site".
			String fname = FilenameUtils.getBaseName((String) value);
			lbl.setText(fname);
			lbl.setToolTipText((String) value);
			return lbl;
		}
	}
}
