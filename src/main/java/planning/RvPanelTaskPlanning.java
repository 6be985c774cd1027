package planning;

import algo.IRvState;
import algo.IRvUpdatable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Calendar;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.tasks.RvMy4DBusinessNode;

import tuples.Points;

import util.gen.RvUtilDate;
import util.units.UnitOfTime;

/**
 * The task planning (Gantt) panel: a header of dates, the names of the businesses and activities
 * at the left, their bars at the right, the co-activities over the bars and the links of the
 * selected task. The mouse hovers and selects; the wheel moves in time, with Ctrl it zooms (hour,
 * day, week, month columns). Registered in the animation manager, it shows the date being
 * played as a red line.
 */
public class RvPanelTaskPlanning extends JPanel implements IRvUpdatable {
	/** Bottom of the first header line (months), then of the second (columns): rows start there. */
	public static final int HORIZONTAL_HEARDER_LINE_POS = 20;
	public static final int HORIZONTAL_HEARDER_LINE_POS2 = 40;
	/** Width of the name column at the left. */
	public static final int VERTICAL_HEARDER_LINE_POS = 300;
	public static final int BUSINESS_LINE_SIZE = 30;
	public static final int ACTIVITY_LINE_SIZE = 40;
	public static final int ICONE_SIZE = 20;
	/** Width of one column (one hour, day, week or month) in pixels. */
	public static final int COLUMN_WIDTH = 60;

	public static enum DisplayGranularity {
		HOUR(3600e3, Calendar.HOUR_OF_DAY, "HH'h'"), DAY(86400e3, Calendar.DAY_OF_MONTH, "dd/MM"),
		WEEK(7 * 86400e3, Calendar.WEEK_OF_YEAR, "'S'ww"), MONTH(30.4375 * 86400e3, Calendar.MONTH, "MM/yy");

		public final double m_durationMs;
		public final int m_calendarField;
		public final String m_labelFormat;

		DisplayGranularity(double durationMs, int calendarField, String labelFormat) {
			m_durationMs = durationMs;
			m_calendarField = calendarField;
			m_labelFormat = labelFormat;
		}

		/** The columns that suit a duration of this unit: hours for durations of hours or less. */
		public static DisplayGranularity fromTimeUnit(UnitOfTime unit) {
			if (unit == null) {
				return DAY;
			}
			switch (unit) {
			case DAY:
				return DAY;
			default:
				return HOUR;
			}
		}
	}

	/** The column unit of the view and how many columns fit in it. */
	public static class RvPlanningDisplayGranularity {
		public DisplayGranularity m_displayGranularity = DisplayGranularity.DAY;
		public int m_numberOfColumn = 0;
	}

	/**
	 * X of a date in the planning area (0 at dateStart), for columns of the given unit. width is
	 * the width of the area: a date out of [0, width] is out of the view.
	 */
	public static double getXCoordForDate(Calendar date, Calendar dateStart, DisplayGranularity granularity, int width) {
		if (date == null || dateStart == null) {
			return 0;
		}
		return (date.getTimeInMillis() - dateStart.getTimeInMillis()) / granularity.m_durationMs * COLUMN_WIDTH;
	}

	protected final RvMy4DModule m_module;
	protected final Calendar m_calendar = Calendar.getInstance();
	protected final RvPlanningDisplayGranularity m_planningDisplayGranularity = new RvPlanningDisplayGranularity();
	protected final RvMy4DPlanningSelectionContext m_selectionContext;
	protected JScrollPane m_scrollPane = null;
	protected Points.Point2f m_mousePosition = new Points.Point2f(-1, -1);
	/** The date being played, or -1 when nothing is played. */
	protected long m_currentPlayDate = -1;

	public RvPanelTaskPlanning(RvMy4DModule module) {
		this(module, new RvMy4DPlanningSelectionContext());
	}

	protected RvPanelTaskPlanning(RvMy4DModule module, RvMy4DPlanningSelectionContext selectionContext) {
		m_module = module;
		m_selectionContext = selectionContext;
		Calendar start = module != null && module.getMy4DPlanning() != null ? module.getMy4DPlanning().getDateStart() : null;
		if (start != null) {
			m_calendar.setTimeInMillis(start.getTimeInMillis());
		}
		setBackground(Color.WHITE);
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				mouseEvent(e);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				mouseEvent(e);
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (e.isControlDown()) {
					DisplayGranularity[] all = DisplayGranularity.values();
					int i = m_planningDisplayGranularity.m_displayGranularity.ordinal() + (e.getWheelRotation() > 0 ? 1 : -1);
					m_planningDisplayGranularity.m_displayGranularity = all[Math.max(0, Math.min(all.length - 1, i))];
				} else {
					moveCalendar(m_calendar, m_planningDisplayGranularity.m_displayGranularity, e.getWheelRotation());
				}
				repaint();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addMouseWheelListener(mouse);
	}

	private void mouseEvent(MouseEvent e) {
		m_mousePosition = new Points.Point2f(e.getX(), e.getY());
		m_selectionContext.m_mouseActionType = e.getID();
		m_selectionContext.m_mouseButton = e.getButton();
		repaint();
	}

	public RvMy4DPlanningSelectionContext selectionContext() {
		return m_selectionContext;
	}

	public RvPlanningDisplayGranularity getPlanningDisplayGranularity() {
		return m_planningDisplayGranularity;
	}

	/** The first date of the view. */
	public Calendar getCalendar() {
		return m_calendar;
	}

	public void setCalendar(Calendar calendar) {
		if (calendar != null) {
			m_calendar.setTimeInMillis(calendar.getTimeInMillis());
		}
		repaint();
	}

	/** Moves the calendar by nbColumns columns of this unit (back when negative). */
	public void moveCalendar(Calendar calendar, DisplayGranularity granularity, int nbColumns) {
		calendar.add(granularity.m_calendarField, nbColumns);
	}

	public void setScrollPane(JScrollPane scrollPane) {
		m_scrollPane = scrollPane;
	}

	/** Height of the header and of all the rows shown. */
	public int getPlanningFullHeight() {
		int height = HORIZONTAL_HEARDER_LINE_POS2;
		RvMy4DPlanning planning = m_module != null ? m_module.getMy4DPlanning() : null;
		if (planning != null) {
			for (RvMy4DBusinessNode business : planning.getBusinessList()) {
				if (planning.getDislayAllTaskStatus() || business.getIsMy4Data()) {
					height += BUSINESS_LINE_SIZE + ACTIVITY_LINE_SIZE * business.getChildren().size();
				}
			}
		}
		return height;
	}

	/** Draws (bDraw) or only hit-tests the rows; returns whether something is under the mouse. */
	protected boolean drawPlanning(Graphics2D g2, boolean bDraw, int width) {
		RvMy4DPlanning planning = m_module.getMy4DPlanning();
		boolean hovered = planning.drawSelectGraphicSection(bDraw, m_mousePosition, g2, m_calendar, m_planningDisplayGranularity, m_selectionContext, width);
		hovered |= planning.drawSelectCoActivity(bDraw, m_mousePosition, g2, m_calendar, m_planningDisplayGranularity, m_selectionContext, width);
		hovered |= planning.drawSelectNameSection(bDraw, m_mousePosition, g2, m_calendar, m_planningDisplayGranularity, m_selectionContext, width);
		planning.drawSelectPredecessorsAndSuccessors(bDraw, m_mousePosition, g2, m_calendar, m_planningDisplayGranularity, m_selectionContext, width);
		return hovered;
	}

	/** The description shown in the tooltip for what is under the mouse, or null. */
	protected String hoveredDescription() {
		My4DTask task = m_selectionContext.m_hoveredTaskNode;
		return task != null ? "<html>" + task.getPopupDescription() + "</html>" : null;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (m_module == null || m_module.getMy4DPlanning() == null) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int width = getWidth();
		m_planningDisplayGranularity.m_numberOfColumn = Math.max(1, (width - VERTICAL_HEARDER_LINE_POS) / COLUMN_WIDTH);
		drawHeader(g2, width);
		// First a pass that only finds what the mouse is over, then the drawing that shows it.
		m_selectionContext.resetHovered();
		drawPlanning(g2, false, width);
		drawPlanning(g2, true, width);
		drawCurrentPlayDate(g2, width);
		if (m_selectionContext.m_mouseActionType == MouseEvent.MOUSE_CLICKED) {
			// a click selects once
			m_selectionContext.m_mouseActionType = MouseEvent.MOUSE_MOVED;
		}
		setToolTipText(hoveredDescription());
		g2.dispose();
	}

	/** The two header lines: the date of each column and the column separators. */
	protected void drawHeader(Graphics2D g2, int width) {
		g2.setColor(new Color(230, 230, 230));
		g2.fillRect(0, 0, width, HORIZONTAL_HEARDER_LINE_POS2);
		g2.setColor(Color.DARK_GRAY);
		g2.setFont(new Font("Arial", Font.PLAIN, 11));
		g2.drawString(RvUtilDate.getDateTimeString(m_calendar.getTime(), "dd.MM.yyyy HH:mm"), 5, HORIZONTAL_HEARDER_LINE_POS - 5);
		DisplayGranularity granularity = m_planningDisplayGranularity.m_displayGranularity;
		Calendar column = Calendar.getInstance();
		column.setTimeInMillis(m_calendar.getTimeInMillis());
		int planningWidth = width - VERTICAL_HEARDER_LINE_POS;
		g2.setStroke(new BasicStroke(1));
		for (int i = 0; i <= m_planningDisplayGranularity.m_numberOfColumn; i++) {
			int x = VERTICAL_HEARDER_LINE_POS + (int) getXCoordForDate(column, m_calendar, granularity, planningWidth);
			g2.setColor(new Color(210, 210, 210));
			g2.drawLine(x, HORIZONTAL_HEARDER_LINE_POS, x, getHeight());
			g2.setColor(Color.DARK_GRAY);
			g2.drawString(RvUtilDate.getDateTimeString(column.getTime(), granularity.m_labelFormat), x + 3, HORIZONTAL_HEARDER_LINE_POS2 - 5);
			column.add(granularity.m_calendarField, 1);
		}
		g2.setColor(Color.GRAY);
		g2.drawLine(0, HORIZONTAL_HEARDER_LINE_POS2, width, HORIZONTAL_HEARDER_LINE_POS2);
		g2.drawLine(VERTICAL_HEARDER_LINE_POS, 0, VERTICAL_HEARDER_LINE_POS, getHeight());
	}

	private void drawCurrentPlayDate(Graphics2D g2, int width) {
		if (m_currentPlayDate < 0) {
			return;
		}
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(m_currentPlayDate);
		int x = VERTICAL_HEARDER_LINE_POS + (int) getXCoordForDate(now, m_calendar, m_planningDisplayGranularity.m_displayGranularity, width - VERTICAL_HEARDER_LINE_POS);
		if (x >= VERTICAL_HEARDER_LINE_POS) {
			g2.setColor(Color.RED);
			g2.setStroke(new BasicStroke(2));
			g2.drawLine(x, HORIZONTAL_HEARDER_LINE_POS, x, getHeight());
		}
	}

	// IRvUpdatable: the animation manager tells the date played
	@Override
	public boolean update(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec) {
		m_currentPlayDate = currentgamePlayDateMilliSec;
		repaint();
		return true;
	}

	@Override
	public boolean init() {
		m_currentPlayDate = -1;
		repaint();
		return true;
	}

	@Override
	public void stateChanged(IRvState oldState) {
		repaint();
	}
}
