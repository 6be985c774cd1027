/*
 * Presents a station locator as a displayable item: in 3D frames an icon (a textured square turned
 * toward the viewer, or a sphere under a graphics setting), in the top view a filled and outlined
 * polygon or circle plus a drawn name label, and on demand a popup that can open the station's
 * view or its map. Top-view symbol styles come from a shapes configuration file parsed into
 * static, shared maps: initSelectors registers selectors, checkFormats reparses the file when its
 * modification time changes, and getFormat joins the format texts of all matching selectors and
 * parses them into a FormatDefinition. Because those maps are static, a reparse changes the style
 * of every item. Per item, the state is the locator, which setLocator must supply before drawing,
 * and a visibility cache handed to RvPovItemHelper. Many of the base item's editing, mesh and
 * export hooks return empty or negative results.
 */
package object.misc;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import io.obj.RvWriterOBJ;
import io.project.IRvProject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.TexCoord2f;

import pov.RvLocator;
import pov.RvPov;
import pov.StationType;

import properties.IRvPropertyProvider;

import resource.ImageDescriptor;
import resource.ImageResource;
import resource.ResourceManager;
import resource.StreamResource;

import rv3D.NotNull;

import settings.RvGraphicalSettings;

import tuples.Col3f;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvEditMode;

import util.RvTranslation;
import util.appearance.RvManagedAppearance;
import util.components.BubbleEntry;
import util.components.RvIconHelper;
import util.components.RvPopupContent;
import util.config.RvConfiguration;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplayManagerTopView2D;
import util.graphics.RvParamDraw2D;
import util.graphics.RvStringMetrics;
import util.graphics.RvUtilJava2D;
import util.graphics.RvUtilModel3D;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;

/**
 * An object that displays a position and an orientation in the space.
 */
public class RvPovItem extends RvDEItem
{

    /**
     * Keys shared by s_selectors and s_formats; the file parser stores every key it reads in
     * lowercase, so a configuration line can only override or style one of these built-ins if
     * these constants stay lowercase.
     */
    private static final String KEY_HOVERED = "hovered";
    private static final String KEY_USERDATA = "userdata";
    private static final String KEY_SELECTED_TREE = "selectedtree";
    private static final String KEY_SELECTED = "selected";
    private static final String KEY_NON_VISIBLE = "non-visible";
    private static final String KEY_DEFAULT = "default";
    /**
     * Shapes file name; checkFormats looks for it in the main project's data folder first and
     * falls back to the application data path.
     */
    private static final String STATION_SHAPES_CONF = "station-shapes.conf";

    /**
     * Per-shape-manager cache: the textured quad geometry and its Shape3D are built on the first
     * 3D build and reused afterwards, while m_transformGroup is replaced on every rebuild so
     * updateAppearance rescales the group currently in the scene.
     */
    private static class RvSpecificShapeData
    {

        Shape3D m_shape;
        QuadArray m_square;
        TransformGroup m_transformGroup;
    }
    /**
     * if the distance between canvas coordinates and locator coordinates is under this threshold, don't draw the shape
     */
    private static final double DISTANCE_THRESHOLD_FOR_DISPLAY = 0.5f;

    /**
     * Applied in updateAppearance when the item is hovered or selected, so the 0.1 base scale
     * becomes 0.15.
     */
    private static final float HOVERED_RATIO = 1.5f;

    /**
     * Visibility per locator, keyed by the locator's standard version when it has one; it is
     * handed to RvPovItemHelper and read without recomputation by checkVisibility_noComputation,
     * where a missing key counts as not visible.
     */
    private final HashMap<RvLocator, Boolean> m_visibleCache = new HashMap<>();
    /**
     * Identifier returned by classId().
     */
    public static final int classId = 1001;
    private static final String geometryTemplate = "PLAIN_SQUARE_TEXTURED";

    /**
     * Registers the icon under key and a copy composited with the LOCKED overlay under key plus "
     * LOCKED", so both variants are available from the app state after one call.
     */
    public static void setEyeIconTexture(String key, Path file, RvAppState appState)
    {
        ImageResource res = ResourceManager.DEFAULT.getImage(StreamResource.Source.APP_PACKAGE, file);
        appState.setTextureResource(key, res);
        // locked resource
        ImageResource lockedImage = createLockedImage(res);
        appState.setTextureResource(key + " LOCKED", lockedImage);
    }

    /**
     * Loads the image synchronously; if it cannot be loaded right now a transparent image is
     * returned instead of null, so callers can register the result without a check.
     */
    public static ImageResource createLockedImage(ImageResource res)
    {
        BufferedImage image = res.tryToLoadNow();
        if (image != null)
        {
            BufferedImage compositeImage = RvIconHelper.createCompositeImage("LOCKED", image);
            ImageDescriptor desc = ImageDescriptor.create(compositeImage);
            return ResourceManager.DEFAULT.getImage(desc);
        }
        else
        {
            return ImageResource.getTransparent();
        }

    }

    // properties
    private boolean m_bDrawSelectConicStructure = true;
    private boolean m_bDrawSelectText = true;
    private boolean m_bDrawSelectPosition = true;
    private boolean m_drawSelectTextFrame = true;
    private boolean m_bOffsetText = false;

    public void setDrawSelectConicStructure(boolean val)
    {
        this.m_bDrawSelectConicStructure = val;
    }

    public boolean drawSelectConicStructure()
    {
        return this.m_bDrawSelectConicStructure;
    }

    public void setDrawSelectPosition(boolean val)
    {
        this.m_bDrawSelectPosition = val;
    }

    public boolean drawSelectPosition()
    {
        return this.m_bDrawSelectPosition;
    }

    public void setDrawSelectText(boolean val)
    {
        this.m_bDrawSelectText = val;
    }

    public boolean drawSelectText()
    {
        return this.m_bDrawSelectText;
    }

    public void setDrawSelectTextFrame(boolean val)
    {
        this.m_drawSelectTextFrame = val;
    }

    public boolean drawSelectTextFrame()
    {
        return this.m_drawSelectTextFrame;
    }

    public void setOffsetText(boolean val)
    {
        this.m_bOffsetText = val;
    }

    public boolean offsetText()
    {
        return this.m_bOffsetText;
    }

    /// data
    private RvLocator m_locator = null;

    /**
     * Null until setLocator runs; the no-argument constructor leaves it unset, and many methods
     * here dereference it without a check, so setLocator must be called before the item is drawn
     * or measured.
     */
    public RvLocator locator()
    {
        return this.m_locator;
    }

    @Override
    public boolean isDisplayableInUHD()
    {
        return true;
    }

    /**
     * Leaves app state, project and locator unset; setProject and setLocator must follow before
     * the item is drawn, compared or queried for geometry, since those paths dereference
     * locator().
     */
    public RvPovItem()
    {
        setDrawnOnTopView(true, false);
        setDisplayOverlayComments(false, false, false);
        setDisplayOverlayName(false, false, false);
        setShowMode_DUM(RvAppState.ItemShowMode.LOCAL_INVERSE);

        this.m_bIsPickableByJava = true;
    }

    public RvPovItem(RvAppState appState, RvProject project, RvLocator locator)
    {
        super(appState, project);

        setDrawnOnTopView(true, true);
        setDisplayOverlayComments(false, false, false);
        setDisplayOverlayName(false, false, false);

        // Without an app state the display threshold keeps its inherited value. The configuration
        // item must hold a Double, otherwise the cast throws ClassCastException.
        if (appState() != null)
        {
            this.m_displayDistanceThreshold = (float) ((Double) appState().configurationManager().
                    getConfigurationItem("STATION DISPLAY DISTANCE THRESHOLD")).doubleValue();
        }

        setShowMode_DUM(RvAppState.ItemShowMode.LOCAL_INVERSE);

        this.m_bIsPickableByJava = true;

        // Runs after the flags so the locator's centre becomes the item centre; the locator must
        // be non-null because setLocator dereferences it.
        setLocator(locator);
    }

    /**
     * Only RvPovItem providers get the station popup; any other provider falls back to the base
     * popup. The content is built from the provider's locator, which need not be this item's.
     */
    @Override
    public RvPopupContent createPopupContent(IRvPropertyProvider prov)
    {
        if (!(prov instanceof RvPovItem))
        {
            return super.createPopupContent(prov);
        }

        RvPopupContent popupContent = new RvPopupContent(prov);
        RvPovItem item = (RvPovItem) prov;
        locatorPopupContent(item.locator(), popupContent);
        return popupContent;
    }

    /**
     * Copies the locator centre into the item centre through setCenter_raw and remembers its name
     * as the source locator name; passing null throws NullPointerException.
     */
    public final void setLocator(RvLocator locator)
    {
        this.m_locator = locator;
        Points.Point3d pt = locator().getCenter();
        setCenter_raw(pt.x, pt.y, pt.z, false);
        this.m_srcLocatorName = locator().name();
    }

    /**
     * Fills the popup with an HTML header (path, name, height) and clickable entries. Returns
     * false without adding anything when the locator has no site structure node; otherwise true,
     * even when only the access notice was added.
     */
    protected boolean locatorPopupContent(RvLocator locator, RvPopupContent popupContent)
    {
        String locatorName = locator.name();

        String bigFontString = "style='font-size:14px; font-family:Arial, Helvetica, sans-serif; font-weight:800'";
        RvSiteNodeContainer orthoPanel = appState().siteNodeContainer();
        // Null when no site node container exists; the map entry below is then never offered.
        RvSiteStructureNode nodeSelectedInOrtho = orthoPanel != null ? orthoPanel.siteStructureNode() : null;

        RvSiteStructurePov ss = locator.siteStructurePov();
        if (ss == null)
        {
            return false;
        }

        // build text
        IRvProject relatedProject = RvProjectManager.getRelatedProject(locator);
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        RvSiteStructureNode parent = ss.getParent();
        String prefix;
        // In site mode the title path starts with the related project's name, so project P and
        // parent node N give "P > N"; otherwise only the parent node name is used. The station
        // name follows on its own line in the larger font.
        if (RvProjectManager.isSiteMode())
        {
            prefix = String.format("%s > %s", RvProjectManager.getRelatedProject(locator).getName(), parent.name());
        }
        else
        {
            prefix = parent.name();
        }
        String titleString = String.format("<b>%s > <br /><font %s>%s</font></b>",
                                           prefix,
                                           bigFontString,
                                           locatorName);

        // The height is converted from project data coordinates into the coordinate system
        // currently selected by the user and shown with two decimals, so 3.14159 is displayed as
        // "z = 3.14 m.".
        IRvCoordinateSystem currentCoordSys = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
        Points.Point3d realCoords = IRvProject.fromProjectDataToDestReal(locator.getCenter(), getRelatedProject(), currentCoordSys);
        String sPosZ = "<font style='font-size:9px; font-family:Arial, Helvetica, sans-serif; font-weight:400'>"
                + "z = " + String.format("%.2f", realCoords.z) + " m. </font>";

        // Header block lines, joined below with the configuration's line delimiter into one popup
        // entry.
        String[] contentsGeneric = new String[]
        {
            "<HTML>", "<HEAD>", "<TITLE>", "STATION " + locatorName, "</TITLE>", "</HEAD>",
            "<BODY>", titleString, "<br/>", sPosZ,
            "</BODY>", "</HTML>"
        };
        String cr = RvConfiguration.DELIM_LINE;
        popupContent.addContent(String.join(cr, contentsGeneric));

        // Actions are only offered for valid projects without restricted access; otherwise a
        // translated forbidden notice takes their place.
        if (relatedProject.isValid() && !relatedProject.isRestrictedAccess())
        {
            // POI locators get only the header, no actions.
            if (!locator.isPOI())
            {
                Runnable action = this::openLocator;
                String actionString = RvTranslation.getString("RvPovItem.showView");

                // restricted mode
                if (!relatedProject.isLoaded())
                {
                    actionString = RvTranslation.getString("RvPovItem.showAndLoad");
                    action = () ->
                    {
                        projectManager.reloadProject(relatedProject, null, 0, true);
                        openLocator();
                    };
                }

                String[] contentsSpecific = new String[]
                {
                    "<HTML>", "<BODY>", "<em>" + actionString + "</em>", "</HTML>"
                };
                popupContent.addContent(new BubbleEntry(String.join(cr, contentsSpecific), action, false));

                IRvProject relatedMapProject = RvProjectManager.getRelatedProject(parent);

                // The map entry is only added when an ortho panel exists and it currently displays
                // a node other than the station's parent.
                if (nodeSelectedInOrtho != parent && orthoPanel != null)
                {
                    action = () -> orthoPanel.displayLevelAndCenterView(relatedMapProject, parent, null);
                    actionString = RvTranslation.getString("RvPovItem.showMap");
                    String[] contents = new String[]
                    {
                        "<HTML>", "<BODY>", "<em>" + actionString + "</em>", "</HTML>"
                    };
                    popupContent.addContent(new BubbleEntry(String.join(cr, contents), action, false));
                }
            }
        }
        else
        {
            String[] contentsSpecific = new String[]
            {
                "<HTML>", "<BODY>", "<em>" + RvTranslation.getString("RvPovItem.forbidden") + "</em>",
                "</HTML>"
            };
            popupContent.addContent(String.join(cr, contentsSpecific));
        }

        return true;
    }

    /**
     * Two items are equal when their locators are equivalent or partners, so items built on
     * distinct locators can compare equal; any other object is compared by the base class.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof RvPovItem)
        {
            RvPovItem povItem = (RvPovItem) o;
            return locator().equivalentOrPartner(povItem.locator());
        }
        else
        {
            return super.equals(o);
        }
    }

    /**
     * Asks the app state to switch a point-of-view panel to this item's locator, passing smooth
     * mode, user choice and the locator as configuration items; does nothing without an app state.
     */
    void openLocator()
    {
        RvConfigurationManager mgr = new RvConfigurationManager();
        boolean bSmoothMode = true;
        // Smooth transition follows the global application setting.
        if (!RvAppState.SETTING_WITH_SMOOTH_TRANSITION)
        {
            bSmoothMode = false;
        }

        mgr.setConfigurationItem("SMOOTH MODE", bSmoothMode);
        mgr.setConfigurationItem("LET USER CHOOSE", true);
        mgr.setConfigurationItem("LOCATOR", this.locator());

        RvAppState appState = appState();

        if (appState != null)
        {
            appState.processChangeInApplication(RvAppState.OperationType.SET_POV_PANEL, mgr);
        }
    }

    /**
     * Calls the base class first, then reapplies the top-view, show-mode and point-like flags so
     * these values are the ones left in place after the project is set.
     */
    @Override
    public void setProject(RvAppState appState, RvProject project)
    {
        super.setProject(appState, project);
        setDrawnOnTopView(true, false);
        setShowMode_DUM(RvAppState.ItemShowMode.LOCAL_INVERSE);
        setPointLike(true);
    }

    @Override
    public boolean allowsVertexInsertionOrDeletion()
    {
        return false;
    }

    @Override
    public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered()
    {
        return false;
    }

    /**
     * Rescales the already built 3D icon instead of rebuilding it. Returns true when there is no
     * manager or canvas, false for point-of-view and top-view frames or when the canvas shows no
     * station, and true after resizing.
     */
    @Override
    public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG)
    {
        boolean bFonctionExists = true;
        if (mgrShapeBG == null)
        {
            return bFonctionExists;
        }

        RvCanvas3D canvas = mgrShapeBG.canvas;
        if (canvas == null)
        {
            return bFonctionExists;
        }

        RvPov pov = canvas.getPointOfView();
        RvLocator locator = pov != null ? pov.usedLocator() : null;
        TransformGroup defaultTG = null;
        // The group comes from RvSpecificShapeData set by addGeometryToShapeManager or, for
        // managers carrying an RvConfigurationManager, from its "DEFAULT TG" item; any other data
        // type makes the cast throw ClassCastException.
        if (mgrShapeBG.getAdditionalData() instanceof RvSpecificShapeData)
        {
            RvSpecificShapeData additionnalData = (RvSpecificShapeData) mgrShapeBG.getAdditionalData();
            defaultTG = additionnalData.m_transformGroup;
        }
        else
        {
            RvConfigurationManager additionnalData = (RvConfigurationManager) mgrShapeBG.getAdditionalData();
            defaultTG = additionnalData != null ? (TransformGroup) additionnalData.getConfigurationItem("DEFAULT TG") : null;
        }

        RvAppState.FrameType frameType = canvas.panel().frameType();
        switch (frameType)
        {
            case POV:
                return false;

            case TOP_VIEW:
                return false;

            default:
                break;
        }

        if (locator == null)
        {
            return false;
        }

        // Transform3D.setScale keeps the rotation and translation, so only the icon size changes:
        // 0.1, or 0.15 when hovered or selected.
        if (defaultTG != null)
        {
            Transform3D t = new Transform3D();
            defaultTG.getTransform(t);

            float radius = 0.1f;

            if (isHovered() || isSelected())
            {
                radius *= HOVERED_RATIO;
            }

            t.setScale(radius);
            defaultTG.setTransform(t);
        }

        return bFonctionExists;
    }

    /**
     * Builds the item's scene graph: a writable group at the station position, then either the
     * top-view symbol or, in other frames, a sphere or a viewer-facing textured quad. The group is
     * recorded in the manager's RvSpecificShapeData so updateAppearance can rescale it later.
     */
    @Override
    public void addGeometryToShapeManager(RvDEItemShapeManager mgrShapeBG)
    {
        synchronizeParametersWithAppState(false);

        RvCanvas3D canvas = mgrShapeBG.canvas;
        RvDEItem.RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;

        Transform3D t3d = new Transform3D();
        // Without a locator the group sits at the origin. ALLOW_TRANSFORM_WRITE is set because the
        // orientation step and updateAppearance rewrite this transform after the group is built.
        Points.Point3d c = locator() != null ? locator().position() : new Points.Point3d();
        t3d.setTranslation(new Vectors.Vector3d(c));
        TransformGroup defaultTG = new TransformGroup(t3d);
        defaultTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        bg.addChild(defaultTG);

        // Shape data is attached only once per manager, so the cached quad and shape survive later
        // rebuilds of the same manager.
        if (!(mgrShapeBG.getAdditionalData() instanceof RvSpecificShapeData))
        {
            RvSpecificShapeData additionalData = new RvSpecificShapeData();
            mgrShapeBG.setAdditionalData(new RvSpecificShapeData());
            defaultTG.setUserData(additionalData);
        }

        RvSpecificShapeData shapeData = (RvSpecificShapeData) mgrShapeBG.getAdditionalData();
        shapeData.m_transformGroup = defaultTG;

        // The top view draws flat symbols; every other frame type gets the oriented icon.
        RvAppState.FrameType frameType = canvas.panel().frameType();
        switch (frameType)
        {
            case TOP_VIEW:
                addGeometryToShapeManagerKeyPlan(canvas, defaultTG);
                break;

            default:
                RvCartesianSystem orientedCartesian = getOrientedCartesianSystemOrNullIfTooClose(getRelatedProject(), m_locator,
                                                                                                  canvas);
                // When the eye is within DISTANCE_THRESHOLD_FOR_DISPLAY, or no axes can be built,
                // the empty group stays in the branch and nothing is drawn.
                if (orientedCartesian == null)
                {
                    return;
                }

                // Under this setting a sphere of radius 0.2 replaces the textured icon; it gets
                // its own group translated to the frame origin and is added straight to the branch
                // group, so updateAppearance scaling of the default group does not reach it.
                if (RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_ICON_POV)
                {
                    TransformGroup tg = new TransformGroup();
                    Transform3D fullMtx = new Transform3D();
                    fullMtx.setTranslation(new Vectors.Vector3f(orientedCartesian.origin()));
                    tg.setTransform(fullMtx);

                    tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
                    tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
                    tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
                    tg.setCapability(TransformGroup.ALLOW_PICKABLE_WRITE);
                    tg.setUserData("PRIMARY;GEOMETRY;WITHOUT APPEARANCES");

                    Appearance app1 = new Appearance();
                    Sphere sphere = new Sphere(0.2f, Sphere.GENERATE_NORMALS, 24, app1);
                    sphere.setCapability(15);
                    tg.addChild(sphere);
                    bg.addChild(tg);
                }
                else
                {
                    Shape3D shp = shapeData.m_shape;
                    QuadArray square = shapeData.m_square;

                    // The quad and its appearance are built once per shape manager and reused. Only
                    // orientation and texture are updated on later calls.
                    if (shp == null || square == null)
                    {
                        // quad
                        square = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
                        square.setCapability(QuadArray.ALLOW_COORDINATE_WRITE);

                        // Half side of the quad from configuration, 0.5 by default, which gives a
                        // 1 by 1 square in the XY plane centred on the group origin.
                        float defaultSize = appState().configurationManager().getFloat("STATION ITEM DEFAULT SIZE", 0.5f);

                        square.setCoordinate(0, new Points.Point3f(-defaultSize, -defaultSize, 0.0f));
                        square.setCoordinate(1, new Points.Point3f(defaultSize, -defaultSize, 0.0f));
                        square.setCoordinate(2, new Points.Point3f(defaultSize, defaultSize, 0.0f));
                        square.setCoordinate(3, new Points.Point3f(-defaultSize, defaultSize, 0.0f));

                        // Texture coordinates map the whole image once, corner for corner,
                        // counter-clockwise from the bottom-left vertex.
                        square.setTextureCoordinate(0, 0, new TexCoord2f(0.0f, 0.0f));
                        square.setTextureCoordinate(0, 1, new TexCoord2f(1.0f, 0.0f));
                        square.setTextureCoordinate(0, 2, new TexCoord2f(1.0f, 1.0f));
                        square.setTextureCoordinate(0, 3, new TexCoord2f(0.0f, 1.0f));

                        shp = new Shape3D(square, RvManagedAppearance.spawnFor("PovItem", canvas));
                        shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

                        defaultTG.addChild(shp);
                        shapeData.m_shape = shp;
                        shapeData.m_square = square;
                    }
                    else
                    {
                        // On rebuild a new Shape3D shares the cached geometry and appearance, so a
                        // texture set on that appearance shows on every copy.
                        shp = new Shape3D(square, shp.getAppearance());
                        shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
                        defaultTG.addChild(shp);
                    }

                    // The oriented system replaces the group's translation-only transform; its
                    // origin is the station position, so the icon stays in place while turning
                    // toward the viewer.
                    updateOrientation(orientedCartesian, defaultTG);

                    RvLocator canvasLocator = canvas.getPointOfView() != null ? canvas.getPointOfView().usedLocator() : null;

                    // The appearance is chosen from the canvas's station, this station, the
                    // highlight state and the visibility cache; its texture is then applied to the
                    // shared shader appearance for this frame type.
                    RvPovItemHelper.PovItemAppearance app1 = RvPovItemHelper.getAppearanceForLocator(canvasLocator, locator(),
                                                                                                     isSelected() || isHovered(),
                                                                                                     m_visibleCache);
                    app1.getTextureFor(locator(), (ShaderAppearance) shp.getAppearance(), frameType);
                }
                break;
        }
    }

    /**
     * Adds the top-view symbol: a fill shape and a larger outline shape one unit lower on y,
     * styled by the station-shapes format. Returns false, adding nothing, when there is no display
     * manager or neither station position nor station text is displayed.
     */
    private boolean addGeometryToShapeManagerKeyPlan(RvCanvas3D canvas, TransformGroup defaultTG)
    {
        RvPanelOrtho panelOrtho = (RvPanelOrtho) canvas.panel();
        RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();

        if (displayMgr == null)
        {
            return false;
        }
        if (!displayMgr.displayLocatorPosition() && !displayMgr.displayLocatorText())
        {
            return false;
        }

        // The display size is halved into a radius, and the outline display size is a fraction of
        // that radius, so the ratio equals the outline display size itself: size 2 and outline 0.2
        // give radius 1, outline 0.2 and ratio 0.2.
        float radius = 0.5f * displayMgr.getLocatorPositionDisplaySize();

        float outlineSize = displayMgr.getLocatorPositionOutlineDisplaySize() * radius;

        float ratioOutlineOverRadius = outlineSize / radius;

        float globalSize, offsetZ;

        // Recovers the group's current translation by transforming the origin, then shifts it by
        // 110 units along y before writing it back.
        Transform3D t3d = new Transform3D();
        defaultTG.getTransform(t3d);
        Points.Point3d c = new Points.Point3d();
        t3d.transform(c);
        t3d.setTranslation(new Vectors.Vector3d(c.x, c.y + 110.0, c.z));
        defaultTG.setTransform(t3d);

        // highlight selected view
        Color selectedViewColor = canvas.panel().customColor();
        Color visibleViewColor = canvas.panel().customColor();

        // Scans every point-of-view panel: one showing this station or an equivalent or partner
        // supplies the selected colour, one whose station this item's cache marks as visible
        // supplies the visible colour; later panels override earlier ones, and both start as this
        // panel's own colour.
        for (RvPanel panel : appState().panels())
        {
            RvLocator loc = null;

            if (panel.frameType() == RvAppState.FrameType.POV)
            {
                RvPanelPointOfView povview = (RvPanelPointOfView) panel;
                loc = povview != null ? povview.locator() : null;

                if (locator().equivalentOrPartner(loc))
                {
                    selectedViewColor = panel.customColor();
                }
                else if (checkVisibility_noComputation(loc))
                {
                    visibleViewColor = panel.customColor();
                }
            }
        }

        // The selected colour can fill the "color:view" placeholder of the selected format; when a
        // definition reference cannot be resolved the result is null and an empty
        // FormatDefinition, meaning all defaults, is used.
        FormatDefinition format = getFormat(locator(), selectedViewColor, visibleViewColor);

        if (format == null)
        {
            format = new FormatDefinition();
        }
        globalSize = radius * format.getScale();
        offsetZ = 0.0f;

        // rotating form
        Vectors.Vector3d v = canvas.referenceVector(this.getRelatedProject());

        // The angle between the canvas reference vector and -y is negated and passed to
        // createUnitShape3D, where it is added to the format's rotation for every vertex.
        double rot = RvMatrixTransformation.getRotationAngle(v, new Vectors.Vector3d(0.0, -1.0, 0.0));

        float mapRotation = -(float) rot;

        // draw inside
        Shape3D shp = createUnitShape3D(m_locator, format, globalSize, offsetZ, "FILL", displayMgr.displayLocatorPosition(), mapRotation);
        // When station positions are hidden, both shapes are still added but made fully
        // transparent.
        defaultTG.addChild(shp);

        // +outline
        globalSize = globalSize * (1.0f + ratioOutlineOverRadius) * format.getLineScale();

        // The outline was enlarged by the outline ratio and the format's line scale and now sits
        // one unit lower on y than the fill; with fill size 1.5, ratio 0.2 and line scale 1 it
        // gets size 1.5 × 1.2 = 1.8.
        offsetZ = -1.0f;

        shp = createUnitShape3D(m_locator, format, globalSize, offsetZ, "OUTLINE",
                                       displayMgr.displayLocatorPosition(), mapRotation);
        defaultTG.addChild(shp);

        return true;
    }

    /**
     * Applies the system's matrix to the group only when Transform3D classifies it as affine;
     * otherwise the group keeps its previous transform and a debug message is logged.
     */
    private static void updateOrientation(RvCartesianSystem orientedCartesian, TransformGroup group)
    {
        Matrices.Mat4f matrix = orientedCartesian.getTransformationMatrix();
        Transform3D transfo = new Transform3D();
        transfo.set(matrix);
        if (isAffineTransform(transfo))
        {
            group.setTransform(transfo);
        }
        else
        {
            Rvlog.logger.debug(RvUtil.sprintf("item %s has a non-affine transform !"));
        }
    }

    /**
     * Tests the AFFINE bits of the type flags Transform3D computes for the matrix.
     */
    private static boolean isAffineTransform(Transform3D transfo)
    {
        if ((transfo.getType() & Transform3D.AFFINE) == Transform3D.AFFINE)
        {
            return true;
        }
        return false;
    }

    /**
     * Builds a frame at the station from the viewing direction and the viewer's Y axis, for the
     * quad to lie in. Returns null for a null locator or canvas, when the eye is within
     * DISTANCE_THRESHOLD_FOR_DISPLAY, or when produitVectoriel throws.
     */
    private static RvCartesianSystem getOrientedCartesianSystemOrNullIfTooClose(IRvProject project, RvLocator locator, RvCanvas3D canvas)
    {
        if (locator == null || canvas == null)
        {
            return null;
        }

        Points.Point3d C = locator.position();
        RvPov attachedPov = canvas.getPointOfView();
        RvLocator canvasLocator = attachedPov != null ? attachedPov.usedLocator() : null;

        Points.Point3d eye;
        // The eye is the canvas station's position, or the camera when the canvas shows no
        // station; both pass through the common system so a station of another project is
        // expressed in this project's data coordinates.
        Points.Point3d eyeInCommonSys = canvasLocator != null ? IRvProject.data2Common(canvasLocator.position(), canvasLocator.
                getRelatedProject())
                : canvas.getCameraCoordinates(null);
        eye = IRvProject.common2Data(eyeInCommonSys, project);
        double dist = RvUtilGeom.distance(eye, C);

        if (dist < DISTANCE_THRESHOLD_FOR_DISPLAY)
        {
            return null;
        }

        // The reference axis is the viewing station's Y axis converted the same way, or
        // RvUtilGeom.axisY() when the canvas shows no station.
        Vectors.Vector3d vInCommonSys = canvasLocator != null ? IRvProject.data2Common(canvasLocator.axisY(), canvasLocator.
                getRelatedProject())
                : RvUtilGeom.axisY();
        Vectors.Vector3d v = IRvProject.common2Data(vInCommonSys, project);
        Vectors.Vector3d u;
        Vectors.Vector3d dir = RvUtilGeom.vecteurUnitaire(eye, C);

        // A failure here is reported as the two stations sharing a position; both names are logged
        // and no frame is returned.
        try
        {
            u = RvUtilGeom.produitVectoriel(dir, v);
        }
        catch (Exception e)
        {
            Rvlog.logger.error("stations seem to be at the same position. (broken costationning ?)");
            Rvlog.logger.error(MessageFormat.format(" from {0} to {1}", canvasLocator != null ? canvasLocator.name() : null, locator.name()));
            return null;
        }

        u.normalize();

        // v is rebuilt from u and dir and both are normalised, so the pair handed to setAxis is
        // derived from the viewing direction rather than taken unchanged from the viewer's axis.
        v = RvUtilGeom.produitVectoriel(u, dir);
        v.normalize();

        RvCartesianSystem cartesian = new RvCartesianSystem();

        cartesian.setOrigin(C);

        cartesian.setAxis(u, v, false, false);
        return cartesian;
    }

    /**
     * Reports no incremental update for any action mask.
     */
    @Override
    public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask)
    {
        return false;
    }

    public boolean checkVisibility_noComputation(RvLocator locator)
    {
        return checkVisibility_noComputation(locator, this.m_visibleCache);
    }

    /**
     * Reads the cache only: null gives false, a locator with a standard version is looked up
     * through that version, and an uncached locator counts as not visible.
     */
    public static boolean checkVisibility_noComputation(RvLocator locator, @NotNull HashMap<RvLocator, Boolean> visibleCache)
    {
        if (locator == null)
        {
            return false;
        }

        if (locator.getStandardVersion() != null)
        {
            locator = locator.getStandardVersion();
        }

        if (visibleCache.containsKey(locator))
        {
            return visibleCache.get(locator);
        }

        return false;
    }

    /**
     * In 3D views the answer is just the panel's show-points-of-view setting; elsewhere the check
     * is delegated with the canvas's station. Exceptions raised inside are logged with the panel
     * name and yield false.
     */
    @Deprecated
    public boolean checkVisibility(RvCanvas3D canvas, boolean bForceComputation)
    {
        try
        {
            if (canvas.panel().frameType() == RvAppState.FrameType.VIEW3D)
            {
                return canvas.panel().isEnabledShowPointsOfView();
            }

            RvLocator locMain = getLocator(canvas);

            return RvPovItemHelper.checkVisibility(locMain, locator(), this.m_visibleCache, bForceComputation, false);
        }
        catch (Exception e)
        {
            Rvlog.logger.error("checkVisibility for station " + getName() + " in panel " + canvas.panel().customName() + " : "
                    + e.getMessage());
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
    }

    /**
     * Gives null for a null canvas or a canvas without a point of view.
     */
    public static RvLocator getLocator(RvCanvas3D canvas)
    {
        if (canvas == null)
        {
            return null;
        }

        RvPov pov = canvas.getPointOfView();
        RvLocator locFrom = null;
        if (pov != null)
        {
            locFrom = pov.usedLocator();
        }

        return locFrom;
    }

    /**
     * verify if, from locator "locFrom", we can see the locator "this->locator()".
     */
    public boolean checkVisibility(RvLocator locFrom, boolean bForceComputation)
    {
        // Delegates with this item's cache and the force flag; any exception is logged with the
        // station name and read as not visible.
        try
        {
            return RvPovItemHelper.checkVisibility(locFrom, locator(), this.m_visibleCache, bForceComputation, false);
        }
        catch (Exception e)
        {
            Rvlog.logger.error("checkVisibility for station " + getName() + " : " + e.getMessage());
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
    }

    @Override
    public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
    {

    }

    /**
     * Contributes no description lines; instantiateInnerFieldsWithThisDescription reads none
     * either.
     */
    @Override
    public List<String> getMyInnerDescription()
    {
        return new ArrayList<>();
    }

    /**
     * A locator counts as hovered only when its site structure node has an item and that item is
     * hovered.
     */
    public static boolean isHoveredLocator(RvLocator loc)
    {
        if (loc.siteStructurePov() != null && loc.siteStructurePov().pointOfViewItem() != null)
        {
            return loc.siteStructurePov().pointOfViewItem().isHovered();
        }
        return false;
    }

    /**
     * Rebuilds the selector table in priority order: built-ins, then selectors and type lines from
     * the shapes file, then hovered, since getFormat joins formats in this order and later parts
     * override earlier properties. A hovered selector declared in the file keeps its earlier
     * position but gets isHoveredLocator as its function.
     */
    public static void initSelectors()
    {
        s_selectors.clear();

        s_selectors.put(KEY_DEFAULT, loc -> true);
        // Resetting the last read time forces checkFormats to reparse the file even if it has not
        // changed.
        s_lastFormatRead = 0;
        s_selectors.put(KEY_NON_VISIBLE, loc -> true);

        s_selectors.put(KEY_SELECTED, loc -> true);
        // selectedtree matches a station whose own site structure node is the one selected;
        // userdata matches by source type string.
        s_selectors.put(KEY_SELECTED_TREE, loc -> RvSelectionManager.getCurrent().selectedSiteStructurePov() == loc.siteStructurePov());
        s_selectors.put(KEY_USERDATA, loc -> loc.getSourceTypeString().equals("USERDATA"));
        // scan matches non-UHD stations whose getHighResoVersion is null, uhd matches UHD stations
        // whose getStandardVersion is null, and scan+uhd matches stations where the respective
        // counterpart is set.
        s_selectors.put("scan", loc -> !loc.isUHD() && loc.getHighResoVersion() == null);
        s_selectors.put("uhd", loc -> loc.isUHD() && loc.getStandardVersion() == null);
        s_selectors.put("scan+uhd", loc -> loc.isUHD() ? loc.getStandardVersion() != null : loc.getHighResoVersion() != null);

        checkFormats();

        s_selectors.put(KEY_HOVERED, RvPovItem::isHoveredLocator);
    }

    /**
     * Collects the format text of every selector matching the locator, in selector order, joins
     * them with " + " and parses the result on top of the default definition. Returns null when a
     * joined part names an unknown definition.
     */
    private static FormatDefinition getFormat(RvLocator locator, Color clrViewed, Color clrVisible)
    {
        List<String> description = new ArrayList<>(s_selectors.size() / 2);

        for (Map.Entry<String, Function<RvLocator, Boolean>> entry : s_selectors.entrySet())
        {
            String name = entry.getKey();
            Function<RvLocator, Boolean> func = entry.getValue();
            if (func != null && func.apply(locator))
            {
                String val = s_formats.get(name);
                // Only the selected format gets the viewed colour substituted: "fill-color:view"
                // with red 10, green 20, blue 30 becomes "fill-color:10 20 30".
                if (val != null && name.equals(KEY_SELECTED) && clrViewed != null)
                {
                    val = val.replace("color:view", "color:" + RvPovItem.colorToString(clrViewed));
                }
                if (val != null)
                {
                    description.add(val);
                }
            }
        }

        String desc = String.join(" + ", description);

        return parseDefinition(desc, s_formatDefinitions, s_formatDefinitions.get(KEY_DEFAULT));
    }

    /**
     * Space-separated RGB, so (255, 128, 0) gives "255 128 0"; alpha is not included.
     */
    private static String colorToString(Color color)
    {
        String[] elements =
        {
            String.valueOf(color.getRed()), String.valueOf(color.getGreen()), String.valueOf(color.getBlue())
        };
        return String.join(" ", elements);
    }

    /**
     * Shared parsing state: s_lastFormatRead holds the shapes file's modification time at the last
     * parse, s_formats maps a selector key to its raw format text, s_selectors keeps selectors in
     * insertion order for getFormat, and s_formatDefinitions holds named definitions resolved from
     * the file.
     */
    private static long s_nextCheckOfFormat = 0;
    private static long s_lastFormatRead = 0;
    private static final Map<String, String> s_formats = new HashMap<>();
    private static final Map<String, Function<RvLocator, Boolean>> s_selectors = new LinkedHashMap<>();
    private static final Map<String, FormatDefinition> s_formatDefinitions = new LinkedHashMap<>();
    private static final Map<RvLocator, FormatDefinition> s_cachedformats = new HashMap<>();

    /**
     * Reparses the shapes file only when its modification time is newer than the last read, then
     * always ensures the default definition and the default and hovered formats exist, so
     * getFormat has fallbacks even without a file.
     */
    private static void checkFormats()
    {
        IRvProject main = RvProjectManager.getCurrent().getMainProject();
        // A file in the main project's data folder takes precedence over the application-wide one.
        File file = main.getFullPathToDataFolder().resolve("station-shapes.conf").toFile();
        if (!file.exists())
        {
            file = new File(RvConfiguration.getcurrent().get_APPLICATION_DATAPATH_STRING(), "station-shapes.conf");
        }
        if (file.exists() && file.lastModified() > s_lastFormatRead)
        {
            parseFile(file);
        }
        managedDefaultFormats();
    }

    /**
     * Replaces all parsed state from the file: clears the caches and maps, reads every line into
     * named definitions, deferred defines and deferred type lines, then resolves the deferred
     * entries until a round makes no progress.
     */
    private static void parseFile(File file)
    {
        Map<String, FormatDefinition> definitions = new LinkedHashMap<>();
        Map<String, String> deferreds = new LinkedHashMap<>();

        // Recorded before reading, so a file that fails to read is not retried until its
        // modification time changes.
        s_lastFormatRead = file.lastModified();
        s_cachedformats.clear();
        s_formatDefinitions.clear();
        s_formats.clear();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file))))
        {
            Map<String, String> deferredDefines = new LinkedHashMap<>();
            // Lines are handled in file order; a definition referring to a name not yet defined is
            // deferred rather than rejected.
            reader.lines().forEach(l -> RvPovItem.readAndManageLine(definitions, deferreds, deferredDefines, l));

            FormatDefinition defaultDef = definitions.get(KEY_DEFAULT);
            List<String> popped = new ArrayList<>();
            finishManagingdefAndTypes(definitions, deferreds, deferredDefines, defaultDef, popped);
        }
        catch (IOException e)
        {
            Rvlog.logger.error(String.format("couldn't read format file : %s", file));
        }
        finally
        {
            // Installing the collected definitions in finally keeps whatever was parsed available
            // even when reading fails midway.
            s_nextCheckOfFormat = s_lastFormatRead + 500;
            s_formatDefinitions.clear();
            s_formatDefinitions.putAll(definitions);
        }
    }

    /**
     * Resolves deferred defines in rounds: each round drops those resolved in the previous one,
     * tries the rest and retries every type line, stopping when a round resolves nothing. With
     * defines a, b, c in that order, a refers to b and b to c, round one resolves b, round two a.
     */
    private static void finishManagingdefAndTypes(Map<String, FormatDefinition> definitions,
                                                  Map<String, String> deferreds, Map<String, String> deferredDefines,
                                                  FormatDefinition defaultDef,
                                                  List<String> popped)
    {
        do
        {
            Map<String, String> defs = deferredDefines;
            for (String s : popped)
            {
                defs.remove(s);
            }
            popped.clear();

            checkDefs(definitions, defaultDef, popped, defs);
            checkDeffered(definitions, deferreds);
        }
        while (!popped.isEmpty());
    }

    /**
     * Turns each deferred type line into a format: the value is lowercased and parsed without the
     * default, skipped while it still refers to an unknown name, and otherwise stored in s_formats
     * under the lowercased type name. Being called every round, a line is stored as soon as its
     * references resolve.
     */
    private static void checkDeffered(Map<String, FormatDefinition> definitions, Map<String, String> deferreds)
    {
        for (Map.Entry<String, String> deferred : deferreds.entrySet())
        {
            String definition = deferred.getValue().toLowerCase();

            FormatDefinition itemDef;
            try
            {
                itemDef = parseDefinition(definition, definitions, null);
            }
            catch (Exception e)
            {
                displayParsingLog(String.format("sorry, this line couldn't be parsed : %s", e.getMessage()),
                                  deferred.getKey() + "::" + deferred.getValue());
                continue;
            }
            if (itemDef == null)
            {
                continue;
            }
            String name = deferred.getKey();
            s_formats.put(name.toLowerCase(), definition);
            if (!s_selectors.containsKey(name.toLowerCase()))
            {
                try
                {
                    // The type name may itself be a selector such as "name-starts:A"; if it cannot
                    // be parsed, the fallback matches stations whose name equals the type name in
                    // its original case.
                    Function<RvLocator, Boolean> sel = parseSelector(name);
                    if (sel != null)
                    {
                        s_selectors.put(name.toLowerCase(), sel);
                    }
                }
                catch (Exception e)
                {
                    // add default
                    s_selectors.put(name.toLowerCase(), loc -> name.equals(loc.getName()));
                    Rvlog.logger.info("adding selector name-is by default : " + deferred.getKey() + " :: " + deferred.getValue());
                }
            }
        }

    }

    /**
     * Tries every remaining deferred define with the default definition merged in, moving resolved
     * ones into definitions and popped. If none resolves in a round, the rest are reported and
     * dropped, which ends the loop in finishManagingdefAndTypes.
     */
    private static void checkDefs(Map<String, FormatDefinition> definitions, FormatDefinition defaultDef, List<String> popped,
                                  Map<String, String> defs)
    {
        if (defs.size() > 0)
        {
            for (Map.Entry<String, String> entry : defs.entrySet())
            {
                String name = entry.getKey();
                String def = entry.getValue();
                FormatDefinition itemDef;
                try
                {
                    itemDef = parseDefinition(def, definitions, defaultDef);
                }
                catch (Exception e)
                {
                    displayParsingLog(String.format("sorry, this line couldn't be parsed : %s", e.getMessage()), name + "::" + def);
                    continue;
                }
                if (itemDef != null)
                {
                    definitions.put(name, itemDef);
                    popped.add(name);
                }
            }

            if (popped.size() == 0 && defs.size() > 0)
            {
                Rvlog.logger.warn("the following " + defs.size() + " definitions could not be parsed : ");
                for (Map.Entry<String, String> entry : defs.entrySet())
                {
                    Rvlog.logger.warn(" >>> " + entry.getKey() + " : " + entry.getValue());
                }
                defs.clear();
            }
        }
    }

    /**
     * Dispatches one line by its first "::" section: def, define or definition lines declare named
     * definitions, selector lines declare selectors, and anything else is a type line. For example
     * "define::big::size:2 + sections:6" or "selector::mine::tag-is:creator:me".
     */
    private static void readAndManageLine(Map<String, FormatDefinition> definitions, Map<String, String> deferreds,
                                          Map<String, String> deferredDefines,
                                          String lineRead)
    {
        // Lines starting with ## are comments and empty lines are skipped; the keyword is matched
        // case-insensitively.
        String line = lineRead.trim().toLowerCase();
        if (line.startsWith("##") || line.length() == 0)
        {
            return;
        }
        // Both splits are kept: the lowercased one for keywords and definition texts, the original
        // one where case matters, such as selector parameters and type names.
        String[] splitLowerCase = line.split("::");
        String[] split = lineRead.trim().split("::");

        switch (splitLowerCase[0])
        {
            case "def":
            case "define":
            case "definition":
                managedDefinition(definitions, deferredDefines, lineRead, splitLowerCase, split);
                break;

            case "selector":
                managedSelector(lineRead, splitLowerCase, split);
                break;

            default:
                managedDefault(deferreds, lineRead, split);
                break;
        }
    }

    /**
     * Fallbacks: an empty default definition, an empty default format, and a hovered format that
     * multiplies the accumulated scale by 1.2, so a station sized 2 by earlier formats becomes 2.4
     * when hovered.
     */
    private static void managedDefaultFormats()
    {
        if (!s_formatDefinitions.containsKey(KEY_DEFAULT))
        {
            s_formatDefinitions.put(KEY_DEFAULT, new FormatDefinition());
        }
        if (!s_formats.containsKey(KEY_HOVERED))
        {
            s_formats.put(KEY_HOVERED, "size:*1.2");
        }
        if (!s_formats.containsKey(KEY_DEFAULT))
        {
            s_formats.put(KEY_DEFAULT, "");
        }
    }

    /**
     * A type line needs exactly one "::"; the type name is trimmed but keeps its case, and the
     * values are kept raw for checkDeffered.
     */
    private static void managedDefault(Map<String, String> deferreds, String lineRead, String[] split)
    {
        if (split.length == 2)
        {
            deferreds.put(split[0].trim(), split[1]);
        }
        else
        {
            Rvlog.logger.warn("sorry, this line couldn't be parsed : too many '::' sections");
            Rvlog.logger.warn("you can only have 'type::values', 'selector::name::function' or 'define::name::values'");
            displayLine(lineRead);
        }
    }

    /**
     * A definition line needs exactly three sections. It is parsed lowercased without the default;
     * a reference to a name not yet defined defers it under its lowercase name, otherwise it is
     * stored at once. Parse errors are logged and the line dropped.
     */
    private static void managedDefinition(Map<String, FormatDefinition> definitions,
                                          Map<String, String> deferredDefines, String lineRead,
                                          String[] splitLowerCase, String[] split)
    {
        if (splitLowerCase.length == 3)
        {
            String nameLC = splitLowerCase[1].trim();
            String defLC = splitLowerCase[2];

            String name = split[1].trim();
            String def = split[2];

            try
            {
                FormatDefinition itemDef = parseDefinition(defLC, definitions, null);
                if (itemDef == null)
                {
                    deferredDefines.put(nameLC, defLC);
                }
                else
                {
                    definitions.put(nameLC, itemDef);
                }
            }
            catch (Exception e)
            {
                displayParsingLog(String.format("sorry, this line couldn't be parsed : %s", e.getMessage()), lineRead);
            }
        }
        else
        {
            Rvlog.logger.warn("sorry, this line couldn't be parsed : too many '::' sections");
            displayLine(lineRead);
        }
    }

    /**
     * A selector line needs exactly three sections; the name is lowercased but the function text
     * keeps its case, so tag values and station names compare case-sensitively. A later line with
     * the same name replaces the selector, including built-ins registered before parsing.
     */
    private static void managedSelector(String lineRead, String[] splitLowerCase, String[] split)
    {
        if (splitLowerCase.length == 3)
        {
            String name = splitLowerCase[1].trim();
            String def = split[2];
            try
            {
                Function<RvLocator, Boolean> func = parseSelector(def);
                s_selectors.put(name, func);
            }
            catch (Exception e)
            {
                displayParsingLog(String.format("sorry, this line couldn't be parsed : %s", e.getMessage()), lineRead);
            }
        }
        else
        {
            displayParsingLog("sorry, this selector couldn't be parsed because it needs a name and a definition :", lineRead);
        }
    }

    private static void displayLine(String lineRead)
    {
        Rvlog.logger.warn(" >>> {}", lineRead);
    }

    private static void displayParsingLog(String message, String lineRead)
    {
        Rvlog.logger.warn(message);
        displayLine(lineRead);
        Rvlog.logger.warn("definition skipped");

    }

    /**
     * Parses "function:parameters" split on ':', so parameters cannot contain a colon. Supported
     * are tag-is:name:value (exact tag value), has-tag:name (metadata present), name-starts:prefix
     * and name-is:value, each with the aliases listed; anything else throws
     * IllegalArgumentException.
     */
    private static Function<RvLocator, Boolean> parseSelector(String string) throws IllegalArgumentException
    {
        String[] split = string.trim().split(":");

        if (split.length >= 2)
        {
            switch (split[0].trim().toLowerCase())
            {
                case "tag-is":
                case "tagis":
                    if (split.length == 3)
                    {
                        String name = split[1].trim();
                        String value = split[2].trim();
                        return loc ->
                        {
                            String meta = loc.getLocatorTag(name);
                            if (meta != null)
                            {
                                return value.equals(meta);
                            }
                            return false;
                        };
                    }
                    throw new IllegalArgumentException("tag-is needs two params (the name of the tag and the value to match) ex. tag-is:creator:me.");

                case "has-tag":
                case "hastag":
                {
                    String name = split[1].trim();
                    return loc -> loc.getMetadata(name) != null;
                }

                case "name-starts":
                case "name-begins":
                {
                    String value = split[1].trim();
                    return loc ->
                    {
                        String name1 = loc.getName();
                        if (name1 != null)
                        {
                            return name1.startsWith(value);
                        }
                        return false;
                    };
                }

                case "name":
                case "name-is":
                {
                    String value = split[1].trim();
                    return loc -> value.equals(loc.getName());
                }

                default:
                    throw new IllegalArgumentException(split[0] + " : unknown selector function.");

            }
        }
        throw new IllegalArgumentException(string + " isn't parseable as a selector (expecting 'function:parameters').");
    }

    /**
     * Combines '+'-separated parts left to right on top of defaultDef: a clear word resets to an
     * empty definition, dropping the default too, a bare word merges the named definition, and
     * name:value sets one property. For example "big + sections:6 + pattern:1 0.5" merges big,
     * then sets 12 alternating vertices.
     */
    private static FormatDefinition parseDefinition(String defs, Map<String, FormatDefinition> definitions,
                                                    FormatDefinition defaultDef)
    {
        String[] split1 = defs.split("\\+");
        FormatDefinition itemDef = new FormatDefinition();
        if (defaultDef != null)
        {
            itemDef.mergeWith(defaultDef);
        }
        for (String def : split1)
        {
            def = def.trim();
            if (def.equals("clear") || def.equals("clearall") || def.equals("clear-all") || def.equals("clear:all"))
            {
                itemDef = new FormatDefinition();
            }
            else if (!def.equals(""))
            {
                String[] split2 = def.split(":");
                if (split2.length == 1)
                {
                    FormatDefinition model = definitions.get(split2[0].trim());
                    if (model == null)
                    {
                        // Null signals an unresolved reference, which callers treat as a line to
                        // retry later.
                        return null;
                    }
                    itemDef.mergeWith(model);
                    continue;
                }
                else if (split2.length == 2)
                {
                    itemDef.read(split2);
                }
                else
                {
                    // Parts with more than one colon are logged and skipped while the remaining
                    // parts still apply.
                    Rvlog.logger.warn("untreatable : {}", defs);
                    Rvlog.logger.warn("skipping");
                }
            }
        }
        return itemDef;
    }

    /**
     * Two-dimensional counterpart of createUnitShape3D in pixel coordinates: sections × pattern
     * length points around pixelCoords at radius halfSizeTransformed × pattern entry, starting at
     * the format rotation minus a quarter turn; fewer than three points give a circle of radius
     * halfSizeTransformed.
     */
    private static Shape createShape(FormatDefinition format, Points.Point2f pixelCoords, float halfSizeTransformed)
    {
        int numSections = format.getSections();
        float prevRot = format.getRotation() - (float) Math.PI / 2.0f;
        float[] pattern = format.getPattern();

        if (numSections * pattern.length >= 3)
        {
            Shape shp;
            Path2D path = new Path2D.Float();
            double twoPiOver = 2.0 * Math.PI / (numSections * pattern.length);
            for (int i = 0; i < numSections * pattern.length; i++)
            {
                int index = i % pattern.length;
                float scale = pattern[index];
                float angle = (float) (prevRot + twoPiOver * i);
                float x = (float) (scale * halfSizeTransformed * Math.cos(angle));
                float y = (float) (scale * halfSizeTransformed * Math.sin(angle));
                if (i == 0)
                {
                    path.moveTo(pixelCoords.x + x, pixelCoords.y + y);
                }
                else
                {
                    path.lineTo(pixelCoords.x + x, pixelCoords.y + y);
                }
            }
            path.closePath();
            shp = path;
            return shp;
        }
        else
        {
            double x0 = pixelCoords.x - halfSizeTransformed;
            double y0 = pixelCoords.y - halfSizeTransformed;
            double size = 2.0f * halfSizeTransformed;
            Ellipse2D e = new Ellipse2D.Double(x0, y0, size, size);
            return e;
        }
    }

    /**
     * Starts from the locator's own fill or outline colour and uses the format colour instead only
     * when the format sets one and the ortho display manager's colour type is 0, which is also
     * assumed when there is no ortho panel or manager.
     */
    private static Color3f getColor(FormatDefinition format, String fillOrOutline, RvLocator locator)
    {
        int colorType = 0;
        java.awt.Color col2D = fillOrOutline.equals("FILL") ? locator.fillcolor() : locator.outlinecolor();

        RvPanelOrtho rvPanelOrtho = RvUtil.defaultIfNull(RvAppState.getCurrent().siteNodeContainer(), RvSiteNodeContainer::panelOrtho,
                                                         null);
        if (rvPanelOrtho != null)
        {
            colorType = RvUtil.defaultIfNull(rvPanelOrtho.getDisplayManager(),
                                             RvDisplayManagerTopView2D::getDisplayTypeColor,
                                             0);
        }

        if (fillOrOutline.equals("FILL"))
        {
            if (format.hasFillColor() && colorType == 0)
            {
                col2D = format.getFillColor();
            }
        }
        else
        {
            if (format.hasStrokeColor() && colorType == 0)
            {
                col2D = format.getStrokeColor();
            }
        }

        return new Col3f(col2D);
    }

    /**
     * One colour serves as diffuse, ambient and specular component; the material stays writable
     * after creation.
     */
    private static Material getMaterial(Color3f col)
    {
        Material m = new Material();
        m.setCapability(Material.ALLOW_COMPONENT_WRITE);

        m.setDiffuseColor(col);
        m.setAmbientColor(col);
        m.setSpecularColor(col);

        m.setShininess(1.0f);

        return m;
    }

    /**
     * Builds a flat symbol in the XZ plane at height offsetZ: with n = sections × pattern length
     * and n ≥ 3, vertex i sits at angle rotation − π/2 + mapRotation + 2πi/n and distance
     * globalSize × pattern[i mod length], x negated; otherwise a 64-segment circle of radius
     * globalSize. Five sections and pattern [1, 0.5] give a 10-point star.
     */
    private static Shape3D createUnitShape3D(RvLocator locator, FormatDefinition format, float globalSize, float offsetZ,
                                             String fillOrOutline, boolean bIsVisible, float mapRotation)
    {
        int numSections = format.getSections();
        float prevRot = format.getRotation() - (float) Math.PI / 2.0f + mapRotation;
        float[] pattern = format.getPattern();

        Shape3D shp;
        if (numSections * pattern.length >= 3)
        {
            double twoPiOver = 2.0 * Math.PI / (numSections * pattern.length);
            Points.Point3f[] pts = new Points.Point3f[numSections * pattern.length];
            for (int i = 0; i < numSections * pattern.length; i++)
            {
                int index = i % pattern.length;
                float scale = pattern[index];
                float angle = (float) (prevRot + twoPiOver * i);
                // With rotation and map rotation at 0, vertex 0 lands at (0, offsetZ,
                // −globalSize).
                pts[i] = new Points.Point3f(-(float) (globalSize * scale * Math.cos(angle)),
                                            offsetZ,
                                            (float) (globalSize * scale * Math.sin(angle)));
            }
            shp = RvUtilModel3D.getPolygonSurfaceShape(pts, null, true);
        }
        else
        {
            shp = RvUtilModel3D.getCircleSurfaceShape(new Points.Point3f(0.0f, offsetZ, 0.0f), new Vectors.Vector3f(0.0f, 1.0f, 0.0f),
                                                      globalSize, 64, null, true);
        }

        shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

        Appearance app = new Appearance();

        app.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
        // Hidden positions get full transparency instead of being omitted; otherwise transparency
        // is 1 − alpha, so alpha 0.25 gives 0.75, and alpha 1 adds no transparency attributes.
        if (bIsVisible == false)
        {
            TransparencyAttributes ta = new TransparencyAttributes();
            ta.setTransparencyMode(TransparencyAttributes.FASTEST);
            ta.setTransparency(1.0f);
            app.setTransparencyAttributes(ta);
        }
        else if (format.getAlpha() < 1.0)
        {
            TransparencyAttributes ta = new TransparencyAttributes();
            ta.setTransparencyMode(TransparencyAttributes.FASTEST);
            ta.setTransparency(1.0f - format.getAlpha());
            app.setTransparencyAttributes(ta);
        }
        app.setMaterial(getMaterial(getColor(format, fillOrOutline, locator)));
        shp.setAppearance(app);

        return shp;
    }

    /**
     * Any index gives a fresh copy of the locator position.
     */
    @Override
    public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem)
    {
        return new Points.Point3f(locator().position());
    }

    @Override
    public int nbVertices()
    {
        return 0;
    }

    /**
     * In the top view draws the station name label at the projected station position, with an
     * optional frame and outlined text. Elsewhere only a hovered item draws, showing
     * distance-to-eye info in point-of-view frames. Overlay comments follow, except for
     * non-hovered items outside the top view, which return first.
     */
    @Override
    public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
    {
        if (canvas.panel().frameType() == RvAppState.FrameType.TOP_VIEW)
        {
            RvPanelOrtho panelOrtho = (RvPanelOrtho) canvas.panel();
            RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();

            double pixelSizeInMeters = panelOrtho.pixelSizeInMeters();
            double currentScale = panelOrtho.getCurrentScale();
            // Factor turning display sizes into pixels: current scale over pixel size, times
            // canvas width over 1000, times 10; scale 1, pixel size 0.01 and a 1000 px wide canvas
            // give 100 × 1 × 10 = 1000.
            float inflation = (float) (currentScale / pixelSizeInMeters);
            inflation = inflation * (float) canvas.getWidth() / 1000;
            inflation *= 10f;

            if (displayMgr.displayLocatorText() && locator() != null)
            {
                Points.Point2d center2D = canvas.get3DTo2DPoint(locator().position());

                float textFontSize = displayMgr.getLocatorNameAsTextDisplaySize();
                float frameoutlinesize = displayMgr.getLocatorAsTextOutlineDisplaySize();
                // -1 from the display manager leaves the frame outline to the station's own
                // setting.
                if (frameoutlinesize == -1f)
                {
                    frameoutlinesize = locator().frameoutlinesize();
                }
                // Highlighted stations get a doubled frame outline and a 1.5 times larger font,
                // before both are scaled by inflation.
                if (isSelected() || isHovered())
                {
                    frameoutlinesize *= 2;
                    textFontSize *= 1.5f;
                }
                textFontSize *= inflation;
                frameoutlinesize *= inflation;

                Paint fillPaint = locator().framefillcolor();
                Paint hedgePaint = locator().frameoutlinecolor();
                Stroke fillStroke = null;
                Stroke hedgeStroke = new BasicStroke(frameoutlinesize);
                Composite fillComposite = null;
                Composite hedgeComposite = null;

                Hashtable<TextAttribute, Object> textAttributeMap = new Hashtable<>();
                String fontFamily_read = locator().fontname();
                // A font name set in the display manager overrides the station's own font.
                if (displayMgr.displayLocatorTextFontName() != null)
                {
                    fontFamily_read = displayMgr.displayLocatorTextFontName();
                }
                textAttributeMap.put(TextAttribute.FAMILY, fontFamily_read);
                textAttributeMap.put(TextAttribute.FOREGROUND, new Color(0, 0, 0));
                textAttributeMap.put(TextAttribute.SIZE, textFontSize);
                RvParamDraw2D paramTextArea = new RvParamDraw2D(fillPaint, hedgePaint, fillStroke, hedgeStroke,
                                                                fillComposite,
                                                                hedgeComposite, textAttributeMap);

                int fontType = Font.PLAIN;
                // -1 from the display manager keeps a plain font.
                if (displayMgr.displayLocatorTextFontType() != -1)
                {
                    fontType = displayMgr.displayLocatorTextFontType();
                }

                String fontFamily = (String) textAttributeMap.get(TextAttribute.FAMILY);
                Font font = new Font(fontFamily, fontType, Math.round(textFontSize));
                String textToDisplay = locator().name().trim();

                // deriveFont applies the attribute map, so the final size is the float
                // textFontSize rather than the rounded value passed to the constructor.
                font = font.deriveFont(textAttributeMap);
                draw.setFont(font);
                RvStringMetrics stringMetrix = new RvStringMetrics(draw);
                int textAreaWidth = (int) Math.round(stringMetrix.getWidth(textToDisplay));
                final int textAreaMargin = 10;
                int textAreaWidthTopView = Math.round(textAreaWidth);
                // The margin is 10 layout units scaled by inflation, like the font.
                int textAreaMarginTopView = Math.round(inflation * textAreaMargin);
                float height = RvUtilJava2D.getHeightTextLayout(draw, textToDisplay, font);

                // display the frame
                Paint fillPaintWhite = new Color(255, 255, 255);
                Paint hedgePaintWhite = new Color(0, 0, 0);
                Stroke fillStrokeWhite = paramTextArea.fillStroke();
                Stroke hedgeStrokeWhite = paramTextArea.hedgeStroke();
                Composite fillCompositeWhite = null;
                Composite hedgeCompositeWhite = null;
                Hashtable<TextAttribute, Object> mapWhite = null;

                RvParamDraw2D paramWhite = new RvParamDraw2D(fillPaintWhite, hedgePaintWhite, fillStrokeWhite, hedgeStrokeWhite,
                                                             fillCompositeWhite, hedgeCompositeWhite, mapWhite);

                // Top-left corner of the frame: the text box centred on the station, widened by
                // the margin on each side.
                Points.Point2d topLeftCorner2D = new Points.Point2d(center2D.x - 0.5d * textAreaWidthTopView - textAreaMarginTopView,
                                                                    center2D.y - 0.5d * height - textAreaMarginTopView);

                // The frame is painted twice: first filled white with a black edge, then filled
                // and edged with the station's frame colours and outline stroke on top.
                if (displayMgr.displayLocatorTextFrame())
                {
                    RvUtilJava2D.drawRectangle(draw, topLeftCorner2D, textAreaWidthTopView + 2 * textAreaMarginTopView,
                                               (int) height + 2 * textAreaMarginTopView, RvAppState.DrawingStyle.FILLED, paramWhite);

                    RvUtilJava2D.drawRectangle(draw, topLeftCorner2D, textAreaWidthTopView + 2 * textAreaMarginTopView,
                                               (int) height + 2 * textAreaMarginTopView, RvAppState.DrawingStyle.FILLED_AND_HEDGE,
                                               paramTextArea);
                }

                // text : outlined or not
                boolean bTextIsOutlined = true; // currently, always is !
                Color textColor = locator().fillcolor();
                Color outlineColor = locator().outlinecolor();
                float textUnitContourSize = displayMgr.displayLocatorTextUnitContourSize();
                float textContourSize = textUnitContourSize * inflation;

                FontRenderContext frc = draw.getFontRenderContext();
                TextLayout tstring = new TextLayout(textToDisplay, font, frc);
                AffineTransform tf = new AffineTransform();
                // The text baseline sits one margin in from the frame's left and one text height
                // plus a margin below its top.
                tf.translate(topLeftCorner2D.x + textAreaMarginTopView, topLeftCorner2D.y + height + textAreaMarginTopView);

                Shape shape = tstring.getOutline(tf);

                // The contour is stroked with round caps and joins before the fill, so the fill
                // covers its inner half and the outline shows around the letters.
                if (bTextIsOutlined && textContourSize > 0)
                {
                    draw.setColor(outlineColor);

                    Stroke textOutlineStroke = new BasicStroke(textContourSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                    draw.setStroke(textOutlineStroke);
                    draw.draw(shape);
                }

                draw.setColor(textColor);
                draw.fill(shape);
            }
        }
        else
        {
            if (!isHovered())
            {
                return;
            }

            RvPov pov = canvas.getPointOfView();
            RvLocator locator = null;
            if (pov != null)
            {
                locator = pov.usedLocator();
            }

            if (canvas.panel().frameType() == RvAppState.FrameType.POV)
            {
                // Stations are compared by name here, so the distance info is skipped only for the
                // station the panel stands on.
                if (locator == null || !locator().name().equals(locator.name()))
                {
                    Points.Point3d PinCommonSyst = IRvProject.data2Common(locator().position(), getRelatedProject());
                    RvUtilJava2D.drawDistanceToEyeInfo(PinCommonSyst, paramDraw2D(RvAppState.ElementStatus.SELECTED), canvas, draw);
                }
            }
        }
        if (overlayCommentHandler() != null)
        {
            overlayCommentHandler().drawOverlay(canvas, draw);
        }
    }

    @Override
    public void resumeGhostMode()
    {
    }

    @Override
    public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas)
    {
        return false;
    }

    @Override
    public void setInsertVertexMode(boolean val)
    {
    }

    /**
     * Plain 3D distance from the point to the station position, never negative.
     */
    @Override
    public double distanceToSigned_raw(double x, double y, double z)
    {
        return RvUtilGeom.distance(locator().position().x, locator().position().y, locator().position().z, x, y, z);
    }

    /**
     * Distance in the X-Z plane, ignoring y: a station at (0, 5, 0) and the point (3, 0, 4) give
     * 5.
     */
    @Override
    public double planarDistanceToItemCoord_raw(double x, double y, double z)
    {
        return Math.sqrt(((locator().position().x - x) * (locator().position().x - x))
                + ((locator().position().z - z) * (locator().position().z - z)));
    }

    /**
     * A bounding box holding only the station position.
     */
    @Override
    public RvBoundingBox getBoundingBox()
    {
        RvBoundingBox BB = new RvBoundingBox();
        BB.add(locator().position());
        return BB;
    }

    @Override
    public RvBoundingBox getCartesianBoundingBox(RvCartesianSystem cartesian)
    {
        RvBoundingBox BB = new RvBoundingBox(cartesian);
        BB.add(locator().position());
        return BB;
    }

    @Override
    public List<Points.Point3d> getUtilSurface(Points.Point3d eye)
    {
        return RvPovItemHelper.getUtilSurface(locator(), eye, 0.2);
    }

    @Override
    public void write3D(RvWriterOBJ writer, Matrices.Mat4d matDataToCS)
    {
    }

    @Override
    public boolean intersects_raw(RvBoundingBox BB)
    {
        return false;
    }

    @Override
    public String type()
    {
        return "Point of view";
    }

    @Override
    public String contextDependentType()
    {
        return type();
    }

    @Override
    public int nbPoints3DHR()
    {
        return 0;
    }

    @Override
    public int nbTriangles3DHR()
    {
        return 0;
    }

    @Override
    public int nbPoints3DInShape()
    {
        return 0;
    }

    @Override
    public int nbTriangles3DInShape()
    {
        return 0;
    }

    @Override
    public int classId()
    {
        return classId;
    }

    @Override
    public RvEditMode.ActionType[] getStandardActionTypes()
    {
        return RvEditMode.NONE;
    }

    @Override
    public boolean canBeSelected(RvCanvas3D canvas)
    {
        return false;
    }

    @Override
    public boolean canBeUsedInClashDetection()
    {
        return false;
    }

    @Override
    public void calculateInnerFields()
    {
    }

    @Override
    public void writeBinarySpecificData(WriteBinaryParameters params)
    {
    }

    @Override
    public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
    {
        return true;
    }

    /**
     * Hidden when there is no locator, or when the panel restricts station types and this
     * station's type is not listed; a null panel or null type list applies no type filter before
     * the base class checks.
     */
    @Override
    public boolean checkIfShouldBeDisplayed(RvPanel panel)
    {
        if (locator() == null)
        {
            return false;
        }

        List<StationType> concernedTypesInThisPanel = panel != null ? panel.getStationTypesToDisplay() : null;

        // panel not null and filtering with the station type
        if (concernedTypesInThisPanel != null)
        {
            if (!concernedTypesInThisPanel.contains(locator().getStationType()))
            {
                return false;
            }
        }

        return super.checkIfShouldBeDisplayed(panel);
    }

    /**
     * Recomputes inner fields, marks the shape obsolete, then fires APPEARANCE_MODIFIED, in that
     * order, so listeners reacting to the event find the shape already invalidated.
     */
    public void renderSelfNow()
    {
        calculateInnerFields();
        this.makeShapeObsolete();
        fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, true);
    }

    @Override
    public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture,
                                     int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored)
    {
        return null;
    }

    @Override
    public boolean canProvideMesh()
    {
        return false;
    }


    /**
     * Partial style for a station symbol. Unset fields hold NaN, null or -1 so mergeWith can tell
     * which ones a definition sets; getters return the DEFAULT_ constants for unset fields.
     */
    public static class FormatDefinition
    {
        static final Color DEFAULT_FILL = new Color(1, 1 / 2.0f, 0.3f);
        static final Color DEFAULT_STROKE = new Color(0, 0, 0);
        static float[] DEFAULT_PATTERN = new float[]
        {
            1.0f
        };
        static float DEFAULT_SCALE = 1f;
        static float DEFAULT_LINESCALE = 1f;
        static float DEFAULT_ALPHA = 1f;
        static float DEFAULT_ROTATION = 0f;
        static int DEFAULT_SECTIONS = 1;

        private float m_scale = Float.NaN;
        private float m_lineScale = Float.NaN;
        private float m_rotation = Float.NaN;
        private float m_alpha = Float.NaN;
        private Color m_fillColor = null;
        private Color m_strokeColor = null;
        private int m_sections = -1;
        private float[] m_pattern = null;
        /**
         * Becomes true once any scale in the chain is given with '*', after which merging
         * multiplies scales instead of replacing them.
         */
        private boolean m_scaleIsMulti;

        public float getScale()
        {
            if (!Float.isNaN(m_scale))
            {
                return m_scale;
            }
            else
            {
                return DEFAULT_SCALE;
            }
        }

        public float getLineScale()
        {
            if (!Float.isNaN(m_lineScale))
            {
                return m_lineScale;
            }
            else
            {
                return DEFAULT_LINESCALE;
            }
        }

        public float getRotation()
        {
            if (!Float.isNaN(m_rotation))
            {
                return m_rotation;
            }
            else
            {
                return DEFAULT_ROTATION;
            }
        }

        public float getAlpha()
        {
            if (!Float.isNaN(m_alpha))
            {
                return m_alpha;
            }
            else
            {
                return DEFAULT_ALPHA;
            }
        }

        public Color getFillColor()
        {
            if (m_fillColor != null)
            {
                return m_fillColor;
            }
            else
            {
                return DEFAULT_FILL;
            }
        }

        public boolean hasFillColor()
        {
            if (m_fillColor != null)
            {
                return true;
            }
            return false;
        }

        public Color getStrokeColor()
        {
            if (m_strokeColor != null)
            {
                return m_strokeColor;
            }
            else
            {
                return DEFAULT_STROKE;
            }
        }

        public boolean hasStrokeColor()
        {
            if (m_strokeColor != null)
            {
                return true;
            }
            return false;
        }

        /**
         * Zero or negative counts, including the -1 produced by clear, fall back to one section.
         */
        public int getSections()
        {
            if (m_sections > 0)
            {
                return m_sections;
            }
            else
            {
                return DEFAULT_SECTIONS;
            }
        }

        /**
         * A null or empty pattern means a single ratio of 1, so the vertex count equals the
         * section count.
         */
        public float[] getPattern()
        {
            if (m_pattern != null && m_pattern.length > 0)
            {
                return m_pattern;
            }
            else
            {
                return DEFAULT_PATTERN;
            }
        }

        /**
         * Resets each named property by reading it with the value "clear".
         */
        public void clear(String[] split)
        {
            for (String s : split)
            {
                String[] vals =
                {
                    s, "clear"
                };
                read(vals);
            }
        }

        /**
         * Overlays every property def sets onto this one; unset ones leave this unchanged, and a
         * null def changes nothing. The pattern array is cloned so later edits to one definition
         * do not affect the other.
         */
        public void mergeWith(FormatDefinition def)
        {
            if (def == null)
            {
                return;
            }

            // Scale is replaced, or multiplied when either side is multiplicative: this at 2
            // merged with "size:*1.2" (scale 1.2, multiplicative) yields 2.4. A NaN scale fails
            // the > 0 test and is skipped.
            if (def.m_scale > 0)
            {
                this.m_scale = (this.m_scaleIsMulti || def.m_scaleIsMulti) ? (getScale() * def.getScale()) : def.m_scale;
            }
            this.m_scaleIsMulti |= def.m_scaleIsMulti;
            if (!Float.isNaN(def.m_lineScale))
            {
                this.m_lineScale = def.m_lineScale;
            }
            if (!Float.isNaN(def.m_alpha))
            {
                this.m_alpha = def.m_alpha;
            }

            if (!Float.isNaN(def.m_rotation))
            {
                this.m_rotation = def.m_rotation;
            }
            if (def.m_fillColor != null)
            {
                // new Color(r, g, b) makes an opaque copy, so any alpha of the source colour is
                // not carried over.
                this.m_fillColor = new Color(def.m_fillColor.getRed(), def.m_fillColor.getGreen(), def.m_fillColor.getBlue());
            }
            if (def.m_strokeColor != null)
            {
                this.m_strokeColor = new Color(def.m_strokeColor.getRed(), def.m_strokeColor.getGreen(), def.m_strokeColor.getBlue());
            }

            if (def.m_sections > 0)
            {
                this.m_sections = def.m_sections;
            }
            if (def.m_pattern != null)
            {
                this.m_pattern = def.m_pattern.clone();
            }
        }

        /**
         * Splits "name:value" on ':' and applies it; a value containing a colon makes the split
         * longer than two and is rejected.
         */
        public boolean read(String definition) throws IllegalArgumentException, NumberFormatException
        {
            return read(definition.split(":"));
        }

        /**
         * Applies one property. "clear" unsets numeric and pattern values; sizes accept a '*'
         * prefix meaning relative to the current scale, rotations are read in degrees, and alpha
         * outside [0, 1] is left unset. Unknown names throw IllegalArgumentException, malformed
         * numbers NumberFormatException.
         */
        public boolean read(String[] split) throws IllegalArgumentException, NumberFormatException
        {
            if (split.length != 2)
            {
                throw new IllegalArgumentException(
                        "Illegal : properties must be of the form name : value, got : " + String.join(" : ", split));
            }
            String name = split[0].trim();
            String param = split[1].trim();
            switch (name)
            {
                case "scale":
                case "size":
                    // "size:*1.5" on a fresh definition gives 1 × 1.5 = 1.5 and marks the scale
                    // multiplicative; "size:2" sets 2 absolutely.
                    if (param.charAt(0) == '*')
                    {
                        this.m_scaleIsMulti = true;
                        this.m_scale = getScale() * getFloat(param.substring(1));
                    }
                    else
                    {
                        this.m_scale = getFloat(param);
                    }
                    return true;
                case "line-scale":
                case "line-size":
                    this.m_lineScale = getFloat(param);
                    return true;
                case "sections":
                    this.m_sections = getInt(param);
                    return true;
                case "alpha":
                    this.m_alpha = getFloat(param);
                    if (this.m_alpha < 0 || this.m_alpha > 1)
                    {
                        this.m_alpha = Float.NaN;
                    }
                    return true;
                case "rot":
                case "rotation":
                case "rotate":
                case "angle":
                    this.m_rotation = getFloat(param);
                    if (!Float.isNaN(this.m_rotation))
                    {
                        // degrees to radians
                        this.m_rotation *= 0.017453292f;
                    }
                    return true;
                case "fill":
                case "fill-color":
                    this.m_fillColor = RvUtilParsing.parseColor(param);
                    return true;
                case "line-color":
                    this.m_strokeColor = RvUtilParsing.parseColor(param);
                    return true;
                case "pattern":
                    this.m_pattern = readPattern(param);
                    return true;
                // "clear:size" is swapped into "size:clear", so the named property's reader
                // receives the clear value.
                case "clear":
                    String[] reverse =
                    {
                        param, name
                    };
                    return read(reverse);
                default:
                    throw new IllegalArgumentException("Illegal : unknown property : " + name);
            }
        }


        /**
         * Reads up to 32 ratios separated by spaces, or by commas when there is only one
         * space-separated token; inside space-separated tokens a comma is read as the decimal
         * point, so "1 0,5" and "1,0.5" both give [1, 0.5].
         */
        private static float[] readPattern(String param) throws IllegalArgumentException, NumberFormatException
        {
            if (param.equals("clear"))
            {
                return null;
            }

            String[] split = param.trim().split(" ");

            if (split.length == 1)
            {
                split = param.trim().split(",");
            }
            if (split.length > 32)
            {
                throw new IllegalArgumentException("this pattern is too long ! : " + param);
            }
            float[] ret = new float[split.length];
            for (int i = 0; i < split.length; i++)
            {
                ret[i] = Float.parseFloat(split[i].replaceAll(",", "."));
            }
            return ret;
        }

        /**
         * "clear" becomes -1, the unset marker for sections.
         */
        private static int getInt(String param) throws NumberFormatException
        {
            if (param.equals("clear"))
            {
                return -1;
            }
            int ret = Integer.parseInt(param);
            return ret;
        }

        /**
         * "clear" becomes NaN, the unset marker; a comma decimal separator is accepted, so "1,5"
         * gives 1.5.
         */
        private static float getFloat(String param) throws NumberFormatException
        {
            if (param.equals("clear"))
            {
                return Float.NaN;
            }
            float ret = Float.parseFloat(param.replace(",", "."));
            return ret;
        }

    }
}
