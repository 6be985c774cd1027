package preferences;

import IO.Dialog_Import;
import components.spinner.IncrementSpinner;
import java.util.Locale;
import main.MySurveyAppState;

public final class Translation
{

	// components/spinner/IncrementSpinner.java:331: .append(Translation.getString("IncrementSpinner.ttc.axe")).append(" %s").toString(); (+259)
	public static void getString(String a0) { }
	// main/MySurveyAppState.java:477: Translation.getString(nbNonDeletables == 1 ? "MySurveyAppState.ttc.deleteForbidden1":"MySurveyAppState.ttc.deleteForbidden2"));
	public static void getString(nbNonDelet[...]den2" a0) { }
	// preferences/Configuration_Dialog.java:1401: Translation.setLocalemsg(aLocale) ; // <- apply new language for Translation class
	public static Object setLocalemsg(Locale a0) { return null; }
	// preferences/Configuration_Dialog.java:2134: String lang = Translation.getLocale().getLanguage() ; (+1)
	public static String getLocale() { return null; }
	// IO/Dialog_Import.java:689: m_lblFiles.setText(Translation.getString((nbfiles == 1) ? "Dialog_Import.ttc.filelabel" : "Dialog_Import.ttc.fileslabel"));
	public static void getString(Object /*lambda*/ a0) { }
	// IO/Dialog_Import.java:690: m_btnImport.setText(String.format(Translation.getString((nbfiles == 1) ? "Dialog_Import.ttc.importFileButton" : "Dialog_Import.ttc.importFil
	public static void getString(Object /*lambda*/ a0) { }
}
