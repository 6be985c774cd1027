/*
 * Holds the twenty boolean flags of one element as plain mutable fields, with one getter and one
 * setter per flag and no validation, notification or link between flags. The copy constructor
 * duplicates all twenty values. The three-view constructor changes only the view flags, and clear
 * turns every flag off. An element with cleared flags therefore differs from a new instance, which
 * keeps most flags on. Nothing is synchronized, so instances shared across threads need outside
 * coordination.
 */
package app.deitem;

/**
 * Display, picking and edition flags of an element. A new flag shows the element in every view,
 * lets it be picked, hovered and edited everywhere, and draws no overlay.
 */
public class RvElementStatusFlag {

	private boolean m_drawnOn3DView = true;
	private boolean m_drawnOnTopView = true;
	private boolean m_drawnOnPovView = true;
	private boolean m_drawnByDefault = true;
	private boolean m_pickable = true;
	private boolean m_pickingContributor = true;
	private boolean m_mouseReact = true;
	/**
	 * Only this flag, the four overlay flags below it and the last three flags start false; every
	 * other flag starts true.
	 */
	private boolean m_displayTransp = false;
	private boolean m_displayOverlayComments = false;
	private boolean m_displayOverlayName = false;
	private boolean m_alwaysOverlayDrawComments = false;
	private boolean m_alwaysOverlayDrawName = false;
	private boolean m_allowsCommentsEditing = true;
	private boolean m_allowsCommentHandlerTargetModify = true;
	private boolean m_allowsEditingInTopView = true;
	private boolean m_allowsEditingInPovView = true;
	private boolean m_allowsEditingIn3DView = true;
	private boolean m_geometryConstrained = false;
	private boolean m_pointLike = false;
	private boolean m_unreferencedInModelOctree = false;

	/**
	 * Keeps the initializer values, so the flag set matches the defaults described above.
	 */
	public RvElementStatusFlag() {
	}

	/** A copy of the flags. */
	public RvElementStatusFlag(RvElementStatusFlag src) {
		// Copies field by field, so a null source throws a NullPointerException. Any flag added to
		// the class must also be copied here and cleared in clear(), or copies and cleared flags
		// will keep its initializer value.
		m_drawnOn3DView = src.m_drawnOn3DView;
		m_drawnOnTopView = src.m_drawnOnTopView;
		m_drawnOnPovView = src.m_drawnOnPovView;
		m_drawnByDefault = src.m_drawnByDefault;
		m_pickable = src.m_pickable;
		m_pickingContributor = src.m_pickingContributor;
		m_mouseReact = src.m_mouseReact;
		m_displayTransp = src.m_displayTransp;
		m_displayOverlayComments = src.m_displayOverlayComments;
		m_displayOverlayName = src.m_displayOverlayName;
		m_alwaysOverlayDrawComments = src.m_alwaysOverlayDrawComments;
		m_alwaysOverlayDrawName = src.m_alwaysOverlayDrawName;
		m_allowsCommentsEditing = src.m_allowsCommentsEditing;
		m_allowsCommentHandlerTargetModify = src.m_allowsCommentHandlerTargetModify;
		m_allowsEditingInTopView = src.m_allowsEditingInTopView;
		m_allowsEditingInPovView = src.m_allowsEditingInPovView;
		m_allowsEditingIn3DView = src.m_allowsEditingIn3DView;
		m_geometryConstrained = src.m_geometryConstrained;
		m_pointLike = src.m_pointLike;
		m_unreferencedInModelOctree = src.m_unreferencedInModelOctree;
	}

	/**
	 * Only the three view flags come from the arguments, and every other flag keeps its default.
	 * For example, (false, true, true) hides the element in the 3D view, yet the element stays
	 * pickable and editable there because allowsEditingIn3DView and pickable remain true.
	 */
	public RvElementStatusFlag(boolean bShowIn3D, boolean bShowInPovView, boolean bShowInTopView) {
		m_drawnOn3DView = bShowIn3D;
		m_drawnOnPovView = bShowInPovView;
		m_drawnOnTopView = bShowInTopView;
	}

	/** Clears every flag. */
	public void clear() {
		// The chained assignments set every flag to false, giving a state where the element is
		// neither drawn, picked nor editable in any view.
		m_drawnOn3DView = m_drawnOnTopView = m_drawnOnPovView = m_drawnByDefault = false;
		m_pickable = m_pickingContributor = m_mouseReact = m_displayTransp = false;
		m_displayOverlayComments = m_displayOverlayName = false;
		m_alwaysOverlayDrawComments = m_alwaysOverlayDrawName = false;
		m_allowsCommentsEditing = m_allowsCommentHandlerTargetModify = false;
		m_allowsEditingInTopView = m_allowsEditingInPovView = m_allowsEditingIn3DView = false;
		m_geometryConstrained = m_pointLike = m_unreferencedInModelOctree = false;
	}

	/**
	 * Each accessor reads or writes its field directly. A change has no effect by itself until
	 * code that draws, picks or edits the element reads the flag again.
	 */
	public boolean isDrawnOn3DView() { return m_drawnOn3DView; }
	public void setDrawnOn3DView(boolean val) { m_drawnOn3DView = val; }
	public boolean isDrawnOnTopView() { return m_drawnOnTopView; }
	public void setDrawnOnTopView(boolean val) { m_drawnOnTopView = val; }
	public boolean isDrawnOnPovView() { return m_drawnOnPovView; }
	public void setDrawnOnPovView(boolean val) { m_drawnOnPovView = val; }
	public boolean isDrawnByDefault() { return m_drawnByDefault; }
	public void setDrawnByDefault(boolean val) { m_drawnByDefault = val; }
	public boolean isPickable() { return m_pickable; }
	public void setPickable(boolean val) { m_pickable = val; }
	public boolean isPickingContributor() { return m_pickingContributor; }
	public void setPickingContributor(boolean val) { m_pickingContributor = val; }
	public boolean isMouseReact() { return m_mouseReact; }
	public void setMouseReact(boolean val) { m_mouseReact = val; }
	public boolean isDisplayTransp() { return m_displayTransp; }
	public void setDisplayTransp(boolean val) { m_displayTransp = val; }
	/**
	 * The names differ here: this getter reads m_displayOverlayComments, the field written by
	 * setDisplayOverlayComments.
	 */
	public boolean isCommentOverlayShown() { return m_displayOverlayComments; }
	public void setDisplayOverlayComments(boolean val) { m_displayOverlayComments = val; }
	/**
	 * This getter reads m_displayOverlayName, the field written by setDisplayOverlayName.
	 */
	public boolean isNameOverlayShown() { return m_displayOverlayName; }
	public void setDisplayOverlayName(boolean val) { m_displayOverlayName = val; }
	public boolean alwaysOverlayDrawComments() { return m_alwaysOverlayDrawComments; }
	public void setAlwaysOverlayDrawComments(boolean val) { m_alwaysOverlayDrawComments = val; }
	public boolean alwaysOverlayDrawName() { return m_alwaysOverlayDrawName; }
	public void setAlwaysOverlayDrawName(boolean val) { m_alwaysOverlayDrawName = val; }
	public boolean allowsCommentsEditing() { return m_allowsCommentsEditing; }
	public void setAllowsCommentsEditing(boolean val) { m_allowsCommentsEditing = val; }
	/**
	 * The getter is spelled "allow" while its setter is spelled "allows"; both use
	 * m_allowsCommentHandlerTargetModify.
	 */
	public boolean allowCommentHandlerTargetModify() { return m_allowsCommentHandlerTargetModify; }
	public void setAllowsCommentHandlerTargetModify(boolean val) { m_allowsCommentHandlerTargetModify = val; }
	public boolean allowsEditingInTopView() { return m_allowsEditingInTopView; }
	public void setAllowsEditingInTopView(boolean val) { m_allowsEditingInTopView = val; }
	public boolean allowsEditingInPovView() { return m_allowsEditingInPovView; }
	public void setAllowsEditingInPovView(boolean val) { m_allowsEditingInPovView = val; }
	public boolean allowsEditingIn3DView() { return m_allowsEditingIn3DView; }
	public void setAllowsEditingIn3DView(boolean val) { m_allowsEditingIn3DView = val; }
	public boolean isGeometryConstrained() { return m_geometryConstrained; }
	public void setGeometryConstrained(boolean val) { m_geometryConstrained = val; }
	public boolean isPointLike() { return m_pointLike; }
	public void setPointLike(boolean val) { m_pointLike = val; }
	public boolean isUnreferencedInModelOctree() { return m_unreferencedInModelOctree; }
	public void setUnreferencedInModelOctree(boolean val) { m_unreferencedInModelOctree = val; }
}
