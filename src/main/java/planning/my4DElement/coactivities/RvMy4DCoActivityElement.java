package planning.my4DElement.coactivities;

import app.appstate.RvAppState;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Calendar;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.volumes.RvMy4DVolume;

import rv3D.Reflect;

import tuples.Points;

import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtilDate;
import util.orga.RvMethodHandler;

public class RvMy4DCoActivityElement implements IRvTreeTableComponent {
	
	/**
	 * 24*60 = 1440 minutes, the divisor used by getDuration.
	 */
	private static final int nbMinutesPerDay = 24*60;
	private static final int nbSecondsPerDay = 24*60*60;
	
	private String m_id ="";
    public String getId() {return m_id;}
    public void setId(String id) {m_id = id;}
	
	private boolean m_isHovered = false;

	protected RvMy4DPlanning m_my4DPlanning;
	protected RvAppState m_appState;
	public boolean isHovered() {
		return m_isHovered;
	}
	public void setHovered(boolean val) {
		m_isHovered = val;
	}

	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		// The argument is resolved by RvMethodHandler as a method of this element, called by
		// reflection.
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument,this);
	}

	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument) {
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		// A null attribute becomes an empty string, so callers always get a String.
		if(obj==null) return new String("");
		return obj.toString();
	}

	public RvMy4DPlanning getMy4DPlanning() {return m_my4DPlanning;}
	public void setMy4DPlanning(RvMy4DPlanning root) {m_my4DPlanning = root;}
	
	/**
	 * Returns null when no planning is attached.
	 */
	public RvAppState getAppState() {
		return (m_my4DPlanning!=null) ? m_my4DPlanning.getAppState() : null;
	}

	public RvMy4DCoActivityElement(RvMy4DPlanning planning) {
		m_my4DPlanning = planning;
	}

	// =============================================================
	// identification
	// =============================================================


	private String m_name = "";
	private Calendar m_activityStartDate;
	private Calendar m_activityEndDate;
	

	@Reflect
	public String getName() {return m_name;}
	public void setName(String name) {m_name = name;}


	@Reflect
	public String getType() {return "";}

	public String type() {return "";}

	/**
	 * 
	 * @param format a given date and time format complying with the Java time and date formatter
	 * @return an empty string
	 */
	@Reflect
	public String getStartDateString(String format) {return "";}

	/**
	 * 
	 * @param format a given date and time format complying with the Java time and date formatter
	 * @return an empty string
	 */
	@Reflect
	public String getEndDateString(String format) {return "";}

	
	
	/**
	 * 
	 * @return the start date and time of this coactivity
	 */
	public Calendar getActivityStartDate() {return m_activityStartDate;}
	/**
	 * 
	 * @param cal
	 *            set the start date and time of this coactivity
	 */
	public void setActivityStartDate(Calendar cal) {m_activityStartDate = cal;}

	/**
	 * 
	 * @return the end date and time of this coactivity
	 */
	public Calendar getActivityEndDate() {return m_activityEndDate;}
	/**
	 * 
	 * @param cal
	 *            set the end date and time of this coactivity
	 */
	public void setActivityEndDate(Calendar cal) {m_activityEndDate = cal;}


	/**
	 * 
	 * @return the string of the coactivity start date
	 */
	public String getActivityStartDateString(String format) {return RvUtilDate.getDateTimeString(m_activityStartDate.getTime(),format);}


	/**
	 * 
	 * @return the string of the coactivity end date
	 */
	public String getActivityEndDateString(String format) {return RvUtilDate.getDateTimeString(m_activityEndDate.getTime(),format);}

	/**
	 * 
	 * @return the duration of activities(days) 
	 */
	public double getDuration() {
		long milsecs1= m_activityStartDate.getTimeInMillis();
		long milsecs2= m_activityEndDate.getTimeInMillis();
		long diff = milsecs2 - milsecs1;
		// Whole minutes, with seconds truncated. For example, 36 h 30 s gives 2160 minutes, and
		// 2160 / 1440 = 1.5 days. Both dates must be set.
		long dminutes = diff / (60*1000);         
		
		return (double)dminutes/(double)nbMinutesPerDay;
	}


	public String getDurationString() {
		return ""+getDuration();
	}

	@Reflect
	public String getDurationSmartString() {
		// The cast drops the fraction, so 1.5 days reaches the helper as 1.
		return RvMy4DHelper.getDurationSmartString((long)getDuration());
	}

	
	/**
	 * Order matters: index 0 is activity 1 and index 1 is activity 2. Both the name getters and
	 * the browser columns use this order.
	 */
	private ArrayList<RvMy4DActivityNode> m_activityList = new ArrayList<RvMy4DActivityNode>();

	/**
	 * 
	 * @return the activity list associated with this coactivity (should be only 2)
	 */
	public ArrayList<RvMy4DActivityNode> getActivityList() {return m_activityList;}

	@Reflect
	public String getNameActivity1() {
		if(m_activityList==null || m_activityList.size()<1) return "";
		return m_activityList.get(0).getName();
	}

	@Reflect
	public String getNameActivity2() {
		if(m_activityList==null || m_activityList.size()<2) return "";
		return m_activityList.get(1).getName();
	}
	
	
	/**
	 * Same ordering rule as the activity list: index 0 is volume 1 and index 1 is volume 2.
	 */
	private ArrayList<RvMy4DVolume> m_volumeList = new ArrayList<RvMy4DVolume>();
	
	/**
	 * 
	 * @return the volume list associated with this coactivity (should be only 2)
	 */
	public ArrayList<RvMy4DVolume> getVolumeList() {return m_volumeList;}
	
	@Reflect
	public String getNameVolume1() {
		if(m_volumeList==null || m_volumeList.size()<1 ) return "";
		return m_volumeList.get(0).getItem().getName();
	}

	@Reflect
	public String getNameVolume2() {
		if(m_volumeList==null || m_volumeList.size()<2 ) return "";
		return m_volumeList.get(1).getItem().getName();
	}
	

	
	/**
	 * 
	 * @param volume
	 * @return false if the volume is already added, true otherwise
	 */
	public boolean addVolume(RvMy4DVolume volume) {
		// Duplicates are rejected using equals, and insertion order is kept. Because of this,
		// removeVolume has at most one match to remove.
		if(!m_volumeList.contains(volume)) {
			m_volumeList.add(volume);
			return true;
		}
		else return false;
	}
	
	/**
	 * 
	 * @param volume
	 * @return false if the volume is not added, true otherwise
	 */
	public boolean removeVolume(RvMy4DVolume volume){
		if(m_volumeList.contains(volume)) {
			m_volumeList.remove(volume);
			return true;
		}
		else return false;
	}


	/**
	 * 
	 * @param activity
	 * @return false if the activity is already added, true otherwise
	 */
	public boolean addActivity(RvMy4DActivityNode activity) {
		// Duplicates are rejected using equals. Position in the list decides whether an activity
		// shows as activity 1 or activity 2.
		if(!m_activityList.contains(activity)) {
			m_activityList.add(activity);
			return true;
			
		}
		else return false;
	}

	/**
	 * 
	 * @param activity
	 * @return false if the activity is not added, true otherwise
	 */
	public boolean removeActivity(RvMy4DActivityNode activity){
		if(m_activityList.contains(activity)) {
			m_activityList.remove(activity);
			return true;
		}
		else return false;
	}
	
	

	
	public boolean drawSelectCoActivity(
			boolean bDraw,
			Points.Point2f mousePosition,
			Graphics2D g2,
			Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity,
			RvMy4DPlanningSelectionContext selectionContext,
			int width) {
		
		boolean bSomethingIsHovered = false;

			// Every activity is drawn or tested, even after a hit. Each hit appends this element
			// to the hovered list again, so the list can hold it once per hovering activity.
			for(int i=0; i<m_activityList.size(); i++)
			{
				RvMy4DActivityNode activity = m_activityList.get(i);
				if(activity.drawSelectCoActivity(bDraw, mousePosition, g2, this, selectionContext,dateStart,planningDisplayGranularity,width, m_activityStartDate, m_activityEndDate))
				{
					
					bSomethingIsHovered = true;

					// update the pointer in the selection context to the hovered coactivites
					ArrayList<RvMy4DCoActivityElement> hoveredCoactivities = selectionContext.m_hoveredCoactivities;
					// The hovered list in the selection context is created on first use.
					if(hoveredCoactivities==null) {
						hoveredCoactivities = new ArrayList<RvMy4DCoActivityElement>();
						selectionContext.m_hoveredCoactivities = hoveredCoactivities;
					}
					hoveredCoactivities.add(this);
				}
			}

		return bSomethingIsHovered;
	}
	

	public String getPopupDescription() {
		// Builds the HTML popup text. Both activity dates must be set. Missing activities or
		// volumes show as empty names.
		String str ="<H3><font color=\"black\">"+m_name+"</H3></font>";
		str +="<p>    Activités concernées :</p>";
		str +="<p>      - "+getNameActivity1()+"</p>";	
		str +="<p>      - "+getNameActivity2()+"</p>";
		str +="<p>    Volumes concernés :</p>";
		str +="<p>      - "+getNameVolume1()+"</p>";	
		str +="<p>      - "+getNameVolume2()+"</p>";
		str +="<p>    Plage temporelle :</p>";
		str +="<p>      - du "+RvUtilDate.getDateTimeString(m_activityStartDate.getTime(),"dd.MM.yyyy HH:mm")+" au "+RvUtilDate.getDateTimeString(m_activityEndDate.getTime(),"dd.MM.yyyy HH:mm")+"</p>";
        str +="<p>      - durée (jours) "+getDuration()+"</p>";
		return str;
	}


}
