/*
 * Holds a scenario: an ordered list of scenario elements kept as children, tied to a time anchor
 * that is either a task or a free top chrono, drawn as a row in the planning panels and played,
 * recorded and serialized. Edits to the children or the anchor go through updateScenario or
 * updateScenarioTime, which take the scenario span from the children; updateScenario also
 * snapshots it as the original dates and duration. Playback runs through updateAndRecord, which
 * updates every element's kinematic hooks before letting each element move. recordScenario wraps
 * the run between two init calls and steps it in 10 ms records.
 */
package planning.my4DElement.scenario;

import algo.IRvElement4D;
import algo.IRvState;
import algo.IRvUpdatable;

import app.appstate.RvAppState;

import io.CountingDataOutputStream;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;

import planning.RvMy4D;
import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.RvMy4DynScenarioPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.helper.IRvTopChrono;
import planning.helper.RvTopChrono;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.tasks.My4DTask;

import rv3D.Reflect;

import tuples.Matrices;
import tuples.Points;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtilDate;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.Feature;

/**
 * 
 * <p>
 * <b>Title:</b> My4D : scenario animation
 * </p>
 * 
 * <p>
 * <b>Description:</b> objet animation sequence scenariise. this is the root
 * element holding all scenario element
 * </p>
 * 
 * 
 */
public class My4DynScenario extends My4DynElement implements IRvUpdatable, IRvTreeTableComponent
{
    /**
     * Values are written with toString and restored with valueOf when the version id is v1.4, so
     * renaming a constant makes such files fail to load.
     */
    public static enum ScenarioType
    {

        // default type classique , évoluant dynamiquement sur un planning, déplacement d'objet avec topchrono
        // (provenant si besoin de T¨âche)
        Scenario_Objet,

        // séquenceur de caméra
        Sequenceur_Camera
    };

    // this is the offset ni milliseond of the scenario according to the animation start
    private long m_startDeltaTime = 0;

    public long getStartDeltaTime()
    {
        return m_startDeltaTime;
    }

    public void setStartDeltaTime(long startTime)
    {
        m_startDeltaTime = startTime;
    }

    /**
     * Exposes the millisecond offset as a decimal string for reflective display, e.g. an offset of
     * 1500 yields "1500".
     */
    @Reflect
    public String getTopChrono()
    {
        return String.valueOf(m_startDeltaTime);
    }

    /**
     * Stores the given matrix reference itself; the binary writers later read its first three rows
     * from this same object.
     */
    public void setInitialPosition(Matrices.Mat4f initialPosition)
    {
        m_initialPosition = initialPosition;
    }

    // indicate if the scenario is activate or not
    private boolean m_bActif = false;

    public boolean getActifStatut()
    {
        return m_bActif;
    }

    public void setActifStatut(boolean actif)
    {
        m_bActif = actif;
    }

    // set top chrono anchor
    public void setTopChronoAnchor(IRvTopChrono topChronoAnchor)
    {
        m_topChronoAnchor = topChronoAnchor;
        // Code 0 marks a task and 1 anything else, including null; it is the same flag that
        // writeBinary writes and readBinary reads back.
        if (m_topChronoAnchor instanceof My4DTask)
        {
            m_topChronoAnchorType = 0;
        }
        else
        {
            m_topChronoAnchorType = 1;
        }
        // Every element is recomputed against the new anchor and the original dates are
        // overwritten, so anchoring again replaces earlier timing snapshots.
        updateScenario();
    }

    // update all scenario element when scenario is changing or contains part is changing
    public void updateScenario()
    {
        if (this.getChildren() != null)
        {
            for (My4DynElement elt : this.getChildren())
            {
                My4DynScenarioElement scenarioElt = (My4DynScenarioElement) elt;
                scenarioElt.updateScenarioElement();
            }
        }
        // Elements are updated first so that the scenario span read from them reflects their new
        // dates.
        updateScenarioTime();
        // The originals reference the same Calendar objects as the current dates; nothing is
        // copied.
        m_originalStartDate = m_startDate;
        m_originalEndDate = m_endDate;
        m_originalDuration = m_duration;
    }

    public void updateScenarioTime()
    {
        // Unlike updateScenario, this leaves the original start, end and duration untouched, so
        // the add and remove methods keep the reference timing that updateScenario stored.
        m_startDate = getAllChildrenStartDate();
        m_endDate = getAllChildrenEndDate();
        // The return value is not used; the call runs before m_duration is read by updateScenario
        // and resetTopChronoAnchor.
        getDurationMillisecond();
    }

    // reset all to default
    public void resetTopChronoAnchor()
    {
        // Without an anchor the graphic section draws nothing for this scenario and the name
        // section shows the no-volume icon.
        m_topChronoAnchor = null;
        // Start and end are both set to the current time, giving a span of about zero, and the
        // originals are then aligned to it.
        m_startDate = Calendar.getInstance();
        m_endDate = Calendar.getInstance();
        getDurationMillisecond();
        m_originalStartDate = m_startDate;
        m_originalEndDate = m_endDate;
        m_originalDuration = m_duration;
        if (this.getChildren() != null)
        {

            // Every element gets the same collapsed span and its originals are reset to match, so
            // its previous timing is lost.
            for (My4DynElement elt : this.getChildren())
            {
                My4DynScenarioElement scenarioElt = (My4DynScenarioElement) elt;
                scenarioElt.setStartDate(Calendar.getInstance());
                scenarioElt.setEndDate(Calendar.getInstance());
                scenarioElt.getDurationMillisecond();
                scenarioElt.setOriginalStartDate(scenarioElt.getStartDate());
                scenarioElt.setOriginalEndDate(scenarioElt.getEndDate());
                scenarioElt.setOriginalDuration(scenarioElt.getDurationMillisecond());
            }
        }
    }

    @Override
    @Reflect
    public Object getAttributeString(String methodNameWithPossibleStringArgument)
    {
        // A null attribute yields an empty string; any other value is returned as its toString
        // text.
        Object obj = getAttribute(methodNameWithPossibleStringArgument);
        if (obj == null)
        {
            return new String("");
        }
        return obj.toString();
    }

    @Reflect
    public String type()
    {
        // The active flag is checked first, so an active scenario without an anchor still reports
        // the coactivity key; an empty string means no icon.
        if (m_bActif)
        {
            return "ICON_HAS_NO_COACTIVITY";
        }
        else if (m_topChronoAnchor == null)
        {
            return "ICON_HAS_NO_VOLUME";
        }
        return "";
    }

    // sequenceur de camera
    private ScenarioType m_scenarioType = ScenarioType.Scenario_Objet;

    public void setScenarioType(ScenarioType scenarioType)
    {
        m_scenarioType = scenarioType;
    }

    public ScenarioType getScenarioType()
    {
        return m_scenarioType;
    }

    // pour afficher dans le tableau de scénario

    @Reflect
    public String getTopChronoAnchorName()
    {
        // An unanchored scenario shows an empty anchor name.
        return m_topChronoAnchor != null ? m_topChronoAnchor.getName() : "";
    }

    @Reflect
    public String getTransformableItemName()
    {
        // The scenario row has no animated object or kinematic of its own, so these columns stay
        // empty for it.
        return "";
    }

    @Reflect
    public String getKinematicName()
    {
        return "";
    }

    /**
     * Creates a new empty My4DynScenario with an identity initial position.
     * 
     * @param my4DPlanning owning planning
     */
    public My4DynScenario(RvMy4DPlanning my4DPlanning)
    {
        // A null parent makes this the root of its element tree; the initial position is then set
        // to identity in place, so the superclass must already hold a matrix in m_initialPosition.
        super(null, my4DPlanning);

        m_initialPosition.setIdentity();
    }

    /**
     * Creates a new My4DynScenario anchored on a new free top chrono.
     * 
     * @param my4DPlanning owning planning
     * @param id scenario id
     * @param name scenario name, "scenario" + id when empty
     * @param startTime offset in milliseconds
     * @param initialPosition initial position
     */
    public My4DynScenario(RvMy4DPlanning my4DPlanning, String id, String name, long startTime, Matrices.Mat4f initialPosition)
    {
        // An empty name is replaced by "scenario" followed by the id, e.g. id "3" gives
        // "scenario3"; a null name throws NullPointerException here.
        super(null, my4DPlanning, id, name.equals("") ? "scenario" + id : name);
        m_startDeltaTime = startTime;
        m_initialPosition = initialPosition;
        // A fresh free top chrono starting now becomes the anchor, which runs updateScenario on
        // the still empty child list.
        RvTopChrono topChronoAnchor = new RvTopChrono();
        topChronoAnchor.setStartDate((Calendar.getInstance()));
        this.setTopChronoAnchor(topChronoAnchor);
    }

    /**
     * add scenario element in the scenario
     * 
     * @param scenarionElement
     */
    public void addScenarioElement(My4DynScenarioElement scenarionElement)
    {
        // Duplicates are ignored through contains, which relies on equals; only the new element is
        // updated before the span is recomputed, and the original dates are kept.
        if (!m_children.contains(scenarionElement))
        {
            m_children.add(scenarionElement);
            scenarionElement.updateScenarioElement();
            updateScenarioTime();
        }
    }

    /**
     * add scenario element in the scenario
     * 
     * @param scenarioElement array
     */
    public void addScenarioElements(ArrayList<My4DynScenarioElement> scenarionElementList)
    {
        // When every element is already present, or the list is empty, nothing happens at all.
        if (!m_children.containsAll(scenarionElementList))
        {
            for (My4DynScenarioElement newElt : scenarionElementList)
            {
                // Missing elements are appended in list order; ones already present are skipped.
                if (!m_children.contains(newElt)) m_children.add(newElt);
            }
            // All children are updated again, not only those just added, before the span is
            // recomputed.
            if (this.getChildren() != null)
            {
                for (My4DynElement elt : this.getChildren())
                {
                    My4DynScenarioElement scenarioElt = (My4DynScenarioElement) elt;
                    scenarioElt.updateScenarioElement();
                }
            }
            updateScenarioTime();
        }
    }

    /**
     * remove scenario element from the scenario
     * 
     * @param scenarioElement
     */
    public void removeScenarioElement(My4DynScenarioElement scenarionElement)
    {

        // Removing an absent element does nothing; otherwise the span is recomputed from the
        // remaining children and the ids are renumbered.
        if (m_children.contains(scenarionElement))
        {
            m_children.remove(scenarionElement);
            updateScenarioTime();
            updateScenarioEltId();
        }
    }

    // renumber element ids by position
    private void updateScenarioEltId()
    {
        // Ids become each element's position as a string, e.g. after removing the middle one of
        // ids "0", "1", "2" the remaining two become "0" and "1", so an id kept elsewhere may then
        // name a different element.
        int index = 0;

        for (My4DynElement child : m_children)
        {
            My4DynScenarioElement scenarioElt = (My4DynScenarioElement) child;
            scenarioElt.setId(String.valueOf(index));
            index++;
        }
    }

    /**
     * remove animated object from the scenario
     * 
     * @param animatedObject to remove
     * @return boolean if true, at least one scenario element has been detached from the animated object
     */
    public boolean removeScenarioElement(IRvElement4D animatedObject)
    {

        // Matching elements stay in the scenario with no animated object and the span is not
        // recomputed; the result is true when at least one element matched.
        boolean bScenarioEltDeleted = false;

        // detach the given animated object from every scenario element animating it
        int i = 0;
        ArrayList<My4DynElement> list = new ArrayList<>();
        for (My4DynElement elt : m_children)
        {
            My4DynScenarioElement scenarioElt = (My4DynScenarioElement) elt;
            // Elements are matched by reference identity, not equals.
            if (scenarioElt.getTransformableItem() == animatedObject)
            {
                scenarioElt.setTransformableItem(null);
                bScenarioEltDeleted = true;
            }
        }

        return bScenarioEltDeleted;
    }

    /**
     * remove scenario elements from the scenario
     * 
     * @param scenarioElement array
     */
    public void removeScenarioElements(ArrayList<My4DynScenarioElement> scenarionElementList)
    {

        // Removal only happens when every listed element is present, otherwise the call has no
        // effect; ids are not renumbered here, unlike the single removal.
        if (m_children.containsAll(scenarionElementList))
        {
            m_children.removeAll(scenarionElementList);
            updateScenarioTime();
        }
    }

    /**
     * get the scenario element with the corresponding id
     * 
     * @param scenario id
     * @return scenario element
     */
    public My4DynScenarioElement getScenarioElementById(String id)
    {
        // Returns the first child whose id equals the given string, or null when none matches.
        for (My4DynElement scenarioElement : m_children)
        {
            if (scenarioElement.getId().equals(id))
            {
                return (My4DynScenarioElement) scenarioElement;
            }
        }
        return null;
    }

    /**
     * 
     * @param the scenario element position index
     * @return the scenario element
     */
    public My4DynScenarioElement getScenarioElement(int i)
    {
        // Returns null when the index is at or past the end of the list.
        if (m_children != null && i < m_children.size())
            return (My4DynScenarioElement) m_children.get(i);
        else
            return null;
    }

    @Override
    public boolean compile(int posY)
    {
        // Layout pass: the scenario takes one business line and each child one activity line below
        // it, e.g. posY 100 with line sizes 30 and 20 places three children at 130, 150 and 170;
        // the result is always true.
        m_posY = posY;
        int activityPos = m_posY + getPlanningSetting().m_businessLineSize;
        for (My4DynElement child : this.m_children)
        {
            child.compile(activityPos);
            activityPos += getPlanningSetting().m_activityLineSize;
        }
        return true;
    }

    // ---------------------------------------------------------------
    // scenario list drawing

    /**
     * 
     * @param name section : draw the scenario name
     */
    @Override
    public boolean drawSelectNameSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart,
            RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width)
    {
        boolean bSomethingIsHovered = false;
        Paint hedgePaint = new Color(100, 100, 100);
        Stroke fillStroke = null;
        Stroke hedgeStroke = new BasicStroke(0.5f);

        Composite fillComposite = null;
        Composite hedgeComposite = null;
        AffineTransform identity = new AffineTransform();
        identity.setToIdentity();

        RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
        int lineHeight = settings.m_businessLineSize;
        int activityLineHeight = settings.m_activityLineSize;
        int verticalHeader = settings.m_verticalHeader;

        Paint businessFillPaint = new Color(255, 255, 255);
        // A selected scenario is filled grey (200, 200, 200) instead of white.
        if (selectionContext.m_selectedMy4DynElt == this)
        {
            businessFillPaint = (m_bIsMy4Data ? new Color(200, 200, 200) : new Color(200, 200, 200));
        }
        // créer un rectangle de sélection si jamais on clique dessus
        boolean bIsHovered = RvUtilJava2D.drawSelectRectangle(bDraw, mousePosition, g2, new Points.Point2d(0, m_posY), verticalHeader, lineHeight + activityLineHeight
                * m_children.size(), RvAppState.DrawingStyle.FILLED, businessFillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);

        // The hit rectangle spans the scenario line plus one activity line per child, e.g. 30 + 20
        // × 3 = 90 pixels, so the mouse over a child row also marks the scenario as hovered; only
        // a left click selects it.
        if (bIsHovered)
        {
            bSomethingIsHovered = true;
            selectionContext.m_hoveredScenarioNode = this;
            if (selectionContext.m_mouseActionType == MouseEvent.MOUSE_CLICKED && selectionContext.m_mouseButton == MouseEvent.BUTTON1)
            {
                selectionContext.m_selectedMy4DynElt = this;
            }
        }
        // Every painting step checks bDraw, so with bDraw false the method only hit-tests.
        if (bDraw) RvUtilJava2D.drawLine(g2, new Points.Point2d(0, m_posY), new Points.Point2d(width, m_posY), hedgePaint, hedgeStroke, hedgeComposite);

        String businessText = String.valueOf(m_name);
        if (bDraw)
        {
            // ajout des icones pour voir si ils ont un volume ou non
            int displayOffset =0;
            // The icon is square and vertically centred on the business line: its top is posY +
            // lineHeight / 2 − size / 2.
            int widthIcone = settings.m_iconeSize;
            int heightIcone = widthIcone;

            String key = "";
            // A missing anchor takes precedence over the active flag here; either icon shifts the
            // name 30 pixels right, otherwise the name starts at x 0.
            if (this.getTopChronoAnchor() == null)
            {
                key = "IMG_HAS_NO_VOLUME";
                // charge la vignette correspondante
                BufferedImage bufVignette = key != null ? RvMy4D.getBufferedImage(key) : null;
                if (bufVignette != null) g2.drawImage(bufVignette, 0, (int) (m_posY + 0.5 * lineHeight - 0.5 * widthIcone), widthIcone, heightIcone, null);
                displayOffset = 30 ;

            }
            else
                if (m_bActif)
                {
                    key = "IMG_HAS_NO_COACTIVITY";
                    // charge la vignette correspondante
                    BufferedImage bufVignette = key != null ? RvMy4D.getBufferedImage(key) : null;
                    if (bufVignette != null) g2.drawImage(bufVignette, 0, (int) (m_posY + 0.5 * lineHeight - 0.5 * widthIcone), widthIcone, heightIcone, null);
                    displayOffset = 30 ;
                }

            // The baseline is placed half the text height below the line centre so the text sits
            // centred on the business line.
            Font font = new Font("Arial", Font.PLAIN, 16);
            float height = RvUtilJava2D.getHeightTextLayout(g2, businessText, font);
            RvUtilJava2D.drawTextLayout(g2, businessText, new Points.Point2d( displayOffset, m_posY + 0.5 * lineHeight + 0.5 * height), font, false, new Color(0, 0, 0), new Color(
                    0, 0, 0), 2, 0, identity);
        }

        // Children are drawn and hit-tested after the scenario row; a hit in any child also makes
        // the return value true.
        for (My4DynElement child : m_children)
        {
            if (child.drawSelectNameSection(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width)) bSomethingIsHovered = true;
        }

        return bSomethingIsHovered;
    }

    // ----------------------------------------------------------------------------
    // section planning

    @Override
    public boolean drawSelectGraphicSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart,
            RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width)
    {
        // Unanchored scenarios have no time bar, so neither the row nor its children are drawn or
        // hit-tested in this section.
        if (this.getTopChronoAnchor() == null) return false;
        boolean bSomethingIsHovered = false;
        Paint hedgePaint = new Color(100, 100, 100);
        Stroke fillStroke = null;
        Stroke hedgeStroke = new BasicStroke(0.5f);

        // for fill color
        final Composite fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
        Composite hedgeComposite = null;
        AffineTransform identity = new AffineTransform();
        identity.setToIdentity();

        RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
        int lineHeight = settings.m_businessLineSize;
        int activityLineHeight = settings.m_activityLineSize;
        int verticalHeader = settings.m_verticalHeader;

        // dessiner la ligne de frontière
        if (bDraw) RvUtilJava2D.drawLine(g2, new Points.Point2d(0, m_posY), new Points.Point2d(width, m_posY), hedgePaint, hedgeStroke, hedgeComposite);

        // The activity gets the width left after the vertical header, since it adds that header
        // back as its x offset.
        if (drawSelectActivity(bDraw, mousePosition, g2, selectionContext, dateStart, planningDisplayGranularity, width - verticalHeader))
        {
            bSomethingIsHovered = true;
            selectionContext.m_hoveredScenarioNode = this;
            if (selectionContext.m_mouseActionType == MouseEvent.MOUSE_CLICKED && selectionContext.m_mouseButton == MouseEvent.BUTTON1)
            {
                selectionContext.m_selectedMy4DynElt = this;
            }
        }
        for (My4DynElement child : m_children)
        {
            if (child.drawSelectGraphicSection(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width)) bSomethingIsHovered = true;
        }
        return bSomethingIsHovered;
    }

    public boolean drawSelectActivity(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2D, RvMy4DynScenarioPlanningSelectionContext selectionContext,
            Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, int width)
    {

        // Hover and selection come from the shared context as set by hit tests that ran before
        // this call.
        boolean bIsCurrentlyHovered = (selectionContext.m_hoveredScenarioNode == this);
        boolean bIsCurrentlySelected = (selectionContext.m_selectedMy4DynElt == this);

        RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
        int lineHeight = settings.m_activityLineSize;

        int verticalHeader = settings.m_verticalHeader;
        // A dirty scenario gets an orange outline; errors or a missing anchor later override it
        // with red.
        Paint hedgePaint = (m_bDirty ? new Color(200, 100, 0) : new Color(0, 0, 0));
        Paint pivotHedgePaint = new Color(0, 0, 0);

        Stroke fillStroke = null;

        Stroke hedgeStroke = new BasicStroke(1);
        Stroke marginHedgeStroke = new BasicStroke(1);

        // Hover takes precedence over selection for the stroke widths.
        if (bIsCurrentlyHovered)
        {
            hedgeStroke = new BasicStroke(4);
            marginHedgeStroke = new BasicStroke(8);
        }
        else
            if (bIsCurrentlySelected)
            {
                hedgeStroke = new BasicStroke(2);
                marginHedgeStroke = new BasicStroke(4);
            }
            else
            {
                hedgeStroke = new BasicStroke(1);
                marginHedgeStroke = new BasicStroke(2);
            }

        final Composite fillComposite = ((bIsCurrentlyHovered || bIsCurrentlySelected) ? AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f)
                : AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        Composite hedgeComposite = null;

        Paint activityFillPaint = new Color(0, 0, 255);
        Paint marginActivityFillPaint = new Color(0, 0, 100);

        if (m_bIsMy4Data)
        {
            activityFillPaint = (bIsCurrentlyHovered ? new Color(0, 0, 255) : new Color(0, 0, 200));
            marginActivityFillPaint = (bIsCurrentlyHovered ? new Color(0, 0, 100) : new Color(0, 0, 100));
        }
        else
        {
            activityFillPaint = (bIsCurrentlyHovered ? new Color(120, 120, 120) : new Color(100, 100, 100));
            marginActivityFillPaint = (bIsCurrentlyHovered ? new Color(60, 60, 60) : new Color(50, 50, 50));
        }
        // en rouge s'il y a une erreur ou s'il n'y a pas de top chrono anchor
        if (this.hasErrors() || this.getTopChronoAnchor() == null)
        {
            activityFillPaint = (bIsCurrentlyHovered ? new Color(255, 0, 0) : new Color(255, 0, 0));
            hedgePaint = new Color(255, 0, 0);
        }

        int activityDisplayMarge = 13;

        // Bar height: with an activity line of 40 and a margin of 13, a plain bar is 40 − 26 = 14
        // pixels and a hovered or selected one 1.5 × 14 = 21, centred on the line.
        int rectangleHeight = (int) ((!bIsCurrentlyHovered && !bIsCurrentlySelected) ? lineHeight - 2.0 * activityDisplayMarge : 1.5 * (lineHeight - 2.0
                * activityDisplayMarge));

        float centerY = m_posY + 0.5f * lineHeight;
        int anchorY = (int) (centerY - 0.5 * rectangleHeight);

        // Window Start
        double windowStart = 0;
        double windowEnd = width;

        double xTaskStart = 0;
        double xTaskEnd = 0;
        // Without an anchor both x values stay 0.
        if (this.getTopChronoAnchor() != null)
        {
            xTaskStart = RvPanelTaskPlanning.getXCoordForDate(this.getTopChronoAnchor().getStartDate(), dateStart, planningDisplayGranularity.m_displayGranularity,
                    width);
            xTaskEnd = RvPanelTaskPlanning.getXCoordForDate(this.getTopChronoAnchor().getEndDate(), dateStart, planningDisplayGranularity.m_displayGranularity,
                    width);
        }
        // The bar is clipped to the range 0 to width; when it lies wholly left or right of the
        // view the clipped end falls before the clipped start, so nothing is drawn and false is
        // returned.
        double xStartCropped = Math.max(xTaskStart, windowStart);
        double xEndCropped = Math.min(xTaskEnd, windowEnd);

        boolean bIsHovered = false;
        if (((xEndCropped - xStartCropped) < 0)) return bIsHovered;

        // An arrow head is drawn only on a side that was not clipped.
        boolean bDrawArrowLeft = false;
        if (xStartCropped == xTaskStart) bDrawArrowLeft = true;
        boolean bDrawArrowRight = false;
        if (xEndCropped == xTaskEnd) bDrawArrowRight = true;

        // Recalculer les xStart xEnd pour corriger le décallage créé par l'en tête
        double xTaskStartPlanning = verticalHeader + xTaskStart - windowStart;
        double dureeTask = xTaskEnd - xTaskStartPlanning;

        double arrowHeight = 0;
        double arrowWidth = 0;
        int arrowLineWidth = 10;

        arrowHeight = 5;
        arrowWidth = 5;

        // The rectangle helper is called with bDraw false, so it only tests the mouse; the visible
        // mark is the arrow line drawn below along the rectangle's top edge.
        bIsHovered = RvUtilJava2D.drawSelectRectangle(false, mousePosition, g2D, new Points.Point2d(verticalHeader + xStartCropped, anchorY),
                (int) (xEndCropped - xStartCropped), rectangleHeight, RvAppState.DrawingStyle.FILLED, activityFillPaint, hedgePaint, fillStroke, hedgeStroke,
                fillComposite, hedgeComposite);

        if (bDraw)
        {
            RvUtilJava2D.drawArrowLine(g2D, new Points.Point2d(verticalHeader + xStartCropped, anchorY), new Points.Point2d(verticalHeader + xEndCropped, anchorY), arrowWidth,
                    arrowHeight, bDrawArrowLeft, bDrawArrowRight, hedgePaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite, -1);
        }
        return bIsHovered;
    }

    @Override
    public String getPopupDescription()
    {
        // Builds an HTML tooltip: name heading, time range from the children in dd.MM.yyyy HH:mm
        // form, duration, successors and the anchor name; the range line is left out when the
        // children give no start date.
        String str = "<H3><font color=\"black\">" + m_name + "</H3></font>";

        str += "<p>    Plage temporelle :</p>";
        if (this.getAllChildrenStartDate() != null)
        {
            str += "<p>      - du " + RvUtilDate.getDateTimeString(this.getAllChildrenStartDate().getTime(), "dd.MM.yyyy HH:mm") + " au "
                    + RvUtilDate.getDateTimeString(this.getAllChildrenEndDate().getTime(), "dd.MM.yyyy HH:mm") + "</p>";
        }
        str += "<p>      - durée (jours) " + getAllChildrenDuration() + "</p>";

        if (m_successors != null && m_successors.size() > 0)
        {
            str += "<p>    Successeurs :</p>";
            ArrayList<String> lst = getSucessorString();
            for (String successorStr : lst)
            {
                str += "<p>      - " + successorStr + "</p>";
            }
        }

        if (m_topChronoAnchor != null)
        {
            str += "<p>    tâche ou TopChrono Ancrage lié(e) :</p>";
            str += "<p>- " + m_topChronoAnchor.getName() + "</p>";
        }

        return str;
    }

    // reset scenario activity
    public void resetObjectToReferencePosition()
    {
        boolean bFireEvent = true;

        for (My4DynElement child : m_children)
        {
            My4DynScenarioElement elt = (My4DynScenarioElement) child;
            // skip elements without animated object
            IRvElement4D transformableItem = elt.getTransformableItem();
            // Elements without an animated object are skipped.
            if (transformableItem == null) continue;
            // initial reference
            Object laPhoto = elt.getInitialReference();
            // The current reference is set back to the initial one, then the kinematic matrix at
            // time 0 is applied, so each object ends where its kinematic places it at the start.
            elt.setCurrentReference(laPhoto);
            My4DynKinematic kinematic = elt.getKinematic();
            Matrices.Mat4f relativePivotMtx = elt.getRelativePivotMtx();
            // calcul de la matrice de la cinématique à l'instant initial
            Matrices.Mat4d mtx = kinematic.getCurrentKinematicElementMatrix(0, elt.getRotCumulMatrixList(), elt.getTranslationCumulList(), relativePivotMtx, 0);
            // applique la matrice calculée sur l'objet
            transformableItem.applyTransform(mtx, laPhoto, true, true, bFireEvent, true);

        }
    }

    // -------------------------------------------------------------------------------------------------
    // serialization
    @Override
    public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory)
    {
        // Layout after the superclass part: original duration (long), anchor type (int), then the
        // task id (UTF) or the full top chrono, twelve floats for the top three matrix rows, the
        // scenario type name only for v1.4, the child count and each child; readBinary reads in
        // exactly this order.
        super.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
        (versionId != null ? versionId : "V1.0").trim().toLowerCase();
        try
        {
            data_out.writeLong(m_originalDuration);

            int topChronoAnchorType = 0;
            // For a task only its id is stored; the task itself is not written here.
            if (m_topChronoAnchor instanceof My4DTask)
            {
                topChronoAnchorType = 0;
                data_out.writeInt(topChronoAnchorType);
                // on ecrit si le topchrono est une tache, une reference unique sur cette tache
                data_out.writeUTF(m_topChronoAnchor != null ? m_topChronoAnchor.getId() : "");
            }
            else
            {
                // si c'est un topchrono
                topChronoAnchorType = 1;
                data_out.writeInt(topChronoAnchorType);
                // A null anchor is written as a default top chrono so a reader still finds a
                // complete record after type 1.
                RvTopChrono topChronoAnchor = (RvTopChrono) m_topChronoAnchor;
                (topChronoAnchor != null ? topChronoAnchor : new RvTopChrono()).writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
            }

            // The fourth row is not stored; readBinary sets it to 0, 0, 0, 1 on load.
            data_out.writeFloat(m_initialPosition.m00);
            data_out.writeFloat(m_initialPosition.m01);
            data_out.writeFloat(m_initialPosition.m02);
            data_out.writeFloat(m_initialPosition.m03);
            data_out.writeFloat(m_initialPosition.m10);
            data_out.writeFloat(m_initialPosition.m11);
            data_out.writeFloat(m_initialPosition.m12);
            data_out.writeFloat(m_initialPosition.m13);
            data_out.writeFloat(m_initialPosition.m20);
            data_out.writeFloat(m_initialPosition.m21);
            data_out.writeFloat(m_initialPosition.m22);
            data_out.writeFloat(m_initialPosition.m23);

            // The comparison is exact and case-sensitive on the id as given; writing and reading
            // must use the same string or the stream goes out of step.
            if (versionId.equals("v1.4"))
            {
                data_out.writeUTF(m_scenarioType.toString());
            }

            // toutes les bricoles de la data
            data_out.writeInt(m_children != null ? m_children.size() : 0);

            if (m_children != null)
            {
                for (My4DynElement child : this.m_children)
                {
                    child.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
                }
            }

        }
        catch (Exception e)
        {
            // Any failure is rethrown unchecked, leaving the stream partly written.
            throw new RuntimeException(e);
        }
    }

    // write VR version
    public void writeBinaryVR(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, ArrayList<IRvElement4D> animatedObjectExportVR,
            Path outputDirectory)
    {
        // skip part of th Sequencer camera script File type
        if (m_scenarioType == ScenarioType.Sequenceur_Camera) return;

        // Camera sequencer scenarios return before anything is written, not even the superclass
        // part. VR layout: superclass VR part, twelve matrix floats, child count and each
        // element's VR part, with no duration, anchor or type.
        super.writeBinaryVR(data_out, versionId, bCopyAttachedData, outputDirectory);

        (versionId != null ? versionId : "V1.0").trim().toLowerCase();
        try
        {
            data_out.writeFloat(m_initialPosition.m00);
            data_out.writeFloat(m_initialPosition.m01);
            data_out.writeFloat(m_initialPosition.m02);
            data_out.writeFloat(m_initialPosition.m03);
            data_out.writeFloat(m_initialPosition.m10);
            data_out.writeFloat(m_initialPosition.m11);
            data_out.writeFloat(m_initialPosition.m12);
            data_out.writeFloat(m_initialPosition.m13);
            data_out.writeFloat(m_initialPosition.m20);
            data_out.writeFloat(m_initialPosition.m21);
            data_out.writeFloat(m_initialPosition.m22);
            data_out.writeFloat(m_initialPosition.m23);

            // toutes les bricoles de la data
            data_out.writeInt(m_children != null ? m_children.size() : 0);

            if (m_children != null)
            {
                for (My4DynElement child : this.m_children)
                {
                    My4DynScenarioElement elt = (My4DynScenarioElement) child;
                    // Each element receives the list of objects exported for VR.
                    elt.writeBinaryVR(data_out, versionId, bCopyAttachedData, animatedObjectExportVR, outputDirectory);
                }
            }

        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void readBinary(DataInputStream dis, String versionId)
    {
        // The superclass part is read first, matching the order in writeBinary.
        super.readBinary(dis, versionId);
        if (dis == null) return;

        try
        {
            m_originalDuration = dis.readLong();
            // lecture du drapeau indiquant si planning contient une tache ou un topChrono
            m_topChronoAnchorType = dis.readInt();
            // An anchor type other than 0 or 1 reads nothing for the anchor, so the following
            // fields would be read from the wrong bytes.
            if (m_topChronoAnchorType == 0)
            {
                // Only the id is kept; the anchor stays unset until it is linked after loading.
                m_topChronoAnchorId = dis.readUTF();
                // set le tout à la fin.
            }
            else
                if (m_topChronoAnchorType == 1)
                {
                    RvTopChrono topChronoAnchor = new RvTopChrono();
                    topChronoAnchor.readBinary(dis, versionId);
                    // setTopChronoAnchor runs updateScenario here, before any child of this record
                    // has been read, so only children already in the list take part.
                    this.setTopChronoAnchor(topChronoAnchor);
                }

            m_initialPosition.m00 = dis.readFloat();
            m_initialPosition.m01 = dis.readFloat();
            m_initialPosition.m02 = dis.readFloat();
            m_initialPosition.m03 = dis.readFloat();

            m_initialPosition.m10 = dis.readFloat();
            m_initialPosition.m11 = dis.readFloat();
            m_initialPosition.m12 = dis.readFloat();
            m_initialPosition.m13 = dis.readFloat();

            m_initialPosition.m20 = dis.readFloat();
            m_initialPosition.m21 = dis.readFloat();
            m_initialPosition.m22 = dis.readFloat();
            m_initialPosition.m23 = dis.readFloat();

            // Restores the fixed bottom row that writeBinary leaves out.
            m_initialPosition.m30 = 0;
            m_initialPosition.m31 = 0;
            m_initialPosition.m32 = 0;
            m_initialPosition.m33 = 1;
            if (versionId.equals("v1.4"))
            {
                String scenarioTypeS = dis.readUTF();
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // turns into a RuntimeException.
                m_scenarioType = ScenarioType.valueOf(scenarioTypeS);
            }

            int nbChildren = dis.readInt();

            for (int i = 0; i < nbChildren; i++)
            {
                // Each element is built with this scenario as parent and appended, so reading into
                // a scenario that already has children adds to them; the span is not recomputed
                // here.
                My4DynScenarioElement scenarioElt = new My4DynScenarioElement(this, m_my4DPlanning);
                scenarioElt.readBinary(dis, versionId);
                m_children.add(scenarioElt);
            }

        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    // ------------------------------------------------------------------------------------
    // tree context menu

    @Override
    public ArrayList<IRvMenuItem> getContextualMenuItems(Object fromThisComponent)
    {
        // Builds the right-click menu; each action is a Runnable capturing this scenario and run
        // when its item is chosen.
        RvMy4DModule my4dModule = getAppState().getMy4DModule();
        RvMy4DPlanning my4DPlanning = my4dModule.getMy4DPlanning();
        ArrayList<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();

        String itemText = "Afficher le planning du scénario";
        Runnable r = () -> My4DynScenarioHelper.displayScenarioPlanningForSelectedScenario(my4dModule, this);
        RvPopupMenu.RvMenuItem item = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
        contextualMenuItems.add(item);

        String itemText1 = "Affectation à une tâche";
        Runnable r1 = () -> My4DynScenarioHelper.linkageScenarioToTask(my4dModule, this);
        item = RvContextualMenuManager.createPopuMenuItem(itemText1, "", true, false, r1);
        contextualMenuItems.add(item);

        String itemText2 = "Affectation à un top Chrono Libre";
        Runnable r2 = () -> My4DynScenarioHelper.linkageScenarioToFreeTopChrono(my4dModule, this);
        item = RvContextualMenuManager.createPopuMenuItem(itemText2, "", true, false, r2);
        contextualMenuItems.add(item);

        String itemText3 = "";
        itemText3 = "Localiser dans l'onglet Scénario";
        Runnable r3 = () -> my4dModule.getScenarioBrowser().locateDynEltInScenarioTab(my4dModule, this);
        item = RvContextualMenuManager.createPopuMenuItem(itemText3, "", true, false, r3);
        contextualMenuItems.add(item);

        String itemText4 = "Localiser dans le planning Scénario";
        Runnable r4 = () -> My4DynScenarioHelper.locateDynElementInPlanning(my4dModule, this);
        item = RvContextualMenuManager.createPopuMenuItem(itemText4, "", true, false, r4);
        contextualMenuItems.add(item);

        String itemText5 = "Editer";
        Runnable r5 = () -> My4DynScenarioHelper.editScenario(my4dModule, this);
        item = RvContextualMenuManager.createPopuMenuItem(itemText5, "", true, false, r5);
        contextualMenuItems.add(item);

        String itemText6 = "Copier";
        Runnable r6 = () -> My4DynScenarioHelper.copyScenario(my4DPlanning, this);
        item = RvContextualMenuManager.createPopuMenuItem(itemText6, "", true, false, r6);
        contextualMenuItems.add(item);

        // The export entry appears only when the extended feature is available.
        if (Feature.MY4D_EXTENDED.isAvailable())
        {
            String itemText7 = "Exporter";
            Runnable r7 = () -> My4DynScenarioHelper.exportScenario(my4dModule, this);
            item = RvContextualMenuManager.createPopuMenuItem(itemText7, "", true, false, r7);
            contextualMenuItems.add(item);
        }

        String itemText7 = "Supprimer";
        Runnable r7 = () -> My4DynScenarioHelper.deleteScenario(my4dModule, this);
        item = RvContextualMenuManager.createPopuMenuItem(itemText7, "", true, false, r7);
        contextualMenuItems.add(item);

        String itemText8 = "";
        // The label follows the active flag when the menu is built, while the action reads
        // m_bActif when it runs and passes its negation.
        if (m_bActif)
        {
            itemText8 = "désactiver";
        }
        else
        {
            itemText8 = "activer";
        }
        Runnable r8 = () -> My4DynScenarioHelper.activateScenario(my4dModule, this, !m_bActif);
        item = RvContextualMenuManager.createPopuMenuItem(itemText8, "", true, false, r8);
        contextualMenuItems.add(item);

        String itemText9 = "Compiler";
        // Compiles without writing a stream: recordScenario(null, true) clears compiled matrices,
        // plays every 10 ms step and then marks the matrices compiled.
        Runnable r9 = () -> recordScenario(null, true);
        item = RvContextualMenuManager.createPopuMenuItem(itemText9, "", true, false, r9);
        contextualMenuItems.add(item);

        return contextualMenuItems;
    }

    // scenario update methods
    @Override
    public boolean update(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec)
    {
        // Plain playback: no stream is written and no matrices are compiled.
        return updateAndRecord(startgamePlayDateMilliSec, currentgamePlayDateMilliSec, null, false);
    }

    public boolean updateAndRecord(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec, DataOutputStream data_out,
            boolean bCompileMatrices)
    {
        // Past the scenario end date a false flag is written when recording, nothing is updated
        // and false is returned.
        if (currentgamePlayDateMilliSec > this.getEndDate().getTimeInMillis())
        {
            if (data_out != null)
            {
                try
                {
                    data_out.writeBoolean(false);
                }
                catch (IOException e)
                {
                    // IO errors are logged, not rethrown, so recording goes on with a stream that
                    // may be incomplete.
                    Rvlog.logger.error("error in updateAndRecord");
                    Rvlog.logger.error(Rvlog.toString(e));
                }
            }
            return false;
        }

        // updateHooks
        for (My4DynElement child : m_children)
        {
            My4DynScenarioElement elt = (My4DynScenarioElement) child;
            // All elements update their kinematic hooks for this date in a first loop, before any
            // element moves in the second.
            elt.updateKinematicHooks(startgamePlayDateMilliSec, currentgamePlayDateMilliSec);
        }

        if (data_out != null)
        {
            try
            {
                // Each record is the flag true followed by the milliseconds elapsed since start,
                // then the data each element writes.
                data_out.writeBoolean(true);
                data_out.writeLong(currentgamePlayDateMilliSec - startgamePlayDateMilliSec);
            }
            catch (IOException e)
            {
                Rvlog.logger.error("error in updateAndRecord");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }

        for (My4DynElement child : m_children)
        {
            My4DynScenarioElement elt = (My4DynScenarioElement) child;
            elt.updateAndRecord(startgamePlayDateMilliSec, currentgamePlayDateMilliSec, data_out, bCompileMatrices);
        }
        return true;
    }

    public boolean recordScenario(CountingDataOutputStream data_out, boolean bCompileMatrices)
    {
        // Order matters: compiled matrices are cleared, init puts every object at its reference
        // position and clears hooks, the steps run, matrices are marked compiled and init resets
        // the objects again.
        if (bCompileMatrices)
        {
            beforeMatrixCompilation();
        }
        init();
        boolean bSuccess = false;

        try
        {
            Calendar startDate = this.getStartDate();
            Calendar endDate = this.getEndDate();

            long startMilli = startDate.getTimeInMillis();
            long endMilli = endDate.getTimeInMillis();
            long durationMilli = endMilli - startMilli;

            long chronoMilli = 0;

            // 1. count the number of scenario records (10 ms steps)
            int nbRecords = 0;
            boolean bDone = false;

            // Steps are 10 ms with the last clamped to the duration, e.g. 25 ms gives records at
            // 0, 10, 20 and 25 (four) and 20 ms gives 0, 10 and 20 (three); a zero or negative
            // duration gives one record at 0.
            while (!bDone)
            {
                nbRecords++;
                if (chronoMilli >= durationMilli)
                {
                    bDone = true;
                    bSuccess = true;
                }
                else
                {
                    chronoMilli += 10;
                    if (chronoMilli >= durationMilli) chronoMilli = durationMilli;
                }
            }
            if (data_out != null)
            {
                // Header: start time in milliseconds, then the record count, followed by one block
                // per record from updateAndRecord.
                data_out.writeLong(startMilli);
                data_out.writeInt(nbRecords);
            }

            // update scenario
            for (int iRecord = 0; iRecord < nbRecords; iRecord++)
            {
                // Same step rule as the count, so the last record lands on the clamped end, e.g.
                // index 3 of a 25 ms scenario gives 30, clamped to 25.
                chronoMilli = iRecord * 10L;
                if (chronoMilli >= durationMilli) chronoMilli = durationMilli;

                this.updateAndRecord(startMilli, startMilli + chronoMilli, data_out, bCompileMatrices);
            }
            if (bCompileMatrices)
            {
                afterMatrixCompilation();
            }
            init();
            bSuccess = true;
            return bSuccess;
        }
        catch (Exception e)
        {
            // On any exception the failure is logged and false returned; afterMatrixCompilation
            // and the final init are then skipped.
            Rvlog.logger.error("Error while recording scenario : " + Rvlog.toString(e));
            bSuccess = false;
        }
        return bSuccess;
    }

    // reset the compiled matrices
    private void beforeMatrixCompilation()
    {
        // Clears every element's compiled matrices so the coming recording fills them again.
        for (My4DynElement child : m_children)
        {
            My4DynScenarioElement elt = (My4DynScenarioElement) child;
            elt.resetCompiledMatrices();
        }
    }

    // set the matrix as compiled
    private void afterMatrixCompilation()
    {
        for (My4DynElement child : m_children)
        {
            My4DynScenarioElement elt = (My4DynScenarioElement) child;
            elt.setCompiled();
        }
    }

    // ----------------------------------------------------------------------------------
    // scenario initiation
    @Override
    public boolean init()
    {
        // Objects are reset from their initial references first, then the hook state is cleared;
        // the result is always false.
        resetObjectToReferencePosition();

        // ensuite on réinitialise les accroches cinématiques de chaque élément
        for (My4DynElement child : m_children)
        {
            My4DynScenarioElement elt = (My4DynScenarioElement) child;
            // Clearing parent hooks, saved matrices and the last animation date makes a replay
            // start as if no hook had been made.
            elt.setParentKinematicHook(null);
            elt.setCurrentParentHook(null);
            elt.setSaveChildMatrixBeforeHooking(null);
            elt.setSaveParentMatrixBeforeHooking(null);
            elt.setSaveChildMatrixAfterHooking(null);
            elt.setLastAnimationDate(0l);
        }
        return false;
    }

    @Override
    public void stateChanged(IRvState code)
    {

    }

    @Override
    public String getOriginSourceType()
    {
        return "Scenario";
    }
}
