package welrovik;

import app.project.RvProjectManager;

import calibration.RvImagePanel;

import components.MS_ColorPicker;

import io.files.ExtensionFileFilter;
import io.project.IRvProject;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import system.MySurveyConfiguration;

import tuples.Points;

import util.RvFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

import view.gen.IEventConsumer;
import view.gen.RvPanel;
import view.ortho.RvPanelOrtho;

/**
 * Cette classe est la classe de capture d'écran avec la possibilité d'appliquer
 * des "calques" d'annotations (flèches, texte, rectangles...). Elle peut
 * s'afficher sur la vue envoyée au constructeur ou sur une image donnée.
 */
public class ScreenshotManager extends JDialog implements IEventConsumer {
    private static final long serialVersionUID = 1L;

    /** Chemin du dossier des captures. */
    public static final Path CAPTURES = Paths.get("CAPTURES");

    /**
     * Half-transparent white, used behind the label text in label mode.
     */
    private static final Color TRANSLUCENT_WHITE = new Color(1f, 1f, 1f, 0.5f);

    /** Le panneau d'affichage de l'image */
    private transient RvImagePanel m_imagePanel;

    /** Le content pane */
    private JPanel m_contentPane;

    /** L'image de capture */
    private BufferedImage m_image;

    /** L'annotation en cours */
    private transient IAnnotation m_myCurrentAnnotation = null;

    /** Le dossier où l'utilisateur souhaite enregistrer sa capture */
    private static Path s_preferredSavingPath;

    /** Les préférences de sauvegarde, enregistrées en mémoire (static) */
    private static ToolProperties.SaveData s_preferences = new ToolProperties.SaveData();

    /** L'ensemble des annotations */
    private Stack<IAnnotation> m_listOfAnnotations = new Stack<>();

    /** Menu Epaisseurs Flèches */
    private JSpinner m_comboEpaisseur;

    /** Menu Taille des textes */
    private JSpinner m_comboTextSize;

    /** Label Epaisseur  */
    private JLabel m_lblEpaisseur;

    /** Menu Couleur */
    private MS_ColorPicker m_colorChooser;

    /** Label Couleur  */
    private JLabel m_lblCouleur;

    /** Menu Couleur du fond */
    private MS_ColorPicker m_backgroudColorChooser;

    /** Label Couleur du fond */
    private JLabel m_lblBackgroundCouleur;

    /** Le menu avec toutes les formes de flèches */
    private JMenuBar m_menuArrowForm;

    /** Le menu des propriétés des annotations */
    private JPanel m_annotationProperties;

    /** La barre de progression */
    private JProgressBar m_progressBar;

    /** L'application State */
    private MySurveyAppState m_appState;

    /** Les boutons de choix d'annotations */
    private final ButtonGroup m_buttonGroup = new ButtonGroup();

    /** Est-ce un clic qui a effectué une sélection ? */
    private boolean m_isThisAClickSelection = false;

    /** La transformation de la vue */
    private AffineTransform m_transform;

    /** Le chemin d'enregistrement forcé */
    private Path m_forcedSavingPath;

    /** La progression */
    private double m_progress;

    /** Faut-il afficher la barre de progression */
    private boolean m_displayProgress;

    /** Le bouton d'enregistrement */
    private JButton m_saveButton;

    /** Le processus en cours pour une haute résolution */
    private Future<?> m_highresProcess;

    /** Faut-il consommer les evenements clavier ? */
    private boolean m_bConsumeKeys = true;

    /** La vue d'origine */
    private RvPanel m_panel;

    /**
     * Méthode publique pour accéder au BufferedImage contenant la capture
     * d'écran.
     * 
     * @return Le buffered image contenant la capture.
     */
    public BufferedImage getScreenshot() {
        // This is the capture alone; annotations are only merged into the copy made when saving.
        return m_image;
    }

    /**
     * Construit le gestionnaire de capture sur la vue d'un panel.
     *
     * @param parent the owner
     * @param panel capture la vue du panel
     * @param appState l'application state
     */
    public ScreenshotManager(Window parent, RvPanel panel, MySurveyAppState appState) {
        this(parent, panel, appState, 1);
    }

    /**
     * Construit le gestionnaire de capture sur la vue d'un panel.
     *
     * @param parent the owner
     * @param panel capture la vue du panel
     * @param appState l'application state
     * @param zoomRatio Un facteur de zoom positif.
     */
    public ScreenshotManager(Window parent, RvPanel panel, MySurveyAppState appState, int zoomRatio) {
        // The capture is the panel's off-screen canvas image as it is at construction time.
        // m_panel is only set after the delegated constructor has built the dialog.
        this(parent, panel.canvas().getOffScreenCanvasBufferedImage(), appState, zoomRatio);
        m_panel = panel;
    }

    /**
     * Construit le gestionnaire de capture sur une image donnée.
     *
     * @param parent the owner
     * @param image  capture l'image donnée
     * @param appState l'application state
     * @param zoomRatio Un facteur de zoom positif.
     */
    public ScreenshotManager(Window parent, BufferedImage image, MySurveyAppState appState, int zoomRatio) {
        // Application-modal, so setVisible(true) blocks the caller until the dialog is hidden
        // again.
        super(parent, Dialog.ModalityType.APPLICATION_MODAL);
        m_appState = appState;

        // A ratio of 1 or less keeps the capture at its size; 2 on an 800x600 capture gives
        // 1600x1200.
        if (zoomRatio > 1) {
            final int hints = Image.SCALE_SMOOTH;
            image = RvUtilImage.getResizedImage_FB(image, zoomRatio * image.getWidth(), zoomRatio * image.getHeight(), hints);
        }

        constructWithImage(image);
    }

    private void constructWithImage(BufferedImage image) {
        // Initialisation
        m_image = image;

        // With no image, no widget is built; m_progressBar stays null, so
        // readPropertiesAndUpdatePropertyPanel returns early on every later call.
        if (m_image == null) {
            Rvlog.logger.error("Given screenshot should never be null. Give me a screenshot.");
            return;
        }

        // JDialog hides through setVisible(false), so closing the window also runs the override
        // below: the consumer is removed and any high-resolution process is cancelled.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        m_imagePanel = new ScreenshotPanel(m_image, "Annoter", "");

        m_contentPane = new JPanel();
        m_contentPane.setBorder(null);

        m_imagePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(m_contentPane);
        // Three rows: the toolbar, the image panel that takes the spare height, then the progress
        // bar.
        m_contentPane.setLayout(new MigLayout("", "[100px:n,grow]", "[][100px:n,grow][]"));

        JPanel panel_Toolbar = new JPanel();
        panel_Toolbar.setBorder(new LineBorder(Color.GRAY));
        m_contentPane.add(panel_Toolbar, "cell 0 0,grow");
        panel_Toolbar.setLayout(new MigLayout("", "[80,fill][80][80,fill][80][80][grow][]", "[23px,grow]"));

        // le premier bouton de flèche
        AnnotationToggleButton button_1 = new AnnotationToggleButton("Flèches", this, m_buttonGroup, ToolProperties.ARROWS);
        m_buttonGroup.add(button_1);
        panel_Toolbar.add(button_1, "cell 0 0,alignx left,growy");

        // le deuxieme bouton des rectangles
        AnnotationToggleButton button_2 = new AnnotationToggleButton("Rectangles", this, m_buttonGroup, ToolProperties.RECTANGLES);
        m_buttonGroup.add(button_2);
        panel_Toolbar.add(button_2, "cell 1 0,growy");

        // le troisieme bouton des cercles
        AnnotationToggleButton button_3 = new AnnotationToggleButton("Cercles", this, m_buttonGroup, ToolProperties.CIRCLES);
        m_buttonGroup.add(button_3);
        panel_Toolbar.add(button_3, "cell 2 0,growy");

        // le quatrieme bouton des textes
        AnnotationToggleButton button_4 = new AnnotationToggleButton("Textes", this, m_buttonGroup, ToolProperties.TEXTS);
        m_buttonGroup.add(button_4);
        panel_Toolbar.add(button_4, "cell 3 0,growy");

        // le dernier bouton d'enregistrement
        m_saveButton = new JButton("Enregistrer");
        m_saveButton.setIcon(new ImageIcon(ScreenshotManager.class.getResource("/PROGRAMDATA/RESOURCES/DAC/img/c.png")));
        m_saveButton.addActionListener(e -> saveImageWithAnnotations());
        m_annotationProperties = new JPanel();
        m_annotationProperties.setBorder(new LineBorder(new Color(0, 0, 0)));
        panel_Toolbar.add(m_annotationProperties, "cell 5 0,growx,aligny center");
        m_annotationProperties.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

        m_comboEpaisseur = new JSpinner();

        // The thickness list is 1 to 60; range's upper bound is exclusive.
        SpinnerListModel thickModel = new SpinnerListModel(IntStream.range(1, 61).boxed().collect(Collectors.toList()));
        m_comboEpaisseur.setModel(thickModel);
        // The preferences are static, so the last values chosen in any instance become the
        // starting values here. A value outside the list makes setValue throw
        // IllegalArgumentException.
        m_comboEpaisseur.setValue(s_preferences.thickness);
        m_comboEpaisseur.setFocusable(false);
        m_annotationProperties.add(m_comboEpaisseur);
        m_comboEpaisseur.addChangeListener(e -> s_preferences.thickness = (int) thickModel.getValue());

        m_comboTextSize = new JSpinner();

        // Text sizes 8 to 79.
        SpinnerListModel tsModel = new SpinnerListModel(IntStream.range(8, 80).boxed().collect(Collectors.toList()));
        m_comboTextSize.setModel(tsModel);
        m_comboTextSize.setValue(s_preferences.textSize);
        m_comboTextSize.setFocusable(false);
        m_annotationProperties.add(m_comboTextSize);
        m_comboTextSize.addChangeListener(e -> {
            s_preferences.textSize = (int) tsModel.getValue();
        });

        m_lblEpaisseur = new JLabel("Épaisseur");
        m_annotationProperties.add(m_lblEpaisseur);

        m_colorChooser = new MS_ColorPicker();
        m_annotationProperties.add(m_colorChooser);
        m_colorChooser.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
        m_colorChooser.setColor(s_preferences.foreground);
        m_colorChooser.addColorChangeListener(ae -> s_preferences.foreground = m_colorChooser.getColor());

        m_lblCouleur = new JLabel("Couleur");
        m_annotationProperties.add(m_lblCouleur);

        m_backgroudColorChooser = new MS_ColorPicker();
        m_annotationProperties.add(m_backgroudColorChooser);
        m_backgroudColorChooser.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
        m_backgroudColorChooser.setColor(s_preferences.background);
        m_backgroudColorChooser.addColorChangeListener(ae ->  s_preferences.background = m_backgroudColorChooser.getColor());

        m_lblBackgroundCouleur = new JLabel("Couleur du fond");
        m_annotationProperties.add(m_lblBackgroundCouleur);

        m_menuArrowForm = new JMenuBar();
        m_annotationProperties.add(m_menuArrowForm);
        panel_Toolbar.add(m_saveButton, "cell 6 0");

        m_contentPane.add(m_imagePanel, "cell 0 1,grow");
        setBounds(100, 100, 1073, 767);

        // initialisation de la progressBar
        m_progressBar = new JProgressBar(0, 100);
        m_contentPane.add(m_progressBar, "cell 0 2");

        // mettre à jour tous ce que l'on vient de faire
        readPropertiesAndUpdatePropertyPanel();
    }

    /**
     * Sauvegarde l'image avec les annotations.
     */
    private boolean saveImageWithAnnotations() {
        Path path = m_forcedSavingPath;
        if (path == null) {
            // A forced path skips the file chooser.
            path = askForPath();
        }

        // A cancelled or failed chooser writes nothing and returns false.
        if (path == null)
            return false;

        RvUtilFile.ensureFolderExists(path.getParent());

        BufferedImage img = drawImage();
        // The file format follows the extension of the chosen path.
        RvUtilImage.saveImage(img, path, ImageFileExt.find(path.toFile()));

        return true;
    }

    /**
     * Demande le chemin d'enregistrement
     * 
     * @return Le chemin d'enredistrement, sinon null en cas d'erreur.
     */
    private Path askForPath() {
        Path path;
        try {
            path = getDefaultExportFolder();

            String sFilename = getDefaultFileName();

            String title = RvTranslation.getString("DF_3DView.ttc.ScreenshotSave");

            // Key handling is switched off while the chooser is open so typing a file name does
            // not reach consumeKeyEvent. It is switched back on after the try, whether the chooser
            // returned or threw.
            m_bConsumeKeys = false;

            ExtensionFileFilter[] vFilters = { ImageFileExt.JPG.getFileNameExtFilter(), ImageFileExt.PNG.getFileNameExtFilter() };
            path = RvFileChooser.browse(title, path, sFilename, this, 0, Arrays.asList(vFilters), true);
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
            path = null;
        }

        m_bConsumeKeys = true;

        return path;
    }

    /**
     * Crée le buffered image final.
     * 
     * @return Le buffered image final.
     */
    private BufferedImage drawImage() {
        // Annotations are kept in image coordinates. They are drawn with an identity transform
        // onto a copy of the capture, so m_image itself never receives them.
        BufferedImage img = new BufferedImage(m_image.getWidth(), m_image.getHeight(), m_image.getType());
        Graphics graphics = img.createGraphics();

        graphics.drawImage(m_image, 0, 0, null);

        final AffineTransform identity = new AffineTransform();
        // Stack order is drawing order: later annotations are drawn over earlier ones. Unfinished
        // annotations are drawn too.
        for (IAnnotation a : m_listOfAnnotations) {
            a.draw(graphics, identity, false);
        }

        graphics.dispose();

        return img;
    }

    /**
     * @return Le dossier d'export par défaut.
     */
    protected Path getDefaultExportFolder() {
        final Path path;
        try {
            IRvProject proj = RvProjectManager.getCurrent().getMainProject();
            MySurveyConfiguration cfg = m_appState.getCore().get_MySurvey_Configuration();
            path = cfg.get_EXPORTFOLDER_PATH(proj).resolve(CAPTURES);
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
            // On failure the chooser starts from PATH_EMPTY rather than null.
            return RvUtilFile.PATH_EMPTY;
        }
        return path;
    }

    /**
     * Propose un nom de fichier par défaut.
     * 
     * @return Le nom de base du fichier.
     */
    private String getDefaultFileName() {
        String sName = "View ";

        if (m_panel instanceof RvPanelOrtho) {
            try {
                IRvProject proj = RvProjectManager.getCurrent().getMainProject();
                proj.getSitename();
                RvPanelOrtho panelOrtho = (RvPanelOrtho) m_panel;
                // If the project or node can't be read, the error is logged and the "View " prefix
                // is kept.
                sName = panelOrtho.siteStructureNode().name() + " ";
            } catch (Exception e) {
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }

        // Hyphens in the time part keep ':' out of the file name, since it is not valid in file
        // names on every platform.
        return sName + RvUtilDate.getCurDateTimeString("dd-MM-yyyy HH-mm-ss");
    }

    /**
     * Fournit l'état de progression.
     * 
     * @param displayProgress Doit-on afficher la progression ?
     * @param progress Défini la progression.
     */
    public void setProgress(boolean displayProgress, double progress) {
        m_displayProgress = displayProgress;
        m_progress = progress;

        readPropertiesAndUpdatePropertyPanel();
    }

    /**
     * Donne le dossier où l'on veut enregistrer la capture d'écran (le dernier).
     * 
     * @return the preferred saving path
     */
    public Path getPreferredSavingPath() {
        return s_preferredSavingPath;
    }

    /**
     * Définir le dossier où l'on veut enregistrer la capture d'écran (le dernier).
     * 
     * @param preferredSavingPath the new preferred saving path
     */
    public void setPreferredSavingPath(Path preferredSavingPath) {
        s_preferredSavingPath = preferredSavingPath;
    }

    /**
     * Prépare l'affichage pour l'annotation des étiquetes.
     *
     * @param labelName Le nom de l'étiquette (pour le titre).
     * @param savePath Chemin de sauvegarde forcé (l'extension font foi).
     * @param highResProcess Le process pour la création de l'image avec une haute définition.
     */
    public void setRFLabelMode(String labelName, Path savePath, Future<?> highResProcess) {
        // mettre le titre
        setTitle(RvUtil.sprintf("éditer l'étiquette %s", labelName));

        m_forcedSavingPath = savePath;

        // The label name starts as a text annotation at (5, 5) in image coordinates, black on
        // half-transparent white.
        Texts ann = new Texts(this);
        ann.set(labelName, new java.awt.geom.Point2D.Double(5, 5), Color.BLACK, TRANSLUCENT_WHITE);
        ann.setTextSize(100);

        // prépare une zone de texte
        m_listOfAnnotations.push(ann);
        initAnnotation(ToolProperties.CIRCLES);

        readPropertiesAndUpdatePropertyPanel();

        // The previous process is cancelled before being replaced, so it does not keep running
        // after this dialog no longer holds it.
        if (m_highresProcess != null && !m_highresProcess.isDone()) {
            m_highresProcess.cancel(true);
        }

        m_highresProcess = highResProcess;
    }

    /**
     * Initialise une nouvelle annotation à la volée.
     * 
     * @param typeToInit : le type de l'annotation à ajouter
     * @return L'annotation qui est en cours d'ajout
     */
    public IAnnotation initAnnotation(ToolProperties typeToInit) {
        // An unfinished annotation on top of the stack is reused instead of pushing a new one. The
        // casts below then require it to be of the requested type.
        boolean needANewInstance = m_listOfAnnotations.isEmpty() || m_listOfAnnotations.peek().isFinished();

        switch (typeToInit) {
        case ARROWS:
            Arrow myArrow = null;
            if (needANewInstance) {
                m_listOfAnnotations.push(new Arrow(this));
            }

            myArrow = (Arrow) m_listOfAnnotations.peek();
            m_myCurrentAnnotation = myArrow;
            break;

        case RECTANGLES:
            Rectangles myRectangle = null;
            if (needANewInstance) {
                m_listOfAnnotations.push(new Rectangles(this));
            }

            myRectangle = (Rectangles) m_listOfAnnotations.peek();
            m_myCurrentAnnotation = myRectangle;
            break;

        case CIRCLES:
            Circles myCircle = null;
            if (needANewInstance) {
                m_listOfAnnotations.push(new Circles(this));
            }

            myCircle = (Circles) m_listOfAnnotations.peek();
            m_myCurrentAnnotation = myCircle;
            break;

        case TEXTS:
            Texts myText = null;
            if (needANewInstance) {
                m_listOfAnnotations.push(new Texts(this));
            }

            myText = (Texts) m_listOfAnnotations.peek();
            m_myCurrentAnnotation = myText;
            break;
        default:
        }

        // An annotation started here is being drawn, not selected by a click.
        m_isThisAClickSelection = false;

        readPropertiesAndUpdatePropertyPanel();

        int cursorType = Cursor.DEFAULT_CURSOR;
        if (m_myCurrentAnnotation != null) {
            cursorType = m_myCurrentAnnotation.getPreferredCursor();
        }

        setCursor(new Cursor(cursorType));
        return m_myCurrentAnnotation;
    }

    /**
     * Enlève de la liste des annoatations celles qui ne sont pas terminées.
     */
    public void cleanAnnotation() {
        // On an empty stack this returns before the current annotation and the click-selection
        // flag are reset.
        if (m_listOfAnnotations.isEmpty()) {
            return;
        }

        // Removal goes through the iterator so the loop over the stack stays valid.
        for (Iterator<IAnnotation> iterator = m_listOfAnnotations.iterator(); iterator.hasNext();) {
            IAnnotation a = iterator.next();
            if (!a.isFinished()) {
                iterator.remove();
            }
        }

        // mettre le panel en fonction de ces removes
        revalidate();
        repaint();

        m_isThisAClickSelection = false;
        // The current annotation may have just been removed, so it is dropped.
        m_myCurrentAnnotation = null;

        readPropertiesAndUpdatePropertyPanel();
    }

    public void onSave() {
        setVisible(false);

        if (m_appState != null) {
            m_appState.removeConsumer(this);
        }
    }

    /**
     * Lire la propriété de toutes les formes et afficher uniquement ce qu'il faut.
     */
    void readPropertiesAndUpdatePropertyPanel() {
        // Guards calls made when the widgets were never built (null image).
        if (m_progressBar == null) {
            return;
        }

        final ToolProperties mode = getAnnotationMode();
        m_comboEpaisseur.setVisible(mode.hasThicknessChooser());
        m_comboTextSize.setVisible(mode.hasTextSizeChooser());
        // One label serves both the thickness and text-size spinners.
        m_lblEpaisseur.setVisible(mode.hasThicknessChooser() || mode.hasTextSizeChooser());
        m_colorChooser.setVisible(mode.hasColorChooser());
        m_lblCouleur.setVisible(mode.hasColorChooser());
        m_backgroudColorChooser.setVisible(mode.hasBackgroundColorChooser());
        m_lblBackgroundCouleur.setVisible(mode.hasBackgroundColorChooser());
        m_menuArrowForm.setVisible(mode.hasSeveralForms());

        // gérer le bouton d'enregistrement
        if (m_forcedSavingPath != null) {
            // While progress is shown and below 5%, saving to the forced path is blocked. At 0.03
            // the button reads "Veuillez patienter"; at 0.05 or more it is enabled again.
            if (m_displayProgress && m_progress < 0.05) {
                m_saveButton.setText("Veuillez patienter");
                m_saveButton.setEnabled(false);
            } else {
                m_saveButton.setText("Enregistrer " + m_forcedSavingPath.getFileName());
                m_saveButton.setEnabled(true);
            }
        } else {
            m_saveButton.setText("Enregistrer");
        }

        m_annotationProperties.revalidate();
        m_annotationProperties.repaint();

        m_progressBar.setVisible(m_displayProgress);
        // Progress runs from 0 to 1 and the bar from 0 to 100; 0.42 shows as 42.
        m_progressBar.setValue((int) (100 * m_progress));

        m_imagePanel.repaint();
    }

    /**
     * Converti un point java.awt.geom.Point2D dans le format Points.Point2d
     * 
     * @param pointToConvert Le Point2D a converti
     * @return le point converti
     */
    static public Points.Point2d convertFromPoint2DToPoint2d(Point2D pointToConvert) {
        return new Points.Point2d(pointToConvert.getX(), pointToConvert.getY());
    }

    /**
     * Fixer la couleur choisie à myFillColor.
     * 
     * @param myFillColor La couleur choisie
     */
    public void setChosenColor(Color myFillColor) {
        m_colorChooser.setColor(myFillColor);
        // The preference is set directly as well, so it holds the value whatever the picker's
        // listener does.
        s_preferences.foreground = myFillColor;
    }

    /**
     * Donner la couleur choisie.
     * 
     * @return La couleur choisie
     */
    public Color getChosenColor() {
        return s_preferences.foreground;
    }

    /**
     * Fixer la couleur de fond choisie à c.
     * 
     * @param c La couleur choisie
     */
    public void setChosenBackgroundColor(Color c) {
        m_backgroudColorChooser.setColor(c);
        s_preferences.background = c;
    }

    /**
     * Donner la couleur du fond choisie.
     * 
     * @return La couleur choisie
     */
    public Color getChosenBackgroundColor() {
        return s_preferences.background;
    }

    /**
     * Fixer l'épaisseur (pour les lignes).
     * 
     * @param thickness L'épaisseur
     */
    public void setLineThickness(int thickness) {
        // The value must be in the 1 to 60 list, or setValue throws IllegalArgumentException.
        m_comboEpaisseur.setValue(thickness);
        s_preferences.thickness = thickness;
    }

    /**
     * Récupérer l'épaisseur.
     * 
     * @return L'épaisseur
     */
    public int getThickness() {
        return s_preferences.thickness;
    }

    /**
     * Fixer la taille de la police (pour les textes).
     * 
     * @param size la taille
     */
    public void setTextSize(int size) {
        // The value must be in the 8 to 79 list, or setValue throws IllegalArgumentException.
        m_comboTextSize.setValue(size);
        s_preferences.textSize = size;
    }

    /**
     * Récupérer la taille de la police.
     * 
     * @return La taille
     */
    public int getTextSize() {
        return s_preferences.textSize;
    }

    /**
     * Donner l'épaisseur du trait (pour le texte).
     * 
     * @return L'épaisseur.
     */
    public int getTextThickness() {
        // Reads the text-size spinner, not s_preferences.
        return (int) m_comboTextSize.getValue();
    }

    @Override
    public boolean consumeKeyEvent(KeyEvent e) {
        // By default, every key is consumed while this dialog is the active window, even one no
        // branch below handles.
        boolean isEventConsumed = isActive();

        if (e.getID() == KeyEvent.KEY_PRESSED && m_bConsumeKeys) {
            if (m_myCurrentAnnotation instanceof Texts) {
                Texts myText = (Texts) m_myCurrentAnnotation;
                // A text annotation being edited decides for ordinary keys. Escape, Ctrl+Z and
                // Delete below still force consumption.
                isEventConsumed = myText.consumeEvent(e);
            }

            // Escape with no annotation in progress clears the tool buttons. Otherwise it drops
            // unfinished annotations and ends the current one.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                if (m_myCurrentAnnotation == null) {
                    m_buttonGroup.clearSelection();
                } else {
                    ToolProperties currType = m_myCurrentAnnotation.getType();
                    cleanAnnotation();

                    if (m_isThisAClickSelection) {
                        initAnnotation(currType);
                    }
                }

                readPropertiesAndUpdatePropertyPanel();
                isEventConsumed = true;
            }

            // Ctrl+Z is only logged and consumed here, so it goes no further.
            if (e.getKeyCode() == KeyEvent.VK_Z && e.isControlDown()) {
                Rvlog.logger.debug("CONTROL Z");
                isEventConsumed = true;
            }

            if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                // Delete only removes an annotation that was selected by clicking it, not one
                // being drawn.
                if (m_myCurrentAnnotation != null && m_isThisAClickSelection) {
                    remove(m_myCurrentAnnotation);
                }

                isEventConsumed = true;
            }

            // Mettre à jour le composant et les événements
            revalidate();
            repaint();
        }

        if (isEventConsumed) {
            e.consume();
        }

        return isEventConsumed;
    }

    /**
     * Donne l'aire de la sélection définie par la souris.
     * 
     * @return La zone de sélection avec la souris
     */

    public Rectangle2D getMouseSelectionArea() {
        float width = 20;
        float height = 20;
        java.awt.geom.Point2D mousePosition = m_imagePanel.getMousePosition();

        if (mousePosition != null) {
            return new java.awt.geom.Rectangle2D.Double(mousePosition.getX() - width / 2, //
                    mousePosition.getY() - height / 2, width, height);
        }

        return null;
    }

    private void remove(IAnnotation a) {
        m_listOfAnnotations.remove(a);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The consumer is registered before super.setVisible(true), which blocks for this
            // modal dialog. It would be too late after that call.
            m_appState.pushConsumer(this);
        } else {
            m_appState.removeConsumer(this);
            // Hiding interrupts an unfinished high-resolution process.
            if (m_highresProcess != null && !m_highresProcess.isDone()) {
                m_highresProcess.cancel(true);
            }
        }

        super.setVisible(visible);
    }

    /**
     * Donne le mode actuel.
     * 
     * @return Le mode actuel.
     */
    public ToolProperties getAnnotationMode() {
        if (m_myCurrentAnnotation == null) {
            // NOTHING is the mode while no annotation is in progress or selected, and the property
            // widgets are set from it.
            return ToolProperties.NOTHING;
        }

        return m_myCurrentAnnotation.getType();
    }

    /**
     * La classe de panneau pour la capture d'écran.
     */
    private final class ScreenshotPanel extends RvImagePanel {

        private ScreenshotPanel(BufferedImage buff, String name, String type) {
            super(buff, name, type);
        }

        @Override
        public void update(Graphics g) {
            super.update(g);

            final java.awt.Point mousePosition = getMousePosition();

            // The view transform is refreshed on each paint and also used to convert the mouse
            // position.
            m_transform = getTransform();

            for (IAnnotation anno : m_listOfAnnotations) {
                if (anno instanceof IMousedAnnotation && mousePosition != null) {
                    java.awt.geom.Point2D currentMousePosition = new java.awt.geom.Point2D.Double(mousePosition.getX(), mousePosition.getY());
                    java.awt.geom.Point2D point = new java.awt.geom.Point2D.Double();
                    try {
                        // Mouse positions are converted to image coordinates. If the transform
                        // can't be inverted, the error is logged and the annotation gets (0, 0).
                        point = m_transform.inverseTransform(currentMousePosition, null);
                    } catch (NoninvertibleTransformException e1) {
                        Rvlog.logger.error(e1);
                    }

                    ((IMousedAnnotation) anno).setCurrentMousePosition(point);
                }

                // Only a finished annotation that is the current one is drawn as selected.
                final boolean select = m_myCurrentAnnotation == anno && anno.isFinished();
                anno.draw(g, m_transform, select);
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            super.mouseMoved(e);

            if (m_myCurrentAnnotation != null) {
                m_myCurrentAnnotation.updateProperties();
            }

            // mettre à jour le composant et les événements
            revalidate();
            repaint();
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            super.mouseClicked(e);
            AffineTransform transform = m_imagePanel.getTransform();

            // With no annotation in progress, a click can only select an existing one.
            if (m_myCurrentAnnotation == null) {
                checkAndSelectIfAnAnnotationHasBeenClicked();
            } else if (!m_isThisAClickSelection) {

                // While drawing, each click either reuses the unfinished top annotation or starts
                // a new one of the same type.
                initAnnotation(m_myCurrentAnnotation.getType());
                m_myCurrentAnnotation.updateProperties();

                if (m_myCurrentAnnotation instanceof IMousedAnnotation) {
                    java.awt.geom.Point2D point = new java.awt.geom.Point2D.Double(e.getX(), e.getY());
                    try {
                        // If the transform can't be inverted, the click is passed in panel
                        // coordinates.
                        point = transform.inverseTransform(point, null);
                    } catch (NoninvertibleTransformException e1) {
                        Rvlog.logger.error(e1);
                    }
                    ((IMousedAnnotation) m_myCurrentAnnotation).acceptClick(point);
                }
            } else {
                // In click-selection mode, a click on no annotation ends the selection and drops
                // unfinished annotations.
                if (!checkAndSelectIfAnAnnotationHasBeenClicked()) {
                    cleanAnnotation();
                }
            }

            readPropertiesAndUpdatePropertyPanel();
        }

        /**
         * Vérifie si la position actuelle de la souris coïncide avec l'une des
         * annotations
         * 
         * @return Si oui ou non une annotation a été sélectionnée
         */
        private boolean checkAndSelectIfAnAnnotationHasBeenClicked() {
            // Stack order is oldest first, so where finished annotations overlap, the oldest one
            // under the click is selected.
            for (IAnnotation a : m_listOfAnnotations) {
                if (a.isFinished()) {
                    if (a.amIConcernedByClick()) {
                        m_myCurrentAnnotation = a;
                        m_isThisAClickSelection = true;
                        a.updateParentWithProperties();

                        return true;
                    }
                }
            }

            return false;
        }
    }
}
