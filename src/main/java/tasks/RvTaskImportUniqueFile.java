/*
 * Runs one import operation as a background task, setting progress to 0 before the load and 100
 * after it. The constructor styles the optional progress bar and hands it to the importer before
 * the task starts. doInBackground calls load once and keeps the returned group, which callers read
 * through getHighestLevelGroup once the task is done. Failures are logged rather than rethrown.
 */
package tasks;

import app.deitem.RvDEItemGroup;

import io.files.RvImportOperation;

import java.awt.Color;

import util.components.RvProgressBar;
import util.logging.Rvlog;

/**
 * Tâche d'importation asynchrone d'un fichier.
 */
public class RvTaskImportUniqueFile extends RvTask {

    private RvImportOperation m_importer;
    /**
     * Stays null until load returns, and also stays null if load throws.
     */
    private RvDEItemGroup m_highestLevelGroup = null;

    // getters
    public RvDEItemGroup getHighestLevelGroup() {return m_highestLevelGroup;}
    // constructeurs
    public RvTaskImportUniqueFile(RvImportOperation importer,
            RvProgressBar progressBar) {
        super(progressBar);
        this.m_importer = importer;

        // charger les informations de la tâche
        this.m_progressBar = progressBar;
        // A null progress bar only skips the styling; the importer below still receives the value
        // as it is.
        if (this.m_progressBar != null) {
            this.m_progressBar.progressBar().
                    setForeground(Color.ORANGE);
            this.m_progressBar.progressBar().setStringPainted(true);
        }
        importer.setProgressBar(m_progressBar);
    }
    @Override
    public Integer doInBackground() {
        try {
            // l'opération commence
            int progress = 0;
            this.setProgress(progress);
            
            // lancer l'opération d'importation
            m_highestLevelGroup = m_importer.load();
        
            // l'opération se termine
            this.setProgress(100);
        }
        catch (Exception ex) {
            // The failed import is identified by the name of the importer's father group node.
            Rvlog.logger.error("Echec de chargement du fichier :"
                    + m_importer.getFatherGroupNode().name());
            Rvlog.logger.error(Rvlog.toString(ex));
        }
        // The result is always null; the loaded group is read through getHighestLevelGroup.
        return null;
    }
}
