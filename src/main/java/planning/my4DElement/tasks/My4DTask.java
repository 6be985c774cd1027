/*
 * Holds one imported planning task, together with the code that turns the task tree into
 * businesses and activities, links successors, saves the task and draws its Gantt row. Import
 * first builds plain tasks linked by parent and children. findLeaf then replaces, in both the tree
 * and the id map, each task that has leaf children with a business copy, and those leaves with
 * activity copies. successorLinkage resolves ids against whatever objects the map holds when it
 * runs, so it links the replacing nodes only if it runs after findLeaf. compile sets the row
 * position that the draw methods read, and hover and selection are shared through the selection
 * context.
 */
package planning.my4DElement.tasks;

import app.appstate.RvAppState;

import io.CountingDataInputStream;
import io.CountingDataOutputStream;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TreeMap;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.RvPanelTaskPlanning.RvPlanningDisplayGranularity;
import planning.helper.IRvMy4DInconsistency;
import planning.helper.IRvPopupProvider;
import planning.helper.IRvTopChrono;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.scenario.My4DynScenario;

import rv3D.Reflect;

import tuples.Points;
import tuples.Points.Point2d;

import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtilDate;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvMessageManager;
import util.orga.RvMethodHandler;

import view.pov.IRvMenuProvider;

/**
 * A task of an imported planning (one line of the tab-separated planning file): id, WBS code,
 * name, type, dates, successors. The tasks form a tree by WBS code; the leaves become activities
 * ({@link RvMy4DActivityNode}) and their parents businesses ({@link RvMy4DBusinessNode}), which
 * the task planning panel draws as a Gantt chart. A task can also anchor scenarios in time.
 */
public class My4DTask implements IRvTopChrono, IRvMy4DInconsistency, IRvPopupProvider, IRvMenuProvider, IRvTreeTableComponent, Comparable<My4DTask> {

	public static enum TaskType {
		ROOT, BUSINESS, ACTIVITY
	}

	/** Message keys of the inconsistencies found on a task. */
	public static final String MSG_UNKNOWN_SUCCESSOR = "UNKNOWN SUCCESSOR";
	public static final String MSG_SUCCESSOR_STARTS_BEFORE_END = "SUCCESSOR STARTS BEFORE END";
	public static final String MSG_END_BEFORE_START = "END BEFORE START";

	/**
	 * The number of minutes in a day (1440), used by getDuration to turn minutes into days.
	 */
	static final private int nbMinutesPerDay = 24 * 60;

	protected TaskType m_taskType = TaskType.ROOT;
	public TaskType getTaskType() {return m_taskType;}

	/**
	 * The columns of the source line, kept so csvFileWriter can write the line back; empty for the
	 * root.
	 */
	protected String[] m_rawData = new String[0];
	public String[] getRawData() {return m_rawData;}

	protected String m_id = "-1";
	@Override
	public String getId() {return m_id;}
	public void setId(String id) {m_id = id;}

	protected String m_name = "";
	@Override
	@Reflect
	public String getName() {return m_name;}
	public void setName(String name) {m_name = name;}

	protected String m_durationString = "";
	@Reflect
	public String getDurationString() {return m_durationString;}

	protected String m_type = "";
	@Reflect
	public String getType() {return m_type;}

	protected String m_constraintType = "";
	@Reflect
	public String getConstraintType() {return m_constraintType;}

	protected String m_wbs = "";
	@Reflect
	public String getWbs() {return m_wbs;}

	/**
	 * Each of these defaults to the moment of creation. The full constructor replaces the first
	 * six with the caller's objects themselves, not copies.
	 */
	protected Calendar m_startDate = Calendar.getInstance();
	protected Calendar m_endDate = Calendar.getInstance();
	protected Calendar m_earliestStartDate = Calendar.getInstance();
	protected Calendar m_earliestEndDate = Calendar.getInstance();
	protected Calendar m_latestStartDate = Calendar.getInstance();
	protected Calendar m_latestEndDate = Calendar.getInstance();
	/**
	 * The two original dates stay separate instances: the full constructor copies the millis into
	 * them, so later changes to the start and end objects leave them as imported.
	 */
	protected Calendar m_originalStartDate = Calendar.getInstance();
	protected Calendar m_originalEndDate = Calendar.getInstance();

	@Override
	@Reflect
	public Calendar getStartDate() {return m_startDate;}
	public void setStartDate(Calendar cal) {m_startDate = cal;}
	@Override
	public Calendar getEndDate() {return m_endDate;}
	public void setEndDate(Calendar cal) {m_endDate = cal;}
	public Calendar getEarliestStartDate() {return m_earliestStartDate;}
	public Calendar getEarliestEndDate() {return m_earliestEndDate;}
	public Calendar getLatestStartDate() {return m_latestStartDate;}
	public Calendar getLatestEndDate() {return m_latestEndDate;}
	public Calendar getOriginalStartDate() {return m_originalStartDate;}
	public Calendar getOriginalEndDate() {return m_originalEndDate;}

	protected boolean m_bIsMy4Data = false;
	public boolean getIsMy4Data() {return m_bIsMy4Data;}
	public void setIsMy4Data(boolean value) {m_bIsMy4Data = value;}

	/**
	 * Raw successor ids from the file. successorLinkage resolves them into m_successors and adds
	 * this task to each successor's m_predecessors.
	 */
	protected ArrayList<String> m_successorString = new ArrayList<String>();
	public ArrayList<String> getSucessorString() {return m_successorString;}
	protected ArrayList<My4DTask> m_successors = new ArrayList<My4DTask>();
	public ArrayList<My4DTask> getSucessors() {return m_successors;}
	protected ArrayList<My4DTask> m_predecessors = new ArrayList<My4DTask>();
	public ArrayList<My4DTask> getPredecessors() {return m_predecessors;}

	protected ArrayList<My4DTask> m_children = new ArrayList<My4DTask>();
	public ArrayList<My4DTask> getChildren() {return m_children;}
	protected My4DTask m_parent = null;
	public My4DTask getParent() {return m_parent;}
	public void setParent(My4DTask parent) {m_parent = parent;}

	protected ArrayList<My4DynScenario> m_scenarios = new ArrayList<My4DynScenario>();
	public ArrayList<My4DynScenario> getScenarios() {return m_scenarios;}
	/**
	 * A scenario already in the list, by equals, is not added again.
	 */
	public void addScenario(My4DynScenario scenario) {if (!m_scenarios.contains(scenario)) m_scenarios.add(scenario);}
	public void removeScenario(My4DynScenario scenario) {m_scenarios.remove(scenario);}

	protected RvMy4DPlanning m_my4DPlanning = null;
	public RvMy4DPlanning getMy4DPlanning() {return m_my4DPlanning;}
	public void setMy4DPlanning(RvMy4DPlanning planning) {m_my4DPlanning = planning;}

	protected RvMessageManager m_messageManager = new RvMessageManager();
	public RvMessageManager getMessageManager() {return m_messageManager;}
	/**
	 * Any logged inconsistency counts as an error. successorLinkage clears the messages and logs
	 * them again on each call.
	 */
	public boolean hasErrors() {return m_messageManager.nbMessages() > 0;}

	/** Vertical position of the task's row in the task planning panel, set by compile. */
	protected int m_posY = 0;
	public int getPosY() {return m_posY;}

	/** The root of the task tree. */
	public My4DTask() {
	}

	public My4DTask(String[] rawData, String id, ArrayList<String> successor, String name, String duration, String type,
			Calendar startDate, Calendar endDate, Calendar earliestStartDate, Calendar earliestEndDate,
			Calendar latestStartDate, Calendar latestEndDate, String constraintType, String wbs) {
		// A null raw array or successor list becomes empty, and a null WBS becomes "" (otherwise
		// the WBS is trimmed). The start and end dates must not be null, because their millis are
		// read below.
		m_rawData = rawData != null ? rawData : new String[0];
		m_id = id;
		m_successorString = successor != null ? successor : new ArrayList<String>();
		m_name = name;
		m_durationString = duration;
		m_type = type;
		m_startDate = startDate;
		m_endDate = endDate;
		m_earliestStartDate = earliestStartDate;
		m_earliestEndDate = earliestEndDate;
		m_latestStartDate = latestStartDate;
		m_latestEndDate = latestEndDate;
		m_constraintType = constraintType;
		m_wbs = wbs != null ? wbs.trim() : "";
		m_originalStartDate.setTimeInMillis(startDate.getTimeInMillis());
		m_originalEndDate.setTimeInMillis(endDate.getTimeInMillis());
	}

	/** A copy of the task's own data (not of its links), under another type. */
	protected My4DTask(My4DTask task, TaskType taskType) {
		// The calendars, raw data, successor ids and scenario list are shared with the source
		// task, not copied, so changing a date object of one changes the other. Children,
		// successors, predecessors and messages start out empty.
		m_taskType = taskType;
		m_rawData = task.m_rawData;
		m_id = task.m_id;
		m_successorString = task.m_successorString;
		m_name = task.m_name;
		m_durationString = task.m_durationString;
		m_type = task.m_type;
		m_startDate = task.m_startDate;
		m_endDate = task.m_endDate;
		m_earliestStartDate = task.m_earliestStartDate;
		m_earliestEndDate = task.m_earliestEndDate;
		m_latestStartDate = task.m_latestStartDate;
		m_latestEndDate = task.m_latestEndDate;
		m_originalStartDate = task.m_originalStartDate;
		m_originalEndDate = task.m_originalEndDate;
		m_constraintType = task.m_constraintType;
		m_wbs = task.m_wbs;
		m_bIsMy4Data = task.m_bIsMy4Data;
		m_scenarios = task.m_scenarios;
		m_my4DPlanning = task.m_my4DPlanning;
		m_parent = task.m_parent;
	}

	/**
	 * Walks the tree under this task: a task whose children include leaves becomes a business,
	 * its leaf children become activities. Both replace the plain tasks in taskHashMap (under the
	 * same id) and in the tree. A business is My4D data when any of its activities is, unless the
	 * flags come from a My4D file (isMy4DDataImport), where the business keeps its own flag.
	 */
	public void findLeaf(ArrayList<RvMy4DBusinessNode> businessList, TreeMap<String, My4DTask> taskHashMap, boolean isMy4DDataImport) {
		// A leaf is a child with no children of its own.
		boolean hasLeaf = false;
		for (My4DTask child : m_children) {
			if (child.m_children.isEmpty()) {
				hasLeaf = true;
			}
		}
		boolean isRoot = m_parent == null;
		// For example, with root → A → {A1, A2} where A1 and A2 are leaves, A becomes a business
		// whose children are activities A1 and A2. The map then holds the business under A's id
		// and the activities under theirs. The business's child list receives only the activities;
		// non-leaf children are walked from this task's own list below.
		if (hasLeaf && !isRoot) {
			RvMy4DBusinessNode business = new RvMy4DBusinessNode(this);
			if (m_parent != null) {
				int index = m_parent.m_children.indexOf(this);
				// indexOf uses equals. When this task is not in its parent's list, the tree is
				// left as it is, but the map is still updated.
				if (index >= 0) {
					m_parent.m_children.set(index, business);
				}
			}
			taskHashMap.put(m_id, business);
			boolean anyMy4D = false;
			for (My4DTask child : m_children) {
				if (child.m_children.isEmpty()) {
					RvMy4DActivityNode activity = new RvMy4DActivityNode(child);
					activity.setParent(business);
					taskHashMap.put(child.m_id, activity);
					business.m_children.add(activity);
					// Once any activity is My4D data the |= keeps the flag true; each activity
					// carries its task's flag through the copy.
					anyMy4D |= activity.getIsMy4Data();
				}
			}
			if (!isMy4DDataImport) {
				business.setIsMy4Data(anyMy4D);
			}
			businessList.add(business);
			// sub-trees under this task are walked too
			for (My4DTask child : new ArrayList<My4DTask>(m_children)) {
				if (!child.m_children.isEmpty()) {
					child.findLeaf(businessList, taskHashMap, isMy4DDataImport);
				}
			}
			return;
		}
		// The root never becomes a business. Each leaf directly under it becomes a business of its
		// own, and its non-leaf children are walked below.
		if (isRoot && hasLeaf) {
			// a leaf directly under the root: it is its own business
			for (My4DTask child : new ArrayList<My4DTask>(m_children)) {
				if (child.m_children.isEmpty()) {
					child.findLeafAsOwnBusiness(businessList, taskHashMap, isMy4DDataImport);
				}
			}
		}
		// Reached by the root, or by a task with no leaf child: such a task stays a plain task and
		// only its non-leaf children are walked.
		for (My4DTask child : new ArrayList<My4DTask>(m_children)) {
			if (!child.m_children.isEmpty()) {
				child.findLeaf(businessList, taskHashMap, isMy4DDataImport);
			}
		}
	}

	/** A leaf hung directly on the root is shown as a business holding itself as activity. */
	private void findLeafAsOwnBusiness(ArrayList<RvMy4DBusinessNode> businessList, TreeMap<String, My4DTask> taskHashMap, boolean isMy4DDataImport) {
		// Both nodes copy this task, so the business keeps this task's own My4D flag and
		// isMy4DDataImport is not read. The map gets the activity under the id, so successor ids
		// resolve to the activity.
		RvMy4DBusinessNode business = new RvMy4DBusinessNode(this);
		RvMy4DActivityNode activity = new RvMy4DActivityNode(this);
		activity.setParent(business);
		business.m_children.add(activity);
		if (m_parent != null) {
			int index = m_parent.m_children.indexOf(this);
			if (index >= 0) {
				m_parent.m_children.set(index, business);
			}
		}
		taskHashMap.put(m_id, activity);
		businessList.add(business);
	}

	/**
	 * Resolves the successor ids into tasks (and their predecessor lists) and records the
	 * inconsistencies found: an unknown successor id, a successor that starts before this task
	 * ends, a task that ends before it starts.
	 */
	public void successorLinkage(TreeMap<String, My4DTask> taskHashMap) {
		// Clearing first means a repeated call starts fresh and only the latest inconsistencies
		// remain. Predecessor lists are not cleared; the contains checks stop a second call from
		// adding this task to them twice.
		m_successors.clear();
		m_messageManager.clear();
		if (m_endDate.before(m_startDate)) {
			m_messageManager.logMessage(MSG_END_BEFORE_START, "La tâche " + m_name + " finit ("
					+ RvUtilDate.getDateTimeString(m_endDate.getTime(), "dd.MM.yyyy HH:mm") + ") avant de commencer ("
					+ RvUtilDate.getDateTimeString(m_startDate.getTime(), "dd.MM.yyyy HH:mm") + ")");
		}
		for (String id : m_successorString) {
			// Ids are trimmed before the lookup, so " 12" finds task 12; the message shows the id
			// as it was written.
			My4DTask successor = taskHashMap.get(id.trim());
			if (successor == null) {
				m_messageManager.logMessage(MSG_UNKNOWN_SUCCESSOR, "La tâche " + m_name + " a un successeur inconnu : " + id);
				continue;
			}
			if (!m_successors.contains(successor)) {
				m_successors.add(successor);
			}
			if (!successor.m_predecessors.contains(this)) {
				successor.m_predecessors.add(this);
			}
			// The test is strictly before, so a successor starting exactly at this end date is not
			// flagged. The link is kept even when it is flagged.
			if (successor.getStartDate().before(m_endDate)) {
				m_messageManager.logMessage(MSG_SUCCESSOR_STARTS_BEFORE_END, "Le successeur " + successor.getName()
						+ " commence (" + RvUtilDate.getDateTimeString(successor.getStartDate().getTime(), "dd.MM.yyyy HH:mm")
						+ ") avant la fin de la tâche " + m_name + " ("
						+ RvUtilDate.getDateTimeString(m_endDate.getTime(), "dd.MM.yyyy HH:mm") + ")");
			}
		}
	}

	/**
	 * Duration in days, whole minutes: 36 hours give 1.5.
	 */
	public double getDuration() {
		// The division truncates to whole minutes: 36 h 30 s gives 2160 minutes, and 2160 / 1440 =
		// 1.5. An end before the start gives a negative duration.
		long diff = m_endDate.getTimeInMillis() - m_startDate.getTimeInMillis();
		long dminutes = diff / (60 * 1000);
		return dminutes / (double) nbMinutesPerDay;
	}

	@Reflect
	public String getDurationSmartString() {
		return RvMy4DHelper.getDurationSmartString(m_endDate.getTimeInMillis() - m_startDate.getTimeInMillis());
	}

	@Reflect
	public String getStartDateString(String format) {
		// A null start date gives the empty string instead of a formatted date.
		return m_startDate == null ? "" : RvUtilDate.getDateTimeString(m_startDate.getTime(), format);
	}

	@Reflect
	public String getEndDateString(String format) {
		return m_endDate == null ? "" : RvUtilDate.getDateTimeString(m_endDate.getTime(), format);
	}

	@Reflect
	public boolean getCheck() {
		// Returns the same value as getIsMy4Data, under a name that a column can request.
		return m_bIsMy4Data;
	}

	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		// The string names a method of this task, such as the getters marked @Reflect, and
		// RvMethodHandler invokes it.
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}

	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument) {
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		return obj == null ? "" : obj.toString();
	}

	/** Orders by start date, earliest first. */
	@Override
	public int compareTo(My4DTask task) {
		// Tasks that start in the same millisecond compare equal, so a sorted set such as a
		// TreeSet would keep only one of them.
		return Long.compare(m_startDate.getTimeInMillis(), task.m_startDate.getTimeInMillis());
	}

	/**
	 * Writes the task as a line of the planning file it came from (tab-separated, in the column
	 * order of the header), with its current start and end dates in place of the imported ones.
	 */
	public boolean csvFileWriter(DataOutputStream data_out) {
		// Nothing is written without raw data, or without a planning to give the column positions;
		// the root, whose raw data is empty, is always skipped.
		if (m_rawData == null || m_rawData.length == 0 || m_my4DPlanning == null) {
			return false;
		}
		// The clone keeps the imported values in m_rawData from being overwritten by the current
		// dates.
		String[] line = m_rawData.clone();
		HashMap<String, Integer> columns = m_my4DPlanning.getColumnNames();
		if (columns != null) {
			Integer start = columns.get("Date_Début");
			Integer end = columns.get("Date_Fin");
			// A date column that is missing from the header, or that lies beyond this line's
			// length, keeps its raw value. For example, with Date_Début at index 3, line[3]
			// becomes the current start date in dd/MM/yy HH:mm.
			if (start != null && start < line.length) {
				line[start] = RvUtilDate.getDateTimeString(m_startDate.getTime(), "dd/MM/yy HH:mm");
			}
			if (end != null && end < line.length) {
				line[end] = RvUtilDate.getDateTimeString(m_endDate.getTime(), "dd/MM/yy HH:mm");
			}
		}
		try {
			// Columns are joined with tabs and the line ends with \n, all encoded as UTF-8. A
			// write error is logged and reported as false.
			data_out.write((String.join("\t", line) + "\n").getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * Writes the task's own data; readBinary reads it back in the same order. The tree and the
	 * links are not written: they are rebuilt from the WBS codes and successor ids.
	 */
	public void writeBinary(CountingDataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory) {
		try {
			// The order is: the flag, six strings, eight dates as millis, the successor count and
			// ids, then the raw count and values. readBinary must match it field for field.
			data_out.writeBoolean(m_bIsMy4Data);
			data_out.writeUTF(m_id);
			data_out.writeUTF(m_name);
			data_out.writeUTF(m_durationString);
			data_out.writeUTF(m_type);
			data_out.writeUTF(m_constraintType);
			data_out.writeUTF(m_wbs);
			for (Calendar cal : new Calendar[] { m_startDate, m_endDate, m_earliestStartDate, m_earliestEndDate,
					m_latestStartDate, m_latestEndDate, m_originalStartDate, m_originalEndDate }) {
				data_out.writeLong(cal.getTimeInMillis());
			}
			data_out.writeInt(m_successorString.size());
			for (String successor : m_successorString) {
				data_out.writeUTF(successor);
			}
			data_out.writeInt(m_rawData.length);
			for (String value : m_rawData) {
				// A null raw value is written as empty, so it reads back as an empty string, not
				// null.
				data_out.writeUTF(value != null ? value : "");
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			// Any failure is logged and rethrown unchecked, so a failed write ends the save
			// instead of going on silently.
			throw new IllegalStateException(e);
		}
	}

	public void readBinary(CountingDataInputStream dis, String versionId) {
		// versionId is not read here, and a null stream leaves the task unchanged.
		if (dis == null) {
			return;
		}
		try {
			m_bIsMy4Data = dis.readBoolean();
			m_id = dis.readUTF();
			m_name = dis.readUTF();
			m_durationString = dis.readUTF();
			m_type = dis.readUTF();
			m_constraintType = dis.readUTF();
			m_wbs = dis.readUTF();
			// The millis are set on the existing calendar objects, so any task that shares them
			// through the copy constructor sees the read dates as well.
			for (Calendar cal : new Calendar[] { m_startDate, m_endDate, m_earliestStartDate, m_earliestEndDate,
					m_latestStartDate, m_latestEndDate, m_originalStartDate, m_originalEndDate }) {
				cal.setTimeInMillis(dis.readLong());
			}
			int nbSuccessors = dis.readInt();
			m_successorString = new ArrayList<String>();
			for (int i = 0; i < nbSuccessors; i++) {
				m_successorString.add(dis.readUTF());
			}
			int nbRaw = dis.readInt();
			m_rawData = new String[nbRaw];
			for (int i = 0; i < nbRaw; i++) {
				m_rawData[i] = dis.readUTF();
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Places the task's row; a business places its activities below it. Returns whether
	 * something was placed.
	 */
	public boolean compile(int posY) {
		// Here only the row position is stored, and the result is always true.
		m_posY = posY;
		return true;
	}

	protected RvMy4DPlanning.My4DPlanningSetting getPlanningSetting() {
		// A task with no planning throws here; each draw method calls this before drawing.
		return m_my4DPlanning.getPlanningSetting();
	}

	protected boolean isHovered(RvMy4DPlanningSelectionContext selectionContext) {
		// The comparison is by reference, so only this exact object counts as hovered or selected.
		return selectionContext.m_hoveredTaskNode == this;
	}

	protected boolean isSelected(RvMy4DPlanningSelectionContext selectionContext) {
		return selectionContext.m_selectedTaskNode == this;
	}

	/** Records a hover, and a left click as a selection. */
	protected void hovered(RvMy4DPlanningSelectionContext selectionContext) {
		selectionContext.m_hoveredTaskNode = this;
		// A hover counts as a selection only on a left mouse click.
		if (selectionContext.m_mouseActionType == java.awt.event.MouseEvent.MOUSE_CLICKED
				&& selectionContext.m_mouseButton == java.awt.event.MouseEvent.BUTTON1) {
			selectionContext.m_selectedTaskNode = this;
		}
	}

	/**
	 * Draws (when bDraw) and hit-tests the name cell of the task's row in the left header:
	 * businesses in bold, activities indented.
	 */
	public boolean drawSelectNameSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2D, Calendar dateStart,
			RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width) {
		RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
		boolean business = m_taskType == TaskType.BUSINESS;
		int lineHeight = business ? settings.m_businessLineSize : settings.m_activityLineSize;
		// Activities are indented 30 pixels, and the cell runs from the indent to the right edge
		// of the header.
		int offset = business ? 0 : 30;
		Paint fillPaint = isSelected(selectionContext) ? new Color(200, 200, 200) : (business ? new Color(235, 235, 235) : new Color(255, 255, 255));
		boolean hovered = RvUtilJava2D.drawSelectRectangle(bDraw, mousePosition, g2D, new Point2d(offset, m_posY),
				settings.m_verticalHeader - offset, lineHeight, RvAppState.DrawingStyle.FILLED, fillPaint, new Color(0, 0, 200),
				null, new BasicStroke(1.0F), null, null);
		if (hovered) {
			hovered(selectionContext);
		}
		if (bDraw) {
			// Errors take precedence: the name is red, otherwise dark blue for My4D data,
			// otherwise black.
			Color namePaint = hasErrors() ? new Color(255, 0, 0) : (m_bIsMy4Data ? new Color(0, 0, 150) : new Color(0, 0, 0));
			Font font = new Font("Arial", business ? Font.BOLD : Font.PLAIN, 14);
			float height = RvUtilJava2D.getHeightTextLayout(g2D, m_name, font);
			AffineTransform identity = new AffineTransform();
			// The text baseline sits at mid-row plus half the text height, which centres the name
			// in the row.
			RvUtilJava2D.drawTextLayout(g2D, m_name, new Point2d(offset + 10, m_posY + 0.5 * lineHeight + 0.5 * height), font, false,
					namePaint, namePaint, 2.0F, 0.5F, identity);
		}
		return hovered;
	}

	/**
	 * Draws (when bDraw) and hit-tests the bar of the task from its start to its end date, in the
	 * planning area at the right of the vertical header. Returns false when the bar is out of the
	 * window.
	 */
	public boolean drawSelectGraphicSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2D, Calendar dateStart,
			RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width) {
		RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
		int verticalHeader = settings.m_verticalHeader;
		boolean business = m_taskType == TaskType.BUSINESS;
		int lineHeight = business ? settings.m_businessLineSize : settings.m_activityLineSize;
		int planningWidth = width - verticalHeader;
		double xStart = RvPanelTaskPlanning.getXCoordForDate(m_startDate, dateStart, planningDisplayGranularity.m_displayGranularity, planningWidth);
		double xEnd = RvPanelTaskPlanning.getXCoordForDate(m_endDate, dateStart, planningDisplayGranularity.m_displayGranularity, planningWidth);
		// The visible span is the bar clipped to [0, planningWidth], and a negative span means the
		// bar is wholly off one side. For example, xStart 900 and xEnd 950 with planningWidth 800
		// give 800 − 900 = −100, so nothing is drawn and false is returned.
		if (Math.min(xEnd, planningWidth) - Math.max(xStart, 0) < 0) {
			return false;
		}
		boolean highlighted = isHovered(selectionContext) || isSelected(selectionContext);
		int marge = 10;
		// With lineHeight 40 the bar is 20 high, or 30 when hovered or selected; anchorY keeps it
		// centred on the row.
		int rectangleHeight = highlighted ? (int) (1.5 * (lineHeight - 2 * marge)) : (lineHeight - 2 * marge);
		int anchorY = (int) (m_posY + 0.5 * lineHeight - 0.5 * rectangleHeight);
		Paint fillPaint;
		if (hasErrors()) {
			fillPaint = new Color(255, 0, 0);
		} else if (business) {
			fillPaint = m_bIsMy4Data ? new Color(0, 100, 0) : new Color(60, 60, 60);
		} else {
			fillPaint = m_bIsMy4Data ? new Color(0, 0, 200) : new Color(100, 100, 100);
		}
		Stroke hedgeStroke = new BasicStroke(highlighted ? 2.0F : 1.0F);
		Composite fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, highlighted ? 0.3f : 0.5f);
		// The width is at least 1, so a zero-length task still shows a sliver. The x position is
		// shifted right by the header width.
		boolean hovered = RvUtilJava2D.drawSelectRectangle(bDraw, mousePosition, g2D, new Point2d(verticalHeader + xStart, anchorY),
				(int) Math.max(1, xEnd - xStart), rectangleHeight, RvAppState.DrawingStyle.FILLED_AND_HEDGE, fillPaint, new Color(0, 0, 0),
				null, hedgeStroke, fillComposite, null);
		if (hovered) {
			hovered(selectionContext);
		}
		return hovered;
	}

	/**
	 * For the selected task, draws its links: a line from its end to each successor's start, red
	 * when the successor starts before this task ends. Always returns false.
	 */
	public boolean drawSelectPredecessorsAndSuccessors(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart,
			RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width) {
		// Only the selected task draws anything, and only when drawing; a hit-test pass always
		// gets false.
		if (!bDraw || !isSelected(selectionContext)) {
			return false;
		}
		RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
		int verticalHeader = settings.m_verticalHeader;
		double xEnd = RvPanelTaskPlanning.getXCoordForDate(m_endDate, dateStart, planningDisplayGranularity.m_displayGranularity, width - verticalHeader);
		// Both ends of each link use the middle of an activity-sized row, whatever the row type.
		int y = m_posY + settings.m_activityLineSize / 2;
		for (My4DTask successor : m_successors) {
			// This uses the same strictly-before test as successorLinkage, so red lines match the
			// logged inconsistencies.
			Paint paint = successor.getStartDate().before(m_endDate) ? new Color(150, 0, 0) : new Color(0, 150, 150);
			double xStart = RvPanelTaskPlanning.getXCoordForDate(successor.getStartDate(), dateStart, planningDisplayGranularity.m_displayGranularity, width - verticalHeader);
			int y2 = successor.getPosY() + settings.m_activityLineSize / 2;
			// Each link is three segments: 10 px right from this task's end, then vertically to
			// the successor's row, then horizontally to its start, which may lie to the left.
			RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader + xEnd, y), new Point2d(verticalHeader + xEnd + 10, y), paint, new BasicStroke(1), null);
			RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader + xEnd + 10, y), new Point2d(verticalHeader + xEnd + 10, y2), paint, new BasicStroke(1), null);
			RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader + xEnd + 10, y2), new Point2d(verticalHeader + xStart, y2), paint, new BasicStroke(1), null);
		}
		return false;
	}

	@Override
	public String getOriginSourceType() {
		// Activities and the root both report "Task".
		return m_taskType == TaskType.BUSINESS ? "Business" : "Task";
	}

	@Override
	public String getOriginSourceName() {
		return m_name;
	}

	@Override
	public String getPopupDescription() {
		// Builds an HTML fragment with the name, the WBS, the date range and, once linked, the
		// successor names in the order they were resolved.
		String str = "<H3><font color=\"black\">" + m_name + "</H3></font>";
		str += "<p>    WBS : " + m_wbs + "</p>";
		str += "<p>      - du " + RvUtilDate.getDateTimeString(m_startDate.getTime(), "dd.MM.yyyy HH:mm") + " au "
				+ RvUtilDate.getDateTimeString(m_endDate.getTime(), "dd.MM.yyyy HH:mm") + "</p>";
		if (!m_successors.isEmpty()) {
			str += "<p>    Successeurs :</p>";
			for (My4DTask successor : m_successors) {
				str += "<p>      - " + successor.m_name + "</p>";
			}
		}
		return str;
	}

	@Override
	public ArrayList<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {
		// Always a new, empty list, so a task offers no contextual menu items.
		return new ArrayList<IRvMenuItem>();
	}

	@Override
	public String toString() {
		// The name alone, so lists and trees that render tasks with toString show the task name.
		return m_name;
	}
}
