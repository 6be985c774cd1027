package subscriptions;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvTransientData;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;

import components.notification.Message;
import components.notification.MySurveyNotificationsManager;
import components.notification.ProgressBarNotification;

import io.files.RvImportOperation;
import io.project.IRvProject;

import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;

import main.MySurveyAppState;

import notifications.IRvNotification;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTaskImportUniqueFile;

import util.RvMetadataDefinitions;
import util.RvSystemDef;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

public class SubscriptionsUtils {

	public final static boolean SETTING_ALWAYS_TRANSIANT = true;

	/**
	 * Returns null when the node has no SUBSCRIPTIONPATH. Non-String values are turned into text
	 * with toString.
	 */
	public static String getMetadataPathToString(RvGroupStructureNode groupNodeById) {
		//read the subscription path stored on the group node
		Object metadata = groupNodeById.getMetadata("SUBSCRIPTIONPATH");
		String path = null;

		if(metadata != null) {
			if (metadata instanceof String) {
				path = (String) metadata;
			} else {
				path = metadata.toString();
			}
		}

		return path;
	}



	/**
	 * Every call builds a fresh object, so two calls for the same path give two distinct objects.
	 */
	public static SubscriptionObject get_SharedFileInfos(@NotNull Path filePath){
		//create an object that will be used to create the new subscription
		return new SubscriptionObject(filePath);
	}

	/**
	 * Returns null if the object, its project or its DE is missing. Objects with a validation
	 * state go under ValidationProcess, all others under Subscriptions. The group is created on
	 * first use.
	 */
	public static RvGroupStructureNode getDefaultFatherGroup(SubscriptionObject subObj) {
		if(subObj==null) return null;
		IRvProject project = subObj.getSourceProject();
		if(project ==null) return null;
		if(project.getDE()==null) return null;
		ShareValidationState subObjState = subObj!=null ? subObj.getValidationState() : null;
		//if there is a state, we associate to group ValidationProcess

		RvSystemDef.SystemGroup group = subObjState == null ? RvSystemDef.SystemGroup.Subscriptions : RvSystemDef.SystemGroup.ValidationProcess;
		RvConfigurationManager capabilities = RvSystemDef.getSystemGroupCapabilities(group);

		RvDEItemGroup concernedGroup = project.getDE().getGroup_createIfNeeded(group.groupName(), group.id(), 0l, capabilities);
		RvGroupStructureNode concernedGroupNode = concernedGroup.getGroupStructureNode();
		return concernedGroupNode;
	}



	/** Remove the eventual root group that corresponds to subscription file : which File path should be = to comparePath
	 * @return true if remove something
	 */
	static boolean removeExistingGroupContent(SubscriptionObject subObj, String comparePath, boolean bRemoveRootGroup) {
		if(subObj==null) return false;
		ShareValidationState subObjState = subObj!=null ? subObj.getValidationState() : null;
		RvDE de = subObj.getSourceProject()!=null ? subObj.getSourceProject().getDE() : null;
		if(de==null) return false;

		// The same validation-state rule as getDefaultFatherGroup picks which system root is
		// searched, so a removal looks under the root where the import went.
		RvDEItemGroup rootGroup = de.getSystemGroup_createIfNeeded(subObjState == null ? RvSystemDef.SystemGroup.Subscriptions : RvSystemDef.SystemGroup.ValidationProcess);
		if(rootGroup == null) return false;

		//first descending group which path is = to subscription/sharefile path
		RvDEItemGroup group = RvDEItemGroup.getFirstDescendingSubscriptionRootGroup(rootGroup, comparePath);
		if(group == null) return false;
		RvGroupStructureNode gsnode = group == null ? null : group.getGroupStructureNode();

		if(gsnode == null || RvAppState.getCurrent()==null) return false;
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("GROUP NODE", gsnode);
		mgr.setConfigurationItem("FORCE DELETION", true);

		// Passing false keeps the matched group and removes only its content. Passing true lets
		// the group itself be deleted too.
		mgr.setConfigurationItem("DELETE ME IF POSSIBLE", bRemoveRootGroup);
		RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEM_GROUP, mgr);
		Rvlog.logger.error("mettre log : group en DB a ete supprime (car abonnement updated etc..)");

		return true;

	}


	/**
	 * Import the shared file using a RvImportOperation and informing of the progress using a progress bar
	 * @param fatherGroupNode - node where the file content is imported (in DE and tree)
	 * @param objSub - subscription request object with all the data needed to create a new subscription
	 * @param appState - application state providing the notification manager
	 * @return the future containing true if a subscription has been imported
	 */
	static CompletableFuture<Boolean> importShareFile(
			RvGroupStructureNode fatherGroupNode,
			SubscriptionObject objSub,
			MySurveyAppState appState) {

		ValidationWorkflowManager validationWorflowManager = MySurveyAppState.getCollaborativeSystemManager().getValidationWorflowManager();

		//case when creating a subscription (done from an external partner)
		//or case when creating a subscription used for validation workflow (done from internal user)
		boolean bStoreInDB = objSub.getValidationState() == null || validationWorflowManager.isMine(objSub);
		bStoreInDB = false;

		MySurveyNotificationsManager notificationManager = ((MySurveyNotificationsManager) appState.getNotificationManager());
		IRvNotification notification = notificationManager.createAndAddNotification("Abonnement au(x) partage(s)", 0);
		ProgressBarNotification progressBar = (ProgressBarNotification) notification;

		// Swing components must be touched on the event dispatch thread, so the hover is queued
		// there rather than shown from the caller's thread.
		SwingUtilities.invokeLater(() -> notificationManager.makeNotificationHover(progressBar));

		RvImportOperation importer = new RvImportOperation(appState, objSub.getPath().toFile());
		importer.setStoreInDB(bStoreInDB);
		importer.setOneSingleGroup(false);
		importer.setShowInViews(false, false, false);
		importer.setReadOnly(false);
		importer.setAddToDE(true);
		importer.setAddTransientDataToProject(false);
		importer.setWriteTransientData(false);
		importer.setFireEventGroupAdded(true);
		importer.setFatherGroupNode(fatherGroupNode);
		importer.convertRVMBinaryToAscii(false);


		if(progressBar != null)
			importer.setProgressBar(progressBar.getProgressBar());
		importer.setMultithreaded(false);

		Rvlog.logger.debug("Start loading subscription file");
		// import the served file using the interface progress bar
		RvTaskImportUniqueFile subscriptionTask = new RvTaskImportUniqueFile(importer, progressBar.getProgressBar());

		CompletableFuture<Boolean> cf = new CompletableFuture<>();

		Runnable whatToDoWhenFinished = () ->{

			Rvlog.logger.debug("End loading subscription file. Finishing the loading process");
			progressBar.setPercent(100F);
			Message textNotif = new Message(notificationManager);
			textNotif.setText("Abonnement(s) terminé(s)");
			notificationManager.replaceNotification(notification, textNotif);
			notificationManager.makeNotificationHover(textNotif);

			// The metadata is added before the future completes, so whoever waits on it sees the
			// path, dates, group id and UP_TO_DATE state already set. The future holds true only
			// when the task produced a top group.
			RvDEItemGroup group = subscriptionTask.getHighestLevelGroup();

			addSubscriptionMeta(objSub, group);
			cf.complete(group!=null);
		};

		subscriptionTask.setStepToProceedWhenDone(whatToDoWhenFinished);

		subscriptionTask.execute();

		return cf;
	}

	/**
	 * Add Metadata to the newly processed subscription
	 * @param objSub
	 * @param grpSub
	 * @return false if there is no group to update
	 */
	private static boolean addSubscriptionMeta(@NotNull SubscriptionObject objSub, @Nullable RvDEItemGroup grpSub) {
		if(grpSub==null)return false;
		RvMetadataSet metadataSet = grpSub.getMetadataSet();

		String path = objSub.getPath().toString();
		metadataSet.addMetadata("SUBSCRIPTIONPATH", path);

		Date creationdate = objSub.getDateOriginCreation();
		Date modifdate = null;

		grpSub.setDateCreation(creationdate);
		modifdate = objSub.getDatePublished();
		grpSub.setDateModified(modifdate, false);
		grpSub.addMetadata(RvMetadataDefinitions.group_Metadata_IMPORTEDPUBLISHEDDATE, modifdate.getTime(), false);

		grpSub.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE, objSub.getFileName(), false);
		grpSub.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDDATE, objSub.getDatePublished().getTime(), true);

		grpSub.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, RvDEItemGroup.GroupModificationDetail.globally);
		// Uncopyable content is stripped from every descendant after the modification event has
		// fired.
		grpSub.forAllChildrenRecursive(RvDEItemGroup::stripUncopyables);


		// When the imported group wraps exactly one child, that child's id is recorded instead of
		// the wrapper's. For example, a wrapper with id 10 holding only group 11 records 11; with
		// two children it records 10.
		long id = grpSub.id();
		if(grpSub.nbChildren() == 1) {
			id = grpSub.getChild(0).id();
		}
		objSub.setImportedGroupID(id);

		// Transient data is captured only for transient groups. Otherwise the object's transient
		// data is left as it was.
		if(RvDE.isTransient(grpSub)) {
			RvTransientData data = grpSub.relatedTransientData();
			objSub.setTransientData(data);
		}
		objSub.setState(ShareState.UP_TO_DATE);
		return true;

	}

	/* ******************************************************************************************* */
	/* ********************************* handling listeners ACTION events **************************** */
	/* ******************************************************************************************* */


	static ActionListener createRefusedObjActionListener(
			SubscriptionObject subObj,
			RvAppState appState
			) {
		// Same listener with no follow-up step.
		return createRefusedObjActionListener(subObj, appState, null);
	}
	/**
	 * Refuse and remove obj, then run the given follow-up if any
	 */
	static ActionListener createRefusedObjActionListener(
			SubscriptionObject subObj,
			RvAppState appState,
			Runnable then

			) {
		// The refusal is handled before the record is removed. The optional follow-up runs last,
		// after both have finished.
		return (e ->
		{
			SubscriptionsManager.getCurrent().handleRefusedShare(subObj);
			SubscriptionsManager.getCurrent().removeRecord(subObj);

			if(then!=null) then.run();
		}
		);

	}


}
