package ui.immediate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import util.components.RvIconHelper;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

/**
 * The smallest immediate-mode toolbar: two exclusive switches for the projection of the panel
 * (perspective or orthographic), in the top-right corner.
 */
public class BasicToolbar extends RvContainer {

	private static final int ICON_SIZE = 24;

	protected BasicToolbar(RvPanel p) {
		super(p);
	}

	public static BasicToolbar create(RvPanel panel) {
		BasicToolbar tb = new BasicToolbar(panel);
		tb.addChild(switchFor(panel, RvCanvas3D.ProjectionMode.PERSPECTIVE, "icons/actionpane/perspective.png"));
		tb.addChild(switchFor(panel, RvCanvas3D.ProjectionMode.ORTHOGRAPHIC, "icons/actionpane/perspectOrtho.png"));
		return tb;
	}

	private static RvSwitchButton switchFor(RvPanel panel, RvCanvas3D.ProjectionMode mode, String icon) {
		return new RvSwitchButton(RvIconHelper.setImageIcon("", icon, ICON_SIZE), mode.name(), panel.projectionMode() == mode,
				on -> {
					if (on)
						panel.setProjectionMode(mode);
				});
	}

	@Override
	protected Shape getLocalShape(Dimension panelSize) {
		return new Rectangle(Math.max(0, panelSize.width - getWidth() - 8), 8, getWidth(), getHeight());
	}

	/** A shown toolbar gets the mouse events of the panels (through the application's event consumers). */
	@Override
	public boolean setVisible(boolean bVisible) {
		boolean changed = super.setVisible(bVisible);
		app.appstate.RvAppState.ifCurrent(as -> {
			if (bVisible)
				as.pushConsumer(this);
			else
				as.removeConsumer(this);
		});
		return changed;
	}

	@Override
	protected void paint(Graphics2D g, Shape shape, ImmediateModeHelper im) {
		g.setColor(new Color(20, 20, 20, 120));
		g.fill(shape);
	}
}
