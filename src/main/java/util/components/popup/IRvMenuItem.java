/*
 * Contract for a popup menu entry: default and enabled flags, a translated title, an icon, a row
 * height, the Swing component it renders and the action run on click. Setters return the item so
 * calls can be chained.
 */
package util.components.popup;

import javax.swing.Icon;
import javax.swing.JComponent;

import util.RvTranslation;

public interface IRvMenuItem
{
	int	ROW_HEIGHT_DEF	= 20;
	/**
	 * Subtracted from a row size to size an icon: RvMenuItem with size 24 loads a 20-pixel icon.
	 */
	int HEIGHT_GAP_DEF = 4;

	public boolean isDefault();

	public boolean isEnabled();

	public default IRvMenuItem enable(){
		return setEnabled(true);
	}
	public default IRvMenuItem disable(){
		return setEnabled(false);
	}

	public IRvMenuItem setDefault(boolean isDefault);

	public IRvMenuItem setIcon(Icon icon);

	public default int getRowHeight() { return ROW_HEIGHT_DEF; }
	/**
	 * Ignored by default, so getRowHeight stays ROW_HEIGHT_DEF unless both are overridden.
	 */
	public default void setRowHeight(int iHeight) {

	}

	/**
	 * @return null s'il n'y a pas d'ic&ocirc;ne.
	 */
	public Icon getIcon();

	public IRvMenuItem setEnabled(boolean enabled);

	public IRvMenuItem setTitle(RvTranslation title);
	
	public default IRvMenuItem setTitle(String stringID, Object ... params) {
		RvTranslation rvTranslation = new RvTranslation(stringID, params);
		return setTitle(rvTranslation);
	}
	
	public String getTitleTranslated();

	public IRvMenuItem noTranslate();

	public JComponent render();

	public Runnable getActionWhenClicked();
}
