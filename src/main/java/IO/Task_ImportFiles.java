package IO;

import io.files.RvImportOperation;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import rv3D.Reflect;

import tasks.RvTask;
import tasks.RvTaskImportUniqueFile;

import util.components.RvProgressBar;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

/** Tache de chargement des fichiers.
 */
public class Task_ImportFiles extends RvTask
{
	// Classe | Variables //
    
	/** List des fichiers à importer. */
	private final List<RvImportOperation> m_importers;

	public List<RvImportOperation> getImportOperations()
	{
		return m_importers;
	}
	/** Index du fichier en cours. */
	private int currentProcessedFileIndex = 0;

	/** Import operation currently processed. */
	private RvImportOperation m_currentfileObject;

	/** Worker to load a unique file. */
	private RvTaskImportUniqueFile m_Unittask;

	/** Configuration passed to the step run after each file. */
	private RvConfigurationManager m_params;

	/** Label to display loading information. */
	private JLabel m_informationLabel;

	/// La boite de dialogue parente
	private Dialog_Import m_parentDialog = null;
///////////////////////////////////////////////////////////////////////////////

/** Constructeur.
 * @param fileObjectList : La liste des objets d'import des fichiers
 */
public Task_ImportFiles(List<RvImportOperation> fileObjectList, 
                                  Dialog_Import parentDialog,
                                  RvProgressBar progressBar, 
                                  JLabel informationLabel)
{
	super(progressBar);
	
	// A null list is replaced by an empty one, yet doInBackground reads entry 0, so at least one
	// operation is required.
	if(fileObjectList!=null)
		m_importers = fileObjectList;
	else
		m_importers = new ArrayList<RvImportOperation>();
	
	m_progressBar = progressBar;
	
	m_informationLabel = informationLabel;
	m_params = new RvConfigurationManager();
	m_parentDialog = parentDialog;
}

/**
 * Starts only the first file and returns at once; each later file is started from the completion
 * callback, so files are imported one at a time, in list order.
 */
@Override
public Integer doInBackground()
{
	currentProcessedFileIndex = 0;

	m_currentfileObject = m_importers.get(currentProcessedFileIndex);

	m_informationLabel.setText("Importing "
			+ m_currentfileObject.getFile().getName());
	m_Unittask = new RvTaskImportUniqueFile(m_currentfileObject, m_currentfileObject.getProgressBar());
	

	// The callback chains to the next file once this one is done.
	Runnable r = () -> traitementFichierTermine(m_params);
	m_Unittask.setStepToProceedWhenDone(r);
	m_Unittask.execute();

	return null;
	
}

///////////////////////////////////////////////////////////////////////////////

/** Permet d'effectuer la suite d'instruction quand le chargement du fichier est terminé. */
@Reflect
public void traitementFichierTermine(RvConfigurationManager params)
{
	// A null highest-level group counts as a failed import. Its error messages are shown over the
	// progress dialog when that is visible, and the remaining files are still imported.
	if (m_Unittask.getHighestLevelGroup() == null)
	{
		if(m_currentfileObject.getMessageMgr() != null)
		{
	     String errorLogsStr = m_currentfileObject.getMessageMgr().getMessagesAsString(RvMessageManager.KEY_ERROR);
	     if(errorLogsStr!=null && !errorLogsStr.equals(""))
	     {
	    	 if(m_parentDialog.m_dlgProgress!=null && m_parentDialog.m_dlgProgress.isVisible())
	    	 {
	    		JOptionPane.showMessageDialog(m_parentDialog.m_dlgProgress, errorLogsStr);
	    	 }
	    	 else
	    	 {
		    	JOptionPane.showMessageDialog(m_parentDialog, errorLogsStr);
	    	 }
	     
	     }
		}
	}

	//////////////////////////////////////
	// Passe au fichier suivant
	m_currentfileObject.setProgress(100);
	// A null entry ends the chain: no later file is started.
	currentProcessedFileIndex++;
	if (currentProcessedFileIndex < m_importers.size())
	{
		m_currentfileObject = m_importers.get(currentProcessedFileIndex);
		if (m_currentfileObject != null)
		{
			m_informationLabel.setText("Importing "
					+ m_currentfileObject.getFile().getName());
			m_Unittask = new RvTaskImportUniqueFile(m_currentfileObject,
					m_currentfileObject.getProgressBar());
			
			Runnable r = () -> traitementFichierTermine(m_params);
			m_Unittask.setStepToProceedWhenDone(r);
			m_Unittask.execute();
		}
		else
		{
			Rvlog.logger.error("Import File object is null !");
		}
	}
	else
	{// Traitement une fois que tous les fichiers ont été chargé
		Rvlog.logger.info("Import Task of "+m_importers.size()+" files done.");

		// Reached only after the last file, so the dialog is told once.
		m_parentDialog.filesImportTaskIsFinished(null);
	}
}
	
}
