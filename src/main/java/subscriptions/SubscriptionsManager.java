package subscriptions;

import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import components.notification.MessageWithAction;
import components.notification.MySurveyNotificationsManager;

import io.gen.FileFinder;
import io.project.IRvProject;

import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.swing.RowFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import main.MySurveyAppState;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import org.jdesktop.swingx.JXTable;

import rv3D.Nullable;

import system.MySurveyConfiguration;

import util.RvSystemDef;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

public class SubscriptionsManager {
	public static final int ACTION_SUBSCRIBE = 1;
	public static final int ACTION_UPDATE = 2;
	public static final int ACTION_IGNORE = 3;
	static Rv_Resourceloader m_resourceloader = new Rv_Resourceloader();
	private static SubscriptionsManager instance;
	/**
	 * Liste des objets de souscription, servant de modele a la table des souscriptions.
	 */
	List<SubscriptionObject> m_dataList =new CopyOnWriteArrayList<>();
	private Dialog_SubscriptionsManager m_subscripManagDialog;

	/**
	 * The model wraps m_dataList directly, so any change to the list needs a matching fire event
	 * or refresh() to reach the table.
	 */
	private final SubscriptionModelData subscriptions_TableModel = new SubscriptionModelData(m_dataList);
	public JXTable subscriptions_Table=new JXTable(subscriptions_TableModel);

	public ShareState shareState;
	public TableRowSorter<SubscriptionModelData> subscriptions_TableSorter = new TableRowSorter<>(subscriptions_TableModel);
	public static final String SubscriptionsList_FileName = "Subscriptions.conf";

	/**
	 * Notifications are held through weak references so this map does not keep them alive. Cleared
	 * references are skipped on removal.
	 */
	private final Map<SubscriptionObject,List<WeakReference<IRvNotification>>> m_subObjNotificationsMap = new HashMap<>();

	private ValidationWorkflowManager m_validationWorflowManager;
	private  MySurveyAppState m_appState;
	private  MySurveyConfiguration m_msConfig;

	/**
	 * Reads MySurveyAppState.getCurrent() once, so the application state must exist before the
	 * first call to getCurrent().
	 */
	private SubscriptionsManager() {

		//log de la cellule selectionnee sur clic droit
		subscriptions_Table.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
				Point point = e.getPoint();
				point.getLocation();
				// Logs the selected cell, not the cell under the pointer.
				int row = subscriptions_Table.getSelectedRow();
				int column = subscriptions_Table.getSelectedColumn();
				switch (e.getButton()) {
				case MouseEvent.BUTTON3: {
					Rvlog.logger.debug("row = " + row + ", column = " + column);
				}
				default:
					break;
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});

		//tri et filtrage des lignes de la table
		subscriptions_Table.setRowSorter(subscriptions_TableSorter);

		TableCellRenderer renderer = new ShareUtil.ShareTableCellRenderer();
		// Renderers are bound by column index, so SubscriptionColumn indices must match the
		// model's column order.
		subscriptions_Table.getColumnModel().getColumn(SubscriptionModelData.SubscriptionColumn.stateColumn.getIndex()).setCellRenderer(renderer);

		TableCellRenderer fileNamerenderer = new ShareUtil.SubscriptionCellRendererFileName();
		subscriptions_Table.getColumnModel().getColumn(SubscriptionModelData.SubscriptionColumn.fileNameColumn.getIndex()).setCellRenderer(fileNamerenderer);
		m_appState = MySurveyAppState.getCurrent();
	}

	public void controlShare(SubscriptionObject record) {
		Dialog_NewShare dialog_NewShare = new Dialog_NewShare(m_appState.getApplicationFrame(),m_appState.getCore().get_MySurvey_Configuration(),m_appState,record,true);
		dialog_NewShare.showDialog();
	}

	/**
	 * A failed delete is only logged.
	 */
	public void acknowledgeValidatedShare(SubscriptionObject record) {
		try {
			Files.delete(Paths.get(record.getFileName()));
		} catch (IOException e1) {
			if (Rvlog.logger!=null) {
				Rvlog.logger.error("Impossible to delete the file "
						+ record.getFileName() + "\n" + e1.toString());
			}
		}
	}

	/**
	 * Returns without any change when the record has no group node, item group, DE or related
	 * structure. Otherwise it unshares the group, finds the highest subscription ancestor under
	 * the system root, deletes the compressed file, unshares that ancestor, and moves it under the
	 * default group unless it is already there. A failed file delete is only logged and the rest
	 * still runs.
	 */
	public void handleRefusedShare(SubscriptionObject record) {
		// on doit remettre le sous-groupe d'où il vient
		RvProject activeProject = RvSelectionManager.getActiveProject();
		RvDE activeDE = activeProject.getDE();
		// get the default load containing all new loaded group
		RvDEItemGroup defaultGroup_grp = activeDE.getDefaultGroup();
		RvGroupStructureNode defaultGroup = defaultGroup_grp.getGroupStructureNode();
		// get the groupStructureNode associated to the subScriptionObject
		// ==> the root of the subtree corresponding to group imported
		RvGroupStructureNode firstGroupNodeBySystemId = record.getGroupNode();
		if (firstGroupNodeBySystemId==null) {
			return;
		}
		RvDEItemGroup itemGroup = firstGroupNodeBySystemId.getItemGroup();
		if (itemGroup==null) {
			return;
		}
		if (itemGroup.getDE() == null || itemGroup.getRelatedGroupStructure() == null) {
			return;
		}
		// unshare the group node and its content
		itemGroup.unshareMe(true);
		ShareValidationState subObjState = record.getValidationState();
		// get the root of the subscription tree attached to that group
		RvSystemDef.SystemGroup sysGroup = (subObjState == null) ? RvSystemDef.SystemGroup.Subscriptions : RvSystemDef.SystemGroup.ValidationProcess;
		RvDEItemGroup rootGroup = itemGroup.getDE().getSystemGroup_createIfNeeded(sysGroup);
		//calcul du plus haut ancetre pour effacer tout ca
		RvDEItemGroup highestFatherWithMetaDataPath = RvDEItemGroup.getFirstDescendingSubscriptionRootGroup(rootGroup,record.getFileName());
		// le record n'est plus selectionné
		record.setSelected(false);
		// on efface le fichier compressé associé
		try {
			Files.delete(record.getPath());
		} catch (IOException e1) {
			if (Rvlog.logger != null) {
				Rvlog.logger.error("Impossible to delete the file " + record.getFileName() + "\n" + e1.toString());
			}
		}

		//unshare du groupe chargé
		highestFatherWithMetaDataPath.unshareMe(true);

		// si le pere n'est pas le groupe par defaut, on y deplace la branche
		if (!highestFatherWithMetaDataPath.getParent().isDefaultGroup()) {
			itemGroup.getRelatedGroupStructure().moveGroupNode(highestFatherWithMetaDataPath.getGroupStructureNode(), defaultGroup, true);
		}
	}

	/**
	 * Permet de recuperer l'objet Subscription correspondant à la ligne selectionné dans le dialog Subscription of all projects
	 * 
	 * @param row
	 * @return
	 * 
	 */

	public SubscriptionObject getSelectedObject(int row) {
		// The row is a view index. Converting it keeps sorting and filtering from returning the
		// wrong record.
		int convertedRowIndex = subscriptions_TableSorter.convertRowIndexToModel(row);
		SubscriptionObject record = m_dataList.get(convertedRowIndex);
		return record;
	}
	/**
	 * Initialise le subscription manager et sa liste d'abonnement
	 * @param registeredSubscriptionObjects
	 * @param mySurvey_Config 
	 */
	public void beforeLoadingProjects(List<SubscriptionObject> registeredSubscriptionObjects, MySurveyConfiguration mySurvey_Config) {
		m_msConfig = mySurvey_Config;
		CollaborativeSystemManager collabSysMan = MySurveyAppState.getCollaborativeSystemManager();
		m_validationWorflowManager = collabSysMan.getValidationWorflowManager();

		//alimente la liste avec les subscriptions objects enregistrés
		m_dataList.clear();
		if (!RvUtil.isNullOrEmpty(registeredSubscriptionObjects)) {
			for ( SubscriptionObject so: registeredSubscriptionObjects) {
				addObject(so);
			}
		}
		m_subscripManagDialog = new Dialog_SubscriptionsManager(m_appState, m_appState.getCore().get_MySurvey_Configuration());
	}
	/**
	 * Apres le chargement des projets : met a jour les records et notifie les partages non chargés
	 * ou en attente de validation
	 */
	public void whenProjectsLoaded() {
		//met a jour les etats des records
		updateRecordStates(false);

		int numNotLoaded = 0;
		List<SubscriptionObject> toValidate = new ArrayList<SubscriptionObject>();
		//compte les records à charger
		for ( SubscriptionObject s: m_dataList) {
			if (s.isLoaded()) {
				continue;
			}
			ValidationWorkflowManager wMan = m_validationWorflowManager;
			if (s.getValidationState()==null) { //public
				numNotLoaded++;
			} else if ((s.getValidationState() == ShareValidationState.PENDING) &&
					wMan!=null && wMan.amIConcerned(s) &&
					wMan.canIControl()) {
				toValidate.add(s);
			}
		}
		CollaborativeSystemManager collabSysMan = MySurveyAppState.getCollaborativeSystemManager();
		// the share folder is watched from the start on (the preferences change it later)
		collabSysMan.watchSubscriptionFolder(CollaborativeSystemManager.SUBSCRIPTIONFOLDER, RvConfiguration.getcurrent().get_SHAREFOLDERLOAD_PATH().toFile());
		if (numNotLoaded>0) {
			RvNotificationsManager manager = m_appState.getNotificationManager();
			MessageWithAction newNotif = new MessageWithAction(manager);
			newNotif.setTitle("Partages en attente");
			newNotif.setText(MessageFormat.format("Il y a {0} partages non chargés",numNotLoaded));
			newNotif.setButtonText("Ouvrir les partages");
			newNotif.setAction(ae -> {
				displayDialog();
			});
			manager.addNotification(newNotif);
		}
		//ensuite les validations en attente
		if (toValidate.size()>0) {
			RvNotificationsManager manager = m_appState.getNotificationManager();
			MessageWithAction newNotif = new MessageWithAction(manager);
			newNotif.setTitle("Partages en attente");
			newNotif.setText(MessageFormat.format("Il y a {0} partages en attente de validation",toValidate.size()));
			newNotif.setButtonText("Les charger");
			ActionListener action = ae -> {
				for (SubscriptionObject s: toValidate) {
					// The state is checked again at click time because it may have changed since
					// the notification was created.
					if (s.getValidationState()==ShareValidationState.PENDING) {
						collabSysMan.treatChangedSubObj(s);
					}
					manager.deleteNotification(newNotif);
				}
			};
			newNotif.setAction(action);
			manager.addNotification(newNotif);
		}
	}

	/**
	 *  met a jour la liste
	 *  1°) renseigne le chemin de souscription dans les métadatas du groupe attaché s'il manque
	 *  2°) Détection et mise à jour des objects publiés qui sont dans le dossier de partage
	 * @param loadAllSubscriptions 
	 * 
	 */

	public void updateRecordStates(boolean loadAllSubscriptions) {
		for ( SubscriptionObject sRec:m_dataList) {
			// on cherche dans les métadata path du groupe ou se trouve le sRec 
			// si il est deja présent
			// si il n'y est pas on le renseigne
			RvGroupStructureNode attachedGroupNode = sRec.getGroupNode();
			if (attachedGroupNode!=null) {
				String path = SubscriptionsUtils.getMetadataPathToString(attachedGroupNode);
				if (path == null) {
					RvDEItemGroup group = attachedGroupNode.getItemGroup();
					if (group!=null) {
						group.getMetadataSet().addMetadata("SUBSCRIPTIONPATH", sRec.getPath().toString());
					}
				}
			}
		}

		//Effectue les chargements/déchargements nécessaires
		if (loadAllSubscriptions) {
			processAllNecessaryLoadsUnloads();
		}

		//Recherche les subscriptions objects presents dans le dossier de partage
		SearchFor_SharedFilesInfolder();

		//mets a jour la liste des records concernés
		Dialog_SubscriptionsManager dialog = getDialog();
		if (dialog!=null && dialog.isVisible()){ //juste dans le cas ou le dialog est affiché...
			dialog.check_SharedFolderLoadoptions();
		}
		updateListSelectedRecords(false);
	}

	/**
	 * Processes those Subscription objects must be loaded on this computer and those which must be unloaded
	 */
	public CompletableFuture<Boolean> processAllNecessaryLoadsUnloads() {
		List<CompletableFuture<?>> ret = new LinkedList<>();
		AtomicBoolean retVal = new AtomicBoolean(true);
		/**
		 * Pour chaque records calcule l'action à effectuer
		 */
		int rowCount = this.Count();
		for (int i = rowCount - 1; i >= 0; i--) {
			SubscriptionObject sRec = getRecord(i);
			if (subscriptions_TableSorter.convertRowIndexToView(i) > -1) { //si pas filtré
				Rvlog.logger.debug("quand on a rien de chargé et qu on decide de charger un record, l autre record est marqué outdated MAIS il est isIgnored a TRUE");
				ret.add(processActionOnSubscriptionObject(sRec, sRec.getState()).thenAccept(result -> {
					if (!result) {
						retVal.set(false);
					}
				}));
			}
		}
		/**
		 * Puis rafraichit la table
		 */
		refresh();
		CompletableFuture<?>[] cfs = ret.toArray(new CompletableFuture[0]);
		CompletableFuture<Void> fullWork = CompletableFuture.allOf(cfs);

		return fullWork.thenApply(noValue -> retVal.get());
	}

	/**
	 * Sauvegarde et verifie les records partagés (gere les subscriptions manager)
	 */
	public void savePreferences() {
		//supprime veritablement les records souhaités
		int rowCount = Count();
		for (int i = rowCount - 1; i >= 0; i--) {
			SubscriptionObject sRec = getRecord(i);
			if (sRec.getState() == ShareState.DELETED) {
				RemoveRecord(i);
			}
		}
		//perform a save with user on demand
		IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();
		Path outFileName = m_msConfig.get_COMPUTED_USER_PATH(mainproject, false).resolve(SubscriptionsList_FileName);
		boolean excludeUser = false;
		boolean selectAll = false;
		String loadPath = "";

		// Without a dialog, the header falls back to an empty load path and both options set to
		// false.
		if (m_subscripManagDialog!=null) {
			excludeUser = m_subscripManagDialog.isExcludeMineSelected();
			selectAll = m_subscripManagDialog.isSelectAllSelected();
			loadPath = m_subscripManagDialog.getLoadPath();
		}
		save_SharedFolderList(outFileName,loadPath,selectAll,excludeUser);
	}
	/**
	 * Sauvegarde dans un fichier de configuration la liste des subscriptions
	 * @param outFile
	 * @param loadPath
	 * @param selectAll
	 * @param excludeUser
	 */
	private void save_SharedFolderList(Path outFile,
			String loadPath,
			boolean selectAll,
			boolean excludeUser) {
		try {
			try(FileWriter outWriter = new FileWriter(outFile.toFile())){
				PrintWriter out = new PrintWriter(outWriter);
				String sep = "::";
				//Write the HEADER
				out.println("HEADER");
				out.println("USERNAME"+sep+m_msConfig.get_USER_NAME());
				Calendar cal = Calendar.getInstance();
				out.println("DATE"+sep+cal.getTimeInMillis()); //Date de sauvegarde du fichier
				out.println("LOADPATH"+sep+loadPath);
				out.println("SELECTALL"+sep+selectAll);
				out.println("EXCLUDEUSER"+sep+excludeUser);
				out.println("HEADER END");
				//Write the Records
				out.println("SUBSCRIPTIONS");
				int rowCount = Count();
				for (int i=0;i<rowCount;i++) {
					SubscriptionObject sRec = getRecord(i);
					if (sRec.getState()!=ShareState.DELETED) {
						out.println(sRec.writeAsLine(sep));
					}
				}
				out.println("SUBSCRIPTIONS END");
			}
		}
		catch (IOException e) {
			Rvlog.logger.error("Error in save_ShareFolderList in subscription : "+Rvlog.toString(e));
		}
	}


	/**
	 * Return the current instance of the class and create it if needed
	 * @return 
	 */
	public static SubscriptionsManager getCurrent() {
		if (instance == null) { //Check for the first time
			synchronized (MySurveyNotificationsManager.class) { //Check for the second time.
				//if there is no instance available... create new one
				if (instance == null) {
					instance = new SubscriptionsManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Cache une colonne de la table
	 * @param columnIndex
	 */

	public void setColumInvisible(int columnIndex) {
		if (subscriptions_TableModel == null) {
			return;
		}
		subscriptions_Table.getColumnModel().getColumn(columnIndex).setPreferredWidth(0);
		subscriptions_Table.getColumnModel().getColumn(columnIndex).setMinWidth(0);
		subscriptions_Table.getColumnModel().getColumn(columnIndex).setMaxWidth(0);
	}

	/**
	 * Raffraichi le modele de la table
	 * 
	 */

	public void refresh() {
		if (subscriptions_TableModel == null) {
			return;
		}
		subscriptions_TableModel.refresh();
	}

	/**
	 * Ajoute un objet à la liste m_dataList
	 * 
	 * @param so
	 */

	public void addObject(SubscriptionObject so) {
		int sizeBefore = m_dataList.size();
		int rowIndex = sizeBefore; //par defaut on ajoute en fin de liste..
		boolean removed = false; //en fait c'est un rafraichir...
		//si l'objet est deja dans la liste, l'ancien est d'abord retiré
		if (this.m_dataList.contains(so)){
			SubscriptionObject previousSO  = this.getRecordFromAbsolutePath(so.getPath());
			rowIndex =m_dataList.indexOf(previousSO);
			m_dataList.remove(previousSO);
			removed = true;
		}
		Rvlog.logger.info("addObject to subscription list : "+so.getFileName());
		if (so.isAllowedToSubscription() && ! m_dataList.contains(so)) {
			m_dataList.add(rowIndex, so);

			if (subscriptions_TableModel != null) {
				if (!removed) {
					subscriptions_TableModel.fireTableRowsInserted(sizeBefore, sizeBefore);
				}else {
					subscriptions_TableModel.fireTableRowsUpdated(rowIndex, rowIndex);
				}
			}
		}
	}
	/**
	 * Retourne l'objet Subscription à partir du chemin absolu donne
	 * @param path 
	 * 
	 * @return SubscriptionObject 
	 */
	@Nullable
	public SubscriptionObject getRecordFromAbsolutePath(Path path) {
		SubscriptionObject o =null;
		for ( Iterator<SubscriptionObject> iterator = m_dataList.iterator(); iterator.hasNext();){
			o = iterator.next();
			if (o.getPath().equals(path)) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Retourne l'objet Subscription à partir du fileName donne
	 *  
	 * @param fileName
	 * @return
	 */
	@Deprecated
	public SubscriptionObject getRecordFromFileName(String fileName) {
		// A relative name is resolved against the working directory before the search.
		return getRecordFromAbsolutePath(Paths.get(fileName).toAbsolutePath());
	}

	/**
	 * Permet de recuperer un objet SubscriptionObject de la liste via son index
	 * 
	 * @param rowindex
	 *            L'index de la la liste
	 * @return SubscriptionObject
	 */

	public SubscriptionObject getRecord(int rowindex) {
		return m_dataList.get(rowindex);
	}

	/**
	 * Compte le nombre d'elements dans la liste m_datalist
	 * 
	 * 
	 * @return int 
	 */

	public int Count() {
		return m_dataList.size();
	}

	/**
	 * Efface tout les objects de la liste m_dataList
	 * 
	 */

	public void EmptyTable() {
		int sizeBefore = m_dataList.size();
		m_dataList.clear();
		if (sizeBefore > 0) {
			subscriptions_TableModel.fireTableRowsDeleted(0, sizeBefore - 1);
		}
	}



	/**
	 * Filtre ne gardant que les partages publiés ou ceux dont la validation concerne l'utilisateur
	 */
	final RowFilter<SubscriptionModelData, Object> filterControl = new RowFilter<SubscriptionModelData, Object>() {

		public boolean include(Entry<? extends SubscriptionModelData, ? extends Object> entry) {
			SubscriptionModelData model = entry.getModel();
			Object identifier = entry.getIdentifier(); //sera int
			if (identifier instanceof Integer) {
				Integer intVal=(Integer)identifier;
				SubscriptionObject data = model.getRecord(intVal);
				if (data!=null && data.getValidationState()==null) {//publié donc autorisé...
					return true;
				}
				if (data != null && m_validationWorflowManager!=null && m_validationWorflowManager.amIConcerned(data)) {
					return true;
				}else {
					return false;
				}
			}
			return false;

		}
	};

	/**
	 * Application immédiate d'un filtre sur la table suivant l'utilisateur et le nom saisis
	 * 
	 * @param user
	 * @param name
	 * @param matchmode
	 */
	public void filterRowsResults(String user,String name,boolean matchmode ) {
		List<RowFilter<SubscriptionModelData, Object>> filters = new ArrayList<>(3);
		RowFilter<SubscriptionModelData, Object> filterUser = null;
		RowFilter<SubscriptionModelData, Object> filterName = null;
		String pattern=null;
		String regexStr="";
		if (!user.equals("")) {
			String quotedUser = Pattern.quote(user);
			regexStr = "(?i)^(" + quotedUser + ".+|(?!"+quotedUser+").*)$";
			pattern = Pattern.compile(regexStr, Pattern.CASE_INSENSITIVE).toString();
			filterUser= RowFilter.regexFilter(pattern, SubscriptionModelData.SubscriptionColumn.originColumn.getIndex());
		}
		if (!name.equals("")) {
			if (matchmode==true) { //exact search
				regexStr= Pattern.quote(name); 
			}else
			{
				regexStr="^(?!.*?"+Pattern.quote(name)+").*";
			}
			filterName= RowFilter.regexFilter(regexStr,SubscriptionModelData.SubscriptionColumn.nameColumn.getIndex());
		}
		if (filterUser != null) {
			filters.add(filterUser);
		}
		if (filterName != null) {
			filters.add(filterName);
		}
		filters.add(filterControl); //filtre sur l'etat de validation
		RowFilter<SubscriptionModelData, Object> filter = RowFilter.andFilter(filters);
		subscriptions_TableSorter.setRowFilter(filter);
	}

	/**
	 * Met a jour l'etat filtered de chaque SubcsriptionObject
	 */
	public void updateFilteredState() {
		SubscriptionObject o;
		for (int i=0;i<m_dataList.size(); i++) {
			o = m_dataList.get(i);
			o.setFiltered(subscriptions_TableSorter.convertRowIndexToView(i)==-1); //si filtré c'est -1
		}
	}

	/**
	 * Permet de supprimer manuellement un element de la liste de partage
	 * 
	 * @param i
	 *            L'index du record
	 */

	public void RemoveRecord(int i) {
		if (i < m_dataList.size()) {
			m_dataList.remove(i);
			subscriptions_TableModel.fireTableRowsDeleted(i, i);
		}
	}
	/**
	 * Permet de supprimer manuellement un element de la liste de partage
	 * @param o
	 */
	public void removeRecord(SubscriptionObject o) {
		if (m_dataList.contains(o)) {
			int i =m_dataList.indexOf(o);
			RemoveRecord(i);
		}
	}

	/**
	 * Permet de recuperer le dialog contenant la table des subscriptions manager
	 * 
	 * @return Dialog_SubscriptionsManager
	 */

	public Dialog_SubscriptionsManager getDialog() {
		return m_subscripManagDialog;
	}

	/**
	 * Permet d'affecter le dialog contenant la table des subscriptions manager
	 * 
	 * @param dialog
	 */

	public void setDialog(Dialog_SubscriptionsManager dialog) {
		m_subscripManagDialog = dialog;
	}



	/**
	 * Compte les records non filtrés par etat et, si demandé, met à jour leur sélection
	 * (sélectionnés s'ils sont NEW ou OUTDATED)
	 * 
	 * @param isAllShareSelected : Indique si le chargement est active ou non
	 * 
	 * 
	 */

	public int[] updateListSelectedRecords(boolean isAllShareSelected) {
		int [] counting = new int[ShareState.values().length];
		for ( SubscriptionObject o: m_dataList) {
			if (o.isFiltered() == true)  {
				continue;
			}
			ShareState state = o.getState();
			counting[state.getIndex()]++;
			if (isAllShareSelected) {
				switch (state) {
				case UNDEFINED:
					o.setSelected(false);
					break;
				case NEW:
					o.setSelected(true);
					break;
				case UP_TO_DATE:
					o.setSelected(false);
					break;
				case OUTDATED:
					o.setSelected(true);
					break;
				case IGNORED:
					o.setSelected(false);
					break;
				case DELETED:
					o.setSelected(false);
					break;
				case ERROR:
					o.setSelected(false);
					break;
				}
			}
		}
		return counting;			
	}

	/**
	 * Chargement de la liste des shares à partir du fichier de configuration optionnel
	 * 
	 * @param fileName
	 * @return
	 */

	public static List<SubscriptionObject> load_ConfiguratedSharesList(String fileName) {
		List<SubscriptionObject> dataList = new ArrayList<>();
		File f = new File(fileName);
		if (!f.exists()) {
			return null;
		}
		String line=null;
		String sep="::";
		//on ouvre le fichier
		try {
			try(BufferedReader bufferedReader = new BufferedReader(new FileReader(fileName))){
				Boolean fileEnd = false;
				line="";
				while (!fileEnd) {
					if (line==null) {
						fileEnd=true;
						break;
					}
					// Split de la ligne
					String[] tmpSplit = line.split(sep);
					//Patern de detection
					String tag = tmpSplit[0];
					switch (tag) {
					case "HEADER":
						//on passe l'entete
						while ((line=bufferedReader.readLine())!=null && !tag.equals("HEADER END")) {
							tmpSplit = line.split(sep);
							tag=tmpSplit[0];
						}
						continue;
					case "SUBSCRIPTIONS":
						while ((line=bufferedReader.readLine())!=null && !tag.equals("SUBSCRIPTIONS END")) {
							SubscriptionObject newRec = SubscriptionObject.createFrom(line);						
							if (newRec!=null) {
								dataList.add(newRec);
							}
						}
						continue;
					}
					line = bufferedReader.readLine();
				}
			}
		} catch (Exception ex) {
			Rvlog.logger.error("Error in loading configurated shares list : " + Rvlog.toString(ex));
		}
		return dataList;
	}

	/**
	 * Retourne la liste des notifications inhérents à un SubscriptionObject
	 * @param subObj
	 * @return
	 */
	public List<WeakReference<IRvNotification>> getSubscriptionObjectNotifications(SubscriptionObject subObj) {
		return this.m_subObjNotificationsMap.get(subObj);
	}
	/**
	 * INsère une notification à la liste des notifications inhérentes à la création d'un SubscriptionObject
	 * 
	 * @param subObj
	 * @param newNotif
	 */
	public void insertSubscriptionObjectNotification(SubscriptionObject subObj, IRvNotification newNotif) {
		List<WeakReference<IRvNotification>> list = this.m_subObjNotificationsMap.get(subObj)
				;
		if (list == null) {
			list = new ArrayList<WeakReference<IRvNotification>>();
			m_subObjNotificationsMap.put(subObj, list);
		}
		list.add(new WeakReference<IRvNotification>(newNotif));
	}
	/**
	 * Tout effacer des notifications inhérentes à un suppression d'un Sub.Object
	 * @param subObj
	 */
	public void removeAllRelatedNotifications(SubscriptionObject subObj) {
		if (getSubscriptionObjectNotifications(subObj)==null) {
			return;
		}
		RvNotificationsManager notifManager;
		for ( WeakReference<IRvNotification> wr : getSubscriptionObjectNotifications(subObj)) {
			IRvNotification theNotif = wr.get();
			if (theNotif!=null) {
				notifManager = MySurveyAppState.getCurrent().getNotificationManager();
				notifManager.deleteNotification(theNotif,true);				
			}
		}
	}

	public void printTable() {
		System.out.println("~~");
		for ( SubscriptionObject o: m_dataList) {
			Rvlog.logger.debug(o.getPath()+" : "+o.getValidationState()+" : "+o.getState()+" : "+o.getImportedGroupID());
		}
	}


	/**
	 * Compare le fichier partagé au record de la liste et met à jour son etat
	 * @param filePath
	 */
	SubscriptionObject considerAndCheckSubscriptionObject(Path filePath) {
		SubscriptionObject externalRec=null;
		SubscriptionObject internalRec=null;
		if (filePath.toFile().exists()) {
			externalRec = SubscriptionsUtils.get_SharedFileInfos(filePath);
		}
		/**
		 * Si le fichier n'existe pas ou n'est pas reconnus comme un subscriptionObject
		 */
		if (externalRec==null) {
			internalRec= getRecordFromAbsolutePath(filePath);
			if (internalRec!=null) {
				internalRec.setState(ShareState.DELETED);
			}
			return internalRec;
		}
		internalRec= getRecordFromAbsolutePath(filePath);
		if (internalRec==null) { //new d'abord parce que pas encore dans la liste
			externalRec.setState(ShareState.NEW);
			externalRec.setRefreshed(true);
			addObject(externalRec);
			return externalRec;
		}
		// Marking the record refreshed keeps SearchFor_SharedFilesInfolder from turning it to
		// DELETED after the scan.
		internalRec.setRefreshed(true);
		//le fichier est déjà dans la liste et chargé
		if (internalRec.isLoaded()){
			Date externalRec_PublishedDate = externalRec.getDateLastModifiedInsidePublishedShare();
			Date internalRec_PublishedDate = internalRec.getDateLastModifiedInsidePublishedShare(); //peut être null si le fichier chargé n'est pas partagé (ou pas encore)!!!
			boolean isValidationStatusDifferent = (internalRec.getValidationState() !=externalRec.getValidationState());
			int dateCompareresult = (internalRec_PublishedDate == null) ? 1 : externalRec_PublishedDate.compareTo(internalRec_PublishedDate);
			if (dateCompareresult==0 && externalRec.getValidationState()!=null && !isValidationStatusDifferent) { //PB : les dates doivent être égales au millisecondes près...
				internalRec.setState(ShareState.UP_TO_DATE);
			} else if (dateCompareresult <= 0 && (externalRec.getValidationState()==null || !isValidationStatusDifferent )) { 
				//internalRec is UP_TO_DATE (on to be charged)
				internalRec.setState(ShareState.UP_TO_DATE);
			} else {
				//elle est OUTDATED (dans ce cas un reload est EVENTUELLEMENT SOUHAITé ulterieurement...)
				internalRec.updateWith(externalRec);
				internalRec.setState(ShareState.OUTDATED); //juste setState !!!
			}
		} else { //if NOT loaded
			//dans tous les autres cas on met le record
			internalRec.updateWith(externalRec);
			internalRec.setState(ShareState.NEW); //juste setState !!!
		}

		return internalRec;
	}


	/**
	 * Recherche les informations des partages qui sont dans le sharefolder load path
	 */
	void SearchFor_SharedFilesInfolder() {
		IRvFileExt fileExtension = MySurveyConfiguration.mySurveyObjectFilesExtension_compressed;
		/**
		 * On les suppose tous non rafraichis
		 */
		for (SubscriptionObject so: m_dataList) {
			so.setRefreshed(false);
		}

		// Récupere l'adresse du dossier de partage
		Path searchPath = RvConfiguration.getcurrent().get_SHAREFOLDERLOAD_PATH();
		if (searchPath != null && searchPath.toFile().exists()) {
			// Only files with the compressed object extension are considered as shares.
			FileFinder finder = new FileFinder("*." + fileExtension.getExt());
			try {
				Files.walkFileTree(searchPath, finder);
			} catch (IOException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
			for (String filename : finder.filenamelist) { //les chemins des fichiers correspondant à l'extension
				considerAndCheckSubscriptionObject(Paths.get(filename));
			}
		}
		//Tous les shares restant non-updaté correspondent à des shares qui ont été supprimés ou bougés
		//on les mets donc supprimé
		for (SubscriptionObject so: m_dataList) {
			if (so.isRefreshed()==false) {
				so.setState( ShareState.DELETED);
			}
		}
		//met a jours les flags total, new etc ds le titre
		if (getDialog()!=null){
			getDialog().updateListSelectedRecordsAndCount();
		}
	}

	//Affiche le dialog s'il n'est pas deja visible
	public void displayDialog() {
		Dialog_SubscriptionsManager dialog = getDialog();
		if (dialog != null && dialog.isVisible() == false) {
			dialog.display(m_appState.getApplicationFrame());
		}
	}


	/**
	 * Obtient la liste des subscription objects pour ce project
	 * Si bLoadedOnly=> ne ramene que ceux qui ne sont pas encore chargés
	 * Si bTransiantOnly=> ne ramene que les transients
	 * @param forThisProject
	 * @param bLoadedOnly
	 * @return
	 */
	public List<SubscriptionObject> getSubscriptionObjects(IRvProject forThisProject,boolean bLoadedOnly, boolean bTransiantOnly) {
		List<SubscriptionObject> filteredList = new ArrayList<SubscriptionObject>();
		SubscriptionObject s;
		for (Iterator<SubscriptionObject> iterator = m_dataList.iterator(); iterator.hasNext();){
			s = iterator.next();	
			if (s.isIgnored() || s.getSourceProject()!=forThisProject ||
					( bTransiantOnly== true && s.isTransiant()==false)
					|| (bLoadedOnly== true && s.isLoaded()==true ) ) {
				continue;
			}else {
				filteredList.add(s);
			}
		}
		return filteredList;
	}

	/**
	 * Process the action on the subcription object, return true if something was done
	 * @param subObj
	 * @param actionType
	 * @return
	 */
	public boolean processAction(SubscriptionObject subObj,int actionType) {
		boolean bSomethingWasDone=false;
		switch (actionType) {
		case SubscriptionsManager.ACTION_SUBSCRIBE:			
		case SubscriptionsManager.ACTION_UPDATE:
			subObj.setSelected(true);
			subObj.setIgnored(false);
			ShareState currState =subObj.getState();
			if (currState==ShareState.IGNORED) {//pas chargé
				subObj.setState(ShareState.NEW);
			}else { 
				subObj.setState(ShareState.OUTDATED); //pour forcer le reload on le mets ouatdated
			}
			processActionOnSubscriptionObject(subObj,subObj.getState());
			bSomethingWasDone=true;
			break;
		case SubscriptionsManager.ACTION_IGNORE:
			subObj.setIgnored(true);
			subObj.setState(ShareState.IGNORED);
			subObj.setSelected(false);
			processActionOnSubscriptionObject(subObj,subObj.getState());
			bSomethingWasDone=true;
			break;
		default:
			break;
		}
		return bSomethingWasDone;
	}

	/**
	 * Processes the action on the subscription object according to the state =voir le verbe associé..
	 * @param subObj : OBligatoire
	 * @param actionToPerform etat determinant l'action, remplacé par IGNORED si l'objet est ignoré
	 */
	public CompletableFuture<Boolean> processActionOnSubscriptionObject(SubscriptionObject subObj,ShareState actionToPerform) {
		//suivant l'etat choisit l'action a effectuer forcer l'ignore
		ShareState actionToConsiderFinally = subObj.isIgnored() ? ShareState.IGNORED : actionToPerform;
		boolean bTryUnload=false;
		boolean bLoad=false;
		boolean bRemove=false;

		//mets les flags à jour pour une action ultérieure
		switch (actionToConsiderFinally) {
		case NEW:
		case OUTDATED:
			bTryUnload=true;
			bLoad=true;
			break;

		case IGNORED:
			bTryUnload=true;
			break;
		case DELETED:
			//on detruit dans la liste
			bTryUnload=true;
			bRemove = true;
			break;
		default :
			break;
		}
		if (bTryUnload) {//desuscription de la branche liée au fichier
			SubscriptionsUtils.removeExistingGroupContent(subObj,subObj.getFileName(),true);
		}
		if (bRemove) { //suppression de la liste
			// This must come after the unload, which still works from the record's file name and
			// group.
			removeRecord(subObj); //IMPERATIF aprés le dessouscript...
		}
		if (bLoad) {
			// load the shared file
			subObj.readCompressedSharedFileInfos(); //récupere les metadatas du fichier compressé
			// Without a published date from the compressed file, the load is abandoned and the
			// future completes with false.
			if (subObj.getDatePublished()==null) { //fichier non kivu à etre chargé auparavant
				Rvlog.logger.warn("Le fichier " + subObj.getFileName() + " n'a pas été prévu pour être chargé en tant qu'abonnement" );
				return CompletableFuture.completedFuture(false);
			}
			// get the default father group where to place the loaded subtree
			RvGroupStructureNode fatherGroupNode = SubscriptionsUtils.getDefaultFatherGroup(subObj);
			return SubscriptionsUtils.importShareFile(fatherGroupNode,subObj, m_appState);
		}
		return CompletableFuture.completedFuture(false);
	}

}
