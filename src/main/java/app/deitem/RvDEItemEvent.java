/*
 * Event object carrying the affected item, an event type, a light-operation flag and optional user
 * data. The Type constants list per-item property and shape changes first, then manager-level item
 * and group changes, with UNDEFINED last. Item and type are set only at construction, while the
 * light flag and user data can still be changed through their setters after the event is built.
 */
package app.deitem;

public class RvDEItemEvent {
  public enum Type {
    DRAWN_ON_TOP_VIEW_MODIFIED,
    DRAWN_ON_POV_MODIFIED,
    IS_PICKING_CONTRIBUTOR_MODIFIED,
    SRC_LOCATOR_NAME_MODIFIED,
    SITE_STRUCTURE_NODE_PATH_MODIFIED,
    SRC_LOCATOR_ACQUISITION_KEY_MODIFIED,
    CREATOR_ID_MODIFIED,
    DATE_LAST_MODIFIED,
    NAME_MODIFIED,
    ITEM_GROUP_MODIFIED,
    COMMENTS_MODIFIED,
    HYPERLINK_MODIFIED,
    SELECTED_VERTEX_INDEX_MODIFIED,
    CONSTITUANT_MODIFIED,
    STRUCTURE_MODIFIED,
    PICKING_CONTRIBUTOR_MODIFIED,
    APPEARANCE_MODIFIED,
    TRANSPARENCY_MODIFIED,
    ITEM_DELETED,
    VERTEX_INSERTED,
    VERTEX_REMOVED,
    CREATE_MODE_TERMINATED,
    ATTACHED_FILE_MODIFIED,
    DRAWN_ON_3D_MODIFIED,
    DISPLAY_DISTANCE_THRESHOLD_MODIFIED,
    DISPLAY_OVERLAY_NAME_MODIFIED,
    DISPLAY_OVERLAY_COMMENTS_MODIFIED,
    MATRIX_MODIFIED,
    METADATA_SET_MODIFIED,
    RECALCULATE_SHAPE,
    RECALCULATE_OVERLAY_SHAPE,
    SPECIFIC_DATA_MODIFIED,
    
    // MANAGER EVENTS
    ITEM_ADDED,
    ITEM_REMOVED,
    ITEM_MOVED,
    ITEM_MODIFIED,
    GROUP_ADDED,
    GROUP_REMOVED,
    GROUP_MODIFIED,
    GROUP_SELECTION_MODIFIED,
    GROUP_ACTIVE_MODIFIED, // 1-9 active group visibility toggle, and addition / removal of first or last item of the group
    GROUP_COLOR_MODIFIED,
    GROUP_DRAWN_MODIFIED,
    GROUP_MODIFIED_LIGHT,
    GROUPS_REMOVED,
    STRUCTURE_RESET, // Forces a full update of the renderers, like when setting up an intersection

    UNDEFINED
  };
  
  private RvDEItem m_item;
  private boolean m_bLight;
  private Type m_type;
  /**
   * Arbitrary payload, null until setUserData is called.
   */
  private Object m_userData = null;

  public RvDEItemEvent(RvDEItem item, Type type) {
    m_item = item;
    m_type = type;
  }

  /**
   * Delegates to the two-argument constructor, so without this overload the light flag keeps its
   * default of false.
   */
  public RvDEItemEvent(RvDEItem item, Type type, boolean bLightOperation) {
    this(item, type);
    m_bLight = bLightOperation;
  }

  public RvDEItem item() {
    return m_item;
  }

  public void setLightOperation(boolean bLight) {
    m_bLight = bLight;
  }

  public boolean isLightOperation() {
    return m_bLight;
  }

  public Object userData() {
    return m_userData;
  }

  public void setUserData(Object data) {
    m_userData = data;
  }

  public Type type() {
    return m_type;
  }

}
