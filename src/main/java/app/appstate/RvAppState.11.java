package app.appstate;
import algo.detection.RvDetectionListener;
import app.project.RvProjectListener;
import calibration.RvImagePanelListener;
import view.gen.RvPanelListener;

/**
 * Base for an application state that receives panel, image panel, project and detection events,
 * and holds the shared enums below.
 */
public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener, RvDetectionListener {

    public enum DrawingStyle {
        HEDGE,
        FILLED,
        FILLED_AND_HEDGE,
        ROUNDED,
        SQUARED
    }

    public enum ItemShowMode {GLOBAL, LOCAL, LOCAL_INVERSE, LOCAL_AND_3D, TOPVIEW_AND_3D, ONLY_3D}

    public enum PanelContentMode {MANUAL, AUTOMATIC}

    public enum FrameType {POV, TOP_VIEW, VIEW3D, UNKNOWN}

    public static enum ElementType {VERTEX, LINE, SURFACE}

    public static enum ElementStatus {UNSELECTED, SELECTED, SELECTED_VERTEX, HOVERED}

    public static enum MessageTypes {

        /**
         * Kind values do not follow declaration order (WARNING is 2, INFORMATION is 1, PLAIN is
         * -1), so callers must read getKind() and never ordinal().
         */
        ERROR(0), WARNING(2), INFORMATION(1), QUESTION(3), PLAIN(-1);

        MessageTypes(int kind) {
            m_kind = kind;
        }

        public int getKind() {
            return m_kind;
        }

        /**
         * The -1 initializer runs before the constructor body, so every constant ends up with the
         * value passed to its constructor.
         */
        private int m_kind = -1;
    }

    /**
     * Tous les types d'opérations à déclarer ici de manière centralisée.
     */
    public static enum OperationType {

        /**
         * Opérations sur la 3D
         */
        BEFORE_DELETE_VERTEX,
        DELETE_VERTEX,
        BEFORE_DELETE_EDGE,
        DELETE_EDGE,
        AFTER_DELETE_EDGE,
        BEFORE_DELETE_FACE,
        DELETE_FACE,
        AFTER_DELETE_FACE,
        BEFORE_DELETE_ITEMS,
        BEFORE_DELETE_ITEM_GROUP,
        BEFORE_DELETE_LOCATOR,
        BEFORE_DELETE_NODE,
        BEFORE_EXIT,
        BEFORE_SET_POV_PANEL,
        BEFORE_CREATE_POV_WINDOW,
        BEFORE_REMOVE_WINDOW,
        FINISH_LOADING_DE,
        LOAD_TRANSIANT_DATA_START,
        LOAD_TRANSIANT_DATA_READY,
        SET_ITEM_CREATE_MODE_CLASS,
        DELETE_ITEMS,
        DELETE_ITEM_GROUP,
        SET_POV_PANEL,
        CREATE_POV_WINDOW,
        CREATE_POV_WINDOW_PANEL,
        CHANGE_LOCATOR_IN_CURRENT_WINDOW,
        MOVE_VIEWER_IN_CURRENT_WINDOW,
        BEFORE_CLOSE_POV_WINDOW,
        CLOSE_POV_WINDOW,
        AFTER_CLOSE_POV_WINDOW,
        SHOW_POV_WINDOW,
        GROUP_SHARED,
        LOCATOR_MATRIX_MODIFIED,
        BEFORE_UNLOAD_PROJECT,
        REMOVE_WINDOW,
        REMOVE_SITE_LEVEL_WINDOW,
        CREATE_ITEM,
        CREATE_ITEM_GROUP,
        DELETE_LOCATOR,
        DELETE_NODE,
        CREATE_SITE_LEVEL_VIEW_PANEL,
        CREATE_TOP_VIEW,
        CREATE_TOP_VIEW_PANEL,
        PROPAGATE_CURSOR3D_CHANGE,
        APPLY_NODE_IN_SITE_LEVEL_VIEW_PANEL,
        APPLY_EXTERNAL_HTML_IN_SITE_LEVEL_VIEW_PANEL,
        APPLY_NODE_IN_SITE_LEVEL_COMPONENT,
        AFTER_LOAD_DE,
        AFTER_DELETE_VERTEX,
        AFTER_DELETE_ITEMS,
        AFTER_DELETE_ITEM_GROUP,
        AFTER_DELETE_LOCATOR,
        AFTER_DELETE_NODE,
        AFTER_CREATE_POV_WINDOW,
        AFTER_SET_POV_PANEL,
        AFTER_CHANGE_LOCATOR_IN_CURRENT_WINDOW,
        AFTER_REMOVE_WINDOW,
        AFTER_REMOVE_SITE_LEVEL_WINDOW,
        AFTER_CREATE_ITEM,
        AFTER_CREATE_ITEM_GROUP,
        AFTER_CREATE_TOP_VIEW,
        AFTER_CREATE_SITE_LEVEL_VIEW,
        SHOW_IN_OPEN_VIEWS,
        FORCE_SHOW_3DVIEW,
        AFTER_CHANGE_URL_IN_SITE_LEVEL_VIEW_PANEL,
        SHOW_DOCK_ORTHO,
        APP_READY,
        LOAD_PLUGIN,
        PROPAGATE_ITEM_SELECTION_CHANGE,
        SWITCH_LOCATOR_SCANUHDMODE,
        AFTER_SWITCH_LOCATOR_SCANUHDMODE,
        ON_DETECTION_PROGRESS,
        RELEASE_EDIT_CONSTRAINTS,
        CHANGE_ALLOW_FOREIGN_STATION_DISPLAY,
        UPDATE_3DVIEW,
        LAUNCH_GUI,
        MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED,
        MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED,
        LOAD_SITE_STRUCTURE,
        COORDINATE_SYSTEM_LIST_UPDATED,
        LOAD_GRAPHICAL_SETTINGS,
        LOAD_ALGO_SETTINGS,
        SET_INDEX_DOC,
        SET_LICENCE_DOC,
        TOOL_ATTACHED,
        TOOL_DETACHED,

        ON_UPDATE_GRAPHICAl_SETTINGS
    }

    public static enum Status {

        /**
         * Declaration order is the ranking used by atLeast, so inserting or reordering constants
         * changes every comparison.
         */
        CREATED(),
        ERROR(),
        INITIALIZED(),
        READY();

        /**
         * Compares ordinals: READY.atLeast(INITIALIZED) is true, ERROR.atLeast(INITIALIZED) is
         * false, and ERROR.atLeast(CREATED) is true because ERROR sits after CREATED. A null
         * argument throws NullPointerException.
         */
        public boolean atLeast(Status cmp) {
            if (ordinal() >= cmp.ordinal())
                return true;
            return false;
        }
    }
}
