/*
 * Models one scheduled element of a planning: identity, type, start and end calendars with their
 * original copies, a duration, a parent and children, and predecessor and successor links kept as
 * lists of other elements. When the element is selected, drawSelectPredecessorsAndSuccessors
 * converts dates to x pixels with RvPanelTaskPlanning.getXCoordForDate and rows to y pixels from
 * each element's posY, then routes link lines to every successor and predecessor. writeBinary and
 * readBinary share one fixed field order; the export and import methods wrap it with a version
 * header, and the VR variants omit the additional-info string. It also supplies date aggregates
 * over children and predecessors, reflective attribute lookup and contextual menu items that call
 * the module's task browser.
 */
package planning.my4DElement.scenario;

import app.appstate.RvAppState;

import io.CountingDataInputStream;
import io.CountingDataOutputStream;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;

import main.MySurveyAppState;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.RvMy4DPlanning.My4DPlanningSetting;
import planning.RvMy4DynScenarioPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.RvPanelTaskPlanning.RvPlanningDisplayGranularity;
import planning.helper.IRvMy4DInconsistency;
import planning.helper.IRvPopupProvider;
import planning.helper.IRvTopChrono;
import planning.helper.RvMy4DHelper;

import rv3D.Reflect;

import tuples.Matrices;
import tuples.Points;
import tuples.Points.Point2d;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtilDate;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMethodHandler;

import view.pov.IRvMenuProvider;

public class My4DynElement implements IRvMy4DInconsistency, IRvMenuProvider, IRvPopupProvider, IRvTreeTableComponent{
	
	static private final String DELIMITER        = ";";
	static private final String NEW_LINE_SEPARATOR = "\n";
	/**
	 * Minutes in a day (1440), the divisor getDuration uses to turn elapsed minutes into
	 * fractional days.
	 */
	static final private int nbMinutesPerDay = 24 * 60;
	static final private int nbSecondsPerDay = nbMinutesPerDay * 60;
	
	/**
	 * Flag stored as the first boolean of the binary record and restored first by readBinary.
	 */
	protected boolean m_bIsMy4Data  = false;
	public boolean getIsMy4Data()  {return m_bIsMy4Data;}
	public void setIsMy4Data( boolean value )    {m_bIsMy4Data = value;}
	
	protected boolean m_bDirty  = false;
	public boolean getDirty()  {return m_bDirty;}
	public void setDirty( boolean value )    {m_bDirty = value;}
	
	protected String m_id  = "-1";
	public String getId()  {return m_id;}
	public void setId( String id )    {m_id = id;}
	
	protected String m_name            = "";
	@Reflect
	public String getName()            {return m_name;}
	public void setName(String name)   {m_name = name;}

	/**
	 * Cleared by readBinary along with the element links; nothing else in this class fills it.
	 */
	protected ArrayList<String>          m_successorString   = new ArrayList<String>();
	public ArrayList<String> getSucessorString()  {return m_successorString;}
	public void setSucessorString( ArrayList<String> successor )   {m_successorString = successor;}

	/**
	 * Successor links. Adding one here does not add this element to the other element's
	 * predecessor list, so callers must update both sides.
	 */
	protected ArrayList<My4DynElement> m_successors   = new ArrayList<My4DynElement>();
	public ArrayList<My4DynElement> getSucessors()  {return m_successors;}
	public void setSucessors( ArrayList<My4DynElement> successor )   {m_successors = successor;}
	
	protected ArrayList<My4DynElement> m_predecessor   = new ArrayList<My4DynElement>();
	public ArrayList<My4DynElement> getPredecessor()  {return m_predecessor;}
	public void setPredecessor( ArrayList<My4DynElement> predecessor )   {m_predecessor = predecessor;}
	/**
	 * Adds the element only if contains(), which compares with equals, finds no match, and returns
	 * true only when the list changed.
	 */
	public boolean addPredecessor(My4DynElement elt)
	{
		if(m_predecessor.contains(elt)==false)
		{
			m_predecessor.add(elt);
			return true;
		}
		return false;
	}
	/**
	 * Removes the first matching entry and returns whether one was present, so callers can tell a
	 * real removal from a no-op.
	 */
	public boolean removePredecessor(My4DynElement elt)
	{
		if(m_predecessor.contains(elt))
		{
			m_predecessor.remove(elt);
			return true;
		}
		return false;
	}
	/**
	 * Like addPredecessor: prevents duplicates and reports whether the list changed, and leaves
	 * the other element's predecessor list untouched.
	 */
	public boolean addSuccessor(My4DynElement elt)
	{
		if(m_successors.contains(elt)==false)
		{
			m_successors.add(elt);
			return true;
		}
		return false;
	}
	public boolean removeSuccessor(My4DynElement elt)
	{
		if(m_successors.contains(elt))
		{
			m_successors.remove(elt);
			return true;
		}
		return false;
	}

	protected String m_durationString   = "";
	public String getDurationString()  {return m_durationString;}
	public void setDurationString( String duration )   {m_durationString = duration;}

	@Reflect
	public String getDurationSmartString(){return RvMy4DHelper.getDurationSmartString(getDurationMillisecond());}
	/**
	 * Cached duration in milliseconds. getDurationMillisecond overwrites it whenever both dates
	 * are set, so setDurationMillisecond only holds while a date is null.
	 */
	protected long m_duration = 0;
	/**
	 * Recomputes from the dates on each call when both are present. For example, a start at 08:00
	 * and an end at 10:30 on the same day give 9,000,000 ms. A negative result means the end
	 * precedes the start.
	 */
	public long getDurationMillisecond()  
	{
		if(m_endDate!=null && m_startDate!=null)
			m_duration = m_endDate.getTimeInMillis() - m_startDate.getTimeInMillis();
		return m_duration;
	}
	public void setDurationMillisecond( long duration )   {m_duration = duration;}

	/**
	 * Duration captured at construction (or read from a stream), used as the unchanged reference
	 * next to the editable dates.
	 */
	protected long m_originalDuration = 0;
	public long getOriginalDuration() {return m_originalDuration;}
	public void setOriginalDuration(long duration) {m_originalDuration = duration;}
	
	protected String  m_type   = "";
	@Reflect
	public String getType()  {return m_type;}
	public void setType( String type )   {m_type = type;}
	
	/**
	 * Each calendar starts at the current time, so a freshly built element has zero duration until
	 * its dates are set.
	 */
	protected Calendar m_startDate = Calendar.getInstance();
	@Reflect
	public Calendar getStartDate() {return m_startDate;}
	public void setStartDate(Calendar cal) {m_startDate = cal;}
	protected Calendar m_endDate = Calendar.getInstance();
	public Calendar getEndDate() {return m_endDate;}
	public void setEndDate(Calendar cal) {m_endDate = cal;}
	protected Calendar m_originalStartDate = Calendar.getInstance();
	public Calendar getOriginalStartDate() {return m_originalStartDate;}
	/**
	 * Copies year to second into the existing calendar rather than keeping the caller's object, so
	 * later edits to cal do not move the original date. A null argument leaves the value
	 * unchanged.
	 */
	public void setOriginalStartDate(Calendar cal) {if(cal!=null)m_originalStartDate.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND) );}
	protected Calendar m_originalEndDate = Calendar.getInstance();
	public Calendar getOriginalEndDate() {return m_originalEndDate;}
	/**
	 * Same field-by-field copy as setOriginalStartDate, for the end date.
	 */
	public void setOriginalEndDate(Calendar cal) {if(cal!=null)m_originalEndDate.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND) );}

	/**
	 * Child elements, used by getAllChildrenStartDate and getAllChildrenEndDate to span the group.
	 * readBinary clears this list.
	 */
	protected ArrayList<My4DynElement> m_children   = new ArrayList<My4DynElement>();
	public ArrayList<My4DynElement> getChildren()  {return m_children;}
	
	protected My4DynElement m_parent = null;
	public void setParent(My4DynElement parent) {m_parent = parent;}
	public My4DynElement getParent() {return m_parent;}
	protected IRvTopChrono m_topChronoAnchor = null;
	public IRvTopChrono getTopChronoAnchor() {return m_topChronoAnchor;}
	protected String m_topChronoAnchorId = "";
	public String getTopChronoAnchorId() {return m_topChronoAnchorId;}
	protected int m_topChronoAnchorType = -1;
	public int getTopChronoAnchorType() {return m_topChronoAnchorType;}

	/**
	 * Top pixel of this element's row. The drawing code adds half a business line height to get
	 * the row's vertical center.
	 */
	protected int m_posY = 0;
	public int getPosY() {return m_posY;}
	
	protected RvMy4DPlanning m_my4DPlanning;
	public RvMy4DPlanning getMy4DPlanning() {return m_my4DPlanning;}
	public void setMy4DPlanning(RvMy4DPlanning root) {m_my4DPlanning=root;}
	
	protected Matrices.Mat4f m_initialPosition = new Matrices.Mat4f();
	public Matrices.Mat4f getInitialPosition() {return m_initialPosition;}
	protected Matrices.Mat4f m_initialPositionIntrinsec = new Matrices.Mat4f();
	public Matrices.Mat4f getInitialPositionIntrinsec() {return m_initialPositionIntrinsec;}
	@Reflect
	public String getInitialPositionString() {return m_initialPosition.toString();}
	@Reflect
	public String getRelativePivotString() {return "";}

	
	/**
	 * Returns null when no planning is attached. getPlanningSetting has no such guard and needs a
	 * planning.
	 */
	public MySurveyAppState getAppState(){return (m_my4DPlanning!=null) ? m_my4DPlanning.getAppState():null;}
	public My4DPlanningSetting getPlanningSetting(){return m_my4DPlanning.getPlanningSetting();}
	
	protected RvMessageManager m_messageManager = new RvMessageManager();
	public RvMessageManager getMessageManager(){return m_messageManager;}
	/**
	 * True as soon as the message manager holds any message. The link drawing uses this to pick
	 * the error color.
	 */
	public boolean  hasErrors()                   {if(m_messageManager.nbMessages()>0) return true;return false;}
	
	/**
	 * Resolves the named method on this element through RvMethodHandler and returns its result
	 * unchanged, including null.
	 */
	public Object getAttribute(String methodNameWithPossibleStringArgument)
	{
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}
	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument)
	{
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		if(obj==null)
			return new String("");
		return obj.toString();
	}
	
	private RvAppState m_appState;	
	
	/**
	 * Leaves every date at the current time and every list empty. Use this when the caller fills
	 * fields afterwards.
	 */
	public My4DynElement(My4DynElement parent, RvMy4DPlanning my4DPlanning)
	{	
		m_parent = parent;
		m_my4DPlanning=my4DPlanning;
    }
	
	public My4DynElement(My4DynElement parent, RvMy4DPlanning my4DPlanning, String id,String name )
	{	
		m_parent = parent;
		m_my4DPlanning=my4DPlanning;
		m_id=id;
		m_name=name;
    }
	
	/**
	 * Keeps the given successor list object itself, so it is shared with the caller. This
	 * constructor leaves parent and planning null, so getPlanningSetting and the drawing code need
	 * setMy4DPlanning first.
	 */
	public My4DynElement(  String[] rawData, String id, ArrayList<My4DynElement> successor,String name,String duration,Calendar startDate, Calendar endDate)
	{
		m_id = id;
		m_successors = successor;
		m_name = name;
		m_durationString = duration;
		m_startDate = startDate;
		m_endDate = endDate;
		// Duration comes from the dates only when both are non-null. Otherwise it stays 0, and the
		// original duration copies that value.
		if(endDate!=null && startDate!=null)
			m_duration = endDate.getTimeInMillis() - startDate.getTimeInMillis();
		// The originals get second-precision copies of the dates, so editing the working dates
		// later leaves them as the reset reference.
		if(m_startDate!=null)
			m_originalStartDate.set(m_startDate.get(Calendar.YEAR),m_startDate.get(Calendar.MONTH),m_startDate.get(Calendar.DATE),m_startDate.get(Calendar.HOUR_OF_DAY),m_startDate.get(Calendar.MINUTE),m_startDate.get(Calendar.SECOND) );
		if(m_endDate!=null)
			m_originalEndDate.set(m_endDate.get(Calendar.YEAR),m_endDate.get(Calendar.MONTH),m_endDate.get(Calendar.DATE),m_endDate.get(Calendar.HOUR_OF_DAY),m_endDate.get(Calendar.MINUTE),m_endDate.get(Calendar.SECOND) );
		m_originalDuration = m_duration;
	}
	
    /**
     * Draws nothing unless bDraw is true and this element is the selected one. Hovering only
     * thickens the stroke and enlarges the rectangle height that sets the anchor offset. The
     * returned flag stays false in this method.
     */
    public boolean drawSelectPredecessorsAndSuccessors(boolean bDraw, Points.Point2f mousePosition,Graphics2D g2, Calendar dateStart,
    													RvPlanningDisplayGranularity planningDisplayGranularity,
    													RvMy4DynScenarioPlanningSelectionContext selectionContext,int width)
	{		
    	boolean bIsCurrentlyHovered  	= (selectionContext.m_hoveredScenarioElementNode == this);
    	boolean bIsCurrentlySelected 	= (selectionContext.m_selectedMy4DynElt == this);
    	boolean bSomethingIsHovered = false;
		Paint fillPaint = new Color(0,150,150);
		Paint hedgePaint = new Color(0,150,150);
		Paint successorhedgeWithNoErrorPaint = new Color(0,150,150);
		Paint predecessorhedgeWithNoErrorPaint = new Color(0,150,150);
		Paint successorhedgeWithErrorPaint = new Color(150,0,0);
		Paint predecessorhedgeWithErrorPaint = new Color(150,0,0);
		Stroke fillStroke = null;
		int hedgeStrokeSize = 1;
		Stroke hedgeStroke  = new BasicStroke(hedgeStrokeSize);
		// A hovered element gets a 2 px stroke; selected and plain elements both get 1 px.
		if (bIsCurrentlyHovered)
			hedgeStrokeSize = 2;
		else 
		if (bIsCurrentlySelected)
			hedgeStrokeSize = 1;
		else
			hedgeStrokeSize = 1;
		hedgeStroke  = new BasicStroke(hedgeStrokeSize);
		
		Composite fillComposite 		= AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.3f);
		Composite hedgeComposite  		=  null;
		AffineTransform identity = new AffineTransform();
		identity.setToIdentity();
		My4DPlanningSetting settings = this.getPlanningSetting();
		int lineHeight = settings.m_businessLineSize;
		int activityLineHeight = settings.m_activityLineSize;
		int verticalHeader = settings.m_verticalHeader;
		int taskDisplayMarge = 10;
		// Task rectangle height: a line height of 40 gives 40 - 2*10 = 20, or 1.5 * 20 = 30 when
		// hovered.
		int rectangleHeight = (bIsCurrentlyHovered) ? (int)(1.5*(lineHeight - 2*taskDisplayMarge)):(lineHeight - 2*taskDisplayMarge);
		float centerY = this.m_posY + 0.5f*lineHeight;
		// Links attach a quarter of the rectangle height above the row center. For example, posY
		// 100 and line height 40 give center 120 and anchor 115 when not hovered.
		int anchorY = (int)(centerY-0.25*rectangleHeight);
		int arrowLineWidth = 10;
		// Pixel x positions of this element's start and end on the timeline. verticalHeader is
		// added to each x at draw time to skip the left header area.
		double xStartCurrent = RvPanelTaskPlanning.getXCoordForDate(m_startDate,dateStart,planningDisplayGranularity.m_displayGranularity,width);
		double xEndCurrent   = RvPanelTaskPlanning.getXCoordForDate(m_endDate,dateStart,planningDisplayGranularity.m_displayGranularity,width);
		double arrowHeight = 5;
		double arrowWidth  = 5;
		if (bDraw) 
		{
			if(bIsCurrentlySelected)
			{
				//selected Elt
				//successor	
				for(My4DynElement successor : m_successors)
				{
					// The color depends on the other element's errors, not this one's. The
					// negative-gap case below forces the error color anyway.
					if(successor.hasErrors())
						hedgePaint = successorhedgeWithErrorPaint;
					else
						hedgePaint = successorhedgeWithNoErrorPaint;
					double xStartSuccesor = RvPanelTaskPlanning.getXCoordForDate(successor.getStartDate(),dateStart,planningDisplayGranularity.m_displayGranularity,width);
					float centerY2 = successor.getPosY() + 0.5f*lineHeight;
					int anchorY2 = (int)(centerY2-0.25*rectangleHeight);
					// Gap in pixels from this element's end to the successor's start, which picks
					// one of three routes.
					double dist=xStartSuccesor-xEndCurrent;
					if(dist>0)
					{
						// With a gap over 20 px (twice the stub), the route is a 10 px stub right,
						// a vertical drop to the successor's anchor row, then an arrow into its
						// start.
						if(arrowLineWidth*2<dist)
						{
							//drawing	
							RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader+xEndCurrent,anchorY), new Point2d(verticalHeader+xEndCurrent+arrowLineWidth,anchorY),hedgePaint,  hedgeStroke, hedgeComposite);
							RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader+xEndCurrent+arrowLineWidth,anchorY), new Point2d(verticalHeader+xEndCurrent+arrowLineWidth,anchorY2), hedgePaint, hedgeStroke, hedgeComposite);
							RvUtilJava2D.drawArrowLine(g2,new Point2d(verticalHeader+xEndCurrent+arrowLineWidth,anchorY2), new Point2d(verticalHeader+xStartSuccesor,anchorY2),  arrowWidth, arrowHeight,  false, true,fillPaint,hedgePaint,fillStroke,hedgeStroke,fillComposite,hedgeComposite);
						}
						else
						{
							//drawing	
							RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader+xEndCurrent,anchorY), new Point2d(verticalHeader+xEndCurrent+arrowLineWidth,anchorY),hedgePaint,  hedgeStroke, hedgeComposite);
							RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader+xEndCurrent+arrowLineWidth,anchorY), new Point2d(verticalHeader+xEndCurrent+arrowLineWidth,anchorY+(anchorY2-anchorY)/2), hedgePaint, hedgeStroke, hedgeComposite);
							RvUtilJava2D.drawLine(g2,new Point2d(verticalHeader+xEndCurrent+arrowLineWidth,anchorY+(anchorY2-anchorY)/2), new Point2d(verticalHeader+xStartSuccesor-arrowLineWidth,anchorY+(anchorY2-anchorY)/2),  hedgePaint, hedgeStroke, hedgeComposite);
							RvUtilJava2D.drawLine(g2,new Point2d(verticalHeader+xStartSuccesor-arrowLineWidth,anchorY+(anchorY2-anchorY)/2), new Point2d(verticalHeader+xStartSuccesor-arrowLineWidth,anchorY2), hedgePaint, hedgeStroke, hedgeComposite);
							RvUtilJava2D.drawArrowLine(g2,new Point2d(verticalHeader+xStartSuccesor-arrowLineWidth,anchorY2), new Point2d(verticalHeader+xStartSuccesor,anchorY2),  arrowWidth, arrowHeight,  false, true,fillPaint,hedgePaint,fillStroke,hedgeStroke,fillComposite,hedgeComposite);
						}
					}
					else
					{
						// Zero or negative gap: the successor starts at or before this element
						// ends. The link takes the midpoint route and is always drawn in the error
						// color.
						hedgePaint = successorhedgeWithErrorPaint;
						//drawing	
						RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader+xEndCurrent,anchorY), new Point2d(verticalHeader+xEndCurrent+arrowLineWidth,anchorY),hedgePaint,  hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader+xEndCurrent+arrowLineWidth,anchorY), new Point2d(verticalHeader+xEndCurrent+arrowLineWidth,anchorY+(anchorY2-anchorY)/2), hedgePaint, hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawLine(g2,new Point2d(verticalHeader+xEndCurrent+arrowLineWidth,anchorY+(anchorY2-anchorY)/2), new Point2d(verticalHeader+xStartSuccesor-arrowLineWidth,anchorY+(anchorY2-anchorY)/2),  hedgePaint, hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawLine(g2,new Point2d(verticalHeader+xStartSuccesor-arrowLineWidth,anchorY+(anchorY2-anchorY)/2), new Point2d(verticalHeader+xStartSuccesor-arrowLineWidth,anchorY2), hedgePaint, hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawArrowLine(g2,new Point2d(verticalHeader+xStartSuccesor-arrowLineWidth,anchorY2), new Point2d(verticalHeader+xStartSuccesor,anchorY2),  arrowWidth, arrowHeight,  false, true,fillPaint,hedgePaint,fillStroke,hedgeStroke,fillComposite,hedgeComposite);
					}	
				}
				
				
				// Predecessor links use a dashed stroke (5 px dashes), both on the Graphics2D and
				// on every segment drawn below.
				float dash1[] = {5.0f};  
				BasicStroke dashed = new BasicStroke(1.0f*hedgeStrokeSize,BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER,10.0f, dash1,0.0f);    
				g2.setStroke(dashed);
				hedgeStroke = dashed;
				for(My4DynElement predecessor : m_predecessor)
				{
					if(predecessor.hasErrors())
						hedgePaint = predecessorhedgeWithErrorPaint;
					else
						hedgePaint = predecessorhedgeWithNoErrorPaint;
					// Gap from the predecessor's end to this element's start. A negative value
					// means the predecessor ends first, which is the consistent case.
					double xEndPredecessor = RvPanelTaskPlanning.getXCoordForDate(predecessor.getEndDate(),dateStart,planningDisplayGranularity.m_displayGranularity,width);double dist=xEndPredecessor-xStartCurrent;
					float centerY2 = predecessor.getPosY() + 0.5f*lineHeight;
					int anchorY2 = (int)(centerY2-0.25*rectangleHeight);
					if(dist<0)
					{
						// Over 20 px of clearance: a 10 px stub left from this start, vertical to
						// the predecessor's row, then horizontal back to its end.
						if(arrowLineWidth*2<-dist)
						{
							//drawing																								
							RvUtilJava2D.drawArrowLine(g2,new Point2d(verticalHeader+xStartCurrent,anchorY), new Point2d(verticalHeader+xStartCurrent-arrowLineWidth,anchorY),  arrowWidth, arrowHeight,  true, false,fillPaint,hedgePaint,fillStroke,hedgeStroke,fillComposite,hedgeComposite);	
							RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader+xStartCurrent-arrowLineWidth,anchorY), new Point2d(verticalHeader+xStartCurrent-arrowLineWidth,anchorY2), hedgePaint, hedgeStroke, hedgeComposite);
							RvUtilJava2D.drawLine(g2,new Point2d(verticalHeader+xStartCurrent-arrowLineWidth,anchorY2), new Point2d(verticalHeader+xEndPredecessor,anchorY2),  hedgePaint, hedgeStroke, hedgeComposite);						
						}
						else
						{
							//drawing	
							RvUtilJava2D.drawArrowLine(g2,new Point2d(verticalHeader+xStartCurrent,anchorY), new Point2d(verticalHeader+xStartCurrent-arrowLineWidth,anchorY),  arrowWidth, arrowHeight,  true, false,fillPaint,hedgePaint,fillStroke,hedgeStroke,fillComposite,hedgeComposite);
							RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader+xStartCurrent-arrowLineWidth,anchorY), new Point2d(verticalHeader+xStartCurrent-arrowLineWidth,anchorY+(anchorY2-anchorY)/2), hedgePaint, hedgeStroke, hedgeComposite);
							RvUtilJava2D.drawLine(g2,new Point2d(verticalHeader+xStartCurrent-arrowLineWidth,anchorY+(anchorY2-anchorY)/2), new Point2d(verticalHeader+xEndPredecessor+arrowLineWidth,anchorY+(anchorY2-anchorY)/2),  hedgePaint, hedgeStroke, hedgeComposite);
							RvUtilJava2D.drawLine(g2,new Point2d(verticalHeader+xEndPredecessor+arrowLineWidth,anchorY+(anchorY2-anchorY)/2), new Point2d(verticalHeader+xEndPredecessor+arrowLineWidth,anchorY2), hedgePaint, hedgeStroke, hedgeComposite);
							RvUtilJava2D.drawLine(g2,new Point2d(verticalHeader+xEndPredecessor+arrowLineWidth,anchorY2), new Point2d(verticalHeader+xEndPredecessor,anchorY2),  hedgePaint, hedgeStroke, hedgeComposite);
							RvUtilJava2D.drawLine(g2,new Point2d(verticalHeader+xEndPredecessor+arrowLineWidth,anchorY2), new Point2d(verticalHeader+xEndPredecessor,anchorY2),  hedgePaint, hedgeStroke, hedgeComposite);
						}
					}
					else
					{
						// The predecessor ends at or after this element starts. The link takes the
						// midpoint route in the error color, whatever the predecessor's own
						// messages.
						hedgePaint = predecessorhedgeWithErrorPaint;
						//drawing	
						RvUtilJava2D.drawArrowLine(g2,new Point2d(verticalHeader+xStartCurrent,anchorY), new Point2d(verticalHeader+xStartCurrent-arrowLineWidth,anchorY),  arrowWidth, arrowHeight,  true, false,fillPaint,hedgePaint,fillStroke,hedgeStroke,fillComposite,hedgeComposite);	
						RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader+xStartCurrent-arrowLineWidth,anchorY), new Point2d(verticalHeader+xStartCurrent-arrowLineWidth,anchorY+(anchorY2-anchorY)/2), hedgePaint, hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawLine(g2,new Point2d(verticalHeader+xStartCurrent-arrowLineWidth,anchorY+(anchorY2-anchorY)/2), new Point2d(verticalHeader+xEndPredecessor+arrowLineWidth,anchorY+(anchorY2-anchorY)/2),  hedgePaint, hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawLine(g2,new Point2d(verticalHeader+xEndPredecessor+arrowLineWidth,anchorY+(anchorY2-anchorY)/2), new Point2d(verticalHeader+xEndPredecessor+arrowLineWidth,anchorY2), hedgePaint, hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawLine(g2,new Point2d(verticalHeader+xEndPredecessor+arrowLineWidth,anchorY2), new Point2d(verticalHeader+xEndPredecessor,anchorY2),  hedgePaint, hedgeStroke, hedgeComposite);
					}	
					
				}
			}
		}
		return bSomethingIsHovered;
	}
    
    
	 /**
	  * With no children, returns this element's own start. Otherwise returns the earliest child
	  * start calendar object itself, not a copy. On ties the first child in list order wins.
	  */
	 public Calendar getAllChildrenStartDate() 
	 {
	        if (m_children.size() == 0) 
	        {	           		            		            
	        	return m_startDate;                 
	        }
	        Calendar minDate = null;
	        for (My4DynElement child : m_children) 
	        {
	        	if(minDate == null)
	        		minDate = child.getStartDate();
	        	else
	        	{
	        		if(child.getStartDate().getTime().before(minDate.getTime()))
	        		{
	        			minDate = child.getStartDate();
	        		}
	        	}
	        }
	        return minDate;
    }
	 
	 /**
	  * Mirror of getAllChildrenStartDate: with no children, returns the own end date; otherwise
	  * the latest child end, first one kept on ties.
	  */
	 public Calendar getAllChildrenEndDate() 
	 {
	        if (m_children.size() == 0) 
	        {	           		            		            
	        	return m_endDate;                 
	        }
	        Calendar maxDate = null;
	        for (My4DynElement child : m_children) 
	        {
	        	if(maxDate == null)
	        		maxDate = child.getEndDate();
	        	else
	        	{
	        		if(child.getEndDate().getTime().after(maxDate.getTime()))
	        		{
	        			maxDate = child.getEndDate();
	        		}
	        	}
	        }
	        return maxDate;
   }
	 
	 /**
	  * Earliest start among predecessors, or this element's own start when it has none.
	  */
	 public Calendar getAllPredecessorStartDate() 
	 {
	        if (m_predecessor.size() == 0) 
	        {	           		            		            
	        	return m_startDate;                 
	        }
	        Calendar minDate = null;
	        for (My4DynElement child : m_predecessor) 
	        {
	        	if(minDate == null)
	        		minDate = child.getStartDate();
	        	else
	        	{
	        		if(child.getStartDate().getTime().before(minDate.getTime()))
	        		{
	        			minDate = child.getStartDate();
	        		}
	        	}
	        }
	        return minDate;
   }
	 
	 /**
	  * Latest end among predecessors, or this element's own end when it has none.
	  */
	 public Calendar getAllPredecessorEndDate() 
	 {
	        if (m_predecessor.size() == 0) 
	        {	           		            		            
	        	return m_endDate;                 
	        }
	        Calendar maxDate = null;
	        for (My4DynElement child : m_predecessor) 
	        {
	        	if(maxDate == null)
	        		maxDate = child.getEndDate();
	        	else
	        	{
	        		if(child.getEndDate().getTime().after(maxDate.getTime()))
	        		{
	        			maxDate = child.getEndDate();
	        		}
	        	}
	        }
	        return maxDate;
  }
	
	/**
	 * Day count between the child span's start and end from RvUtilDate.daysBetween. Returns 0 when
	 * either bound is null.
	 */
	public double getAllChildrenDuration() 
	{
		Calendar startDate=getAllChildrenStartDate();
		Calendar endDate=getAllChildrenEndDate();
		return( (startDate!=null && endDate!=null) ? RvUtilDate.daysBetween(startDate.getTime(),endDate.getTime()):0);
	 }

	 
	
	/**
	 * Does no work here and reports false.
	 */
	public boolean compile(int posY)
	{
		 return false;
	}
	
	 /**
	  * Draws nothing here and reports false.
	  */
	 public boolean drawSelectNameSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2D, Calendar dateStart,
				RvPlanningDisplayGranularity planningDisplayGranularity,RvMy4DynScenarioPlanningSelectionContext selectionContext,int width) 
	 {
		 return false;
	 }
	 
	/**
	 * Draws nothing here and reports false.
	 */
	public boolean drawSelectGraphicSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2D, Calendar dateStart,
			RvPlanningDisplayGranularity planningDisplayGranularity,RvMy4DynScenarioPlanningSelectionContext selectionContext,int width) 
	 {
		return false;
	}
	
	
	/**
	 * Header layout: the 4D version string only for v1.2, v1.3 or v1.4, then the survey version,
	 * then an empty additional-info string, then the element fields. Null versions default to
	 * "V1.0", and all versions are trimmed and lower-cased before comparison and writing. Failures
	 * are logged at debug level and thrown again.
	 */
	public void exportBinary( CountingDataOutputStream data_out, String mySurveyVersionId, String my4DVersionId,
			  String format , boolean bCopyAttachedData, Path outputDirectory)
	{
		              mySurveyVersionId = mySurveyVersionId != null ? mySurveyVersionId : "V1.0";
		                 my4DVersionId  = my4DVersionId != null ? my4DVersionId : "V1.0";
		              mySurveyVersionId = mySurveyVersionId.trim().toLowerCase();
		                 my4DVersionId  = my4DVersionId.trim().toLowerCase();

		

		try {
		    if (   my4DVersionId.equals("v1.2")
		    	|| my4DVersionId.equals("v1.3")
		    	|| my4DVersionId.equals("v1.4")) {
		    	// The 4D version is written only for these three values, after normalization, so
		    	// other versions start the stream directly with the survey version.
		    	data_out.writeUTF(my4DVersionId);
		    }
		    		                    data_out.writeUTF(mySurveyVersionId);
		    		                    // Empty additional-info string, read back by importBinary
		    		                    // before the element fields.
		    		                    data_out.writeUTF("");
		    // Receives the normalized 4D version, which does not change the field layout.
		    writeBinary(                data_out,         my4DVersionId , bCopyAttachedData, outputDirectory);
		} catch (Exception e) {
		    Rvlog.logger.debug(Rvlog.toString(e));
		    throw new RuntimeException(e);
		}
	}

		/**
		 * Writes the 4D version (only for v1.2 to v1.4), then the survey version, then the fields,
		 * with no additional-info string. Failures are logged at debug level and not thrown, so
		 * the stream may be partly written.
		 */
		public void exportBinaryVR(CountingDataOutputStream data_out, String mySurveyVersionId, String my4DVersionId,
				String format, boolean bCopyAttachedData, Path outputDirectory) 
		{		   
			String mySurveyFormatVersion = null;
			String my4DFormatVersion = null;
		
			mySurveyFormatVersion = (mySurveyVersionId!=null) ? mySurveyVersionId:"V1.0";
			my4DFormatVersion = (my4DVersionId!=null) ? my4DVersionId:"V1.0";
			mySurveyFormatVersion = mySurveyFormatVersion.trim().toLowerCase();
			my4DFormatVersion = my4DFormatVersion.trim().toLowerCase();
		
			try
			{			                 
				if(my4DFormatVersion.equals("v1.2") || my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4"))     
					data_out.writeUTF(my4DFormatVersion);
			                  
		          data_out.writeUTF(mySurveyFormatVersion);
		          
		          writeBinaryVR(data_out,my4DFormatVersion,bCopyAttachedData, outputDirectory);
			}
		    catch(Exception e)
			{    
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
	
	/**
	 * Reads the header into an RvConfigurationManager, then normalizes the versions and hands the
	 * stream to readBinary. Header read failures are only logged. Field read failures are logged
	 * and thrown again as RuntimeException.
	 */
	public void importBinary(CountingDataInputStream dis, String format)
	{
			String mySurveyFormatVersion = null;
			String my4DFormatVersion = null;
			RvConfigurationManager header = new RvConfigurationManager();
			
			try
			{
				// The first string is always stored as the 4D version, even for streams whose
				// writer skipped it.
				my4DFormatVersion = dis.readUTF();
				header.setConfigurationItem("MY4D_VERSIONID",my4DFormatVersion);
				mySurveyFormatVersion = "";
				// Compared before trimming and lower-casing, so the match is case-sensitive. Any
				// other value means no survey version in the stream, and v1.1 is assumed.
				if(my4DFormatVersion.equals("v1.2") || my4DFormatVersion.equals("v1.3")|| my4DFormatVersion.equals("v1.4"))     
					mySurveyFormatVersion = dis.readUTF();
				else 
					mySurveyFormatVersion ="v1.1";

				header.setConfigurationItem("MYSURVEY_VERSIONID",mySurveyFormatVersion);
				// The additional-info string is read for every version, matching exportBinary's
				// unconditional empty string.
				String strAdditionalHeader = dis.readUTF();
				header.setConfigurationItem("ADDITIONAL INFO", strAdditionalHeader);
			
			}
		    catch(Exception e)
			{    
				Rvlog.logger.debug(Rvlog.toString(e));
			}
			// Values come back from the header, and any null falls back to V1.0 before
			// lower-casing, so readBinary gets a non-null version.
			my4DFormatVersion=(String)header.getConfigurationItem("MY4D_VERSIONID");
			mySurveyFormatVersion=(String)header.getConfigurationItem("MYSURVEY_VERSIONID");
			my4DFormatVersion = (my4DFormatVersion!=null) ? my4DFormatVersion:"V1.0";
			mySurveyFormatVersion = (mySurveyFormatVersion!=null) ? mySurveyFormatVersion:"V1.0";
			my4DFormatVersion = my4DFormatVersion.trim().toLowerCase();
			mySurveyFormatVersion = mySurveyFormatVersion.trim().toLowerCase();
		
			try {
			    readBinary(dis, my4DFormatVersion);
			} catch (Exception e) {
			    Rvlog.logger.debug(Rvlog.toString(e));
			    throw new RuntimeException(e);
			}
	}
	
		/**
		 * Uses the same header as importBinary, but reads no additional-info string before the
		 * fields, matching exportBinaryVR.
		 */
		public void importBinaryVR(CountingDataInputStream dis, String format) 
		{
			String my4DFormatVersion = null;
			try
			{
				my4DFormatVersion = dis.readUTF();
				// For v1.2 to v1.4 the survey version string is read and discarded. This
				// comparison is also case-sensitive.
				if(my4DFormatVersion.equals("v1.2") || my4DFormatVersion.equals("v1.3")|| my4DFormatVersion.equals("v1.4"))     
					dis.readUTF();
			}
		    catch(Exception e)
			{    
				Rvlog.logger.debug(Rvlog.toString(e));
			}
			my4DFormatVersion = (my4DFormatVersion!=null) ? my4DFormatVersion:"V1.0";
			my4DFormatVersion = my4DFormatVersion.trim().toLowerCase();
			// Unlike importBinary, a failure while reading fields is logged and not thrown,
			// leaving whatever fields were read.
			try {
			    readBinary(dis, my4DFormatVersion);
			} catch (Exception e) {
			    Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
	
	/**
	 * Field order: two booleans, id, name, duration, original duration, type, then start, end,
	 * original start and original end as epoch milliseconds. readBinary reads this exact order, so
	 * both must change together. All four calendars must be non-null.
	 */
	public void writeBinary( DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory)
	{
		                         versionId = (   versionId != null) ?    versionId : "V1.0";
		                         versionId = (   versionId.trim().toLowerCase());

		try {


		    data_out.writeBoolean(  m_bIsMy4Data);
		    data_out.writeBoolean(  m_bDirty);
		    data_out.writeUTF  (   m_id);
		    data_out.writeUTF  (   m_name);
		    data_out.writeLong(    m_duration);
		    data_out.writeLong(    m_originalDuration);
		    data_out.writeUTF  (    m_type);
		    data_out.writeLong   ( m_startDate.getTimeInMillis());
		    data_out.writeLong   ( m_endDate.getTimeInMillis());
		    data_out.writeLong   ( m_originalStartDate.getTimeInMillis());
		    data_out.writeLong   ( m_originalEndDate.getTimeInMillis());
	

		} catch (Exception e) {
		    Rvlog.logger.debug(Rvlog.toString(e));
		    throw new RuntimeException(e);
		}
	}
	
		/**
		 * Writes the same field layout as writeBinary, so readBinary reads either output.
		 */
		public void writeBinaryVR(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory) 
		{
			versionId = (versionId!=null) ? versionId:"V1.0";
			versionId = versionId.trim().toLowerCase();
		
			try
			{	               
			     data_out.writeBoolean(m_bIsMy4Data);
		         data_out.writeBoolean(m_bDirty);
		         data_out.writeUTF(m_id); 
		         data_out.writeUTF(m_name);
		         data_out.writeLong(m_duration);
		         data_out.writeLong(m_originalDuration);
		         data_out.writeUTF(m_type);
		         data_out.writeLong(m_startDate.getTimeInMillis());
		         data_out.writeLong(m_endDate.getTimeInMillis());
		         data_out.writeLong(m_originalStartDate.getTimeInMillis());
		         data_out.writeLong(m_originalEndDate.getTimeInMillis());     
		    }
		    catch(Exception e)
			{    
				Rvlog.logger.debug(Rvlog.toString(e));
				throw new RuntimeException(e);
			}
		}
		
	/**
	 * A null stream returns before anything is cleared. Otherwise all links and children are
	 * cleared first. A read that fails partway leaves the fields read so far set and throws.
	 * Dates are set on the existing calendar objects, so any holder of those objects
	 * sees the new values.
	 */
	public void readBinary(DataInputStream dis,String versionId)
	{		
	    if (dis == null) return;

	    m_successors.clear();
	    m_predecessor.clear();
	    m_successorString.clear();
	    m_children.clear();

	    versionId = versionId != null ? versionId : "V1.0";
	    versionId = versionId.trim().toLowerCase();

	    try {
	        // Must mirror writeBinary's order exactly. A swap of two longs would read silently
	        // wrong values rather than fail.
	        m_bIsMy4Data = dis.readBoolean();
	        m_bDirty = dis.readBoolean();
	        m_id = dis.readUTF();
	        m_name = dis.readUTF();
	        // Cached duration from the stream. getDurationMillisecond replaces it from the
	        // restored dates on the next call.
	        m_duration = dis.readLong();
	        m_originalDuration = dis.readLong();
	        m_type = dis.readUTF();
	        long valLong = dis.readLong();
	        m_startDate.setTimeInMillis(valLong);
	        valLong = dis.readLong();
	        m_endDate.setTimeInMillis(valLong);
	        valLong = dis.readLong();
	        m_originalStartDate.setTimeInMillis(valLong);
	        valLong = dis.readLong();
	        m_originalEndDate.setTimeInMillis(valLong);
			 

		} catch (Exception e) {
		    Rvlog.logger.debug(Rvlog.toString(e));
		    throw new RuntimeException(e);
		}
	}
			
	/**
	 * Orders elements by start time, earliest first. A start at 09:00 sorts before one at 10:00 on
	 * the same day, and equal starts compare as 0.
	 */
	public int compareTo(My4DynElement text)
	{
		return Long.compare(m_startDate.getTimeInMillis(),text.m_startDate.getTimeInMillis());
	}
	
	/**
	 * Writes nothing here and reports false.
	 */
	public boolean csvFileWriter(DataOutputStream data_out)
	{return false;}
	
    @Reflect
	public String getStartDateString(String format)
	{
		// A null start date gives an empty string. Otherwise the date is formatted with the given
		// pattern by RvUtilDate.
		if(m_startDate == null)
			return new String("");
		else
			return RvUtilDate.getDateTimeString(m_startDate.getTime(),format);
	 }
    
	 @Reflect
	public  String getEndDateString(String format)
	 {
	        // Same as getStartDateString for the end date.
	        if (m_endDate==null)
	        	return "";
	        else
	        	return  RvUtilDate.getDateTimeString(m_endDate.getTime(),format);	
	 }	 
	 
	/**
	 * Elapsed time in days, truncated to whole minutes first. For example, 36 hours is 2160
	 * minutes, giving 2160 / 1440 = 1.5. Ninety seconds counts as one minute, and a negative span
	 * truncates toward zero.
	 */
	public double getDuration()
	{
		long milsecs1 = m_startDate.getTimeInMillis();
		long milsecs2 = m_endDate.getTimeInMillis();
		long diff = milsecs2 - milsecs1;
		long dminutes = diff / (60 * 1000);
		return dminutes / (double)nbMinutesPerDay;
	}
	
	/**
	 * @param fromThisComponent :  the component asking for the popup menu
	 * @return the list of contextual menu items to be displayed.
	 */
	@Override
	public ArrayList<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) 
	{
		// Needs an attached planning, because getAppState returns null without one.
		RvMy4DModule my4dModule = getAppState().getMy4DModule();
		my4dModule.getMy4DPlanning();
		ArrayList<IRvMenuItem> contextualMenuItems = new ArrayList<>();			
				
		//Start Date
		String itemText = "Modifier la date de début";
		// Each action runs later, when the item is chosen, and asks the module's task browser to
		// edit this module's selection.
		Runnable startDateAction = ()-> my4dModule.getTaskBrowser().EditStartDate(my4dModule);
		RvPopupMenu.RvMenuItem item = RvContextualMenuManager.createPopuMenuItem(itemText, "planning/ICONS/horloge21x19.png", true, false, startDateAction);
		contextualMenuItems.add(item);	
		
		//End Date
		String endDateItemText = "Modifier la date de fin";
		Runnable endDateAction = () -> my4dModule.getTaskBrowser().EditEndDate(my4dModule);
		RvPopupMenu.RvMenuItem endDateItem = RvContextualMenuManager.createPopuMenuItem(endDateItemText, "planning/ICONS/horloge21x19.png", true, false, endDateAction);
		contextualMenuItems.add(endDateItem);	

		//Reset Date
		String resetItemText = "Reset Dates";
		// Reset item, wired to the task browser's ResetDate with the same module, so the working
		// dates can go back to the originals.
		Runnable resetAction = () -> my4dModule.getTaskBrowser().ResetDate(my4dModule);
		RvPopupMenu.RvMenuItem resetItem = RvContextualMenuManager.createPopuMenuItem(resetItemText, "planning/ICONS/horloge21x19.png", true, false, resetAction);
		contextualMenuItems.add(resetItem);	
		
		// Builds a new list with three items on each call, so callers may keep or change it
		// freely.
		return contextualMenuItems;		
	}
	
	@Override
	public String getOriginSourceType() 
	{
		// No origin source type is given.
		return null;
	}

	@Override
	public String getOriginSourceName() 
	{
		// No origin source name is given.
		return null;
	}

	@Override
	public String getPopupDescription() 
	{
		// No popup description is given.
		return null;
	}

	@Override
	public boolean allowsDelete() {
		// Reports that this element cannot be deleted from the tree table.
		return false;
	} 

}
