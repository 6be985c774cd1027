package system;

import preferences.About_Dialog;
import IO.AccessLog;
import preferences.AnnotationManagerDialog;
import subscriptions.CollaborativeSystemManager;
import preferences.Configuration_Dialog;
import IO.Dialog_Export;
import main.launch.licenceagreement.Dialog_UsageAgreement;
import util.images.IRvFileExt;
import io.project.IRvProject;
import components.spinner.IncrementSpinner;
import javax.swing.JLabel;
import util.config.RvConfiguration.MetricUnits;
import preferences.ModelManagerDialog;
import main.MySurveyAppState;
import app.project.MySurveyProject;
import main.launch.MySurveyTaskLoadApplication;
import main.launch.MySurvey_ProjectLaunchFile;
import util.config.RvConfiguration;
import app.project.RvProject;
import subscriptions.SubscriptionsManager;
import subscriptions.ValidationWorkflowManager;
import java.util.List;
import java.nio.file.Path;
import java.io.File;

public class MySurveyConfiguration
{

	// components/spinner/IncrementSpinner.java:87: private MetricUnits m_units = MySurveyConfiguration.get_currentUnits();
	public static MetricUnits get_currentUnits() { return null; }
	// main/MySurveyAppState.java:1275: String sShareAsUser = mMySurveyConfig.get_SHAREASUSER(); (+4)
	public String get_SHAREASUSER() { return null; }
	// main/MySurveyAppState.java:1276: String sUserName = mMySurveyConfig.get_USER_NAME(); (+8)
	public String get_USER_NAME() { return null; }
	// main/MySurveyAppState.java:2065: final String applicationTitle = mySurveyConfig.get_ApplicationTitle(true );
	public String get_ApplicationTitle(boolean a0) { return null; }
	// main/MySurveyAppState.java:2113: projectlaunchPath = new File(mySurveyConfig.get_LAUNCHPATH()); (+1)
	public Object get_LAUNCHPATH() { return null; }
	// main/MySurveyAppState.java:2140: if(!mySurveyConfig.get_LAUNCHPATH().equals(mySurveyConfig.get_APPLICATION_PATH())) { (+4)
	public boolean get_APPLICATION_PATH() { return false; }
	// main/MySurveyAppState.java:2174: File folder = mySurveyConfig.get_OS_USER_APPLICATION_DATAPATH().toFile(); (+4)
	public File get_OS_USER_APPLICATION_DATAPATH() { return null; }
	// main/MySurveyAppState.java:2196: String hostMachineName =  mySurveyConfig.get_HOSTCOMPUTER_NAME(); (+4)
	public String get_HOSTCOMPUTER_NAME() { return null; }
	// main/MySurveyAppState.java:2208: final boolean resetUserConfiguration = mySurveyConfig.isResetUserConfiguration(); (+2)
	public boolean isResetUserConfiguration() { return false; }
	// main/MySurveyAppState.java:2221: mySurveyConfig.set_USER_BASEPATH(userHomeDir);
	public void set_USER_BASEPATH(String a0) { }
	// main/MySurveyAppState.java:2243: if(mySurveyConfig.get_PROMPT_FORNEWPROJECTLAUNCH()){ (+1)
	public boolean get_PROMPT_FORNEWPROJECTLAUNCH() { return false; }
	// subscriptions/CollaborativeSystemManager.java:105: m_valWFManager = new ValidationWorkflowManager(this, MySurveyConfiguration.getcurrent(), (+3)
	public static Object getcurrent() { return null; }
	// app/project/MySurveyProject.java:624: final String launchFileName = MySurveyConfiguration.getMySurveyLaunchFileNameXML();
	public static String getMySurveyLaunchFileNameXML() { return null; }
	// main/launch/MySurvey_ProjectLaunchFile.java:528: if(file.getName().toLowerCase().endsWith(MySurveyConfiguration.getMySurveyLaunchFileExt().getDotExt())) (+1)
	public static boolean getMySurveyLaunchFileExt() { return false; }
	// main/launch/MySurvey_ProjectLaunchFile.java:562: String prefixStd = MySurveyConfiguration.getMySurveyLaunchPrefix();
	public static String getMySurveyLaunchPrefix() { return null; }
	// main/launch/MySurvey_ProjectLaunchFile.java:564: String filenameMulti = MySurveyConfiguration.getMySurveySiteLaunchFileNameXML();
	public static String getMySurveySiteLaunchFileNameXML() { return null; }
	// main/launch/MySurvey_ProjectLaunchFile.java:1191: String dstr = MySurveyConfiguration.shortDateFormat.format(today.getTime());
	public static Object shortDateFormat;
	// subscriptions/ValidationWorkflowManager.java:81: List<String> strings = systemConfiguration.getListOfStrings_Solved("VALIDATIONFOLDERS");
	public List<String> getListOfStrings_Solved(String a0) { return null; }
	// preferences/About_Dialog.java:110: final Path pathUser = m_MySurvey_Config.get_COMPUTED_USER_PATH(main, false); (+2)
	public Path get_COMPUTED_USER_PATH(IRvProject a0, boolean a1) { return null; }
	// preferences/About_Dialog.java:232: JLabel label_license = new JLabel(m_MySurvey_Config.getLicenseManager().getLicenseVersion().gettranslatedName()); (+3)
	public Object getLicenseManager() { return null; }
	// preferences/Configuration_Dialog.java:875: btnBrowseEXPORTDATA.setEnabled( ! m_MySurvey_Config.get_EXPORTFOLDER_PATH_isReadOnly() ) ; // ReadOnly parame by user (+2)
	public boolean get_EXPORTFOLDER_PATH_isReadOnly() { return false; }
	// preferences/Configuration_Dialog.java:1112: btn_BrowseSHAREFOLDER.setEnabled( ! m_MySurvey_Config.get_SHAREFOLDER_PATH_isReadOnly() ) ; // ReadOnly parame by user (+1)
	public boolean get_SHAREFOLDER_PATH_isReadOnly() { return false; }
	// preferences/Configuration_Dialog.java:1249: btn_BrowseSubscriptionFOLDER.setEnabled( ! m_MySurvey_Config.get_SHAREFOLDERLOAD_PATH_isReadOnly() ) ; // ReadOnly parame by user (+1)
	public boolean get_SHAREFOLDERLOAD_PATH_isReadOnly() { return false; }
	// preferences/Configuration_Dialog.java:1724: m_currentLanguage = MySurveyConfiguration.get_USERLANGUAGE(); (+2)
	public static Object get_USERLANGUAGE() { return null; }
	// preferences/Configuration_Dialog.java:1729: m_tfUSERDATA_DOCUMENTS.setText(m_MySurvey_Config.get_USER_DOCUMENTSPATH(mainproject)); (+1)
	public void get_USER_DOCUMENTSPATH(IRvProject a0) { }
	// preferences/Configuration_Dialog.java:1732: m_chckbxCopierLesDocuments.setSelected(m_MySurvey_Config.get_CopylinksIntoDOCUMENTSPATH()); (+1)
	public void get_CopylinksIntoDOCUMENTSPATH() { }
	// preferences/Configuration_Dialog.java:1734: m_tfEXPORTDATA.setText(m_MySurvey_Config.get_EXPORTFOLDER_PATH(mainproject).toString()); (+2)
	public void get_EXPORTFOLDER_PATH(IRvProject a0) { }
	// preferences/Configuration_Dialog.java:1819: m_MySurvey_Config.set_USER_DOCUMENTSPATH(m_tfUSERDATA_DOCUMENTS.getText());
	public void set_USER_DOCUMENTSPATH(String a0) { }
	// preferences/Configuration_Dialog.java:1820: m_MySurvey_Config.set_CopylinksIntoDOCUMENTSPATH(String.valueOf(m_chckbxCopierLesDocuments.isSelected()));
	public void set_CopylinksIntoDOCUMENTSPATH(String a0) { }
	// preferences/Configuration_Dialog.java:1824: m_MySurvey_Config.set_EXPORTFOLDER_PATH(m_tfEXPORTDATA.getText());
	public void set_EXPORTFOLDER_PATH(String a0) { }
	// preferences/Configuration_Dialog.java:1827: if (!m_textField_ShareFolder.getText().equalsIgnoreCase(m_MySurvey_Config.get_SHAREFOLDER_PATH().toString())) (+3)
	public boolean get_SHAREFOLDER_PATH() { return false; }
	// preferences/Configuration_Dialog.java:1835: m_MySurvey_Config.set_SHAREFOLDER_PATH(m_textField_ShareFolder.getText()); (+1)
	public void set_SHAREFOLDER_PATH(String a0) { }
	// preferences/Configuration_Dialog.java:1851: m_MySurvey_Config.set_CopylinksIntoSHAREFOLDER(String.valueOf(m_chckbxCopyLinks_inSharedFolder.isSelected()));
	public void set_CopylinksIntoSHAREFOLDER(String a0) { }
	// preferences/Configuration_Dialog.java:1854: if ( ! m_MySurvey_Config.get_SHAREASUSER_isReadOnly() ) (+1)
	public boolean get_SHAREASUSER_isReadOnly() { return false; }
	// preferences/Configuration_Dialog.java:1856: m_MySurvey_Config.set_SHAREASUSER(m_textField_ShareAs.getText());
	public void set_SHAREASUSER(String a0) { }
	// preferences/Configuration_Dialog.java:1860: if (!m_textField_SubscriptionFolder.getText().equalsIgnoreCase(m_MySurvey_Config.get_SHAREFOLDERLOAD_PATH().toString())) (+6)
	public boolean get_SHAREFOLDERLOAD_PATH() { return false; }
	// preferences/Configuration_Dialog.java:1870: m_MySurvey_Config.set_SHAREFOLDERLOAD_PATH(m_textField_SubscriptionFolder.getText());
	public void set_SHAREFOLDERLOAD_PATH(String a0) { }
	// preferences/Configuration_Dialog.java:1920: MySurveyConfiguration.set_USERLANGUAGE(m_newCurrentLanguage);
	public static void set_USERLANGUAGE(String a0) { }
	// preferences/Configuration_Dialog.java:1924: m_MySurvey_Config.set_LOOKANDFEELNAME(m_newCurrentLAF);
	public void set_LOOKANDFEELNAME(String a0) { }
	// preferences/Configuration_Dialog.java:1968: m_MySurvey_Config.writeUserConfig() ;
	public void writeUserConfig() { }
	// preferences/Configuration_Dialog.java:1969: m_MySurvey_Config.writeProjectUserConfig( mainproject); (+2)
	public void writeProjectUserConfig(IRvProject a0) { }
	// preferences/Configuration_Dialog.java:2114: m_chckbxCopyLinks_inSharedFolder.setSelected( m_MySurvey_Config.get_CopylinksIntoSHAREFOLDER());
	public Object get_CopylinksIntoSHAREFOLDER() { return null; }
	// preferences/ModelManagerDialog.java:410: Panel_SystemFolderPath.set_selectedPath(m_MySurvey_Config.get_MODELFOLDER_PATH()); (+1)
	public void get_MODELFOLDER_PATH() { }
	// preferences/AnnotationManagerDialog.java:480: m_cfgMySurvey.set_ANNOTATIONICONSIZE(iconsizestring); (+1)
	public void set_ANNOTATIONICONSIZE(String a0) { }
	// preferences/AnnotationManagerDialog.java:506: this.setPath(m_cfgMySurvey.get_ANNOTATIONFOLDER_PATH_STRING(mainProject));
	public void get_ANNOTATIONFOLDER_PATH_STRING(IRvProject a0) { }
	// preferences/AnnotationManagerDialog.java:507: String iconsizestring = this.m_cfgMySurvey.get_ANNOTATIONICONSIZE();
	public String get_ANNOTATIONICONSIZE() { return null; }
	// preferences/AnnotationManagerDialog.java:606: Path basefolder = m_cfgMySurvey.get_ANNOTATIONFOLDER_PATH(mainProject);
	public Path get_ANNOTATIONFOLDER_PATH(IRvProject a0) { return null; }
	// IO/AccessLog.java:60: MySurveyUser user = config.getUser();
	public MySurveyUser getUser() { return null; }
	// IO/AccessLog.java:64: String pathStr = config.get_APPLICATION_ACCESSLOG_PATH();
	public String get_APPLICATION_ACCESSLOG_PATH() { return null; }
	// IO/Dialog_Export.java:360: m_pathExportMacro = cfg.getMacroExportPath(proj);
	public Object getMacroExportPath(RvProject a0) { return null; }
	// IO/Dialog_Export.java:889: tempFolder = msConfig.get_HOST_TEMPFOLDER();
	public Object get_HOST_TEMPFOLDER() { return null; }
	// IO/Dialog_Export.java:1070: Path macroExportExe = getSystemConf().getMacroExportExe( proj );
	public Path getMacroExportExe(RvProject a0) { return null; }
	// main/launch/MySurveyTaskLoadApplication.java:100: String dateOfLastLicAgreementStr = m_MySurvey_Config.get_LICENSEAGREEMENT();
	public String get_LICENSEAGREEMENT() { return null; }
	// main/launch/MySurveyTaskLoadApplication.java:206: mgr.setConfigurationItem("rootDir", m_MySurvey_Config.get_COMPUTED_USER_PATH(m_project, false)); (+1)
	public Object get_COMPUTED_USER_PATH(MySurveyProject a0, boolean a1) { return null; }
	// main/launch/licenceagreement/Dialog_UsageAgreement.java:61: msConfig.set_LICENSEAGREEMENT(RvConfiguration.getLicenseDateFormat().format(licVersionDate));
	public void set_LICENSEAGREEMENT(String a0) { }
	// subscriptions/SubscriptionsManager.java:930: IRvFileExt fileExtension = MySurveyConfiguration.mySurveyObjectFilesExtension_compressed;
	public static Object mySurveyObjectFilesExtension_compressed;
}
