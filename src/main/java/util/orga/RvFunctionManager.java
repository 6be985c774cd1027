package util.orga;

import java.util.HashSet;
import java.util.Set;

import util.logging.Rvlog;

public class RvFunctionManager {
	//------------------------------------------
	//				GLOBAL STATE VARIABLES
	//						
	//------------------------------------------

//	FEATURE permissions. default is no functions authorized ; 
//				functionnalities are added according to licence version
	
	private static boolean s_bHideDisabledFeatures=true;
	public static boolean isHideDisabledFeatures(){ return s_bHideDisabledFeatures;}

	/**
	 * Empty until set_LicencedDomainName is called.
	 */
	private static String m_LicencedDomainName="";
	public static String		 get_LicencedDomainName() {return m_LicencedDomainName;}
	public static void 			set_LicencedDomainName(String domainName) {m_LicencedDomainName = domainName;}
	
	/**
	 * Stays UNDEFINED until set_versiontype is called.
	 */
	static LicenceVersion 		 m_LicencedVersion = LicenceVersion.UNDEFINED;	
	public static LicenceVersion get_LicencedVersion() {return m_LicencedVersion;}
	
	private static boolean s_debugConfig = false;
	public static boolean isDebugConfig() {return s_debugConfig;}
	public static void setDebugConfig(boolean debugMode) {RvFunctionManager.s_debugConfig = debugMode;}
	
	/**
	 * method to be called to force a recheck all functions availability
	 */
	public static void recheck_features() {
			for(Feature feature:Feature.values()) feature.resetAvailability();
	}
		
	private static boolean s_planningMode = false;
	public static boolean isPlanningMode() {return s_planningMode;}
	public static void setPlanningMode(boolean s_planningMode) {RvFunctionManager.s_planningMode = s_planningMode;}
	
	private static boolean s_my4DExtended = false;
	public static boolean isMy4DExtendedMode() {return s_my4DExtended;}
	public static void setMy4DExtendedMode(boolean s_my4DExtended) {RvFunctionManager.s_my4DExtended = s_my4DExtended;}	
	
	private static boolean s_DACMode=false;
	public static boolean isDACMode(){return s_DACMode;}
	public static void setDACMode(boolean s_DACMode) {RvFunctionManager.s_DACMode = s_DACMode;}
	
	private static boolean s_DeviationMode=false;
	public static boolean isDeviationMode(){return s_DeviationMode;}
	public static void setDeviationMode(boolean s_DeviationMode) {RvFunctionManager.s_DeviationMode = s_DeviationMode;}
	
	private static boolean s_TagMode = false;
	public static boolean isTagMode() {return s_TagMode;}
	public static void setTagMode(boolean s_TagMode) {RvFunctionManager.s_TagMode = s_TagMode;}
	
	
	/**
	 * registry of configuration key/value pairs
	 */
	private RvConfigurationManager dataManager=new RvConfigurationManager();
	
	
	static final String PLUGIN_CADEX_CAD_EX_PLUGIN = "plugin.cadex.CadExPlugin";
  
	//------------------------------------------
	//				BEHAVIOR
	//						
	//------------------------------------------

	private static boolean s_pocModeStateFromProgramArguments;
	
	/**
	 * method to configure application according to the given version, including licence features.
	 * @param pVersion
	 */
	public static void set_versiontype(LicenceVersion pVersion) {
		// Reset on every call so that a DISCOVERPLUS setting does not carry over to the next
		// version. Only DISCOVERPLUS sets it to false.
		s_bHideDisabledFeatures=true;
		m_LicencedVersion = pVersion;
		// keep the POC feature state as currently set, so the version features can include it
		s_pocModeStateFromProgramArguments = Feature.POCFeatures.isAvailable();
		// begin by denying everything
		for(Feature feature : Feature.values()) feature.setAllowed(false); 	
		// allow the one that are independent of version
		Feature.Viewport.setAllowed(true);
		Feature.BrowseFor_MySurveyXMLFile.setAllowed(true);
		// then allow others according to version
		switch (m_LicencedVersion) {
			case ADMIN : 		includeFeatures_ADMIN();		break;
			case DISCOVERPLUS : includeFeatures_DISCOVERPPLUS();	
								s_bHideDisabledFeatures=false;break;
			case DESIGN : 		includeFeatures_DESIGN();		break;
			case EVAL : 		includeFeatures_EVAL();			break;
			case DECIDE : 		includeFeatures_DECIDE();		break;
			case STANDARD : 	includeFeatures_STANDARD();		break;
			case EXPERT : 		includeFeatures_EXPERT();		break;
			case EDFSTANDARD : 	includeFeatures_EDFSTANDARD();	break;
			case EDFAVANCEE	:	includeFeatures_EDFAVANCEE();	break;
			case SWITCH :		includeFeatures_SWITCH();		break;
			case DISTRIB : 		includeFeatures_DISTRIB();		break;
			case DAC : 			includeFeatures_DAC();			break;
			// UNDEFINED and any other unlisted version keep only Viewport and
			// BrowseFor_MySurveyXMLFile allowed.
			default : 			break;
		}
	}

	private static void includeFeatures_BASIC() 
	{
		Feature.BrowseFor_MySurveyXMLFile.setAllowed(true);
		Feature.ObjectCreation.setAllowed(true);
		Feature.GroupOrganization.setAllowed(true);
		Feature.ReadFromDatabase.setAllowed(true);
		Feature.EPCMode.setAllowed(true);
		Feature.VolumeObjectCreation.setAllowed(true);
		Feature.AnnotationLibrary.setAllowed(true);
		Feature.TOUCH_SCREEN.setAllowed(true);
		Feature.PROP_MAN.setAllowed(true);
	}

	
	private static void includeFeatures_DISCOVERPPLUS() 
	{
		includeFeatures_BASIC();
		Feature.UHDMode.setAllowed(true);
		Feature.ImportAutoload.setAllowed(true);
		Feature.ReadUserFrontend.setAllowed(true);
		Feature.OCL.setAllowed(true);// OCL IS TREATED AS A STANDARD FEATURE
		Feature.DEMOL_VIEW.setAllowed(true);// same
	}


	private static void includeFeatures_DESIGN() 
	{
		includeFeatures_DISCOVERPPLUS();
		Feature.ProtectedProjectReading.setAllowed(true);
		Feature.SaveInDatabase.setAllowed(true);
		Feature.view3D.setAllowed(true);
		Feature.POINT_CLOUD.setAllowed(true);
		Feature.Export.setAllowed(true);
		Feature.Import.setAllowed(true);
		Feature.Sharing.setAllowed(true);
		// Left off for DESIGN and STANDARD. DECIDE turns Sharing2All and Subscribe2All back on
		// after calling this method.
		Feature.Sharing2All.setAllowed(false);
		Feature.Subscription.setAllowed(true);	
		Feature.Subscribe2All.setAllowed(false);
		Feature.VolumeObjectCreation.setAllowed(true);
		Feature.AnnotationLibrary.setAllowed(true);
		Feature.SitemapEditing.setAllowed(true);
		Feature.VIDEORECORDING.setAllowed(true);//add Video recording when designer
		Feature.ExportFormat_CSV.setAllowed(true);  
		Feature.ENHANCED_SCREENSHOT.setAllowed(true);
	}	

	private static void includeFeatures_TOUCH() {
		includeFeatures_BASIC();
		Feature.UHDMode.setAllowed(true);
		Feature.ImportAutoload.setAllowed(true);
		Feature.TOUCH_SCREEN.setAllowed(true);
	}

	private static void includeFeatures_STANDARD() 
	{
		// STANDARD currently grants exactly the same set as DESIGN.
		includeFeatures_DESIGN();
	}


	private static void includeFeatures_DECIDE() 
	{
		includeFeatures_DESIGN();
		Feature.Model3DLibrary.setAllowed(true);
		Feature.AllowModuleIntegration.setAllowed(true);
		Feature.ImportPanoramicImages.setAllowed(true);
		Feature.ImportPointList.setAllowed(true);  
		Feature.ImportBoxList.setAllowed(true);
		Feature.Sharing2All.setAllowed(true);  
		Feature.Subscribe2All.setAllowed(true);
	}

	private static void includeFeatures_EXPERT()
	{
		includeFeatures_DECIDE();
		// True only if POCFeatures was available before set_versiontype started, as captured in
		// s_pocModeStateFromProgramArguments.
		Feature.POCFeatures.setAllowed(s_pocModeStateFromProgramArguments);
		includeFeatures_ExternalFormatIO(true);
		Feature.OCL.setAllowed(true);// OCL Now treated as STANDARD FEATURE
		Feature.COLLISION.setAllowed(true);
		Feature.Piping.setAllowed(true);
		Feature.AutoDetection.setAllowed(true);
		Feature.ObjectConstruction.setAllowed(true);
		Feature.CloudSegmentation.setAllowed(true);
	}

	private static void includeFeatures_EDFSTANDARD() 
	{
		// EDFSTANDARD inherits everything from DECIDE and then revokes part of it. The revocations
		// must stay after this call or they would be overwritten.
		includeFeatures_DECIDE();
		Feature.Model3DLibrary.setAllowed(false);
		Feature.view3D.setAllowed(false);//cannot give access to 3D view un standard
		Feature.ObjectConstruction.setAllowed(false);
		Feature.CloudSegmentation.setAllowed(false);
		Feature.SitemapEditing.setAllowed(false);
		Feature.OCL.setAllowed(true);
		Feature.DEMOL_EDIT.setAllowed(false);//cannot edit demolish elements
		Feature.AllowModuleIntegration.setAllowed(false);
		Feature.EXPORT_EDF_DIPDE.setAllowed(true);
		Feature.attribute_rules_assemblies.setAllowed(true);
	}

	private static void includeFeatures_EDFAVANCEE() 
	{
		includeFeatures_EXPERT();
		Feature.PLANNING.setAllowed(true);//EDF_AV
		Feature.MY4D_EXTENDED.setAllowed(true);//EDF_AV
		Feature.VIDEORECORDING.setAllowed(true);
		Feature.RFTAG.setAllowed(true);//EDF_AV
		Feature.IMPORT_DATAL.setAllowed(false);
		Feature.EXPORT_EDF_DIPDE.setAllowed(true);//EDF_AV
		Feature.attribute_rules_assemblies.setAllowed(true);
		Feature.MSCREATOR.setAllowed(true); 
	}
	
	private static void includeFeatures_SWITCH()
	{
		// Starts from EDFSTANDARD and then removes the database and user-frontend access.
		includeFeatures_EDFSTANDARD();
		Feature.Import.setAllowed(true); 
		Feature.Export.setAllowed(true); 
		Feature.SaveInDatabase.setAllowed(false); 
		Feature.ReadFromDatabase.setAllowed(false); 
		Feature.ReadUserFrontend.setAllowed(false);
		Feature.SafeMode.setAllowed(false);  		
	}
	
	
	private static void includeFeatures_DISTRIB()
	{
		// Starts from EXPERT, so POCFeatures still follows the state captured in set_versiontype.
		// SVGIconDisplay is explicitly turned off.
		includeFeatures_EXPERT();
		Feature.DebugMode.setAllowed(true); 
		Feature.SVGIconDisplay.setAllowed(false); 
		Feature.PLANNING.setAllowed(true);//EDF_AV
		Feature.MY4D_EXTENDED.setAllowed(true);//EDF_AV
		Feature.PLATINE_DETECTION.setAllowed(true);
		Feature.OCL.setAllowed(true);
		Feature.DEMOL_VIEW.setAllowed(true);
		Feature.DEMOL_EDIT.setAllowed(true);
		Feature.RFTAG.setAllowed(true);
		Feature.MSCREATOR.setAllowed(true); 
		Feature.MSCREATOR_SCAN.setAllowed(true); 
		Feature.EXPORT_EDF_DIPDE.setAllowed(true);
		Feature.IMPORT_DATAL.setAllowed(true);
		Feature.attribute_rules_assemblies.setAllowed(true);
		Feature.CADDEVIATION.setAllowed(true);	
	}

	private static void includeFeatures_DAC() 
	{
		includeFeatures_EXPERT();
		Feature.PLATINE_DETECTION.setAllowed(true);// plate recognition
	}

	private static void includeFeatures_ADMIN() 
	{
		includeFeatures_EXPERT();
		Feature.ProjectEditing.setAllowed(true);
		Feature.ProjectCreation.setAllowed(true);
		Feature.ProjectCrypting.setAllowed(true);
		Feature.ProjectUnCrypting.setAllowed(true);
		Feature.ProtectedProjectReading.setAllowed(true);
	}

	private static void includeFeatures_EVAL() 
	{
		// Runs after EXPERT, so Export and Sharing2All end up off. The format-specific entries
		// granted by includeFeatures_ExternalFormatIO stay as EXPERT set them.
		includeFeatures_EXPERT();
		//strong restrictions over EVAL version
		Feature.Sharing2All.setAllowed(false); 
		Feature.Export.setAllowed(false);
	}

	/**
	 * Sets the import and export format features to the same value. E57 has only an import entry.
	 */
	static void includeFeatures_ExternalFormatIO(boolean isallowed) 
	{
		Feature.ImportFormat_DXF.setAllowed(isallowed );
		
		Feature.ImportFormat_FBX.setAllowed(isallowed );
		Feature.ExportFormat_FBX.setAllowed(isallowed );
		
		Feature.ImportFormat_OBJ.setAllowed(isallowed );
		Feature.ExportFormat_OBJ.setAllowed(isallowed );
		
		Feature.ImportFormat_RVM.setAllowed(isallowed );
		Feature.ExportFormat_RVM.setAllowed(isallowed );
		Feature.ExportFormat_PDMS_RF.setAllowed(isallowed);// Export RF - version PDMS
		
		Feature.ImportFormat_STEP.setAllowed(isallowed );
		Feature.ExportFormat_STEP.setAllowed(isallowed );
		
		Feature.ImportFormat_E57.setAllowed(isallowed );// e57 is not exportable
	}	
	
	/**
	 * method to modulate availaibility of features according to LAUNCH.TXT settings. <p>
	 * <b> Warning:</b> If a non-allowed feature is activated in the LAUNCH.txt file, it is still unavailable ! 
	 */
	public static void updateFeaturesFromLaunchFileMode()
	{
		// Launch-file modes can only withdraw features, never grant them. Call this after
		// set_versiontype, because set_versiontype first denies every feature and would wipe out
		// this filtering.
		updateFeaturefromLaunchFileMode(Feature.DebugMode, RvFunctionManager.isDebugConfig());
		updateFeaturefromLaunchFileMode(Feature.PLATINE_DETECTION, RvFunctionManager.isDACMode());
		updateFeaturefromLaunchFileMode(Feature.PLANNING, RvFunctionManager.isPlanningMode());
		updateFeaturefromLaunchFileMode(Feature.MY4D_EXTENDED, RvFunctionManager.isMy4DExtendedMode());
		updateFeaturefromLaunchFileMode(Feature.RFTAG, RvFunctionManager.isTagMode());
	}

	/**
	 * method to update the state of a given feature according state issued from Launch.txt file, allowing or not the feature to be activated
	 * @param feature
	 * @param isModeEnableInLaunch
	 */
	private static void updateFeaturefromLaunchFileMode(Feature feature, boolean isModeEnableInLaunch)
	{
		// if mode is NOT ALLOWED from Launch, then DEACTIVATE the Feature
		// if  LAUNCHED but not allowed, then feature STILL unavailable
		if(!isModeEnableInLaunch) 
			{ 
			if(feature.isAllowed()) Rvlog.logger.warn("Allowed Feature "+feature.getName()+" is deactivated from LAUNCH.TXT file.");
			feature.setAllowed(false); return;}
		
		if(!feature.isAllowed()) Rvlog.logger.warn("Unavailable feature "+feature.getName());
	}
	/**
	 * method to add a key/value pair 
	 * @param key
	 * @param val
	 */
	public void addKey(String key, Object val)
	{
		dataManager.setConfigurationItem(key,val);
	}
	
	/**
	 * tries to get back object ,converted to string, using key
	 * @param key string key of new object
	 * @return Object String
	 */
	public String getString(String key)
	{
		// Returns null when the key is absent. Otherwise it returns the stored value's toString().
		if(!dataManager.containsConfigurationItem(key)) return null; 
		return (dataManager.getConfigurationItem(key)).toString();
	}
	
	/**
	 * tries to get back object using key
	 * @param key string key of new object
	 * @return Object data
	 */
	public Object getData(String key)
	{
		// Returns null when the key is absent.
		if(!dataManager.containsConfigurationItem(key)) return null; 
		return (dataManager.getConfigurationItem(key));
	}
		
	/**
	 * check is Feature Manager is empty
	 * @return boolean is empty
	 */
	public boolean isEmpty(){
		// Empty means the registry holds zero items.
		if (dataManager.nbConfigurationItems()>0) return false;
		return true;
	}
	
	/**
	 * Builds a new set on each call. With true it returns the allowed features, and with false the
	 * rest, so the two results together cover every Feature value. The split uses isAllowed, not
	 * isAvailable.
	 */
	public static Set<Feature> listFeatures(boolean listFeatureAllowed){
		
		Set<Feature> result = new HashSet<Feature>();
		for(Feature feature : Feature.values())
			if (feature.isAllowed()==listFeatureAllowed)
				result.add(feature);
		
		return result;
 
	}
	
}
