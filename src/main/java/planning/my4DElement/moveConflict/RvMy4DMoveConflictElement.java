/*
 * Holds one move conflict: a name, a time range between start and end dates, and the scenario
 * elements involved, kept without duplicates. Reflect-annotated getters return display strings,
 * and getAttribute fetches a value by method name through RvMethodHandler. Duration in days comes
 * from the two dates. drawSelectCoActivity passes the conflict's range to each element for drawing
 * and hit testing, and records hovered conflicts in the selection context. getPopupDescription
 * builds an HTML summary from the same getters.
 */
package planning.my4DElement.moveConflict;

import app.appstate.RvAppState;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Calendar;

import planning.RvMy4DPlanning;
import planning.RvMy4DynScenarioPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.scenario.My4DynScenarioElement;

import rv3D.Reflect;

import tuples.Points;

import util.gen.RvUtilDate;
import util.orga.RvMethodHandler;

/**
 * A move conflict between scenario elements, positioned by
 * two dates, with its attributes
 *
 **/
public class RvMy4DMoveConflictElement
{
	/**
	 * Divisor that turns a duration in minutes into days in getDuration.
	 */
	static final private int nbMinutesPerDay = 24 * 60;
	static final private int nbSecondsPerDay = 24 * 60 *60;

	//ID
	private String m_id = "";
	public String getId() {	return m_id;}
	public void setId(String id) {  m_id = id;}

	// Indicates that the conflict has to be drawn as hovered.
	private boolean m_isHovered = false;
	public boolean isHovered() { return m_isHovered;}
	public void setHovered(boolean val) { m_isHovered = val;}

	protected RvMy4DPlanning		m_my4DPlanning;
	protected RvAppState			m_appState;
	public Object getAttribute(String methodNameWithPossibleStringArgument)
	{
		// RvMethodHandler resolves the method by name on this object, so the name must match one
		// of its public getters.
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}
	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument)
	{
		Object obj =
			getAttribute(methodNameWithPossibleStringArgument);
		// A null attribute becomes an empty string, so callers always get text.
		if (obj == null)
			return new String("");
		return obj.toString();
	}
	public RvMy4DPlanning getMy4DPlanning() { return m_my4DPlanning;}
	public void setMy4DPlanning(RvMy4DPlanning root) { m_my4DPlanning = root;}
	public RvAppState getAppState()
	{
		// Read through the planning, so it is null until a planning is attached.
		return (m_my4DPlanning != null? m_my4DPlanning.getAppState():null);
	}

	public RvMy4DMoveConflictElement(	RvMy4DPlanning planning)
	{
		m_my4DPlanning = planning;
	}

	// Nom de l'element
	private String m_name = "";
	// Date de debut de l'element 
	private Calendar m_startDate;
	// Date de fin de l'element
	private Calendar m_endDate;

	@Reflect
	public String getName() {return m_name;}
	public void setName(String name) {m_name = name;}

	public String getType() {return "";}

	//Time information
	public Calendar getStartDate() {return m_startDate;}
	public void setStartDate(Calendar cal) {m_startDate = cal;}
	public Calendar getEndDate() {return m_endDate;}
	public void setEndDate(Calendar cal) {m_endDate = cal;}

	public String getStartDateString(String format)
	{
		// Needs a start date set first, or getTime is called on null; the end-date variant has the
		// same requirement.
		return RvUtilDate.getDateTimeString(m_startDate.getTime(), format);
	}
	public String getEndDateString(String format)
	{
		return RvUtilDate.getDateTimeString(m_endDate.getTime(), format);
	}

	/**
	 * Example: start day 1 08:00, end day 2 20:00 gives 36 hours = 2160 minutes, and 2160 / 1440 =
	 * 1.5 days. Whole minutes come from integer division, so 90 seconds count as 1 minute.
	 */
	public double getDuration()
	{
		long milsecs1 = m_startDate.getTimeInMillis();
		long milsecs2= m_endDate.getTimeInMillis();
		long diff = milsecs2 - milsecs1;
		long dminutes = diff / (60 * 1000);
		return dminutes / (double)nbMinutesPerDay;
	}

	public String getDurationString()
	{ return (new Double(getDuration())).toString();}
	public String getDurationSmartString()
	{
		// The cast drops the fractional days, so 1.5 is passed to the helper as 1.
		return RvMy4DHelper.getDurationSmartString((long)getDuration());
	}

	private ArrayList<My4DynScenarioElement> m_scenarioElementList =
		new ArrayList<My4DynScenarioElement>();

	/**
	 * Returns the live list, so callers that add to it directly skip the duplicate check in
	 * addScenarioElement.
	 */
	public ArrayList<My4DynScenarioElement> getScenarioElementList() {return m_scenarioElementList;}

	@Reflect
	public String getScenarioElement1()
	{
		// Empty string when the list has no element; the element-2 and scenario-2 getters need at
		// least two elements.
		return	(m_scenarioElementList != null && m_scenarioElementList.size() >= 1)?
					m_scenarioElementList.get(0).getName():
					"";
	}

	@Reflect
	public String getScenarioElement2()
	{
		return	(m_scenarioElementList != null && m_scenarioElementList.size() >= 2)?
				m_scenarioElementList.get(1).getName():
					"";
	}

	@Reflect
	public String getScenario1()
	{
		return	(m_scenarioElementList != null && m_scenarioElementList.size() >= 1)?
				m_scenarioElementList.get(0).getParent().getName():
					"";
	}
	@Reflect
	public String getScenario2()
	{
		return	(m_scenarioElementList != null && m_scenarioElementList.size() >= 2)?
				m_scenarioElementList.get(1).getParent().getName():
					"";
	}
	
	/**
	 * Duplicates are detected with equals through contains; returns false and leaves the list
	 * unchanged when the element is already present.
	 */
	public boolean addScenarioElement(My4DynScenarioElement activity)
	{
		if (!m_scenarioElementList.contains(activity))
		{
			m_scenarioElementList.add(activity);
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean removeScenarioElement(My4DynScenarioElement activity)
	{
		if (m_scenarioElementList.contains(activity))
		{
			// remove(Object) deletes the first equal entry, and only one can exist because
			// additions are checked.
			m_scenarioElementList.remove(activity);
			return true;
		}
		else
		{
			return false;
		}
	}

	//===========================================================================
	//Draws and/or hovers each scenario element of the conflict over the
	//conflict time range; returns true if something is hovered, in which case
	//the conflict is added to the hovered move conflicts of the selection context.
	public boolean drawSelectCoActivity(
							boolean bDraw, Points.Point2f mousePosition, Graphics2D g2,
							Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity,
							RvMy4DynScenarioPlanningSelectionContext selectionContext,
							int width)
	{
		boolean bSomethingIsHovered = false;
		for (int i = 0; i < m_scenarioElementList.size(); i++)
		{
			My4DynScenarioElement scenarioElt = m_scenarioElementList.get(i);

			// Every element is tested even after a hit; when two elements are hovered, this
			// conflict is added to the hovered list twice.
			if (scenarioElt.drawSelectCoActivity(
				bDraw, mousePosition, g2,
				this, selectionContext,
				dateStart, planningDisplayGranularity,
				width,
				m_startDate, m_endDate))
			{
				bSomethingIsHovered = true;
				ArrayList<RvMy4DMoveConflictElement> hoveredCoactivities = selectionContext.m_hoveredMoveConflict;
				// The hovered list in the selection context is created on first use.
				if (hoveredCoactivities == null)
				{
					hoveredCoactivities = new ArrayList<RvMy4DMoveConflictElement>();
					selectionContext.m_hoveredMoveConflict = hoveredCoactivities;
				}
				hoveredCoactivities.add(this);
			}
		}
		return bSomethingIsHovered;
	}
			
	/**
	 * Dereferences both dates, so they must be set before building the description.
	 */
	public String getPopupDescription() {
		String str = "<H3><font color=\"black\">" + m_name + "</H3></font>";

		str += "<p>    Activit\u00e9s concern\u00e9es :</p>";
		str	+= "<p>      - "
				+ getScenarioElement1()
				+ "</p>";
		str	+= "<p>      - "
				+ getScenarioElement2()
				+ "</p>";
		str += "<p>    Volumes concern\u00e9s :</p>";
		str += "<p>    Plage temporelle :</p>";
		str += "<p>      - du "
			+ RvUtilDate.getDateTimeString(m_startDate.getTime(), "dd.MM.yyyy HH:mm")
			+ " au "
			+ RvUtilDate.getDateTimeString(m_endDate.getTime(), "dd.MM.yyyy HH:mm")
			+ "</p>";
		// Prints the raw double from getDuration, for example 1.5.
		str += "<p>      - dur\u00e9e (jours) " + getDuration() + "</p>";

		return str;
	}
}
