/*
 * Hosts a point-of-view image panel inside a dockable window and adds title-bar actions for mask,
 * colour or black-and-white, live EPC rendering, full or transparent cube, snapshot, locate on
 * map, screenshot, and back and forward through history. setView attaches the panel and registers
 * this dockable as its listener. Panel events then copy the panel's state into the m_bIs* flags
 * through the init* methods, and updateButtons pushes those flags onto the selectable actions.
 * While buttons are changed from code, m_selfIgnoreEvent is set so their listeners do not write
 * back to the panel. Closing remembers the locator so a later doShow reopens on it, and readXML
 * restores the panel and then shows or closes the window.
 */
package cysabex;

import welrovik.ScreenshotManager;

import app.appstate.RvAppState;
import app.project.RvProjectManager;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.SelectableDockAction;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.action.actions.SimpleSelectableAction;
import bibliothek.gui.dock.event.SelectableDockActionListener;
import bibliothek.util.Path;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.Set;

import javax.swing.SwingUtilities;

import main.MySurvey_Core;

import org.w3c.dom.Element;

import pov.LocImageType;
import pov.RvLocator;

import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import util.RvMetadataDefinitions;
import util.components.RvIconHelper;
import util.logging.Rvlog;
import util.orga.Feature;

import view.gen.RvPanelEvent;
import view.gen.RvPanelListener;
import view.pov.RvPanelPointOfView;

public class DF_PovView extends DF_Background implements RvPanelListener, IRvDF
{

	/**
	 * Appended to the title when the panel has no locator or when scanned-point picking is not
	 * allowed; CHECK_MARK is used when picking is allowed.
	 */
	private static final String FAIL_MARK  = "\u2716";
	private static final String CHECK_MARK = "\u2714";
	/**
	 * The back and forward keys serve two purposes: they are the tooltip keys of the two buttons,
	 * and their translations prefix the history labels in panelEventHappened.
	 */
	private static final String DF_POV_VIEW_TTC_BTNFORWARD = "DF_PovView.ttc.btnforward";
	private static final String DF_POV_VIEW_TTC_BTNBACK = "DF_PovView.ttc.btnback";
	private static final String DF_POV_VIEW_TTC_2 = "DF_PovView.ttc.2";
	private static final String DF_POV_VIEW_TTC_LOCATE_POV = "DF_PovView.ttc.locatePOV";
	/** Le panel de la vue sur le POV. */
	@Nullable
	private RvPanelPointOfView m_panel				= null;

	/** L'action a faire pour appliquer le mask. */
	private SimpleSelectableAction m_buttonMask			= null;
	/** Nous avons le mask actuellement? */
	private boolean				   m_bIsMasked			= false;

	/** L'action a faire pour appliquer la couleur apres le Black et White. */
	private SimpleSelectableAction m_buttonColor		= null;
	/** Nous avons la couleur apres le Black et White actuellement? */
	private boolean				   m_bIsColor			= false;
	/** Points to indicate if a 2D color picture exists. */
	private boolean				   m_bColorAvailable	= false;

	/** L'action a faire pour appliquer le rendu. */
	private SimpleSelectableAction m_buttonRendu		= null;
	/**
	 * Nous sommes dans un mode ou on utilise le rendu du nuage de points (mode EPC)?
	 */
	private boolean				   m_bIsEPCmode			= false;

	/**
	 * L'action a faire pour avoir l'image sur le cube plein ou transparent.
	 */
	private SimpleSelectableAction m_buttonPleinTransp	= null;
	/**
	 * Nous avons l'image sur un cube plein (non shunte)?
	 */
	private boolean				   m_bIsPlein			= true;

	/**
	 * Est-ce que nous ne repondons pas a l'evenement "modification" parce que nous l'avons envoyer
	 */
	private boolean				   m_selfIgnoreEvent	= false;

	/** L'action du bouton pour aller en avant **/
	private SimpleButtonAction m_forwardButton;
	/** L'action du bouton pour aller en arriere **/
	private SimpleButtonAction m_backButton;

	/**
	 * Contenant le locator passé au moment de la fermeture.<br>
	 * Il permettra de charger le bon POV lors de la réouverture
	 */
	private RvLocator m_locatorWhenClosed ;
	/**
	 * Prefix of the configuration key read in getIconPathRel, which appends " ICON" to it.
	 */
	private String m_sViewNumber;

	/**
	 * Returns the panel: the image view panel in which the image of the point-of-view
	 * is shown.
	 */
	@Override
	@Nullable
	public RvPanelPointOfView panel()
	{
		return m_panel;
	}

	/**
	 * Most methods call this before dereferencing panel(), because no panel exists until setView
	 * is given one.
	 */
	protected boolean hasPanel()
	{
		if ( panel() != null )
			return true;
		else
			return false;
	}

	/**
	 * Returns the same panel as panel(), so it can be null even though it carries no annotation.
	 */
	@Override
	public RvPanelPointOfView component()
	{
		return panel();
	}

	/**
	 * Creates the point-of-view dockable with its title bar actions.
	 */
	public DF_PovView(@NotNull MySurvey_Core core,int  viewNum, String viewNumberString)
	{
		// The dock path is built from the view number; viewNum 2, for example, gives "povview2".
		super(core, new Path("povview"+viewNum));

		m_sViewNumber = viewNumberString;
		setLayout(new BorderLayout());

		updateTitleIcon();

		// The source starts empty. addActions fills it before it is installed, and in touch-screen
		// mode it stays empty.
		DefaultDockActionSource actions = getDefActionOffers();
		addActions(actions);
		setActionOffers(actions);

		// Runs after the actions exist, so the button fields are already set unless touch-screen
		// mode skipped them.
		init( getAppState() );

	}


	private void addActions(DefaultDockActionSource actions)
	{
		// Returning here leaves every button field null. updateButtons and
		// initButtonPleinTransparent check for that case, and the history handler checks
		// m_backButton.
		if ( Feature.TOUCH_SCREEN.isAvailable() ) // En TABLETTE, on n'a ni les actions, ni rien
			return;

		// Actions are added to the source in this order, which sets their order in the title bar.
		addAction_PleinTransparent( actions );
		addAction_Rendu(actions);
		addAction_BWColor(actions);
		addAction_ImageMask(actions);
		addActionSnapshot(actions);
		addActionLocalizePOVonMap(actions);
		addAction_Screenshot(actions);
		addActionsBackForward(actions);


	}


	@Override
	protected final DefaultDockActionSource getDefActionOffers()
	{
		return new DefaultDockActionSource(
		        new LocationHint( LocationHint.ACTION_GUARD, LocationHint.LEFT ));
	}

	/**
	 * Saves the panel's current locator before clearing it, so that a later doShow(true) reopens
	 * the window on the same POV. The window closes even when there is no panel.
	 */
	public void closeLocator()
	{
		if( !hasPanel() ) {
			Rvlog.logger.error("Cannot closeLocator with null panel!");
		}else {
			m_locatorWhenClosed = panel().locator();
			panel().showLocator(null);
		}
		close();
	}

	/**
	 * The listener moves from the old panel to the new one. The flags are then re-read from the
	 * new panel before updateButtons pushes them onto the actions.
	 */
	public void setView(@Nullable RvPanelPointOfView panel)
	{
		if(hasPanel()) {
			panel().removeListener(this);
		}
		if( panel != null) {
			panel.addListener(this);
			add(panel);
		}
		m_panel = panel;

		setTitleAccordingToCurrentLocator();
		initButtonColorBW();
		initButtonRendu();
		initButtonPleinTransparent();
		updateButtons();
	}


	/**
	 * Builds the title as "<customName> : [project > ]<parent> > <locator> [(date)] <mark>". For
	 * example, custom name "View 1", parent "Floor 2" and locator "P12" outside site mode, with
	 * picking allowed, give "View 1 : Floor 2 > P12" followed by the check mark.
	 */
	public void setTitleAccordingToCurrentLocator()
	{
		if ( !hasPanel() ) {
			setTitleText("");
			return ;
		}

		RvLocator locator = panel().locator();
		// With no locator loaded, the title shows only the custom name and the fail mark.
		if( locator == null ) {
			setTitleText( panel().customName() + " : " + FAIL_MARK );
			return;
			}

		RvSiteStructurePov sspov = locator.siteStructurePov();
		// Only the locator's parent node is used, through its user name.
		RvSiteStructureNode parent = sspov.getParent();

		String title = parent.userName() + " > " + locator.name();

		if ( RvProjectManager.isSiteMode() )
		{
			// In site mode several projects can be open, so the locator's own project name is put
			// in front.
			title = RvProjectManager.getRelatedProject(locator).getName() + " > " + title;
		}

		title = panel().customName() + " : " + title;

		//---------------------------------------------------------------------
		// Metadata for the date
		Object surveyDate = locator.getMetadata( RvMetadataDefinitions.locator_SurveyDate );
		// The survey date metadata is inserted through its toString and only when present.
		if( surveyDate != null ) {
			title += " (" + surveyDate + ")";
			}

		//---------------------------------------------------------------------
		// Addition du symbole du pick
		String sRender = panel().allowScannedPointPicking() ? CHECK_MARK : FAIL_MARK;
		title += " " + sRender;


		setTitleText( title );

	}

	// ----- ACTIONS --------------------------------------------------------------------------



	// ----------------------------------------------------------------------------------
	// Back  and forward buttons.
	// ----------------------------------------------------------------------------------

	/**
	 * Realize the operation cause by the backward button or menu.
	 */
	private void onBack()
	{
		// Does nothing without a panel. The panel manages the history itself and reports changes
		// through EVT_TYPE_HISTORY_CHANGE.
		if( hasPanel() ) {
			panel().backInHistory();
			}
	}

	// ----------------------------------------------------------------------------------

	/**
	 * Realize the operation cause by the forward button or menu.
	 */
	private void onForward()
	{
		if( hasPanel() ) {
			panel().forwardInHistory();
			}
	}

	// ----------------------------------------------------------------------------------


	// ----------------------------------------------------------------------------------
	// Ajout des boutons de BwColor et de Rendu et de Plein transparent
	// ----------------------------------------------------------------------------------

	// ----------------------------------------------------------------------------------
	public void initButtonColorBW()
	{
		// Refreshes only the colour flags and the button's enabled state; updateButtons sets the
		// selection. If there is no panel or no locator, it returns and the previous flags are
		// kept.
		RvPanelPointOfView povview = panel();
		RvLocator locator = povview != null ? povview.locator() : null;
		if ( locator == null )
			return;

		m_selfIgnoreEvent=true;

		// Kept as a field because updateButtons also uses it to keep the colour button disabled
		// when no colour resource exists.
		m_bColorAvailable = locator.hasResource( LocImageType.Z_RES_COLOR );
		if(  !m_bColorAvailable ) {
			if ( m_buttonColor != null )
				m_buttonColor.setEnabled( false );
			m_bIsColor = false;
			}
		else {// Il y a une couleur disponible
			if ( m_buttonColor != null )
				m_buttonColor.setEnabled( true );

			// Counts as colour only when the current image mode is exactly COLOR.
			m_bIsColor = ( povview.imageType().getMode() == RvLocator.ImageMode.COLOR );
			}

		m_selfIgnoreEvent = false ;

	}

	// ----------------------------------------------------------------------------------
	public void initButtonRendu()
	{
		if ( !hasPanel() )
			return;

		// m_bIsEPCmode is copied straight from the panel's live-EPC setting.
		boolean liveEpc = panel().isWithLiveEPC();
		m_selfIgnoreEvent=true;
		if ( liveEpc )
			m_bIsEPCmode = true;
		else
			m_bIsEPCmode = false;
		m_selfIgnoreEvent=false;
	}

	// ----------------------------------------------------------------------------------
	public void initButtonPleinTransparent()
	{
		// Unlike the other init methods, this one also stops when the button is missing, so
		// m_bIsPlein is not refreshed in touch-screen mode.
		if ( m_buttonPleinTransp ==null || !hasPanel() )
			return;

		// m_bIsPlein is the inverse of the panel's disable-transparency flag.
		m_selfIgnoreEvent=true;
		if ( panel().disableTransparency() )
			m_bIsPlein = false;
		else
			m_bIsPlein = true;
		m_selfIgnoreEvent=false;
	}

	// ----------------------------------------------------------------------------------
	public void updateButtons()
	{
		// The guard is set first so that the setSelected calls below do not reach the listeners
		// and call back into the set* methods.
		m_selfIgnoreEvent=true;
		try {
			if( !Feature.TOUCH_SCREEN.isAvailable() ) {

				//ENSEMBLE DES ACTIONS
				m_buttonMask.setSelected( m_bIsMasked );
				m_buttonColor.setSelected( m_bIsColor );

				// A panel that blocks image-type changes disables both the mask and colour
				// buttons. For example, with lock false and no colour resource, the mask button is
				// enabled and the colour button is not.
				boolean lock = panel().blockImageTypeChanges();
				m_buttonMask.setEnabled( !lock );
				m_buttonColor.setEnabled( !lock && m_bColorAvailable );

				// The transparency button is selected when m_bIsPlein is false, which means the
				// panel's transparency is disabled.
				m_buttonPleinTransp.setSelected( ! m_bIsPlein );
				m_buttonRendu.setSelected( m_bIsEPCmode );
			}
			// The title is refreshed even in touch-screen mode, where no buttons exist.
			setTitleAccordingToCurrentLocator();
		} catch (Exception e) {
			Rvlog.logger.error(e.getStackTrace());
		}
		m_selfIgnoreEvent=false;
	}

	// ----------------------------------------------------------------------------------
	private void addActionsBackForward(DefaultDockActionSource actions)
	{
		// Both buttons use an 18-pixel icon. Their enabled state and labels are set later, when
		// the panel reports a history change.
		m_backButton    = DF_Helper.addActionBtn(actions, "back", DF_POV_VIEW_TTC_BTNBACK, 18, e -> onBack());
		m_forwardButton = DF_Helper.addActionBtn(actions, "forward", DF_POV_VIEW_TTC_BTNFORWARD, 18, e -> onForward());
	}

	// ----------------------------------------------------------------------------------
	/**
	 * Adds the "snapshot" button.
	 */
	private void addActionSnapshot(DefaultDockActionSource actions)
	{
		// panel() is read when the button is clicked, not when the action is created.
		DF_Helper.addActionBtn(actions,"snapshot", "DF.ttc.createSnapshot", 18,
				e -> panel().createSnapShotFromCurrentCameraSettings() );
	}

	// ----------------------------------------------------------------------------------
	private void addActionLocalizePOVonMap(DefaultDockActionSource actions)
	{
		// The icon name comes from the "ICON LOCALIZE ON MAP" configuration item and defaults to
		// "localize".
		StringBuilder iconFile = new StringBuilder( getAppState().configurationManager().getString("ICON LOCALIZE ON MAP", "localize" ));
		DF_Helper.addActionBtn(actions, iconFile.toString(), DF_POV_VIEW_TTC_LOCATE_POV, 18,
				e -> localizeOnPovMap() );
	}

	// ---------------------------------------------------------------------
	// "Localize on map" POV
	// ---------------------------------------------------------------------

	private void localizeOnPovMap()
	{
		RvPanelPointOfView panel = panel();
		RvLocator locator = ( panel != null ) ? panel.locator() : null;
		// Without a panel or a loaded locator the click does nothing.
		if ( locator != null ) {
			getAppState().locatePovLocatorOnKeyPlan(locator, true, true);
			}
	}

	//----------------------------------------------------------------------------------

	private void addAction_ImageMask(DefaultDockActionSource actions)
	{
		m_buttonMask = new SimpleSelectableAction.Check();
		m_buttonMask.setText( Translation.getString("DF_PovView.ttc.8") );
		m_buttonMask.setIcon( RvIconHelper.setImageIcon("icons/titlebars/s18/", "mask_off", 18));
		m_buttonMask.setSelectedIcon( RvIconHelper.setImageIcon("icons/titlebars/s18/", "mask_on", 18));
		// The initial selection is set under the guard so the listener added below cannot act on
		// it.
		m_selfIgnoreEvent=true;
		m_buttonMask.setSelected( false );
		m_selfIgnoreEvent = false ;


		// Only user toggles reach setButtonMask, because updateButtons raises the guard around its
		// own changes.
		m_buttonMask.addSelectableListener( (action,dockables) -> {
			if ( ! m_selfIgnoreEvent )
				setButtonMask( m_buttonMask.isSelected() );
			} );
		actions.add( m_buttonMask );
	}

	//----------------------------------------------------------------------------------

	public void setButtonMask(boolean value)
	{
		// When the panel blocks changes, re-syncing the buttons from the unchanged m_bIsMasked
		// undoes the user's toggle, and the image type is left alone.
		if ( panel().blockImageTypeChanges() ) {
			updateButtons();
			return ;
		}

		m_bIsMasked = value ;

		LocImageType currImageType = panel().imageType();

		LocImageType newImageType ;
		// The image is flipped only when the requested mask state differs from the current one.
		// For example, asking for a mask while the current type has none calls flipMask; if it
		// already has one, the same type is set again.
		if ( m_bIsMasked == currImageType.isMask() )
			newImageType = currImageType;
		else
			newImageType = currImageType.flipMask();

		// Buttons are synced before the new image type is applied to the panel.
		updateButtons();

		panel().setImageType( newImageType );
	}

	//----------------------------------------------------------------------------------

	public void switchButtonMask()
	{
		// Toggles from the stored flag, not from the panel's current image type.
		setButtonMask( ! m_bIsMasked );
	}

	//----------------------------------------------------------------------------------

	private void addAction_BWColor(DefaultDockActionSource actions)
	{
		m_buttonColor = new SimpleSelectableAction.Check();
		m_buttonColor.setText( Translation.getString("DF_PovView.ttc.9") );
		m_buttonColor.setIcon( RvIconHelper.setImageIcon("icons/titlebars/s18/", "CouleurBW_BW", 18));
		m_buttonColor.setSelectedIcon( RvIconHelper.setImageIcon("icons/titlebars/s18/", "CouleurBW_color", 18));
		m_buttonColor.addSelectableListener(new SelectableDockActionListener() {
			@Override
			public void selectedChanged(SelectableDockAction action, Set<Dockable> dockables)
			{
				// Selected means colour (see updateButtons). setButtonColorBW stores the selection as
				// m_bIsColor and flips the image's colour regardless of it.
				if ( ! m_selfIgnoreEvent )
					setButtonColorBW( m_buttonColor.isSelected() );
			}
		});
		actions.add( m_buttonColor );
	}

	//----------------------------------------------------------------------------------

	public void setButtonColorBW(boolean value)
	{
		if ( panel().blockImageTypeChanges() )
		{
			updateButtons();
			return ;
		}

		m_bIsColor = value;

		LocImageType currImageType = panel().imageType();
		// A missing image type falls back to Z_RES_COLOR, which is then flipped like any other
		// type.
		if ( currImageType == null ) {
			Rvlog.logger.error("POV had no image type! Using default.");
			currImageType = LocImageType.Z_RES_COLOR;
			}

		LocImageType newImageType = null;
		newImageType = currImageType.flipColor();

		updateButtons();

		if ( newImageType != null )
			panel().setImageType( newImageType );
	}

	//----------------------------------------------------------------------------------

	public void switchButtonColorBW()
	{
		// Toggles from the stored m_bIsColor. setButtonColorBW flips the image whatever value it
		// is given.
		setButtonColorBW( ! m_bIsColor);
	}

	//----------------------------------------------------------------------------------

	private void addAction_Rendu(DefaultDockActionSource actions)
	{
		m_buttonRendu = new SimpleSelectableAction.Check();
		m_buttonRendu.setText( Translation.getString("DF_PovView.ttc.10") );
		m_buttonRendu.setIcon( RvIconHelper.setImageIcon("icons/titlebars/s18/", "noLiveEPC", 18));
		m_buttonRendu.setSelectedIcon( RvIconHelper.setImageIcon("icons/titlebars/s18/", "liveEPC", 18));
		m_buttonRendu.addSelectableListener(new SelectableDockActionListener() {
			@Override
			public void selectedChanged(SelectableDockAction action, Set<Dockable> dockables)
			{
				if ( ! m_selfIgnoreEvent )
					setButtonRendu( m_buttonRendu.isSelected() );
			}
		});
		actions.add( m_buttonRendu );
	}

	//----------------------------------------------------------------------------------

	public void setButtonRendu(boolean value)
	{
		// m_bIsEPCmode is not written here. initButtonRendu refreshes it from the panel when an
		// image-ok or finished event arrives.
		panel().setWithLiveEPC( value );
		updateButtons();
	}

	//----------------------------------------------------------------------------------

	public void switchButtonRendu()
	{
		// The toggle is based on the last flag read from the panel.
		setButtonRendu( !m_bIsEPCmode );
	}

	//----------------------------------------------------------------------------------

	private void addAction_PleinTransparent(DefaultDockActionSource actions)
	{
		m_buttonPleinTransp = new SimpleSelectableAction.Check();
		m_buttonPleinTransp.setText( Translation.getString("DF_PovView.ttc.11") );
		m_buttonPleinTransp.setIcon( RvIconHelper.setImageIcon("icons/titlebars/s18/", "cubeTransparent", 18));
		m_buttonPleinTransp.setSelectedIcon( RvIconHelper.setImageIcon("icons/titlebars/s18/", "cubePlein", 18));
		m_buttonPleinTransp.addSelectableListener(new SelectableDockActionListener() {

			@Override
			public void selectedChanged(SelectableDockAction action, Set<Dockable> dockables)
			{
				// The selection is inverted before it is passed on: selected means m_bIsPlein
				// false, matching updateButtons.
				if ( ! m_selfIgnoreEvent )
					setButtonPleinTransparent( ! m_buttonPleinTransp.isSelected() );
			}
		});
		actions.add( m_buttonPleinTransp );
	}



	// ---------------------------------------------------------------------
	private void addAction_Screenshot(DefaultDockActionSource actions)
	{
		// Each click opens a new screenshot dialog owned by the application frame, for the current
		// panel.
		SimpleButtonAction button = new SimpleButtonAction();
		button.setText( Translation.getString("DF_PovView.ttc.Screenshot") );
		button.setIcon( RvIconHelper.setImageIcon("icons/titlebars/s18/", "export", 18) );

		button.addActionListener( (e) ->
		{
			new ScreenshotManager( getAppState().getApplicationFrame(), panel(), getAppState() ).setVisible(true);
		});
		actions.add( button );
	}

	// ---------------------------------------------------------------------

	public void setButtonPleinTransparent(boolean value)
	{
		// True clears the panel's disable-transparency flag and false sets it; the buttons are
		// then re-synced from the new m_bIsPlein.
		m_bIsPlein = value;
		panel().setDisableTransparency( ! m_bIsPlein );
		updateButtons();
	}

	// ---------------------------------------------------------------------

	public void switchButtonPleinTransparent()
	{
		setButtonPleinTransparent( ! m_bIsPlein );
	}

	// ---------------------------------------------------------------------

	/**
	 * Method called when the dockframe is closing.
	 */
	@Override
	public synchronized void doClose()
	{
		// Closure operations run only when the panel is still marked shown, so closing an already
		// hidden panel skips them.
		super.doClose();

		if ( hasPanel() && panel().isShown() ) {
			panel().setShown(false);
			panel().processClosureOperations();
			}
	}

	// ---------------------------------------------------------------------
	/**
	 * Method called when the dockview is shown.
	 */
	@Override
	public void doShow()
	{
		doShow(true);
	}

	// ---------------------------------------------------------------------
	/**
	 * Displays the docking dialog.
	 */
	public synchronized boolean doShow(boolean bRefresh)
	{
		// The locator saved by closeLocator takes priority. It is not cleared here, so later
		// reopenings reuse it until another closeLocator replaces it.
		RvLocator locator = m_locatorWhenClosed;
		if( locator == null && bRefresh) {
			// Falls back to the current project's first locator. If there is none, the method
			// returns false before anything is shown.
			locator = RvProjectManager.getCurrent().getFirstLocator(true);
			if( locator == null ) {
				Rvlog.logger.error("Could not find a default locator to show in the POV!");
				return false;
			}else {
				Rvlog.logger.warn("POV had no previous locator, randomly chose: " + locator.name());
			}
		}
		super.doShow();
		//"reopening" the POV should not reset settings:
		panel().setShown(true);
		// Brings this dockable to the front of its parent and tells the application state a POV
		// window was shown.
		getDockParent().setFrontDockable(this);
		getAppState().processChangeInApplication(RvAppState.OperationType.SHOW_POV_WINDOW, this);

		// readXML passes false because the panel has already loaded its locator from XML.
		if ( bRefresh )
			panel().showLocator( locator );
		return true;
	}


	// ---------------------------------------------------------------------

	@Override
	public void panelEventHappened(RvPanelEvent e)
	{
		// Labels are translated again on every event, so they always match the current
		// translation.
		String forwardTxt = Translation.getString( DF_POV_VIEW_TTC_BTNFORWARD );
		String backTxt    = Translation.getString( DF_POV_VIEW_TTC_BTNBACK );

		switch( e.getType() ) {
		// Both events re-read every flag from the panel first, then push them onto the buttons in
		// one guarded pass.
		case EVT_TYPE_IMAGE_OK:
		case  EVT_TYPE_FINISHED:
			initButtonPleinTransparent();
			initButtonColorBW();
			initButtonRendu();
			updateButtons();
			break;

		case EVT_TYPE_HISTORY_CHANGE:
			// In touch-screen mode addActions creates no back and forward buttons.
			if ( m_backButton == null )
				break;
			// An empty history disables the button and shows its plain label. Otherwise the button
			// is enabled and labelled with the first entry; a back history of {"P3","P1"}, for
			// example, gives "<back label> : P3".
			String[] history = panel().getBackHistory();
			if( history.length == 0 ) {
				m_backButton.setEnabled( false );
				m_backButton.setText( backTxt );
				m_backButton.setTooltip( null );
				}
			else {
				m_backButton.setEnabled( true );
				m_backButton.setText( backTxt + " : " + history[0] );
				m_backButton.setTooltip( backTxt + " : " + history[0] );
				}

			// m_forwardButton is created together with m_backButton, so the null check above
			// covers it as well.
			history = panel().getForwardHistory();
			if( history.length == 0 ) {
				m_forwardButton.setEnabled( false );
				m_forwardButton.setText( forwardTxt );
				m_forwardButton.setTooltip( null );
				}
			else {
				m_forwardButton.setEnabled( true );
				m_forwardButton.setText( forwardTxt + " : " + history[0] );
				m_forwardButton.setTooltip( forwardTxt + " : " + history[0] );
				}
			break;

		default:
			break;
		}
	}

	// ---------------------------------------------------------------------

	/**
	 * Restores the POV window state from XML, then shows or closes the window accordingly.
	 */
	public boolean readXML(Element el, RvTask task)
	{
		// Returns false without reading anything when no panel exists.
		RvPanelPointOfView povpanel = panel();
		if( povpanel == null ) return false;

		povpanel.readXML( el, task );
		setTitleAccordingToCurrentLocator();
		// Flags are re-read from the restored panel before the window is shown or closed.
		initButtonColorBW();
		initButtonRendu();
		initButtonPleinTransparent();
		// The restored shown state decides between reopening the window without a refresh and
		// closing it.
		if( povpanel.isShown() ) {
			doShow(false);
		}
		else {
			close();
		}
		return true;
	}

	// ---------------------------------------------------------------------

	private void close()
	{
		// doClose always runs on the Swing event thread. From another thread, this call blocks
		// until it finishes.
		if( SwingUtilities.isEventDispatchThread() ) {
			doClose();
			}
		else {
			try {
				SwingUtilities.invokeAndWait( () -> {
					doClose();
				} );
			} catch ( InvocationTargetException e ) {
				Rvlog.logger.error(e.toString());
			} catch ( InterruptedException e ) {
				Rvlog.logger.error(e.toString());
				// Restores the interrupt status that invokeAndWait cleared, so the calling thread
				// can still see it.
				Thread.currentThread().interrupt();
			}
		}
	}

	// ---------------------------------------------------------------------


	public String getLocatorNameAddition()
	{
		// Gives " (P12)" for a locator named P12, and an empty string when there is no panel or no
		// locator.
		RvPanelPointOfView panel = panel();

		if( panel != null && panel.locator() != null)
			return " (" + panel.locator().name() + ")";
		else
			return "";
	}

	@Override
	protected java.nio.file.Path getIconPathRel()
	{
		// With a view number string "POV 1", for example, the key is "POV 1 ICON". An absent item
		// makes this return null.
		Object obj = getAppState().configurationManager().getConfigurationItem( getViewNumberNameID() + " ICON" );
		if ( obj == null ) {
			return null;
			}
		return Paths.get( obj.toString() );
	}

	private String getViewNumberNameID() {
		return m_sViewNumber;
	}
}
