/*
 * Defines each switchable application feature as an enum constant. Each constant holds a display
 * name, a translation key for its description, a licence flag seeded from a default, and an
 * optional list of required plugin ids. Licence changes go through setAllowed, which stores the
 * flag and recomputes a cached availability from that flag, site mode and installed plugins.
 * isAvailable then combines the cache with a live configuration check. Many constants override
 * these hooks to depend on other constants such as TOUCH_SCREEN, OCL or POINT_CLOUD, or to push a
 * licence change onto related features; the static helpers test several features at once.
 */
package util.orga;

import app.appstate.RvAppState;
import app.project.RvProjectManager;

import java.util.stream.Stream;

import plugin.PluginManager;

import util.RvDebug;
import util.RvTranslation;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * some functions that are not allowed by the licencing (Local or Network) or by general config
 *
 */
public enum Feature
{
    /**
     * Starts unlicensed and has no override, so it follows the base rules: its licence flag, then
     * the site-mode lock list, then no plugin check because it passes no plugin ids.
     */
    DebugMode("DebugMode",  //$NON-NLS-1$
              "RvFunctionManager.ttc.debugMode", false), //$NON-NLS-1$


    /**
     * The empty setAllowed override makes the constructor default (false) permanent: neither
     * setAllowed nor setAllowedExt can change the flag, and resetAvailability only recomputes the
     * same cached value.
     */
    SafeMode("SafeMode",  //$NON-NLS-1$
             "RvFunctionManager.ttc.safeMode", false) //$NON-NLS-1$
    {
        @Override final protected void setAllowed(final boolean b)
        { // cannot be changed after init
        }
    },

    POCFeatures("POC", //$NON-NLS-1$
                "RvFunctionManager.ttc.POCFeatures", false) //$NON-NLS-1$
    {
        // A development environment takes the place of the licence here: this returns false only
        // when the feature is not normally available and the code is also not running in a
        // development environment.
        @Override
        public boolean isAvailable()
        {
            if (!super.isAvailable() && !RvDebug.isDevelopmentEnvironment())
                return false;
            return true;
        }

        // As with SafeMode, the licence flag stays at its false default because changes are
        // ignored, so only the development-environment path in isAvailable can make this feature
        // available.
        @Override final protected void setAllowed(final boolean b)
        { // cannot be changed after init
        }
    },

    OCL("OpenCL", "RvFunctionManager.ttc.openCL", true) //$NON-NLS-1$ //$NON-NLS-2$
    {
        // Needs its own normal availability and SafeMode not allowed; COLLISION and DEMOL_VIEW
        // consult this result, so OCL's state carries over to them on every call.
        @Override
        public boolean isAvailable()
        {
            if (super.isAvailable() && !SafeMode.isAllowed())
                return true;
            return false;
        }
    },

    /**
     * Allowed by default, but SMART_ONLY switches it off each time SMART_ONLY.isAllowed() finds
     * its own flag set.
     */
    BrowseFor_MySurveyXMLFile("BrowseXMLProject", "RvFunctionManager.ttc.licBrowseXML", true), //$NON-NLS-1$ //$NON-NLS-2$
    Export("Export", "RvFunctionManager.ttc.licExport", false), //$NON-NLS-1$ //$NON-NLS-2$
    Import("Import", "RvFunctionManager.ttc.licImport", false), //$NON-NLS-1$ //$NON-NLS-2$
    Sharing("Sharing", "RvFunctionManager.ttc.licSharing", false), //$NON-NLS-1$ //$NON-NLS-2$
    Subscription("Subscription", "RvFunctionManager.ttc.licSubscription", false), //$NON-NLS-1$ //$NON-NLS-2$
    Model3DLibrary("Model3DLibrary", "RvFunctionManager.ttc.licModel3D", false), //$NON-NLS-1$ //$NON-NLS-2$
    view3D("view3D", "RvFunctionManager.ttc.licView3D", false) //$NON-NLS-1$ //$NON-NLS-2$
    {
        // Hidden when touch screen mode is active. TOUCH_SCREEN.isAvailable() is evaluated on each
        // call, so a change in the touch panel configuration alters the result without a
        // resetAvailability. The same pattern recurs in several constants below.
        @Override
        public boolean isAvailable()
        {
            if (super.isAvailable() && !TOUCH_SCREEN.isAvailable())
                return true;
            return false;
        }
    },
    PROP_MAN("PROP_MAN", "RvFunctionManager.ttc.propMan", false) //$NON-NLS-1$ //$NON-NLS-2$
    {
        @Override
        public boolean isAvailable()
        {
            if (super.isAvailable() && !TOUCH_SCREEN.isAvailable())
                return true;
            return false;
        }
    },
    POINT_CLOUD("POINT_CLOUD", "RvFunctionManager.ttc.pointCloud", false) //$NON-NLS-1$ //$NON-NLS-2$
    {
        @Override
        public boolean isAvailable()
        {
            if (super.isAvailable() && !TOUCH_SCREEN.isAvailable())
                return true;
            return false;
        }
    },
    DEMOL_VIEW("Demolition View", "RvFunctionManager.ttc.Demolition", false) //$NON-NLS-1$ //$NON-NLS-2$
    {
        // Overrides the configuration hook rather than isAvailable, so site mode and OCL are
        // checked live on every isAvailable call, after the cached licence state. For example,
        // with the licence allowed but site mode on, isAvailable returns false.
        @Override
        protected boolean isEnabledConfig()
        {
            if (super.isEnabledConfig() &&
                !RvProjectManager.isSiteMode() && OCL.isAvailable())
                return true;
            return false;
        }
    },
    DEMOL_EDIT("Demolition Editor", "RvFunctionManager.ttc.DemolitionEdit", false) //$NON-NLS-1$ //$NON-NLS-2$
    {
        @Override
        public boolean isAvailable()
        {
            // Chains three conditions: its own state, DEMOL_VIEW (which itself needs OCL and no
            // site mode) and POINT_CLOUD (which needs touch screen mode off).
            if (super.isAvailable() && DEMOL_VIEW.isAvailable() && POINT_CLOUD.isAvailable())
                return true;
            return false;
        }
    },
    COLLISION("Collision", "RvFunctionManager.ttc.Collision", false) //$NON-NLS-1$ //$NON-NLS-2$
    {
        @Override
        public boolean isAvailable()
        {
            // Depends live on OCL, so anything that makes OCL unavailable hides collision as well.
            if (super.isAvailable() && OCL.isAvailable())
                return true;
            return false;
        }
    },
    EXPORT_EDF_DIPDE("ExportEDFDIPDE", "RvFunctionManager.ttc.exportEDF", false), //$NON-NLS-1$ //$NON-NLS-2$
    IMPORT_DATAL("ImportDATAL", "RvFunctionManager.ttc.importDATAL", false), //$NON-NLS-1$ //$NON-NLS-2$
    UHDMode("UHDMode", "RvFunctionManager.ttc.licUHD", false), //$NON-NLS-1$ //$NON-NLS-2$
    EPCMode("EPCMode", "RvFunctionManager.ttc.licEPC", false), //$NON-NLS-1$ //$NON-NLS-2$
    PLATINE_DETECTION("Detection Platines", "RvFunctionManager.ttc.DACModule", false) //$NON-NLS-1$ //$NON-NLS-2$
    {
        @Override
        public boolean isAvailable()
        {
            if (super.isAvailable() && !TOUCH_SCREEN.isAvailable())
                return true;
            return false;
        }
    },
    ReadUserFrontend("ReadWriteUserConfig", "RvFunctionManager.ttc.frontendReading", true), //$NON-NLS-1$ //$NON-NLS-2$
    ReadFromDatabase("ReadFromDatabase", "RvFunctionManager.ttc.databaseReading", true), //$NON-NLS-1$ //$NON-NLS-2$
    SaveInDatabase("SaveInDatabase", "RvFunctionManager.ttc.databaseSaving", true), //$NON-NLS-1$ //$NON-NLS-2$
    AllowModuleIntegration("AllowModuleIntegration", "RvFunctionManager.ttc.ModuleIntegration", true), //$NON-NLS-1$ //$NON-NLS-2$
    ObjectCreation("ObjectCreation", "RvFunctionManager.ttc.ObjectCreation", true), //$NON-NLS-1$ //$NON-NLS-2$
    VolumeObjectCreation("VolumeObjectCreation", "RvFunctionManager.ttc.VolumeObjectCreation", true), //$NON-NLS-1$ //$NON-NLS-2$
    AnnotationLibrary("AnnotationLibrary", "RvFunctionManager.ttc.AnnotationLibrary", true), //$NON-NLS-1$ //$NON-NLS-2$
    SVGIconDisplay("SVGIconDisplay", "RvFunctionManager.ttc.SVGiconDisplay", false), //$NON-NLS-1$ //$NON-NLS-2$
    SitemapEditing("SitemapEditing", //$NON-NLS-1$
                   "RvFunctionManager.ttc.SiteMapEditing", true), //$NON-NLS-1$
    GroupOrganization("GroupOrganization", //$NON-NLS-1$
                      "RvFunctionManager.ttc.GroupOrganization", true), //$NON-NLS-1$
    TieToDomain("TieToDomain", "RvFunctionManager.ttc.TieToDomain", false), //$NON-NLS-1$ //$NON-NLS-2$
    ImportPanoramicImages("ImportPanoramicImages", //$NON-NLS-1$
                          "RvFunctionManager.ttc.ImportPanoramicImages", false), //$NON-NLS-1$
    ImportPointList("ImportPointList", "RvFunctionManager.ttc.ImportPointList", false), //$NON-NLS-1$ //$NON-NLS-2$
    Sharing2All("Sharing2All", "RvFunctionManager.ttc.licSharing2All", false), //$NON-NLS-1$ //$NON-NLS-2$
    Subscribe2All("Subscribe2All", "RvFunctionManager.ttc.licSubscribe2All", false), //$NON-NLS-1$ //$NON-NLS-2$
    ImportFormat_RVM("ImportFormat_RVM", //$NON-NLS-1$
                     "RvFunctionManager.ttc.licImportFormat_RVM", false), //$NON-NLS-1$
    ExportFormat_RVM("ExportFormat_RVM", //$NON-NLS-1$
                     "RvFunctionManager.ttc.licExportFormat_RVM", false), //$NON-NLS-1$
    ExportFormat_PDMS_RF("ExportFormat_PDMS_RF", //$NON-NLS-1$
                         "RvFunctionManager.ttc.licExportFormat_PDMS", false), //$NON-NLS-1$
    ExportFormat_CSV("ExportFormat_CSV", //$NON-NLS-1$
                     "RvFunctionManager.ttc.licExportFormat_CSV", false), //$NON-NLS-1$
    ExportFormat_XML("ExportFormat_XML", //$NON-NLS-1$
                     "RvFunctionManager.ttc.licExportFormat_XML", false), //$NON-NLS-1$
    ImportFormat_OBJ("ImportFormat_OBJ", //$NON-NLS-1$
                     "RvFunctionManager.ttc.licImportFormat_OBJ", false), //$NON-NLS-1$
    ExportFormat_OBJ("ExportFormat_OBJ", //$NON-NLS-1$
                     "RvFunctionManager.ttc.licExportFormat_OBJ", false), //$NON-NLS-1$
    /**
     * The fourth argument is a plugin id, so availability also requires that plugin to be
     * installed; calcAllowedByPlugin checks this only when the cache is refreshed.
     */
    ImportFormat_STEP("ImportFormat_STEP", //$NON-NLS-1$
                      "RvFunctionManager.ttc.licImportFormat_STEP", false, //$NON-NLS-1$
                      "plugin.cadex.CadExPlugin"), //$NON-NLS-1$
    ExportFormat_STEP("ExportFormat_STEP", //$NON-NLS-1$
                      "RvFunctionManager.ttc.licExportFormat_STEP", false, //$NON-NLS-1$
                      "plugin.cadex.CadExPlugin"), //$NON-NLS-1$
    ImportFormat_FBX("ImportFormat_FBX", //$NON-NLS-1$
                     "RvFunctionManager.ttc.licImportFormat_FBX", false, "plugin.cadex.CadExPlugin"), //$NON-NLS-1$
    ExportFormat_FBX("ExportFormat_FBX", //$NON-NLS-1$
                     "RvFunctionManager.ttc.licExportFormat_FBX", false, "plugin.cadex.CadExPlugin"), //$NON-NLS-1$
    ImportFormat_DXF("ImportFormat_DXF", //$NON-NLS-1$
                     "RvFunctionManager.ttc.licImportFormat_DXF", false, "plugin.cadex.CadExPlugin"), //$NON-NLS-1$
    Viewport("Viewport", //$NON-NLS-1$
             "RvFunctionManager.ttc.Viewport", false), //$NON-NLS-1$
    ImportFormat_E57("ImportFormat_E57", //$NON-NLS-1$
                    "RvFunctionManager.ttc.licImportFormat_E57", false), //$NON-NLS-1$
    MYG_MYJ("MYG_MYJ", //$NON-NLS-1$
            "RvFunctionManager.ttc.MYG_MYJ", false), //$NON-NLS-1$
    LICENCE_AGREEMENT("LICENCE_AGREEMENT", //$NON-NLS-1$
                      "RvFunctionManager.ttc.LICENCE_AGREEMENT", true), //$NON-NLS-1$
    ImportAutoload("ImportAutoload", //$NON-NLS-1$
                   "RvFunctionManager.ttc.ImportAutoload", false) //$NON-NLS-1$
    {
        @Override
        public boolean isAvailable()
        {
            if (super.isAvailable() && !TOUCH_SCREEN.isAvailable())
                return true;
            return false;
        }
    },
    ImportBoxList("ImportBoxList", "RvFunctionManager.ttc.ImportBoxList", false), //$NON-NLS-1$ //$NON-NLS-2$
    ProjectEditing("ProjectEditing", "RvFunctionManager.ttc.ProjectEditing", false), //$NON-NLS-1$ //$NON-NLS-2$
    ProjectCreation("ProjectCreation", "RvFunctionManager.ttc.ProjectCreation", false), //$NON-NLS-1$ //$NON-NLS-2$
    ProjectCrypting("ProjectCrypting", "RvFunctionManager.ttc.ProjectCrypting", false), //$NON-NLS-1$ //$NON-NLS-2$
    ProjectUnCrypting("ProjectUnCrypting", "RvFunctionManager.ttc.ProjectUncrypting", false), //$NON-NLS-1$ //$NON-NLS-2$
    PLANNING("PlanningPOC", "RvFunctionManager.ttc.ModulePlanning", false) //$NON-NLS-1$ //$NON-NLS-2$
    {
        @Override
        public boolean isAvailable()
        {
            if (super.isAvailable() && !TOUCH_SCREEN.isAvailable())
                return true;
            return false;
        }
    },
    MY4D_EXTENDED("MY4D_EXTENDED", "RvFunctionManager.ttc.ModulePlanningExtended", false), //$NON-NLS-1$ //$NON-NLS-2$
    RFTAG("RFTAG", "RvFunctionManager.ttc.licRFTagModule", false) //$NON-NLS-1$ //$NON-NLS-2$
    {
        // Widened to public. Granting RFTAG also grants the PDMS and CSV exports, after its own
        // flag and cache are updated; revoking it leaves those two exports untouched.
        @Override public void setAllowed(final boolean v) {
            super.setAllowed(v);
            if (v)
                ExportFormat_PDMS_RF.setAllowed(v);
            if (v)
                ExportFormat_CSV.setAllowed(v);
        }

        @Override
        public boolean isAvailable()
        {
            if (super.isAvailable() && !TOUCH_SCREEN.isAvailable())
                return true;
            return false;
        }
    },
    SMART_ONLY("SMART_ONLY", "RvFunctionManager.ttc.SMART_ONLY", false) //$NON-NLS-1$ //$NON-NLS-2$
    {
        @Override
        public void setAllowedExt(final boolean b)
        {
            Feature.LICENCE_AGREEMENT.setAllowedExt(!b);
            super.setAllowedExt(b);
        }

        @Override
        public boolean isAllowed()
        {
            if (super.isAllowed())
            {
                Feature.LICENCE_AGREEMENT.setAllowedExt(false);
                Feature.ImportAutoload.setAllowedExt(false);
                Feature.BrowseFor_MySurveyXMLFile.setAllowedExt(false);
                return true;
            }
            return false;
        }
    },
    ProtectedProjectReading("ProtectedProjectReading", "RvFunctionManager.ttc.ProtectedProjectReading", false),//$NON-NLS-1$ //$NON-NLS-2$
    VIDEORECORDING("VIDEORECORDING", "RvFunctionManager.ttc.ModuleVideoRecording", false) //$NON-NLS-1$ //$NON-NLS-2$
    {
        @Override
        public boolean isAvailable()
        {
            if (super.isAvailable() && !TOUCH_SCREEN.isAvailable())
                return true;
            return false;
        }
    },
    ENHANCED_SCREENSHOT("ENHANCED_SCREENSHOT", "RvFunctionManager.ttc.enhancedScreenshot", false), //$NON-NLS-1$ //$NON-NLS-2$
    TOUCH_SCREEN("TOUCH_SCREEN", "RvFunctionManager.ttc.touchScreen", true) //$NON-NLS-1$ //$NON-NLS-2$
    {
        // Read from the current configuration on every call. Because many constants test
        // TOUCH_SCREEN.isAvailable(), this single check hides all of them when touch panel mode is
        // active.
        @Override public boolean isEnabledConfig()
        {
            if (super.isEnabledConfig() && RvConfiguration.getcurrent().touchPanelModeActivated())
                return true;
            return false;
        }
    },
    Piping("Piping", "RvFunctionManager.ttc.PipingDetection", false) //$NON-NLS-1$ //$NON-NLS-2$
    {
        @Override
        public boolean isAvailable()
        {
            // Depends on POINT_CLOUD, which in turn is hidden in touch screen mode, so piping
            // inherits that restriction; AutoDetection and CloudSegmentation below follow the same
            // rule.
            if (super.isAvailable() && POINT_CLOUD.isAvailable())
                return true;
            return false;
        }
    },
    AutoDetection("AutoDetection", "RvFunctionManager.ttc.AutoDetection", false) //$NON-NLS-1$ //$NON-NLS-2$
    {
        @Override
        public boolean isAvailable()
        {
            if (super.isAvailable() && POINT_CLOUD.isAvailable())
                return true;
            return false;
        }
    },
    CloudSegmentation("CloudSegmentation", "RvFunctionManager.ttc.CloudSegmentation", false) //$NON-NLS-1$ //$NON-NLS-2$
    {
        @Override
        public boolean isAvailable()
        {
            if (super.isAvailable() && POINT_CLOUD.isAvailable())
                return true;
            return false;
        }
    },
    ObjectConstruction("ObjectConstruction", "RvFunctionManager.ttc.ObjectConstruction", false), //$NON-NLS-1$ //$NON-NLS-2$
    attribute_rules_assemblies("attribute_rules_assemblies", "RvFunctionManager.ttc.attribute_rules_assemblies", false), //$NON-NLS-1$ //$NON-NLS-2$
    MSCREATOR("MSCREATOR", "RvFunctionManager.ttc.MsCreator", false), //$NON-NLS-1$ //$NON-NLS-2$
    MSCREATOR_SCAN("MSCREATOR_SCAN", "RvFunctionManager.ttc.MsCreatorScan", false), //$NON-NLS-1$ //$NON-NLS-2$
    CADDEVIATION("CADDEVIATION", "RvFunctionManager.ttc.CadDeviationAnalysis", false) //$NON-NLS-1$ //$NON-NLS-2$
    {
        @Override public boolean isAvailable()
        {
            if (super.isAvailable() && !TOUCH_SCREEN.isAvailable())
                return true;
            return false;
        }
    },
    ALL_FORMATS_IO("ALL_FORMATS_IO", "RvFunctionManager.ttc.licExternalFormatsIO", false, "plugin.cadex.CadExPlugin") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    {
        // The value passes on in both directions: false revokes Import and Export too, unlike
        // RFTAG and EVAL, which only grant. Its own flag and cache are updated first, and the
        // plugin id above still gates its availability.
        @Override protected void setAllowed(final boolean b)
        { // also cascades to Import, Export and the external format features
            super.setAllowed(b);
            Import.setAllowed(b);
            Export.setAllowed(b);
            RvFunctionManager.includeFeatures_ExternalFormatIO(b);
        }
    },
    EVAL("EVAL", "RvFunctionManager.ttc.EVAL", false) //$NON-NLS-1$ //$NON-NLS-2$
    {
        @Override
        public void setAllowed(final boolean v) {
            // isAvailable is read after super.setAllowed has refreshed the cache. EVAL has no
            // plugin ids, is not site-locked and uses the default configuration hook, so the
            // grants happen exactly when v is true. Revoking EVAL does not take back any of the
            // listed grants.
            super.setAllowed(v);
            if (isAvailable())
            {
                UHDMode.setAllowed(true);
                SaveInDatabase.setAllowed(true);
                Export.setAllowed(true);
                Import.setAllowed(true);
                Sharing.setAllowed(true);
                Subscription.setAllowed(true);
                ImportAutoload.setAllowed(true);
                Model3DLibrary.setAllowed(true);
                view3D.setAllowed(true);
                AllowModuleIntegration.setAllowed(true);
                SitemapEditing.setAllowed(true);
                VIDEORECORDING.setAllowed(true);
                Piping.setAllowed(true);
                ProtectedProjectReading.setAllowed(true);
            }
        }
    }
    ;

    /**
     * Returned by both toString and getName, so string conversion shows this label, for example
     * "Demolition View", not the constant identifier.
     */
    private String m_name = ""; //$NON-NLS-1$

    @Override
    public String toString()
    {
        return m_name;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Live, uncached gate that isAvailable combines with the cached state; overrides use it for
     * configuration or mode checks that must not be frozen when the licence is set.
     */
    protected boolean isEnabledConfig()
    {
        return true;
    }

    /**
     * Public entry for outside callers. It delegates to setAllowed, so any override there,
     * including the no-op ones and the cascading ones, applies as well.
     */
    @Deprecated
    public void setAllowedExt(final boolean b)
    {
        setAllowed(b);
    }

    /**
     * Licence flag, starting at the constructor's default allowance; only setAllowed changes it
     * afterwards.
     */
    private boolean m_bAllowedByLic = false;

    public boolean isAllowed()
    {
        return m_bAllowedByLic;
    }

    /*
     * only used internally according to licence
     */
    protected void setAllowed(final boolean b)
    {
        // Extra debug trace for this one constant only.
        if (this == PLATINE_DETECTION)
            Rvlog.logger.debug("Module DAC set allowed at : " + b); //$NON-NLS-1$
        // Recomputing right after storing keeps the cache in step with the flag; without it
        // isAvailable would keep reporting the previous licence state.
        m_bAllowedByLic = b;
        resetAvailability();
    }

    /**
     * Written only by resetAvailability, so changes to site mode or installed plugins go unseen
     * until that method is called again.
     */
    private boolean m_bAvailable = false;

    /*
     * cached availability (licence, site mode, plugins) && isEnabledConfig()
     */
    public boolean isAvailable()
    {
        return (m_bAvailable && isEnabledConfig());
    }

    /**
     * Public so callers can refresh the cache after site mode or plugins change; it returns the
     * new cached value. Being final, it cannot be overridden to skip the cache update.
     */
    public final boolean resetAvailability()
    {
        m_bAvailable = calcAvailability();
        return m_bAvailable;
    }

    private String m_description = ""; //$NON-NLS-1$

    private String m_errorMessage = ""; //$NON-NLS-1$

    /**
     * Null when no plugin is required; otherwise the ids from the constructor string, split on
     * semicolons.
     */
    private String[] m_pluginIds;

    Feature(final String name, final String description, final boolean defaultAllowance)
    {
        this(name, description, defaultAllowance, null);
    }

    /**
     * Runs once per constant during enum initialisation, in declaration order.
     */
    Feature(final String name, final String description, final boolean defaultAllowance, final String pluginNames)
    {
        m_name = name;
        m_description = description;
        m_bAllowedByLic = defaultAllowance;
        // For example, "a;b" gives two ids, both of which must be installed, while a null argument
        // leaves the array null.
        m_pluginIds = pluginNames == null ? null : pluginNames.split(";"); //$NON-NLS-1$
        // The error text is assembled once here: the first translated message part, then the
        // translated description in single quotes, then the second part.
        String str = RvTranslation.getString("RvFunctionManager.ttc.licerrormessage2"); //$NON-NLS-1$
        m_errorMessage = RvTranslation
                .getString("RvFunctionManager.ttc.licerrormessage1") + " '" + RvTranslation //$NON-NLS-1$ //$NON-NLS-2$
                        .getString(m_description) + "' " //$NON-NLS-1$
                + str;
        // Seeds the cache from the default allowance. This goes through the overridable isAllowed,
        // so SMART_ONLY's override also runs here.
        resetAvailability();
    }

    private boolean calcAvailability()
    {
        // Checked first, so an unlicensed feature yields false whatever the site mode or plugins.
        if (!isAllowed())
            return false;
        // In site mode PLATINE_DETECTION, PLANNING and RFTAG are locked out even when licensed,
        // while every other constant goes on to the plugin check.
        if (RvProjectManager.isSiteMode())
        {
            Feature[] lockedInSiteMode = { PLATINE_DETECTION, PLANNING, RFTAG };
            for (Feature feature : lockedInSiteMode)
            {
                if (feature == this)
                    return false;
            }
        }
        return calcAllowedByPlugin();
    }

    private boolean calcAllowedByPlugin()
    {
        // A feature with no plugin requirement passes this step.
        if (RvUtil.isNullOrEmpty(this.m_pluginIds))
            return true;

        RvAppState currentAS = RvAppState.getCurrent();
        // Falls back to PluginManager.DEFAULT when there is no current application state; if the
        // chosen manager is null, the feature is unavailable.
        PluginManager pluginGuy = currentAS != null ? currentAS.getPluginManager() : PluginManager.DEFAULT;
        if (pluginGuy == null)
            return false;
        // Each listed plugin must be installed, and the first missing one makes the result false.
        for (String pn : m_pluginIds)
        {
            if (!pluginGuy.IsPluginInstalled(pn))
                return false;
        }
        return true;
    }

    /**
     * Boxed form of isAvailable, including all live dependency checks.
     */
    public Boolean toBoolean()
    {
        return isAvailable();
    }

    public String getDescription()
    {
        // Translated on each call, unlike m_errorMessage, whose parts were translated once at
        // construction.
        return RvTranslation.getString(m_description);
    }

    public String errorMessage()
    {
        // The stored message is used as a String.format pattern, with the current licensed
        // version's string as its only argument.
        String ms0 = m_errorMessage;
        String v = RvFunctionManager.m_LicencedVersion.toString();
        return String.format(ms0, v);
    }

    /**
     * With no arguments allMatch returns true, as does noneMatch below, while anyMatch returns
     * false. Each feature's isAvailable runs, with its live dependency checks, until the stream's
     * outcome is settled.
     */
    public static boolean allAvailable(Feature... features) {
        return Stream.of(features).allMatch(Feature::isAvailable);
    }

    public static boolean noneAvailable(Feature... features) {
        return Stream.of(features).noneMatch(Feature::isAvailable);
    }

    public static boolean anyAvailable(Feature... features) {
        return Stream.of(features).anyMatch(Feature::isAvailable);
    }
}
