/*
 * Mutable record of one item's index, name, owning group's local index, per-view drawing flags and
 * overlay name and comment settings.
 */
package app.de;

public class RvTransiantItemRecord {
	/**
	 * Stays -1 until an index is assigned.
	 */
	public int itemIndex = -1;
	public String name;
	public int groupLocalTransiantIndex;
	public boolean isDrawnOnPovView;
	public boolean isDrawnOn3DView;
	public boolean isDrawnOnTopView;
	public boolean displayOverlayName;
	public boolean displayOverlayComments;
	public String overlayCommentsStr = null;
	public String overlayNameStr = null;
	public String overlayCommentHandlerStr = null;
	
	public RvTransiantItemRecord() {
		
	}

}
