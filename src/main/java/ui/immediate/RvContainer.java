/*
 * Stacks visible child components vertically on one panel, draws them as a canvas overlay, and
 * sends mouse events to the child under the cursor. A private layout walk pushes a translation for
 * the container's shape and offsets it by the margin. It then visits each visible child, recursing
 * into nested containers, and moves down by each laid-out child's height plus margin. Drawing,
 * hit-testing and mouse-move checks all reuse this walk with different visitors. A container
 * without a parent stores its visibility as overlay-contributor registration in the current app
 * state; nested containers are removed from that registration when added as children.
 */
package ui.immediate;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import util.RvBox;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.IEventConsumer;
import view.gen.IRvCanvasOverlayContributor;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent.Type;
import view.gen.RvPanelEvent;
import view.gen.RvPanelEvent.EventType;

public abstract class RvContainer extends ImmediateModeComponent implements IRvCanvasOverlayContributor, IEventConsumer{
	public RvPanel getPanel() {
		return m_panel;
	}
	private final List<ImmediateModeComponent> m_children = new ArrayList<>();
	protected int m_margin = 6;
	protected final RvPanel m_panel;
	
	protected RvContainer(RvPanel p) {
		m_panel = p;
	}

	/**
	 * True when the segment between the two points crosses this container's own bounds or the
	 * shape of any visible descendant; the box only records that some child was crossed.
	 */
	@Override protected boolean checkEventPosition(Point2D pointA, Point2D pointB, ImmediateModeHelper im) {
		RvBox<ImmediateModeComponent> box = RvBox.empty();
		LayoutVisitor fn = (c,shp) -> { if(boundsCrossed(pointA,pointB, shp)) box.swap(c); };
		layout(im,fn,false);
		if (super.checkEventPosition(pointA, pointB, im) || box.hasData()) return true;
		return false;
	}

	@Override
	public final boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel) {
		// Nothing is drawn and no redraw is requested unless the call is for this container's own
		// panel and the container is visible.
		if(!(isActive(panel) && isVisible())) return false;
		final Dimension dim = panel.getSize();
		try (ImmediateModeHelper im = createHelper(graphics)) {
			im.draw(this, dim);
			// The container is drawn first, then each child at the shape the layout walk gives it,
			// so children paint over their parent.
			LayoutVisitor fn = (c,shape) -> { im.draw(c,shape,false); c.onDraw(); };
			layout(im,fn,false);
		}
		onDraw();
		return needsRedraw();
	}
	
	protected ImmediateModeHelper createHelper(Graphics2D graphics) {
		return new ImmediateModeHelper(graphics, m_panel);
	}
	
	/**
	 * Only visible children are consulted; the container itself never asks for another frame on
	 * its own.
	 */
	@Override boolean needsRedraw() {
		return visibleChildren().anyMatch(ImmediateModeComponent::needsRedraw);
	}
	
	@Override
	public boolean changesState(RvPanelEvent e) {
		RvPanel sourcePanel = e.source();
		if(!isActive(sourcePanel)) return false;
		// A blanket mask on the container or on any visible child makes a matching event count as
		// a state change without any position check.
		if (e.matchTypeMask(getBlanketEventMask()) || visibleChildren().anyMatch(c->e.matchTypeMask(c.getBlanketEventMask()))) return true;
		if(e.isOfType(EventType.EVT_TYPE_MOUSEPOS_CHANGE, Point.class)) {
			Point pointA = e.castNewValue(Point.class);
			Point pointB = e.castOldValue(Point.class);
			// The helper gets no graphics here; it is used only to compute shapes and
			// translations.
			try(ImmediateModeHelper im = new ImmediateModeHelper(null,m_panel)){
				return checkEventPosition(pointA, pointB, im);
			}
		}
		return false;
	}
	
	
	
	private void layout(ImmediateModeHelper im, LayoutVisitor v, boolean includingMe) {
		Shape shape =getLocalShape(im.getSize());
		if(includingMe) v.accept(this, shape);
		AffineTransform translation = im.pushTranslation(shape);
		// The pushed transform is changed in place, so each later child's shape is measured below
		// the earlier ones until popTransform restores the previous transform.
		translation.concatenate(AffineTransform.getTranslateInstance(m_margin, m_margin));
		visibleChildren().forEach(c->{
				Shape cShape = im.getShape(c);
				v.accept(c, cShape);
				// A nested container walks its own children inside the current translation, so
				// their shapes are in the same coordinate space as this container's.
				if(c instanceof RvContainer) {
					((RvContainer)c).layout(im, v,false);
				}
				// Example with margin 6 and children of heights 20 and 30: the first child sits 6
				// below the container's top and the second at 6+20+6=32. A child that is not laid
				// out is still visited but does not move the next child down.
				if(c.layoutMe()) {
					double height = cShape.getBounds().height;
					translation.concatenate(AffineTransform.getTranslateInstance(0, height+m_margin));
				}
		});
		im.popTransform();
	}


	
	public final void addChild(ImmediateModeComponent c) {
		m_children.add(c);
		// Setting the parent makes setVisible and isVisible use the component's own flag instead
		// of app-state registration.
		c.m_parent = this;
		if(c instanceof RvContainer) {
			RvAppState.ifCurrent(as->as.removeOverlayContributor((IRvCanvasOverlayContributor) c));
		}
	}
	
	@Override
	public int getWidth() {
		// The widest laid-out child plus a margin on each side; with no children and margin 6 this
		// is 12.
		return layoutedChildren().mapToInt(ImmediateModeComponent::getWidth).max().orElse(0)+m_margin*2;
	}
	
	@Override
	public int getHeight() {
		if(RvUtil.isNullOrEmpty(m_children)) return m_margin*2;
		// Example: children of heights 20 and 30 with margin 6 give 50+6*3=68.
		return (int)(layoutedChildren().mapToInt(ImmediateModeComponent::getHeight).sum()+m_margin*(layoutedChildren().count()+1));
	}
	
	private Stream<ImmediateModeComponent> layoutedChildren() {
		return m_children.stream().filter(ImmediateModeComponent::layoutMe);
	}
	private Stream<ImmediateModeComponent> visibleChildren() {
		return m_children.stream().filter(ImmediateModeComponent::isVisible);
	}
	
	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		return false;
	}

	
	@Override
	public boolean setVisible(boolean bVisible) {
		boolean defaultVal =   super.setVisible(bVisible);
		if(m_parent != null) return defaultVal; 
		// The super result is the fallback when no app state is current.
		return RvAppState.ifCurrent(as->(bVisible?as.addOverlayContributor(this): as.removeOverlayContributor(this)), defaultVal);
	}
	
	@Override
	public boolean isVisible() {
		boolean visible = super.isVisible();
		if(m_parent != null) return visible; 
		return RvAppState.ifCurrent(as->as.hasOverlayContributor(this), visible);
	}



	@Override
	public boolean consumeMouseEvent(RvPanelMouseEvent e) {
		if(e.isConsumed()) return false;
		if(e.sourcePanel != m_panel || !isVisible()) return false;
		Point2D pt = new Point(e.mouseX,e.mouseY);
		RvBox<ImmediateModeComponent> box = RvBox.empty();
		LayoutVisitor fn = (c,shp) -> { if(shp.contains(pt)) box.swap(c); };
		boolean ret = false;
		try {
			try (ImmediateModeHelper im = new ImmediateModeHelper(null, m_panel)) {
				// The result starts true whenever the point lies inside the container's own shape.
				ret = im.getShape(this).contains(pt);
				layout(im, fn, false);
			}
		} catch (Exception ex) {
			Rvlog.logger.error(ex.getMessage());
		}
		// swap keeps the last shape hit, and children are visited after their parents, so the
		// innermost child under the point receives the event; the container is skipped so it does
		// not forward to itself.
		if(box.hasData(IEventConsumer.class)) {
			deactivateHoveredItem(e);
			final IEventConsumer consumer = box.takeIf(IEventConsumer.class);
			if (consumer != null && consumer != this) ret |= consumer.consumeMouseEvent(e);
		}
		if(ret) m_panel.forcePanelToRedraw();
		// Mouse moves over any child are consumed even when no child handles them.
		return e.consumeIfTrue(
				ret||(e.eventType == RvPanelMouseEvent.Type.MOUSE_MOVED && box.hasData())
				);
	}
	
	private void deactivateHoveredItem(RvPanelMouseEvent e) {
		// The tooltip is hidden at the screen position of the event: the canvas's screen origin
		// plus the mouse offset.
		RvPanel.hideTipPopUp(m_panel.canvas().getLocationOnScreen().x + e.mouseX, m_panel.canvas().getLocationOnScreen().y + e.mouseY);
		if(e.state.hoveredItem instanceof RvDEItem) {
			RvSelectionManager.getCurrent().hoverElement(null);
		}
		
	}

	@Override public boolean isActive(RvPanel panel) {
		if(m_panel == panel) return true;
		return false;
	}
	
	public void switchActivated(RvSwitchButton rvSwitchButton) {
		m_children.stream().filter(c->(c instanceof RvSwitchButton)).forEach(sButton->{
			//allow the other switch buttons to switch off when one of them switch on
			if(sButton != rvSwitchButton && sButton.isActivated()) {
				// A synthetic click toggles each other active switch button off, so at most one
				// stays active after a switch.
				RvPanelMouseEvent e = new RvPanelMouseEvent();
				e.eventType = Type.MOUSE_CLICKED;
				((RvSwitchButton)sButton).consumeMouseEvent(e);
			}
		});
		m_panel.forcePanelToRedraw();
	}
	
	/**
	 * Receives each component with its shape under the transform current at that point in the
	 * walk.
	 */
	private interface LayoutVisitor extends BiConsumer<ImmediateModeComponent,Shape> {}


}
