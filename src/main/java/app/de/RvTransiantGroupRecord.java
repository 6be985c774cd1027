/*
 * Mutable record of one group's local index, color, per-view drawing flags and item records; color
 * and item list start null.
 */
package app.de;

import java.awt.Color;
import java.util.List;

public class RvTransiantGroupRecord {
	public int localTransiantIndex;
	public Color color = null;
	public boolean isDrawnOnPovView;
	public boolean isDrawnOn3DView;
	public boolean isDrawnOnTopView;
	public List<RvTransiantItemRecord> itemRecords = null;
	
	public RvTransiantGroupRecord() {
		
	}
}
