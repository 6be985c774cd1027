package tasks;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.concurrent.CompletableFuture;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Fade of a panel to black (FADE_OUT) or from black (FADE_IN), drawn on the glass pane of the
 * panel's window over the panel's bounds. The future completes with true when the fade is over,
 * with false when it is removed before. With autoRemove the black veil goes away at the end;
 * otherwise it stays until {@link #remove()}.
 */
public class RvPanelFade extends CompletableFuture<Boolean> {

	public enum FadeMode {
		FADE_IN, FADE_OUT
	}

	private static final int STEP_MILLI = 20;

	private final JComponent m_panel;
	private final FadeMode m_mode;
	private final boolean m_autoRemove;
	private final Timer m_timer;
	private volatile float m_speed = 1f;
	private float m_elapsed = 0;
	private final int m_durationMilli;
	private float m_alpha;
	private JComponent m_veil;

	public RvPanelFade(JComponent panel, FadeMode mode, int durationMilli, boolean autoRemove) {
		m_panel = panel;
		m_mode = mode;
		m_durationMilli = Math.max(1, durationMilli);
		m_autoRemove = autoRemove;
		m_alpha = mode == FadeMode.FADE_OUT ? 0f : 1f;
		m_timer = new Timer(STEP_MILLI, e -> step());
		SwingUtilities.invokeLater(() -> {
			installVeil();
			m_timer.start();
		});
	}

	/** Current opacity of the black veil, 0 to 1. */
	public float getAlpha() {
		return m_alpha;
	}

	/** Makes the rest of the fade run this many times faster. */
	public void speedup(float factor) {
		if (factor > 0)
			m_speed *= factor;
	}

	private void step() {
		m_elapsed += STEP_MILLI * m_speed;
		float t = Math.min(1f, m_elapsed / m_durationMilli);
		m_alpha = m_mode == FadeMode.FADE_OUT ? t : 1f - t;
		if (m_veil != null)
			m_veil.repaint();
		if (t >= 1f) {
			m_timer.stop();
			if (m_autoRemove)
				uninstallVeil();
			complete(Boolean.TRUE);
		}
	}

	/** Stops the fade and takes the veil away. */
	public void remove() {
		SwingUtilities.invokeLater(() -> {
			m_timer.stop();
			uninstallVeil();
			complete(Boolean.FALSE);
		});
	}

	private void installVeil() {
		JRootPane root = m_panel == null ? null : SwingUtilities.getRootPane(m_panel);
		if (root == null)
			return;
		m_veil = new JComponent() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				if (!m_panel.isShowing())
					return;
				Rectangle r = SwingUtilities.convertRectangle(m_panel.getParent(), m_panel.getBounds(), this);
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_alpha));
				g2.setColor(Color.BLACK);
				g2.fill(r);
				g2.dispose();
			}
		};
		root.setGlassPane(m_veil);
		m_veil.setVisible(true);
	}

	private void uninstallVeil() {
		if (m_veil != null) {
			m_veil.setVisible(false);
			m_veil = null;
		}
	}
}
