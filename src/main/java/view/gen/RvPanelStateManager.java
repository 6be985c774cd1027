package view.gen;

import app.de.RvDEElement;
import app.deitem.RvDEItem;

import java.util.ArrayList;
import java.util.List;

import object.misc.RvPovItem;

import org.jogamp.java3d.Transform3D;

import rv3D.Nullable;

import tuples.Points;
import tuples.Vectors;

import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;
import util.picking.RvPickingItemElements;
import util.picking.RvPickingManager;

/**
 * Util to manage misc variables or panel states. It is intended to make these
 * variables accessible and easily identifiable, because there are numerous
 * variables that have to be kept in the memory of the panel. <br/>
 * FIXME : simplify heavily...
 */
public class RvPanelStateManager {

	/**
	 * This value matches a field name accepted by getInfos.
	 */
	public final static String FORMAT_TOSTRING_DEFAULT = "hoveredItem";

	/** The list of mouse coordinates when the mouse button was pressed. */
	public int[] mousePositionWhenDragBegan = null;

	/** Additional point data when the drag action began. */
	public Object additionalDataWhenDragBegan = null; // un triplet<Point,Vecteur>

	/** See the panel in a busy state - to do something avoiding double-click */
	public boolean bIsBusy = false;

	/**
	 * The item that is currently hovered by the mouse. This item will receive
	 * highlight states to inform the user...
	 */
	public RvDEItem hoveredItem = null;
	
	/**
	 * A temporary object concerned by a popup window
	 * TODO : see PopupHandler for dispatching
	 */
	public Object popupConcernedObject = null;

	/** The POV item that was hovered. */
	public RvPovItem highlightedPovItem = null;

	/**
	 * The TG when the mouse button was pressed. We keep the original TG in
	 * memory for translations and rotations for example.
	 */
	public Transform3D lookAtWhenMouseWasPressed = new Transform3D();

	/**
	 * The {@link Points.Point3d} (position) of the mouse when the mouse button was
	 * pressed.
	 */
	public Points.Point3d positionWhenMouseWasPressed = new Points.Point3d();

	/**
	 * Holds the information about what was clicked by the mouse when the mouse was pressed
	 * There are other "Event*" fields managed by RvPanel, and this one is more important.
	 */
	@Nullable private RvPickPointInfo pickingSituationWhenMouseWasPressed = null;
	@Nullable public Points.Point3d getPickedPointWhenMouseWasPressed() {
		// With no stored pick situation there is no picked point, so callers must handle null
		// here.
		if (getPickingSituationWhenMouseWasPressed()==null) return null;
		final IRvSpatialIndexingRecord pickRecord = getPickingSituationWhenMouseWasPressed().getRecord();
		return pickRecord.getCoordsD();
	}
	@Nullable public RvPickPointInfo getPickingSituationWhenMouseWasPressed() {
		return pickingSituationWhenMouseWasPressed;
	}
	public void setPickSituationWhenMouseWasPressed(final RvPickPointInfo ptInfo) {
		if (RvPanel.mousedebug && ptInfo!=null) Rvlog.logger.debug("setPickSituationWhenMouseWasPressed : "+ptInfo);
		// A null argument clears the stored situation. Otherwise a new RvPickPointInfo is built
		// from the argument, so later changes to the caller's instance are not seen here. The
		// debug line is written only for non-null input while RvPanel.mousedebug is on.
		this.pickingSituationWhenMouseWasPressed = (ptInfo==null?null:new RvPickPointInfo(ptInfo));
	}

	/**
	 * Selected DE item joined to possible highlighted elements (vertex,
	 * section) before the begining of the mouse action. I clone data to copy
	 * highlights. I name it differently (Element instead of
	 * ElementHighlighting) ONLY for reasons of existing methods. <br>
	 * FIXME : mainly used to restore highlighting after a plain selection
	 */
	public RvDEElement selectedItemBeforeMousePressed = null;
	/** The {@link RvPickingItemElements} for the selected item before the action. */
	private RvPickingItemElements selectedPickingItemEltsBeforeMousePressed = new RvPickingItemElements();
	/**
	 * Returns the held instance itself rather than a copy, so callers change this state directly.
	 */
	public RvPickingItemElements getSelectedItemElementsBeforeMousePressed() {
		return selectedPickingItemEltsBeforeMousePressed; 
	}
	/** The {@link RvPickingItemElements} for the selected item when the mouse was pressed. */
	private RvPickingItemElements selectedPickingItemEltsWhenMouseWasPressed = new RvPickingItemElements();
	/**
	 * Same as above: callers get the live instance held by this manager.
	 */
	public RvPickingItemElements getSelectedItemElementsWhenMouseWasPressed() { 
		return selectedPickingItemEltsWhenMouseWasPressed; 
	}
	


	/** position of the magnetized point */
	public Points.Point3d currentMagnetizedPoint = null;

	/**
	 * type of magnetization : @see MagnetMgr.COORD_TYPE_LINE, @see
	 * MagnetMgr.COORD_TYPE_PLANE, @see MagnetMgr.COORD_TYPE_SNAPGRID
	 */
	public String currentMagnetType = null;

	/** The contributor of the magnetized point though module MagnetMgr */
	public Object currentContributor = null;

	/**
	 * The "clicked" direction. This direction is calculated each time the user
	 * clicks while a line or polyline is in creation. needed for :
	 * create line/polyline mode
	 */
	public Vectors.Vector3d clickedDirection = null;

	/** The picking manager, to achieve precise picking. */
	public RvPickingManager pickManager = new RvPickingManager();

	/** The translation values used during the translation action. */
	public double translateXWhenMouseWasPressed = 0.0;
	/**
	 * Kept with the X value so a translation can be computed from where the press began.
	 */
	public double translateYWhenMouseWasPressed = 0.0;

	/** The scaling factor. */
	public double scaleWhenMouseWasPressed = 1.0d;

	/**
	 * Tells if the mouse was over the selection (the selected item) when the button was pressed.
	 * If so, then everything is to do on this item, not anymore the simple picking i.e. the hoveredItem
	 * FIXME : give up the picking use now. I suppose GL picking is now sufficient
	 */
	public boolean mouseWasOnSelectedItemWhenMouseWasPressed = false;

	/**
	 * if the DE can be edited (usually used for scene item). By default, the
	 * item is editable. Manage by menu bar and Abstract Tab
	 */
	public boolean allowItemEdition = true;

	/**
	 * A flag to tell that the selected item state was changed. This can avoid
	 * useless rebuilds and recalculation of elements...
	 */
	public boolean selectedItemWasModifiedDuringMouseAction = false;

	/**
	 * The previous hovered item. Sometimes, we need access the item that was
	 * previously hovered, mainly to disable lighting...
	 */
	public RvDEItem previousHoveredItem;

	@Override
	public String toString() {
		// Each name must match a case in getInfos to print a value.
		// "pickingSituationWhenMouseWasPressed" and "pickManager" are handled there but are left
		// out of this list, so they never appear in toString.
		final String[] fieldsToShow = new String[] {
				"hoveredItem",
				"highlightedPovItem",
				"selectedItemBeforeMousePressed",
				"mouseWasOnSelectedItemWhenMouseWasPressed",
				"selectedItemWasModifiedDuringMouseAction",
				"previousHoveredItem",
				"selectedPickingItemEltsBeforeMousePressed",
				"selectedPickingItemEltsWhenMouseWasPressed",
				"positionWhenMouseWasPressed",
				};
		final var sb = new StringBuilder();
		// Every entry is prefixed with a newline and "*** ", so the text starts with a newline. An
		// empty field list gives an empty string.
		for (var s : getInfos(fieldsToShow)) {
			sb.append("\n*** ");
			sb.append(s);
		}
		return sb.toString();
	}


	/**
	 * Returns a list of useful information about this combination of objects.
	 * 
	 * @return a list of information on the current combination of objects.
	 */
	public List<String> getInfos(final String[] fieldsToShow) {
		final List<String> infoList = new ArrayList<String>();
		for (String fld : fieldsToShow) {
			// This stays as the value when the field is null or the name matches no case, so an
			// unknown name still yields one entry.
			String val = "null";
			switch (fld) {
				case "hoveredItem":
					if (hoveredItem!=null) val = hoveredItem.getName();
					break;
				case "highlightedPovItem": // le lecteur-matiere
					// A POV item is shown by the name of its locator, not by a name of its own.
					if (highlightedPovItem!=null) val = highlightedPovItem.locator().name();
					break;
				case "selectedItemBeforeMousePressed": // Objet selectionne avant d'appuyer sur le bouton
					if (selectedItemBeforeMousePressed!=null) val = selectedItemBeforeMousePressed.getName();
					break;
				case "selectedPickingItemEltsBeforeMousePressed":
					if (selectedPickingItemEltsBeforeMousePressed!=null) val = selectedPickingItemEltsBeforeMousePressed.toString();
					break;
				case "selectedPickingItemEltsWhenMouseWasPressed":
					if (selectedPickingItemEltsWhenMouseWasPressed!=null) val = selectedPickingItemEltsWhenMouseWasPressed.toString();
					break;
				case "mouseWasOnSelectedItemWhenMouseWasPressed":
					val = Boolean.toString(mouseWasOnSelectedItemWhenMouseWasPressed);
					break;
				case "selectedItemWasModifiedDuringMouseAction":
					val = Boolean.toString(selectedItemWasModifiedDuringMouseAction);
					break;
				case "previousHoveredItem": // L'objet precedemment survole
					if (previousHoveredItem!=null) val = previousHoveredItem.getName();
					break;
				case "pickingSituationWhenMouseWasPressed":
					if (this.getPickingSituationWhenMouseWasPressed()!=null) 
						val = this.getPickingSituationWhenMouseWasPressed().toString();
					break;
				case "positionWhenMouseWasPressed":
					val = this.positionWhenMouseWasPressed.toString();
					break;
				case "pickManager": // the picking manager 
					if (pickManager!=null) 
						val = pickManager.toString();
					break;
			}
			// Each entry reads as name, colon and value separated by single spaces, for example
			// "mouseWasOnSelectedItemWhenMouseWasPressed : true".
			infoList.add(String.join(" ", fld, ":", val));
		}
		return infoList;
	}

	/**
	 * A simple test on picking manager contribution.
	 * 
	 * @return true if the point is a contributing point, that IS Grid Intersection, Known point, RulerElement, POV Item
	 */
	public boolean isContributingPoint() {
		// A missing picking manager counts as no contributing point instead of failing.
		if (this.pickManager==null) return false;
		return this.pickManager.isContributingPoint();
	}

	
	/**
	 * @return true if anything(item) is hovered.
	 */
	public boolean hasHoveredAnything() {
		// Either a hovered DE item or a highlighted POV item counts as hovering something.
		return hoveredItem!=null || highlightedPovItem!=null;
	}

}
