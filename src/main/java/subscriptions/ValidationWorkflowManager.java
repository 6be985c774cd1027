package subscriptions;

import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import main.MySurveyAppState;

import notifications.IRvNotification;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import preferences.Translation;

import properties.IProperty;

import system.MySurveyConfiguration;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.config.RvConfiguration;
import util.config.RvProjectAccessConfiguration;
import util.logging.Rvlog;

/**
 * This WorkflowManager is used to manage the use of validation folders.
 */
public class ValidationWorkflowManager implements WorkflowManager {

    /******************* STATIC ATTRIBUTES  *************************/

    private static MySurveyAppState m_appState = null;

    /******************* ATTRIBUTES *************************/

    /** Contains the folder locations.
     *  The first one is the one used to push the subscription objects. */
    private final List<Path> foldersList;
    /**
     * File form of getFolder(), set only when at least one folder is configured.
     */
    private File folders;

    /** current username */
    private String me;

    /** Role of the current user for the directory */
    private SubscriptionRoles myRole = SubscriptionRoles.USER;

    private CollaborativeSystemManager m_collabManager;

    /******************* CONSTRUCTOR *************************/

    public ValidationWorkflowManager(CollaborativeSystemManager collabManager,
                                     MySurveyConfiguration systemConfiguration,
                                     RvProjectAccessConfiguration access,
                                     MySurveyAppState appState) {

        // m_appState is static, so every instance shares the app state passed to the most recently
        // constructed manager.
        m_appState = appState;
        m_collabManager = collabManager;

        // retrieving the validation folder locations
        List<Path> paths = new ArrayList<Path>();
        // they are set by the project's access settings (project.conf)
        List<String> strings = access.getValidationFolders();
        for (int i = 0; i < strings.size(); i++) {
            String s = systemConfiguration.get_SolvedVariablesFromString(strings.get(i), false);
            if (!s.isEmpty())
                paths.add(Paths.get(s));
        }
        // This is an unmodifiable view in configuration order, so getFolders() callers cannot
        // alter it and index 0 stays the push folder.
        foldersList = Collections.unmodifiableList(paths);

        // without any validation folder the workflow can't be set up
        if (foldersList.isEmpty()) {
            // If no folder is configured, the constructor returns here. folders and me stay null
            // and myRole stays USER.
            if (Rvlog.logger != null) {
                Rvlog.logger.error("No validation folder has been set. Can't set the validation workflow correctly.");
            }
            return;
        }

        // setting the folders List
        folders = getFolder().toFile();

        // getting some context from participant
        me = RvConfiguration.getcurrent().get_HOSTUSER_NAME();
        // valueOf is case-sensitive and throws IllegalArgumentException for a role string with no
        // matching SubscriptionRoles constant, hence the upper-casing.
        myRole = SubscriptionRoles.valueOf(access.getUserRole(me).toUpperCase());
        switch (myRole) {
            case VALIDATION:
                // Only the VALIDATION role registers with the collaborative manager. The case then
                // falls through into the empty default.
                collabManager.markAsValidator();
            default:
        }
    }

    /************************ PUBLIC API *******************************/

    public void requestValidation(SubscriptionObject subObj) {
        PredefinedSubscriptionsNotifications notificationType = PredefinedSubscriptionsNotifications.ASK_FOR_VALIDATION;
        IRvNotification newNotif = notificationType.getNotification(subObj);
        m_appState.getNotificationManager().addNotification(newNotif);
        SubscriptionsManager.getCurrent().insertSubscriptionObjectNotification(subObj, newNotif);
        m_appState.getNotificationManager().makeNotificationHover(newNotif);
    }

    public void validateShare(SubscriptionObject subObj) {
        try {
            /** copy the zip to the reference folder */
            String referenceFolder = getFolder().toString();
            String pathToReferenceFolder = RvConfiguration.getcurrent().get_SolvedVariablesFromString(referenceFolder,
                    false);
            // The original file date is preserved on the copy. A copy failure is only logged at
            // debug level.
            FileUtils.copyFileToDirectory(new File(subObj.getFileName()),
                    new File(pathToReferenceFolder),
                    true);
        } catch (java.io.IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        // Runs even when the copy above failed.
        SubscriptionsManager.getCurrent().processActionOnSubscriptionObject(subObj, subObj.getState());
    }

    public void refuseShare(SubscriptionObject subObj) {

        // Extra zip metadata is one "KEY:: value" entry per line, joined by CRLF, e.g.
        // "VALIDATIONSTATUS:: Refused\r\nGROUPID:: 42".
        String additionalZipMetaDatas = "VALIDATIONSTATUS:: " + ValidationStatus.Refused + "\r\n" +
                "GROUPID:: " + subObj.getOriginGroupId();

        try {
            String fileName = FilenameUtils.getBaseName(subObj.getPath().toString());
            Files.createTempDirectory(fileName); // crée un dossier temporaire vide

            RvGroupStructureNode gsnode = subObj.getGroupNode();
            RvDEItemGroup sharedGroup = gsnode != null ? gsnode.getItemGroup() : null;
            if (sharedGroup == null) {
                // This return skips the state processing and dialog hiding below, unlike the
                // IOException path, which falls through to them.
                Rvlog.logger.error("sharedGroup is null and should not be!");
                return;
            }

            String filename = subObj.getGroupname();
            java.nio.file.Path folder = RvConfiguration.getcurrent().get_SHAREFOLDER_PATH();
            String shareSuccess = ShareUtil.shareGroup(
                    SubscriptionsManager.getCurrent().getDialog(),
                    sharedGroup,
                    RvConfiguration.getcurrent(),
                    m_appState,
                    filename,
                    folder,
                    subObj.getSharedAsUser(),
                    "",
                    subObj.getComment(),
                    subObj, true, additionalZipMetaDatas);

            // ShareUtil reports success with a "FILEOK:" prefix. Any other result is shown as an
            // error dialog.
            if (shareSuccess.startsWith("FILEOK:")) {
                sharedGroup.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, RvDEItemGroup.GroupModificationDetail.globally);
            } else {
                String dialogmsg = Translation.getString("Erreur");
                String dialogtitle = Translation.getString("Erreur lors du partage du groupe.");
                JOptionPane.showMessageDialog(SubscriptionsManager.getCurrent().getDialog(), dialogmsg,
                        dialogtitle, JOptionPane.ERROR_MESSAGE);
            }
        } catch (IOException e) {
            Rvlog.logger.error("Impossible d'écrire dans le répertoire temp : " + e.toString());
        }

        // Reached after both a successful and a failed share, and after an IOException.
        SubscriptionsManager.getCurrent().processActionOnSubscriptionObject(subObj, subObj.getState());
        SubscriptionsManager.getCurrent().getDialog().setVisible(false);
    }

    public void sendValidation(SubscriptionObject subObj) {
        if (m_appState == null)
            return;
        PredefinedSubscriptionsNotifications notificationType = PredefinedSubscriptionsNotifications.VALIDATION;
        IRvNotification newNotif = notificationType.getNotification(subObj);
        m_appState.getNotificationManager().addNotification(newNotif);
        SubscriptionsManager.getCurrent().insertSubscriptionObjectNotification(subObj, newNotif);
        m_appState.getNotificationManager().makeNotificationHover(newNotif);
    }

    public void sendRefusal(SubscriptionObject subObj) {
        if (m_appState == null)
            return;
        PredefinedSubscriptionsNotifications notificationType = PredefinedSubscriptionsNotifications.REFUSAL;
        IRvNotification newNotif = notificationType.getNotification(subObj);
        m_appState.getNotificationManager().addNotification(newNotif);
        SubscriptionsManager.getCurrent().insertSubscriptionObjectNotification(subObj, newNotif);
        m_appState.getNotificationManager().makeNotificationHover(newNotif);
    }

    public Path getFolder() {
        // Throws IndexOutOfBoundsException when no validation folder was configured.
        return this.foldersList.get(0);
    }

    public List<Path> getFolders() {
        return foldersList;
    }

    /**
     * A null object is logged and counts as not in validation.
     */
    public boolean isInValidationState(SubscriptionObject subObj) {
        if (subObj == null) {
            Rvlog.logger.error("[SHARE] " + "SubObj" + " is null and should not be.");
            return false;
        }

        switch (subObj.getValidationState()) {
            case PENDING:
            case REFUSED:
            case VALIDATED:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isMine(SubscriptionObject subObj) {
        // The current host user name (the login, upper-cased) is the user the object was shared
        // as (by default the login).
        return me.equalsIgnoreCase(subObj.getSharedAsUser());
    }

    /**
     * Validators are concerned with every object. Other users are concerned only with their own.
     */
    public boolean amIConcerned(SubscriptionObject subObj) {
        if (!this.myRole.equals(SubscriptionRoles.VALIDATION) && !isMine(subObj))
            return false;
        else
            return true;
    }

    public boolean canIControl() {
        if (this.myRole.equals(SubscriptionRoles.VALIDATION))
            return true;
        else
            return false;
    }

    public SubscriptionRoles getMyRole() {
        return this.myRole;
    }

    public ShareState getShareStatus(RvDEItemGroup group) {
        RvGroupStructureNode groupStructureNode = group.getGroupStructureNode();
        String metadataPath = SubscriptionsUtils.getMetadataPathToString(groupStructureNode);
        // With no metadata path, or no record for it, the state is UNDEFINED.
        if (metadataPath != null && !metadataPath.equals("")) {
            SubscriptionObject subObj = SubscriptionsManager.getCurrent().getRecordFromAbsolutePath(Paths.get(metadataPath));
            if (subObj == null)
                return ShareState.UNDEFINED;
            return subObj.getState();
        } else
            return ShareState.UNDEFINED;
    }

    /**
     * Returns true when the button was given a caption, or when the record is DELETED. Otherwise
     * it returns false.
     */
    public boolean updateShareButton(RvDEItemGroup group) {

        ButtonFeatures ftButton = (ButtonFeatures) group.getValue(RvDEItemGroup.GroupProperty.SHARE);
        RvGroupStructureNode groupStructureNode = group.getGroupStructureNode();
        String metadataPath = SubscriptionsUtils.getMetadataPathToString(groupStructureNode);

        if (metadataPath != null && !metadataPath.equals("")) {
            String text = null, icon = null;
            SubscriptionObject subObj = SubscriptionsManager.getCurrent().getRecordFromAbsolutePath(Paths.get(metadataPath));

            // Clears the current share marking before the validation status is applied below.
            group.unshareMe(true);
            if (subObj != null && subObj.getState() != ShareState.DELETED
                    && subObj.getValidationState() != null) {

                ShareValidationState get_validationState = subObj.getValidationState();
                String incomingShareIsValidated = "icons/properties/in-share-validated.png";
                String txt_incomingShareIsValidated = "PM_RvDEItemGroup.ttc.ValidatedShare";
                String incomingShareisRefused = "icons/properties/in-share-refused.png";
                String txt_incomingShareIsRefused = "PM_RvDEItemGroup.ttc.RefusedShare";
                String incomingShareIsPending = "icons/properties/in-share-pending.png";
                String txt_incomingShareIsPending = "PM_RvDEItemGroup.ttc.PendingValidationShare";
                String outgoingShareIsValidated = "icons/properties/out-share-validated.png";
                String txt_outgoingShareIsValidated = "PM_RvDEItemGroup.ttc.ValidatedShare";
                String outgoingShareisRefused = "icons/properties/out-share-refused.png";
                String txt_outgoingShareIsRefused = "PM_RvDEItemGroup.ttc.RefusedShare";
                String outgoingShareIsPending = "icons/properties/out-share-pending.png";
                String txt_outgoingShareIsPending = "PM_RvDEItemGroup.ttc.PendingValidationShare";
                ActionListener actionListener = null;
                RvTranslation tooltip = RvTranslation.EMPTY;
                // Starts from the button's current editable state. When neither branch of a case
                // applies (not mine and not a validator), text stays null, but this state is still
                // written back at the assignment after the switch.
                IProperty.EditableState enabled = ftButton.m_editable;
                Date syncDateModified = group.dateLastModified();
                // Only PENDING, REFUSED and VALIDATED set a caption. Any other state leaves text
                // null, so the method returns false.
                switch (get_validationState) {
                    case PENDING:
                        if (isMine(subObj)) {
                            enabled = IProperty.EditableState.DISABLED;
                            icon = outgoingShareIsPending;
                            text = txt_outgoingShareIsPending;
                            group.setSharedStatus("OUTPENDING", syncDateModified, true);

                        } else if (canIControl() && !isMine(subObj)) {
                            enabled = IProperty.EditableState.ENABLED;
                            icon = incomingShareIsPending;
                            text = txt_incomingShareIsPending;
                            group.setSharedStatus("INPENDING", syncDateModified, true);
                            tooltip = new RvTranslation("Contrôler");
                            // A validator looking at someone else's pending share gets a button
                            // that opens the share dialog on this object.
                            actionListener = e -> {
                                Dialog_NewShare dialog_NewShare = new Dialog_NewShare(
                                        m_appState.getApplicationFrame(),
                                        m_appState.getCore().get_MySurvey_Configuration(),
                                        m_appState,
                                        subObj, true);
                                dialog_NewShare.showDialog();
                            };
                        }
                        break;
                    case REFUSED:
                        enabled = IProperty.EditableState.DISABLED;
                        if (isMine(subObj)) {
                            icon = incomingShareisRefused;
                            text = txt_incomingShareIsRefused;
                            group.setSharedStatus("INREFUSED", syncDateModified, true);

                        } else if (canIControl() && !isMine(subObj)) {
                            icon = outgoingShareisRefused;
                            text = txt_outgoingShareIsRefused;
                            group.setSharedStatus("OUTREFUSED", syncDateModified, true);
                            actionListener = SubscriptionsUtils.createRefusedObjActionListener(subObj,m_appState);
                        }
                        break;
                    case VALIDATED:
                        enabled = IProperty.EditableState.DISABLED;
                        if (isMine(subObj)) {
                            icon = incomingShareIsValidated;
                            text = txt_incomingShareIsValidated;
                            group.setSharedStatus("INVALIDATED", syncDateModified, true);

                        } else if (canIControl() && !isMine(subObj)) {
                            icon = outgoingShareIsValidated;
                            text = txt_outgoingShareIsValidated;
                            group.setSharedStatus("OUTVALIDATED", syncDateModified, true);
                            actionListener = e -> {
                                try {
                                    // Deletes the object's file, then reloads subscriptions so the
                                    // removal takes effect. The reload also runs when the delete
                                    // fails.
                                    Files.delete(subObj.getPath());
                                } catch (IOException e1) {
                                    if (Rvlog.logger != null)
                                        Rvlog.logger.error("[SHARE] Impossible to delete the file " + subObj.getFileName() + "\n" + e1.toString());
                                }
                                SubscriptionsManager.getCurrent().processAllNecessaryLoadsUnloads();
                            };
                        }
                        break;
                }
                ftButton.m_editable = enabled;
                // Both a caption key and an icon path must have been chosen for the button to be
                // updated.
                if (text != null && icon != null) {
                    ftButton.iconSize(16).icon("").caption(new RvTranslation(text)).tooltip(tooltip);
                    if (actionListener != null) {
                        ActionListener listener = actionListener;
                        ftButton.action(ButtonFeatures.simpleAction(() -> listener.actionPerformed(null)));
                    }
                    return true;
                }
                return false;
            } else if (subObj != null && subObj.getState() == ShareState.DELETED)
                return true;

            else {
                // An existing record without a validation state, or no record at all, clears the
                // icon.
                ftButton.icon(null);
                return false;
            }

        }
        return false;
    }

    /************************* Metadatas *****************************/

    @Override
    public String getMetadata(SubscriptionObject subscriptionObject) {
        ShareValidationState validationState = subscriptionObject.getValidationState();
        // Objects that never entered validation carry no metadata.
        if (validationState == null)
            return null;

        switch (validationState) {
            case PENDING:
                // These status strings match the ones passed to setSharedStatus in
                // updateShareButton, and the two must stay in sync.
                return (isMine(subscriptionObject)) ? "OUTPENDING" : "INPENDING";
            case REFUSED:
                return (isMine(subscriptionObject)) ? "INREFUSED" : "OUTREFUSED";
            case VALIDATED:
                return (isMine(subscriptionObject)) ? "INVALIDATED" : "OUTVALIDATED";
            default:
                return null;
        }
    }

    /*********************** SUPPORT ENUM ******************************/

    public enum ValidationStatus {
        /**
         * Constants are written by name into the refusal zip metadata, so renaming one changes the
         * stored VALIDATIONSTATUS text.
         */
        Pending,
        Validated,
        Refused
    }

} // end of ValidationWorkflowManager
