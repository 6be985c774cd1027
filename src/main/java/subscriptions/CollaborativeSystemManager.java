package subscriptions;

import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;

import components.notification.MySurveyNotificationsManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.Watchable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import main.MySurveyAppState;

import notifications.IRvNotification;

import system.MySurveyConfiguration;

import util.RvSystemDef;
import util.config.RvConfiguration;
import util.config.RvProjectAccessConfiguration;
import util.logging.Rvlog;

/**
 * Establish a link between the Share system and classes from other packages.
 * Watches the subscription folders for shared objects.
 *
 */
public class CollaborativeSystemManager {
	// __________________________________________________________________________
	// Class attributes
	public static String SUBSCRIPTIONFOLDER = "DefautSubscription";

	public static String VALIDATIONFOLDER = "DefautValidation";
	/**
	 * Number of concurrent threads when creating the file.
	 */
	private static final int NUMBER_OF_CONCURRENT_NEW_NOTIFICATIONS = 1;

	/**
	 * Factory to generate thread when creating new instance
	 */
	private static final ThreadFactory FACTORY = r -> {
		Thread th = new Thread(r);
		th.setName("SubscriptionWatcher");
		return th;
	};
	private final ScheduledExecutorService m_exeService = Executors.newSingleThreadScheduledExecutor(FACTORY);
	// _________________________________________________________________________
	// Instance attributes
	private final MySurveyAppState m_appState;
	private final Map<String, WatchKey> m_subsribedFolders = new HashMap<>();

	private WatchService m_watcher;

	private ValidationWorkflowManager m_valWFManager;
	private SubscriptionMode m_sharePolicy = SubscriptionMode.DEFAULT; // Default Sharing Policy

	private boolean m_isAValidator = false;

	// Constructor
	public CollaborativeSystemManager(MySurveyAppState appState) {
		// Some initializations
		m_appState = appState;

		final RvProjectAccessConfiguration systemConfigurationItem = (RvProjectAccessConfiguration) RvConfiguration
				.getcurrent().getSystemConfigurationItem("PROJECT_ACCESS");

		final Object subscriptionMode = systemConfigurationItem.getSharePolicy();
		String sharePolicy = null;
		if (subscriptionMode != null) {
			sharePolicy = subscriptionMode.toString();
		}

		// Set Subscription Policy
		if (sharePolicy != null) {
			// valueOf throws IllegalArgumentException for an unknown name, and that escapes the
			// constructor. The default branch only catches enum values not listed here.
			m_sharePolicy = SubscriptionMode.valueOf(sharePolicy);
			switch (m_sharePolicy) {
			case DEFAULT:
				m_sharePolicy = SubscriptionMode.DEFAULT;
				break;
			case VALIDATION:
				m_sharePolicy = SubscriptionMode.VALIDATION;
				// The workflow manager exists only in the two validation modes. Everywhere else a
				// null m_valWFManager means no validation workflow.
				m_valWFManager = new ValidationWorkflowManager(this, MySurveyConfiguration.getcurrent(),
						systemConfigurationItem, m_appState);
				break;
			case MANDATORYVALIDATION:
				m_sharePolicy = SubscriptionMode.MANDATORYVALIDATION;
				m_valWFManager = new ValidationWorkflowManager(this, MySurveyConfiguration.getcurrent(),
						systemConfigurationItem, m_appState);

				break;
			default:
				if (Rvlog.logger != null)
					Rvlog.logger.error("Wrong type of subscription policy");
			}
		} else {
			// The default behavior is Default
			m_sharePolicy = SubscriptionMode.DEFAULT;
		}

		// Activates
		try {
			m_watcher = FileSystems.getDefault().newWatchService();
			// Polling starts one second after construction and repeats every second on the single
			// "SubscriptionWatcher" thread, so two polls never run at the same time. If the watch
			// service cannot be created, nothing is scheduled and m_watcher stays null.
			m_exeService.scheduleAtFixedRate(this::poll, 1, 1, TimeUnit.SECONDS);
		} catch (IOException ex) {
			Rvlog.logger.debug(Rvlog.toString(ex));
		}
	}

	private void poll() {
		
		try {
			if (m_subsribedFolders == null || m_subsribedFolders.size() == 0) {
				return;
			}
			// Work on a copy of the watched folders
			ConcurrentHashMap<String, WatchKey> tmpHM = new ConcurrentHashMap<String, WatchKey>(m_subsribedFolders);
			assert (!tmpHM.isEmpty());

			// A set, so several events for one file in the same tick (for example a create
			// followed by a modify) lead to a single treatment.
			Set<String> filesInWatchedFolder = new HashSet<>();

			for (Map.Entry<String, WatchKey> ent : tmpHM.entrySet()) {
				WatchKey value = ent.getValue();
				// pollEvents removes the pending events from the key, so each event is seen in one
				// poll only.
				List<WatchEvent<?>> pollEvents = value.pollEvents();
            
				Watchable w = value.watchable();
				// The cast holds because every key in the map comes from Path.register in
				// addFolderWatch.
				Path dir = (Path) w;

				for (WatchEvent<?> e : pollEvents) {
					if (e.kind() == StandardWatchEventKinds.OVERFLOW)
						continue;
					WatchEvent<Path> ev = (WatchEvent<Path>) e;

					// The event context is relative to the watched folder, so it is resolved
					// against it to get the full path.
					Path path = dir.resolve(ev.context());
					// Checks if the file is a msz
					if (path.toString().toLowerCase().endsWith(".msz"))
						filesInWatchedFolder.add(path.toString());
				}
			} // Endfor each Loop
			for (String s : filesInWatchedFolder) {
				File file = new File(s);
				// The system couln't read the file
				if (!file.canRead() && file.exists()) {
					if (Rvlog.logger != null)
						Rvlog.logger.error("[SHARE] We can't read the file." + s);
					continue; // Skip it
				}
				SubscriptionObject subObj = SubscriptionsManager.getCurrent()
						.considerAndCheckSubscriptionObject(file.toPath());
				if (subObj == null) {
					if (Rvlog.logger != null)
						Rvlog.logger.debug("[SHARE] " + s + " is deleted but wasn't subscribed. Good, it's how it should work.");
					continue;
				}
				treatChangedSubObj(subObj);
			}
		} catch (Throwable th) {
            if (Rvlog.logger != null) {
                Rvlog.logger.error(Rvlog.toString(th));
            }
        }
	}

	/**
	 * Returns true only when the validation workflow handled the object or a deletion notification
	 * was sent. Plain creation and modification notifications still return false.
	 */
	public boolean treatChangedSubObj(SubscriptionObject subObj) {

		SubscriptionsManager subman = SubscriptionsManager.getCurrent();
		/*
		 * The reaction depends on the share state of the subObj and, in a validation
		 * mode, on its validation state.
		 */
		switch (subObj.getState()) {
		case NEW:
			// The validation branch applies only when the object carries a validation state and
			// the policy is a validation mode. Otherwise a plain creation notification is sent.
			if (subObj.getValidationState() != null && m_sharePolicy.isAValidationMode()) {
				// Test if it's a new Validation Process
				switch (subObj.getValidationState()) {
				case PENDING:
					if (m_valWFManager != null && m_valWFManager.amIConcerned(subObj)) {
						// We're the one who has to validate it. Not being the orginal creator, we can
						// edit
						if (m_valWFManager.canIControl() && !m_valWFManager.isMine(subObj)) {
							// the validator takes the share in to control it (a share read from the folder is ignored)
							subObj.setIgnored(false);
							// the notice (its Control button opens the share's group) once the share is loaded
							subman.processActionOnSubscriptionObject(subObj, subObj.getState()).thenRun(() -> m_valWFManager.requestValidation(subObj));
						}
						// We're the orignal creator or only able to read the file, we can only put a
						// notification
						else {
							MySurveyNotificationsManager.get()
									.createAndAddNotification("Le groupe " + subObj.getGroupname() + " a été soumis à validation.");
						}
						return true;
					}
					break;
				case REFUSED:
					if (m_valWFManager != null && m_valWFManager.amIConcerned(subObj)) {
						
						m_valWFManager.sendRefusal(subObj);
						return true;
					}

					break;
				case VALIDATED:
					if (m_valWFManager != null && m_valWFManager.amIConcerned(subObj)) {
						m_valWFManager.sendValidation(subObj);
						return true;
					}
					break;
				default:
					Rvlog.logger.error("[SHARE] This error should never occur. " + subObj.getFileName()
							+ " has a problem.");
					return false;
				}
				// Validation objects that don't concern this user end here without any creation
				// notification.
				break; // We've just treated a Validation request. The next option is to leave the switch
			}
			// We don't notify the creator of the group
			if (!Objects.equals(subObj.getOriginUser(), RvConfiguration.getcurrent().get_USER_NAME())) {
				sendCreationNotification(subObj);
			}
			break;
		case OUTDATED:
			/*
			 * In a validation mode, the validation state is handled here. Otherwise a
			 * modification notification is sent.
			 */
			if (subObj.getValidationState() != null && m_sharePolicy.isAValidationMode()) {
				switch (subObj.getValidationState()) {
				case PENDING:
					if (m_valWFManager.canIControl() && !m_valWFManager.isMine(subObj)) {
						subObj.setIgnored(false);
						subman.processActionOnSubscriptionObject(subObj, subObj.getState()).thenRun(() -> m_valWFManager.requestValidation(subObj));
					}
					// Only able to read the file
					else {
						MySurveyNotificationsManager.get()
								.createAndAddNotification("Le groupe " + subObj.getGroupname() + " a été soumis à validation.");
					}
					return true;
				case REFUSED:
					if (m_valWFManager != null && m_valWFManager.amIConcerned(subObj)) {
						if (m_valWFManager.isMine(subObj))
							m_valWFManager.sendRefusal(subObj);
						else {
							final PredefinedSubscriptionsNotifications notificationType = PredefinedSubscriptionsNotifications.REFUSAL_IS_SENT;
							// Je ne suis pas le créateur initial de cette demande, et cela a été refusé, je
							// mets en place la notification en local
							IRvNotification newNotif = notificationType.getNotification(subObj);
							newNotif.setTitle("Refus");
							m_appState.getNotificationManager().addNotification(newNotif);
							// Insert it in the subman. The SubscriptionOjbect's notification ref
							SubscriptionsManager.getCurrent().insertSubscriptionObjectNotification(subObj, newNotif);
						}
						return true;
					}
					break;
				case VALIDATED:
					// In the OUTDATED case only the owner sends the validation. For anyone else it
					// breaks out with no notification.
					if (m_valWFManager != null && m_valWFManager.isMine(subObj)) {
						m_valWFManager.sendValidation(subObj);
						return true;
					}
					break;
				default:
					Rvlog.logger.error(
							"[SHARE] This error should never occur. " + subObj.getFileName() + " has a problem.");
					return false;
				}
				break; // We've just treated a Validation request. The next option is to leave the switch
			}
			sendModificationNotification(subObj);
			break;
		case DELETED:
			/*
			 * A deletion is notified for selected, not ignored objects or for objects of a
			 * validation process. The creator of a refused request isn't notified of the
			 * deletion.
			 */
			boolean doWeSend = false;
			// With a validation workflow, amIConcerned decides. The owner of a refused request is
			// never notified of its deletion. Without a workflow every qualifying deletion is
			// notified.
			if ((subObj.isSelected() && !subObj.isIgnored()) || subObj.getValidationState() != null) {
				if (m_valWFManager != null) {
					doWeSend = m_valWFManager.amIConcerned(subObj);
					if (m_valWFManager.isMine(subObj)) {
						if (subObj.getValidationState() == ShareValidationState.REFUSED)
							doWeSend = false;
					}

				} else
					doWeSend = true;
			}
			if (doWeSend)
				sendDeletionNotification(subObj);
			return doWeSend;
		default:
			break;
		}
		return false;
	}

	public void sendCreationNotification(SubscriptionObject sharedObject) {

		if (m_appState == null) {
			return;
		}

		final PredefinedSubscriptionsNotifications notificationType = PredefinedSubscriptionsNotifications.CREATION;
		// Insert it in the Notification Manager
		IRvNotification newNotif = notificationType.getNotification(sharedObject);
		m_appState.getNotificationManager().addNotification(newNotif);
		// Insert it in the subman. The SubscriptionOjbect's notification ref
		SubscriptionsManager.getCurrent().insertSubscriptionObjectNotification(sharedObject, newNotif);

		m_appState.getNotificationManager().makeNotificationHover(newNotif);

	}

	public void sendModificationNotification(SubscriptionObject sharedObject) {

		if (m_appState == null) {
			return;
		}

		final PredefinedSubscriptionsNotifications notificationType = PredefinedSubscriptionsNotifications.MODIFICATION;
		// Insert it in the Notification Manager
		IRvNotification newNotif = notificationType.getNotification(sharedObject);
		m_appState.getNotificationManager().addNotification(newNotif);
		// Insert it in the subman. The SubscriptionOjbect's notification ref
		SubscriptionsManager.getCurrent().insertSubscriptionObjectNotification(sharedObject, newNotif);

		m_appState.getNotificationManager().makeNotificationHover(newNotif);
	}

	public void sendDeletionNotification(SubscriptionObject sharedObject) {

		if (m_appState == null) {
			return;
		}

		// In validation mode a deleted object that is neither VALIDATED nor REFUSED leaves the
		// type null, so no notification is sent.
		PredefinedSubscriptionsNotifications notificationType = null;
		// In validation mode and the file has been deleted after the end of the Validation
		// workflow.
		if (m_valWFManager != null && sharedObject.getValidationState() != null) {
			if (sharedObject.getValidationState() == ShareValidationState.VALIDATED) {
				notificationType = PredefinedSubscriptionsNotifications.FINALIZE_VALIDATION;
			} else if (sharedObject.getValidationState() == ShareValidationState.REFUSED) {
				notificationType = PredefinedSubscriptionsNotifications.FINALIZE_REFUSAL;
			}
		} else // No Validation is done, it's like in the default mode
		{
			notificationType = PredefinedSubscriptionsNotifications.DELETION;
		}
		if (notificationType != null) {
			// Insert it in the Notification Manager
			IRvNotification newNotif = notificationType.getNotification(sharedObject);
			m_appState.getNotificationManager().addNotification(newNotif);
			// Insert it in the subman. The SubscriptionOjbect's notification ref
			SubscriptionsManager.getCurrent().insertSubscriptionObjectNotification(sharedObject, newNotif);

			m_appState.getNotificationManager().makeNotificationHover(newNotif);

		}

	}

	/**
	 * A null folder unregisters the name. A new folder replaces the previous watch under that name
	 * and cancels the old key (the same folder keeps its key). If the folder is missing or
	 * registration fails, any existing watch is kept.
	 */
	public void watchSubscriptionFolder(String name, File folder) {
		WatchKey oldKey = null;
		if (folder != null) {
			// Paranoid check ^^
			if (!folder.exists())
				return;
			WatchKey addFolderWatch = addFolderWatch(folder);
			if (addFolderWatch != null)
				oldKey = m_subsribedFolders.put(name, addFolderWatch);
			// the folder watched already gives back its own key, which stays
			if (oldKey == addFolderWatch)
				oldKey = null;
		} else {
			oldKey = m_subsribedFolders.remove(name);
		}
		removeFolderWatch(oldKey);

	}

	/**
	 * Returns null when registration fails, and the caller then leaves the map unchanged.
	 */
	private WatchKey addFolderWatch(File folder) {
		WatchKey wk = null;
		try {
			wk = folder.toPath().register(m_watcher, StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
		} catch (IOException e) {
			if (Rvlog.logger != null)
				Rvlog.logger.error("[SHARE] Error: ShareFolder_Load path not found  folder : " + folder.toPath());
		}
		return wk;
	}

	/**
	 * A null key is accepted, so callers can pass the result of put or remove directly.
	 */
	private void removeFolderWatch(WatchKey oldKey) {
		if (oldKey != null) {
			oldKey.cancel();
		}
	}

	public ValidationWorkflowManager getValidationWorflowManager() {
		return m_valWFManager;
	}

	/*
	 * Returns whether a validation workflow is active.
	 */
	public boolean isValidationWorflowEnabled() {
		if (m_valWFManager != null) {
			return true;
		}
		return false;
	}

	public SubscriptionMode getSharePolicy() {
		return m_sharePolicy;
	}

	public void markAsValidator() {
		m_isAValidator = true;
	}

	/**
	 * Updates group of the {@code subscriptionObject} with the metadata value gotten from the validation
	 * workflow or creates one from the current state of subscription
	 * 
	 * @param subscriptionObject
	 */
	public void updateGroupMetadata(SubscriptionObject subscriptionObject) {
		// Metadata from the validation workflow takes precedence. Only when it is null is a value
		// derived from the share state: NEW or OUTDATED gives "NEEDUPDATE", UP_TO_DATE gives "OK",
		// and anything else gives "".
		WorkflowManager wf = getValidationWorflowManager();
		String metadataStr = null;
		if (wf != null) {
			metadataStr = wf.getMetadata(subscriptionObject);
		}
		if (metadataStr == null) {

			switch (subscriptionObject.getState()) {
				case NEW:
				case OUTDATED:
					metadataStr = "NEEDUPDATE";
					break;
				case UP_TO_DATE:
					metadataStr = "OK";
					break;
				default:
					metadataStr = "";
					break;
			}
		}

		final RvGroupStructureNode gsnode = subscriptionObject.getGroupNode();
		RvDEItemGroup group = gsnode != null ? gsnode.getItemGroup() : null;
		if (group != null) {
			final ShareValidationState subObjState = subscriptionObject.getValidationState();
			// Groups without a validation state go to the Subscriptions system group, and those
			// with one go to ValidationProcess.
			group.updateGroupPublicationMetadata(metadataStr,
					(subObjState == null ? RvSystemDef.SystemGroup.Subscriptions
						: RvSystemDef.SystemGroup.ValidationProcess),
					subscriptionObject.getDateLastModifiedInsidePublishedShare());
			group.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false);
		}
	}
}
