/*
 * Decides, on each run, which blocks of a panoramic representation's column and row grid should
 * get high-resolution mipmaps for the current view. connect stores the panoramic representation
 * and its resource pack, and calculateHotBlocks reads both. It maps the view direction to a
 * fractional column and row, measures each block's distance from that point in grid units, and
 * adds blocks inside the scaled field of view to the output list with their squared distance as
 * hotness. It marks every other non-null block it visits HIDDEN with maximum hotness. disconnect
 * clears only the representation, which is enough for isConnected to report false.
 */
package pov.panoramic;

import java.util.List;

import pov.MipmapUpdatingTask;
import pov.POVMipmapBlock;
import pov.PovRepresentation;
import pov.RvLocatorResourcePack;

import tuples.Points;

import util.logging.Rvlog;

import view.gen.RvPanel;

public final class PanoramicMipmapTask extends MipmapUpdatingTask {
	private PanoramicPovBranchGroup m_panoRepresentation;
	private RvPanoResourcePack m_packCurrent;

	public PanoramicMipmapTask(RvPanel panel) {
		super(panel);
	}
	@Override
	public void disconnect() {
		m_panoRepresentation = null;
	}
	@Override
	public void connect(PovRepresentation bg) {
		// Any other representation type is rejected, so calculateHotBlocks can rely on a panoramic
		// pack and block grid.
		if (bg instanceof PanoramicPovBranchGroup pano) {
			m_panoRepresentation = pano;
			m_packCurrent = m_panoRepresentation.getPack();
		} else throw new IllegalArgumentException("panoramic task can only optimize a panoramic representation");
	}
	@Override
	protected boolean calculateHotBlocks(Fov fov, Points.Point2d sphericalCoords, List<POVMipmapBlock> into, long startID) {

		int nbSubdivLong = m_packCurrent.getNumCols();
		int nbSubdivLat = m_packCurrent.getNumRows();
		
		double thetaX = sphericalCoords.x;
		double thetaY = sphericalCoords.y;
		
		double longitude = 0;
		// Maps the horizontal angle to a fractional column that wraps around. With 8 columns,
		// thetaX 0 gives 8·π/(2π) = 4, thetaX π gives 8, and thetaX just above π gives about 0.
		if (thetaX <= Math.PI) {
			longitude = nbSubdivLong * (1- (Math.PI - thetaX) / (2*Math.PI));
		} else {
			longitude = nbSubdivLong * (1 - (3*Math.PI - thetaX) / (2*Math.PI));
		}
		double lattitude = nbSubdivLat * (Math.PI/2 + thetaY) / (Math.PI);
		
		int nbSubdivLatUtil = m_packCurrent.getNbSubdivLatUtil();

		// Both field-of-view angles are converted with the column ratio, so both are measured in
		// column widths; only the horizontal one is then halved.
		double ratio = nbSubdivLong/(2*Math.PI);
		double fovX = fov.x * ratio;
		double fovY = fov.y * ratio;

		fovX *= 0.5;
		double diagonalFov = fov.diagonal;
		double maxFov;

		if(m_usedLocator.isUHD()) {
			maxFov = Math.PI / 2; // 90 degrees
		} else {
			maxFov = 0.875 * Math.PI; // 157.5 degrees
		}

		double offsetLongitudeDbl = nbSubdivLong * m_usedLocator.imageDeltaRotation() / (2*Math.PI);

		POVMipmapBlock[][] blocks = m_panoRepresentation.getBlockGrid(); 
		if (blocks == null) {
			Rvlog.logger.error("Missing hot blocks");
			return false;
		}
		
		for (int i = 0; i < nbSubdivLong; ++i) {
			// A newer run makes this one stale, so it stops and reports false.
			if (!isCurrentRunID(startID))
				return false;
			
			POVMipmapBlock[] column = blocks[nbSubdivLong - i - 1];
			// loop over columns, first check if we use high res
			boolean xHR = diagonalFov < maxFov && m_panoRepresentation.isMipmappingEnabled();
			double xDiff = 1;
			
			if (xHR) {
				// this code checks if current column is outside of the mipmap fov
				xDiff = longitude - (i + 0.5 + offsetLongitudeDbl); 
				if (xDiff < 0)
					xDiff = xDiff + nbSubdivLong;
				if (xDiff > nbSubdivLong/2)
					xDiff = nbSubdivLong - xDiff;
				if(xDiff < 0)
					xDiff = -xDiff;
				xDiff = xDiff - 0.5;
				if (xDiff < 0)
					xDiff = 0;
				xHR = xDiff < fovX;
			}
				
			if (xHR) { 
				// current column does need high res and is inside of the mipmap fov, 
				// calculate if this specific block needs high res
				for (int j = nbSubdivLat - nbSubdivLatUtil; j < nbSubdivLatUtil; ++j) {
					POVMipmapBlock block = column[j];
					if(block == null) 
						continue;
					
					double yDiff = lattitude - (j + 0.5); 
					if (yDiff < 0)
						yDiff = -yDiff;
					yDiff = yDiff - 0.5;
					if (yDiff < 0)
						yDiff = 0;
				
					boolean modeHighRes = xHR && yDiff < fovY;
					if (modeHighRes) {
						// A smaller squared distance means the block is closer to the view centre.
						double hotness = (xDiff)*(xDiff) + (yDiff)*(yDiff);
						block.setHotness(hotness);
						into.add(block);
					} else {
						block.updateHighResState(POVMipmapBlock.State.HIDDEN);
						block.setHotness(Double.MAX_VALUE);
					}
				}
			} else { 
				// current column does not need high res
				for( POVMipmapBlock block : column ) {
					if (block != null) {
						block.setHotness(Double.MAX_VALUE);
						block.updateHighResState(POVMipmapBlock.State.HIDDEN);
					}
				}
			}
		}
		return true;
	}
	
	@Override protected boolean isConnected() { return m_panoRepresentation != null && m_packCurrent != null; }
	@Override protected PovRepresentation getRepresentation() { return m_panoRepresentation; }
	@Override protected RvLocatorResourcePack getPack() { return m_packCurrent; }
}
