package subscriptions;

import components.notification.Message;
import components.notification.SubscriptionNotification;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;

import main.MySurveyAppState;

import notifications.IRvNotification;

import util.logging.Rvlog;

/**
 * This class organise the predefined Subscriptions Notifications, checking the type with the SubscriptionObject content and return the associated Notification
 *		VALIDATION,   --> a validation has been done by a partner to a sharing. Button : finish the share
 *			REFUSAL, --> a refusal has been done by a partner to a share. Button : delete the refusal
 *   	ASK_FOR_VALIDATION,		--> a partner ask to validate a share before accepting it. Button begin a new Share
 *   	CREATION,  -->  a partner ask to accept a new share. Buttons : Begin a share, Ignore
 *   	MODIFICATION,  -->  a partner ask to accept a new version of a share.  Buttons : Update now, Ignore
 *   	DELETION,  -->  a partner ask to delete the files linked to a share. Buttons : Delete, Ignore
 */
public enum PredefinedSubscriptionsNotifications {
	VALIDATION,   // a validation has been done by a partner to a sharing. Button : finish the share
	REFUSAL, // a refusal has been done by a partner to a share. Button : delete the refusal
	REFUSAL_IS_SENT, // The refusal has been done in my name
	ASK_FOR_VALIDATION,		// a partner ask to validate a share before accepting it. Button - share
	CREATION,  // a partner ask to accept a new share. Buttons : Share, Ignore
	MODIFICATION,  // a partner ask to accept a new version of a share.  
	// Buttons : Update now, Ignore
	DELETION,  // a partner ask to delete the files linked to a share. 
	// Buttons : Delete, Ignore
	SHARE,
	SHARE_WITH_VALIDATION,
	FINALIZE_VALIDATION,
	FINALIZE_REFUSAL,
	;


	/**
	 * Enum constants are singletons, so this field is shared by every caller of a given constant.
	 * getNotification overwrites it on each call. The builders and their button listeners read it
	 * later, so a listener uses whatever state was set last.
	 */
	private MySurveyAppState m_appState;

	/**
	 * Builds the notification matching this constant. SHARE, SHARE_WITH_VALIDATION and any
	 * unmatched case return null, so callers must handle null.
	 */
	public IRvNotification getNotification(SubscriptionObject subObj) {
		SubscriptionNotification newNotif= null;
		// Must run before any builder below, since they all read m_appState.
		m_appState = MySurveyAppState.getCurrent();
		switch (this) {
		case VALIDATION:
			newNotif = validation(subObj);
			return newNotif;
		case REFUSAL:
			newNotif = refusal(subObj);
			return newNotif;
		case REFUSAL_IS_SENT:
			return refusalIsSent(subObj);
		case ASK_FOR_VALIDATION:
			newNotif = validationRequest(subObj);
			return newNotif;
		 case CREATION:
			newNotif = creation(subObj);
			return newNotif;
		 case MODIFICATION:
			 newNotif = modification(subObj);
			 return newNotif;
		 case DELETION:
			 newNotif = deletion(subObj);
			 return newNotif;
		 case SHARE:
			 break;
		 case SHARE_WITH_VALIDATION:
			 break;
		 case FINALIZE_VALIDATION:
			 // Reuses the deletion layout with only a new title. Its validate button therefore
			 // runs processAction with code 3, exactly as DELETION does.
			 newNotif = deletion(subObj);
			 newNotif.setTitle("Finaliser la validation");
			 return newNotif;
		 case FINALIZE_REFUSAL:
			 // Also reuses the deletion layout, replacing title, comment and validate tooltip. The
			 // validate action is still processAction code 3.
			 newNotif = deletion(subObj);
			 newNotif.setTitle("Reprise en main");
			 newNotif.setComment(subObj.getOriginUser()+" a repris le partage en main. \n Le retirer de mon interface ?");
			 newNotif.setValidateTooltip("Retirer de l'interface");
			 return newNotif;		 
		 // Only reachable if a constant is added without its own case. It logs and falls through
		 // to return null.
		 default:
			 Rvlog.logger.error("[SHARE] Problem initializing the notification type. A problem occured.");
			 break;
		}
		return null;
	}

	/** Simple message.
	 * 
	 * @param subObj
	 * @return A simple IRvNotification to alert that a refusal have been sent properly
	 */
	private Message refusalIsSent(SubscriptionObject subObj) {
		// A plain Message carrying only a text, with no buttons, author or comment.
		Message newNotif=new Message(m_appState.getNotificationManager());
		newNotif.setText("Le groupe "+subObj.getGroupname()
		+" a été refusé.");
		return newNotif;
	}


	private SubscriptionNotification validationRequest(SubscriptionObject subObj) {
		/**
		 * The partner may have refused the share or ask to validate it before.
		 */
		// Params for notification
		String name = "En attente de validation";
		String groupName = subObj.getGroupname();
		String author = subObj.getOriginUser();
		String comment = subObj.getComment();
		
		SubscriptionNotification newNotif= new SubscriptionNotification(m_appState.getNotificationManager());;
		// set data to the notification
		newNotif.setTitle(name);
		newNotif.setGroupName(groupName);
		newNotif.setOriginUser(author);

		// Only the subscribe button stays visible. It opens Dialog_NewShare, but the notification
		// is not removed afterwards.
		newNotif.getIgnoreButton().setVisible(false);
		newNotif.getValidateButton().setVisible(false);
		ActionListener subscribe= e-> {
            Dialog_NewShare dialog_NewShare  = new Dialog_NewShare(m_appState.getApplicationFrame()
            		,m_appState.getCore().get_MySurvey_Configuration()
            		, m_appState
            		, subObj, true);
            dialog_NewShare.showDialog();
		};
		newNotif.setActionSubscribe(subscribe);
		
		newNotif.setComment(comment);
		return newNotif;
	}

	  
	/** Create the notification for a refusal.
	 * Allow the user to see the content of the refusal
	 * The forced share has to be remove with a button.
	 * 
	 * @param subObj
	 * @return
	 */
	private SubscriptionNotification refusal(SubscriptionObject subObj) {
		// Params for notification
		String name = "Refus du partage : "+subObj.getGroupname();
		String groupName = subObj.getGroupname();
		String author = subObj.getOriginUser();
		String comment = subObj.getComment();
		
		SubscriptionNotification newNotif= new SubscriptionNotification(m_appState.getNotificationManager());;
		// set data to the notification
		newNotif.setTitle(name);
		newNotif.setGroupName(groupName);
		newNotif.setOriginUser(author);
		newNotif.getIgnoreButton().setVisible(false);
	
		newNotif.setComment(comment);
		// The refusal listener receives a callback that removes this notification once it has done
		// its work.
		newNotif.setActionValidate(SubscriptionsUtils.createRefusedObjActionListener(subObj,m_appState,()->{
			m_appState.getNotificationManager().deleteNotification(newNotif, true);
		}));
		
		newNotif.setValidateTooltip("Ok");
		newNotif.getIgnoreButton().setVisible(false);
		newNotif.getSubscribeButton().setVisible(false);
		return newNotif;
	}


	/**Create the notification for a validation.
	 * On confirmation, the subscription file is deleted and the loads/unloads are processed again.
	 * 
	 * @param subObj
	 * @return
	 */
	private SubscriptionNotification validation(SubscriptionObject subObj) {
		// Params for notification
		String name = "Validation du partage : "+subObj.getGroupname();
		String groupName = subObj.getGroupname();
		String author = subObj.getOriginUser();
		String comment = subObj.getComment();
		// Construction
		SubscriptionNotification newNotif= new SubscriptionNotification(m_appState.getNotificationManager());;
		// set data to the notification
		newNotif.setTitle(name);
		newNotif.setGroupName(groupName);
		newNotif.setOriginUser(author);

		newNotif.getIgnoreButton().setVisible(false);
		newNotif.getValidateButton().setVisible(false);
		
		newNotif.setComment(comment);
		// The subscription file is deleted first, then loads and unloads are reprocessed. A failed
		// delete is only logged; reprocessing and removal of the notification still happen.
		// Logging is skipped when Rvlog.logger is null.
		newNotif.setActionSubscribe(e->{
			try {
				Files.delete(subObj.getPath());

			} catch (IOException e1) {
				if (Rvlog.logger != null) {
					Rvlog.logger.error("[SHARE] Impossible to delete the file "+subObj.getFileName()+"\n"
							+e1.toString());
				}
			}
	        SubscriptionsManager.getCurrent().processAllNecessaryLoadsUnloads();
	        m_appState.getNotificationManager().deleteNotification(newNotif, true);
		});
		newNotif.setSubscribeTooltip("Confirmer la validation");
		newNotif.getIgnoreButton().setVisible(false);
		newNotif.getValidateButton().setVisible(false);
		
		return newNotif;
	}

	/**Notification to ask to create the group. Can be blocked
	 * 
	 * @param subObj
	 * @return
	 */
	private SubscriptionNotification creation(SubscriptionObject subObj) {
		// Params for notification
		String name = "Nouveau partage";
		String groupName = subObj.getGroupname();
		String author = subObj.getOriginUser();
		String comment = subObj.getComment();
		// Construction
		SubscriptionNotification newNotif= new SubscriptionNotification(m_appState.getNotificationManager());;
		// set data to the notification
		newNotif.setTitle(name);
		newNotif.setGroupName(groupName);
		newNotif.setOriginUser(author);
		ActionListener ignoreAndDelete=e->{
			// Ignoring a new share sends ACTION_IGNORE, the same code the deletion validate button sends.
			// Subscribing sends ACTION_SUBSCRIBE.
			SubscriptionsManager.getCurrent().processAction(subObj, SubscriptionsManager.ACTION_IGNORE);
	        m_appState.getNotificationManager().deleteNotification(newNotif, true);
		};
		newNotif.setIgnoreTooltip("Ignorer le partage");
		newNotif.setActionIgnore(ignoreAndDelete);
		
		ActionListener subscribeAndShow=e->{
			SubscriptionsManager.getCurrent().processAction(subObj, SubscriptionsManager.ACTION_SUBSCRIBE);
			m_appState.getNotificationManager().deleteNotification(newNotif, true);
		};
		newNotif.setValidateTooltip("S'abonner");
		newNotif.setActionValidate(subscribeAndShow);
		newNotif.setComment(comment);
		
		newNotif.getSubscribeButton().setVisible(false);
		return newNotif;
	}

	/**Notification for a new version of a share. Buttons : Update now, Close
	 * 
	 * @param subObj
	 * @return
	 */
	private SubscriptionNotification modification(SubscriptionObject subObj) {
		// Params for notification
		String name = "Modification du partage";
		String groupName = subObj.getGroupname();
		String author = subObj.getOriginUser();
		String comment = subObj.getComment();
		// Construction
		SubscriptionNotification newNotif= new SubscriptionNotification(m_appState.getNotificationManager());;
		// set data to the notification
		newNotif.setTitle(name);
		newNotif.setGroupName(groupName);
		newNotif.setOriginUser(author);
		// Ignore only removes the notification; the share itself is not touched.
		ActionListener ignoreAndDelete=e -> {
			m_appState.getNotificationManager().deleteNotification(newNotif, true);
		};
		// The tooltip is set on the whole notification, not on the ignore button as in the other
		// builders.
		newNotif.setToolTipText("Fermer la notification");
		newNotif.setActionIgnore(ignoreAndDelete);
		ActionListener update =e->{
			// Update sends ACTION_UPDATE and then removes the notification.
			SubscriptionsManager.getCurrent().processAction(subObj, SubscriptionsManager.ACTION_UPDATE);
			m_appState.getNotificationManager().deleteNotification(newNotif, true);
		};
		newNotif.setActionValidate(update);

		
		newNotif.getSubscribeButton().setVisible(false);
		newNotif.setComment(comment);
		return newNotif;
	}

	/**Create a notification to delete the group associated to the shared script object. 
	 * 
	 * @param subObj
	 * @return
	 */
	private SubscriptionNotification deletion(SubscriptionObject subObj) {
		// Params for notification
		String name = "Suppression du partage";
		String groupName = subObj.getGroupname();
		String author = subObj.getOriginUser();
		String comment = subObj.getComment();
		// Construction
		SubscriptionNotification newNotif= new SubscriptionNotification(m_appState.getNotificationManager());;
		// set data to the notification
		newNotif.setTitle(name);
		newNotif.setGroupName(groupName);
		newNotif.setOriginUser(author);
		// Ignore only removes the notification, with no processAction call.
		ActionListener ignoreAndDelete=e->m_appState.getNotificationManager().deleteNotification(newNotif, true);
		newNotif.setIgnoreTooltip("Ignorer la notification");
		newNotif.setActionIgnore(ignoreAndDelete);
		ActionListener update = e->{
			SubscriptionsManager.getCurrent().processAction(subObj, SubscriptionsManager.ACTION_IGNORE);
	        m_appState.getNotificationManager().deleteNotification(newNotif, true);
		};
		newNotif.setValidateTooltip("Effacer le partage");
		newNotif.setActionValidate(update);
		newNotif.setComment(comment);
		newNotif.getSubscribeButton().setVisible(false);
		return newNotif;
	}
};
