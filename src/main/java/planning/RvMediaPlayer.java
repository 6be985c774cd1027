/*
 * Builds a control window for an RvAnimationManager: toolbar buttons switch its pause, stop,
 * direction and start date, and two sliders set its speed coefficient and time unit, while a label
 * restates the chosen rate. Both the manager and the module may be null (main passes null for
 * both), so the toolbar is only built with a module and each callback checks the manager first.
 * Slider changes reach the manager at once; the OK and Cancel buttons only hide the window. The
 * speed slider's listener reads the time-unit slider and the label, which are assigned later in
 * the constructor, so it must not fire before construction ends.
 */
package planning;

import algo.IRvState;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import planning.IHM.RvDateTimePicker;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.dialogs.RvSingleSliderPanel;
import util.logging.Rvlog;
import util.units.UnitOfTime;

public class RvMediaPlayer extends JFrame {
    /**
     * May be null; every callback that touches it checks for null and otherwise only updates the
     * buttons or the label.
     */
    RvAnimationManager m_animationManager = null;  // L'animation manager
    /**
     * Supplies icon names and paths; createToolBar dereferences it, which is why the toolbar is
     * only built when it is non-null.
     */
    RvMy4DModule m_module = null;

    private final JPanel m_contentPanel = new JPanel();
    private final JPanel m_mediaPlayerPanel = new JPanel(); // Panneau des boutons commandes

    // Les boutons...
    private JButton m_playButton = null;
    /**
     * The button fields stay null until createToolBar runs, and each button's action selects or
     * deselects its partner, so the actions only work once every button exists.
     */
    private JButton m_pauseButton = null;
    private JButton m_stopButton = null;
    private JButton m_backwardButton = null;
    private JButton m_forwardButton = null;
    private JButton m_stepBackwardButton = null;
    private JButton m_stepForwardButton = null;
    private JButton m_clockButton = null;

    /**
     * Prefix and suffix of the conversion label; the slider callbacks put the scaled speed and the
     * unit word from timeUnitString between them.
     */
    final String timeConversionBeginString = "1 seconde (réalité) => ";
    final String timeConversionEndString = "(simulation)";

    // Les sliders...
    private JLabel m_timeConversionLabel;
    private RvSingleSliderPanel m_timeUnitSlider;
    private RvSingleSliderPanel m_speedPlaySlider;


    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // With a null manager and module, no toolbar is shown and the sliders only
                    // change the label.
                    RvMediaPlayer frame = new RvMediaPlayer(null, null, "");
                    frame.setVisible(true);
                } catch (Exception e) {
                    Rvlog.logger.debug(Rvlog.toString(e));
                }
            }
        });
    }

    /**
     * Create the frame.
     */
    public RvMediaPlayer(RvAnimationManager animationManager, RvMy4DModule module, final String title) {
        m_animationManager = animationManager;
        m_module = module;

        // Closing the window disposes of it, whereas OK and Cancel only hide it so it can be shown
        // again.
        setAlwaysOnTop(true);
        setTitle(title);

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setBounds(100, 100, 450, 300);

        m_contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(m_contentPanel);

        // One growing column; the rows named in cells 3 and 4 below are added beyond the three
        // declared here.
        m_contentPanel.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));

        JPanel headerPanel = new JPanel();
        m_contentPanel.add(headerPanel, "cell 0 0,grow");
        headerPanel.setLayout(new MigLayout("", "[fill][][][][][grow]", "[bottom][][][][][][grow]"));

        // Without a module the media player panel stays empty but is still added.
        if (m_module != null) {
            JToolBar toolbar = createToolBar();
            m_mediaPlayerPanel.add(toolbar);
        }
        m_contentPanel.add(m_mediaPlayerPanel, "cell 0 1,grow");

        /*
         * Panneau des paramètres du media player.
         */
        UnitOfTime times[] = UnitOfTime.values();
        // Names follow the enum's declaration order, so slider position i maps back to times[i] in
        // the time-unit callback.
        String names[] = new String[times.length];
        for (int i = 0; i < times.length; i++) {
            names[i] = times[i].name();
        }

        /*
         * Entrée de la vitesse de déroulement du Media Player.
         */
        m_speedPlaySlider = new RvSingleSliderPanel("Vitesse de lecture", 1, 60, 1);

        /*
         * Callback de l'entrée de la vitesse de déroulement du Media Player.
         */
        m_speedPlaySlider.addActionListener(e -> {

            // On communique à l'AnimationManager
            final int speedCoeff = m_speedPlaySlider.getValue();
            // The speed coefficient goes to the manager unchanged; only the label scales it.
            if (m_animationManager != null) {
                m_animationManager.setMediaPlayerSpeedCoeff(speedCoeff);
            }

            // On met à jour l'affichage
            final String timeConversion = timeConversionBeginString
                + (m_timeUnitSlider.getValue() == 0 ? (speedCoeff / 1000.0) : speedCoeff) + " "
                + timeUnitString() + " " + timeConversionEndString;

            // For unit position 0 the speed is divided by 1000 and shown in seconds, e.g. speed
            // 500 gives "1 seconde (réalité) => 0.5 secondes (simulation)".
            m_timeConversionLabel.setText(timeConversion);

        });

        m_contentPanel.add(m_speedPlaySlider, "cell 0 2,grow");

        /*
         * Entrée de l'unité de temps du Media Player.
         */
        m_timeUnitSlider = new RvSingleSliderPanel("Unité de temps", names, UnitOfTime.SECONDS.ordinal());
        // The manager otherwise starts in milliseconds, so it is aligned with the slider's initial
        // SECONDS position here.
        if (m_animationManager != null) {
            m_animationManager.setMediaPlayerTimeUnit(UnitOfTime.SECONDS);
        }

        /*
         * Callback de l'entrée de l'unité de temps du Media Player.
         */
        m_timeUnitSlider.addActionListener(e -> {

            // On communique à l'AnimationManager
            final int value = m_timeUnitSlider.getValue();

            // Changing the unit resets the speed slider to 1 and sets its maximum: 1000 for
            // milliseconds, 60 for seconds or minutes, 24 for hours, 31 for days; any other unit
            // keeps the previous maximum. This callback does not pass the reset speed to the
            // manager itself.
            final UnitOfTime timeUnit = times[value];

            // On met à jour l'autre slider du Media Player
            m_speedPlaySlider.setValue(1);
            if (timeUnit == UnitOfTime.MILLISECONDS) {
                m_speedPlaySlider.setMaxValue(1000);
            } else if (timeUnit == UnitOfTime.SECONDS || timeUnit == UnitOfTime.MINUTES) {
                m_speedPlaySlider.setMaxValue(60);
            } else if (timeUnit == UnitOfTime.HOURS) {
                m_speedPlaySlider.setMaxValue(24);
            } else if (timeUnit == UnitOfTime.DAY) {
                m_speedPlaySlider.setMaxValue(31);
            }

            // on communique l'unité de temps au Media Player.
            if (m_animationManager != null) {
                // Only the unit is passed; the manager converts unit and coefficient into seconds
                // on each run.
                m_animationManager.setMediaPlayerTimeUnit(timeUnit);
            }

            // On met à jour l'affichage
            final String timeConversion = timeConversionBeginString
                + (m_timeUnitSlider.getValue() == 0 ?
                (m_speedPlaySlider.getValue() / 1000.0) : m_speedPlaySlider.getValue()) + " "
                + timeUnitString() + " " + timeConversionEndString;

            m_timeConversionLabel.setText(timeConversion);
        });

        m_contentPanel.add(m_timeUnitSlider, "cell 0 3,grow");

        /*
         * Affichage de la conversion réalité / temps du gestionnaire.
         */
        String timeConversion = timeConversionBeginString + "1 seconde simulée";

        // The initial text has no number or unit word, unlike the text the callbacks produce.
        m_timeConversionLabel = new JLabel(timeConversion);
        m_contentPanel.add(m_timeConversionLabel, "cell 0 4,grow");


        /*
         * Footer de la fenêtre.
         */
        {
            JPanel footerPane = new JPanel();
            footerPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
            // The footer is added to the content panel under the BorderLayout.SOUTH constraint.
            getContentPane().add(footerPane, BorderLayout.SOUTH);

            {
                JButton okButton = new JButton("OK");
                okButton.setActionCommand("OK");

                /*
                 * Callback le bouton OK.
                 */
                okButton.addActionListener(e -> {
                    setVisible(false);
                });

                footerPane.add(okButton);
                // As default button, OK is triggered by Enter anywhere in the window.
                getRootPane().setDefaultButton(okButton);
            }
            {
                JButton cancelButton = new JButton("Cancel");
                cancelButton.setActionCommand("Cancel");

                /*
                 * Callback du bouton Cancel.
                 */
                cancelButton.addActionListener(e -> {
                    setVisible(false);
                });

                footerPane.add(cancelButton);
            }
        }

    }

    /**
     * Affichage de la barre d'icones du media player.
     */
    private JToolBar createToolBar() {

        JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
        // A non-floatable toolbar cannot be dragged out of the media player panel.
        toolbar.setFloatable(false);

        String iconName = "";
        String iconPath = "";

        // Icon size
        int iconSize = 32;

        /*
         * Bouton Play.
         */
        iconName = m_module.getIconName("ICON_PLAY");
        iconPath = m_module.getIconPath("ICON_PLAY");

        // All four icon states of each button use the same icon name.
        String iconStd = iconName;
        String iconSelected = iconName;
        String iconHovered = iconName;
        String iconSelectedHovered = iconName;
        String actionCmd = null;

        RvTranslation tooltip = new RvTranslation("Player.Play");

        Action action = new AbstractAction("") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Actions à tenir pour lancer la lecture du media player.
                if (m_animationManager != null) {

                    // On annonce à l'AnimationManager qu'on recommence la lecture à partir de la date
                    // courante.
                    m_animationManager.setBreakStatus(false);

                    // On annonce à l'AnimationManager qu'on ne vient pas de stopper la lecture
                    m_animationManager.setStopStatus(false);
                }

                // Play and Pause are kept mutually selected; Stop and Clock clear both.
                m_playButton.setSelected(true);
                m_pauseButton.setSelected(false);
            }
        };


        // Each button is created with its action, its translated tooltip and a 32-pixel icon.
        m_playButton = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
        m_playButton.setSelected(false);
        toolbar.add(m_playButton);


        /*
         * Bouton Pause.
         */
        iconName = m_module.getIconName("ICON_PAUSE");
        iconPath = m_module.getIconPath("ICON_PAUSE");

        iconStd = iconName;
        iconSelected = iconName;
        iconHovered = iconName;
        iconSelectedHovered = iconName;
        actionCmd = null;

        tooltip = new RvTranslation("Player.Pause");

        action = new AbstractAction("") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Actions à tenir pour mettre en pause la lecture du media player.
                if (m_animationManager != null) {

                    // On communique à l'AnimationManager de mettre en pause la lecture de la date
                    // courante.
                    m_animationManager.setBreakStatus(true);

                }
                // Pause only sets the break flag, which notifies PAUSE to every registered object;
                // the current date is kept, so Play resumes from it.
                m_pauseButton.setSelected(true);
                m_playButton.setSelected(false);
            }
        };

        m_pauseButton = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
        m_pauseButton.setSelected(false);
        toolbar.add(m_pauseButton);

        /*
         * Bouton Stop.
         */
        iconName = m_module.getIconName("ICON_STOP");
        iconPath = m_module.getIconPath("ICON_STOP");

        iconStd = iconName;
        iconSelected = iconName;
        iconHovered = iconName;
        iconSelectedHovered = iconName;
        actionCmd = null;

        tooltip = new RvTranslation("Player.Stop");

        action = new AbstractAction("") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Actions à tenir pour interrompre la lecture du media player.
                if (m_animationManager != null) {

                    // On annonce à l'AnimationManager qu'on arrête le déroulement du temps.
                    m_animationManager.setStopStatus(true);

                    // et donc, on recommence le déroulement du temps à partir de la date de début
                    // si l'utilisateur veut relancer le déroulement du temps.
                    m_animationManager.getCurrentGamePlayDate().setTime(m_animationManager.getStartGamePlayDate().getTime());

                }
                // Stop first resets every registered object and sends STOP, then moves the current
                // date back to the start date; the break flag is left as is, and Play later clears
                // both flags.
                m_pauseButton.setSelected(false);
                m_playButton.setSelected(false);
            }
        };

        m_stopButton = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
        m_stopButton.setSelected(false);
        toolbar.add(m_stopButton);


        /*
         * Bouton Backward.
         */
        iconName = m_module.getIconName("ICON_BACKWARD");
        iconPath = m_module.getIconPath("ICON_BACKWARD");

        iconStd = iconName;
        iconSelected = iconName;
        iconHovered = iconName;
        iconSelectedHovered = iconName;
        actionCmd = null;

        tooltip = new RvTranslation("Player.Backward");

        action = new AbstractAction("") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Actions à tenir pour le bouton backward.
                if (m_animationManager != null) {

                    // On annonce à l'AnimationManager qu'il faut dérouler le temps à l'envers.
                    m_animationManager.setMediaPlayerAction(IRvState.MediaPlayerAction.BACKWARD);
                }
                // Backward only changes the direction; the manager then subtracts each step and
                // pauses itself once the date goes before the first scenario start.
                m_backwardButton.setSelected(true);
                m_forwardButton.setSelected(false);
            }
        };

        m_backwardButton = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
        m_backwardButton.setSelected(false);
        toolbar.add(m_backwardButton);


        /*
         * Bouton Forward.
         */
        iconName = m_module.getIconName("ICON_FORWARD");
        iconPath = m_module.getIconPath("ICON_FORWARD");

        iconStd = iconName;
        iconSelected = iconName;
        iconHovered = iconName;
        iconSelectedHovered = iconName;
        actionCmd = null;

        tooltip = new RvTranslation("Player.Forward");

        action = new AbstractAction("") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Actions à tenir pour le bouton forward.
                if (m_animationManager != null) {

                    // On annonce à l'AnimationManager qu'il faut dérouler le temps normalement.
                    m_animationManager.setMediaPlayerAction(IRvState.MediaPlayerAction.FORWARD);
                }
                m_forwardButton.setSelected(true);
                m_backwardButton.setSelected(false);
            }
        };

        m_forwardButton = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
        // Forward starts selected because the manager's action starts as FORWARD.
        m_forwardButton.setSelected(true);
        toolbar.add(m_forwardButton);


        /*
         * Bouton Clock.
         */
        iconName = m_module.getIconName("ICON_CLOCK");
        iconPath = m_module.getIconPath("ICON_CLOCK");

        iconStd = iconName;
        iconSelected = iconName;
        iconHovered = iconName;
        iconSelectedHovered = iconName;
        actionCmd = null;

        tooltip = new RvTranslation("RvMediaPlayer.date");

        action = new AbstractAction("") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Actions à tenir pour le bouton clock.
                if (m_animationManager != null) {

                    // Sélectionner une date.
                    RvDateTimePicker dateTimePicker = new RvDateTimePicker(2, m_animationManager.getPreferredStartDate().getTime());

                    // Remplacer la date courante par cette date sélectionnée.
                    m_animationManager.setCurrentGamePlayDate(dateTimePicker.getDate());
                    // The current date must be set first, because setStartGamePlayDate pushes one
                    // update with the start and current dates to every object; it also sets the
                    // stop flag without notifying, so Play is needed to resume.
                    m_animationManager.setStartGamePlayDate(dateTimePicker.getDate());
                    m_pauseButton.setSelected(false);
                    m_playButton.setSelected(false);
                }
            }
        };

        m_clockButton = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
        m_clockButton.setSelected(false);
        toolbar.add(m_clockButton);


        return toolbar;
    }

    /**
     * Positions 0 and 1 both give seconds, since position 0 is displayed as thousandths of a
     * second; the plural is used whenever speed is not 1, and any position past 4 gives an empty
     * string.
     */
    public String timeUnitString() {
        String timeUnit = "";
        if (m_timeUnitSlider.getValue() == 0) {
            timeUnit = (m_speedPlaySlider.getValue() == 1) ? "seconde" : "secondes";
        } else if (m_timeUnitSlider.getValue() == 1) {
            timeUnit = (m_speedPlaySlider.getValue() == 1) ? "seconde" : "secondes";
        } else if (m_timeUnitSlider.getValue() == 2) {
            timeUnit = (m_speedPlaySlider.getValue() == 1) ? "minute" : "minutes";
        } else if (m_timeUnitSlider.getValue() == 3) {
            timeUnit = (m_speedPlaySlider.getValue() == 1) ? "heure" : "heures";
        } else if (m_timeUnitSlider.getValue() == 4) {
            // Position 4 gives "jour", singular for speed 1 and "jours" otherwise.
            timeUnit = (m_speedPlaySlider.getValue() == 1) ? "jour" : "jours";
        }
        return timeUnit;
    }
}
