package planning;

import algo.IRvState;
import algo.IRvUpdatable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import util.logging.Rvlog;
import util.units.RvMeasurement;
import util.units.UnitOfTime;

/**
 * Classe RvAnimationManager:
 * ------------------------
 *
 * Cette classe gère le déroulement du temps du media player
 * et le communique aux objets enregistrés.
 *
 */
public class RvAnimationManager implements Runnable {

    /**
     * Variables liées au jeu.
     */
    double m_previous = System.currentTimeMillis();
    /**
     * Accumulates every scaled step that run() accepts.
     */
    double m_lag = 0.0;
    /**
     * Part of a scaled step below 1 ms, carried over to the next accepted step.
     */
    private double m_fraction = 0.0;
    long m_msPerUpdate = 0;

    /**
     * Liste des objets communiquant avec le gestionnaire.
     */
    ArrayList<IRvUpdatable> m_objects = new ArrayList<IRvUpdatable>();


    /**
     * La date de début de jeux.
     */
    private Calendar m_preferredStartDate = Calendar.getInstance();

    /**
     * Returns the live instance, not a copy: changes made by the caller alter the manager's state
     * directly.
     */
    public Calendar getPreferredStartDate() {
        return m_preferredStartDate;
    }

    /**
     * Copies the millis into the existing instance, so references already handed out by the getter
     * stay valid.
     */
    public void setPreferredStartDate(Calendar date) {
        m_preferredStartDate.setTimeInMillis(date.getTimeInMillis());
    }

    /**
     * La date de début de jeux.
     */
    private Calendar m_startgamePlayDate = Calendar.getInstance();

    public Calendar getStartGamePlayDate() {
        return m_startgamePlayDate;
    }

    public void setStartGamePlayDate(Calendar date) {
        m_startgamePlayDate.setTimeInMillis(date.getTimeInMillis());
    }

    /**
     * The Date overload also pushes an update to every observer and raises the stop flag. The
     * Calendar overload does neither.
     */
    public void setStartGamePlayDate(Date date) {
        m_startgamePlayDate.setTime(date);

        for (IRvUpdatable obj : m_objects) {
            try {
                obj.update(m_startgamePlayDate.getTimeInMillis(), m_currentGamePlayDate.getTimeInMillis());
            } catch (Exception e) {
                Rvlog.logger.error(e.getMessage());
            }
        }

        // Assigned directly rather than through setStopStatus, so observers get no init() or STOP
        // here. run() stops advancing until Play clears the flag.
        m_bStop = true;
    }

    /**
     * La date courante.
     */
    private Calendar m_currentGamePlayDate = Calendar.getInstance();

    public Calendar getCurrentGamePlayDate() {
        return m_currentGamePlayDate;
    }

    public void setCurrentGamePlayDate(Calendar date) {
        m_currentGamePlayDate.setTimeInMillis(date.getTimeInMillis());
    }

    public void setCurrentGamePlayDate(Date date) {
        m_currentGamePlayDate.setTime(date);
    }

    /**
     * La date de début du plus vieux scénario.
     */
    private Calendar m_firstScenarioStartDate = Calendar.getInstance();

    public Calendar getFirstScenarioStartDate() {
        return m_firstScenarioStartDate;
    }

    public void setFirstScenarioStartDate(Calendar date) {
        m_firstScenarioStartDate.setTimeInMillis(date.getTimeInMillis());
    }

    /**
     * La date de fin la plus récente des scénarios.
     */
    private Calendar m_lastScenarioEndDate = Calendar.getInstance();

    /**
     * Despite the name, this reads the end bound that run() checks in FORWARD mode.
     */
    public Calendar getLastScenarioStartDate() {
        return m_lastScenarioEndDate;
    }

    public void setLastScenarioStartDate(Calendar date) {
        m_lastScenarioEndDate.setTimeInMillis(date.getTimeInMillis());
    }

    /**
     * Le mode de déroulement du temps.
     */
    private IRvState.MediaPlayerAction m_mediaPlayerAction = IRvState.MediaPlayerAction.FORWARD;

    public IRvState.MediaPlayerAction getMediaPlayerAction() {
        return m_mediaPlayerAction;
    }

    public void setMediaPlayerAction(IRvState.MediaPlayerAction mediaPlayerAction) {
        this.m_mediaPlayerAction = mediaPlayerAction;
    }

    /**
     * Le nombre d'unité de temps par seconde.
     * i.e. multiplicateur du temps réel.
     */
    private int m_mediaPlayerSpeedCoeff = 1;

    public int getMediaPlayerSpeedCoeff() {
        return m_mediaPlayerSpeedCoeff;
    }

    public void setMediaPlayerSpeedCoeff(int mediaPlayerSpeedCoeff) {
        this.m_mediaPlayerSpeedCoeff = mediaPlayerSpeedCoeff;
    }

    /**
     * L'unité de temps du Media Player.
     */
    private UnitOfTime m_mediaPlayerTimeUnit = UnitOfTime.MILLISECONDS;

    public UnitOfTime getMediaPlayerTimeUnit() {
        return m_mediaPlayerTimeUnit;
    }

    public void setMediaPlayerTimeUnit(UnitOfTime mediaPlayerTimeUnit) {
        this.m_mediaPlayerTimeUnit = mediaPlayerTimeUnit;
    }

    /**
     * Etat du gestionnaire: arrêt ou pas.
     */
    private boolean m_bBreak = true;

    public boolean getBreakStatus() {
        return m_bBreak;
    }

    /**
     * Observers are notified on every call, even when the value is unchanged. run() also calls
     * this from its own thread when a bound is crossed.
     */
    public void setBreakStatus(boolean bBreak) {
        this.m_bBreak = bBreak;

        IRvState.MediaPlayerAction state = m_bBreak ? IRvState.MediaPlayerAction.PAUSE : IRvState.MediaPlayerAction.PLAY;

        for (IRvUpdatable obj : m_objects) {
            try {
                // Exceptions are caught per observer, so one failing observer does not prevent the
                // others from being notified.
                obj.stateChanged(state);
            } catch (Exception e) {
                Rvlog.logger.error(e.getMessage());
            }
        }
    }

    /**
     * Etat du gestionnaire: remise à zéro des variables.
     */
    private boolean m_bStop = true;

    public boolean getStopStatus() {
        return m_bStop;
    }

    /**
     * Clearing the flag notifies nobody; only setting it re-initialises observers and sends STOP.
     */
    public void setStopStatus(boolean bStop) {
        this.m_bStop = bStop;

        // On réinitialise les données du gestionnaire
        // et on informe le fait à tous les objets communiquant
        // avec le gestionnaire

        if (m_bStop) {
            for (IRvUpdatable obj : m_objects) {
                try {
                    obj.init();
                    obj.stateChanged(IRvState.MediaPlayerAction.STOP);
                } catch (Exception e) {
                    Rvlog.logger.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Constructeur.
     */
    public RvAnimationManager(long msPerUpdate) {
        m_msPerUpdate = msPerUpdate;
    }

    /**
     * Enregistrement d'un objet communiquant avec le gestionnaire.
     */
    public boolean register(IRvUpdatable obj) {
        // Duplicates are detected with equals() and ignored; false means the object was already
        // registered.
        if (!m_objects.contains(obj)) {
            m_objects.add(obj);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Enregistrement d'une liste d'objets communiquant avec le gestionnaire.
     */
    public boolean register(List<IRvUpdatable> objs) {
        // Always returns true, whether or not anything was added.
        boolean bSuccess = true;
        for (IRvUpdatable obj : objs) {
            if (!m_objects.contains(obj)) {
                m_objects.add(obj);
            }
        }
        return bSuccess;
    }


    /**
     * Désenregistrement d'un objet communiquant avec le gestionnaire.
     */
    public boolean unregister(IRvUpdatable obj) {
        // Observers must not register or unregister from inside update() or stateChanged(): the
        // loops over m_objects would then throw ConcurrentModificationException outside their try
        // blocks.
        if (m_objects.contains(obj)) {
            m_objects.remove(obj);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Désenregistrement d'une liste d'objets communiquant avec le gestionnaire.
     */
    public boolean unregister(List<IRvUpdatable> objs) {
        boolean bSuccess = true;
        for (IRvUpdatable obj : objs) {
            if (m_objects.contains(obj)) {
                m_objects.remove(obj);
            }
        }
        return bSuccess;
    }

    @Override
    public void run() {

        // Get measurement as seconds
        double current = System.currentTimeMillis();
        // The speed coefficient in the chosen unit, expressed in seconds, is used as a multiplier
        // of real time.
        RvMeasurement mes = new RvMeasurement(m_mediaPlayerTimeUnit, m_mediaPlayerSpeedCoeff);
        Number number = mes.convertTo(UnitOfTime.SECONDS);
        double elapsed = current - m_previous;

        // transform elapsed time
        elapsed *= number.doubleValue();

        // Below 1 ms of scaled time, m_previous is left alone, so real time keeps accumulating
        // until a later call crosses the threshold. A coefficient of 0 never crosses it, so time
        // never advances.
        if (elapsed >= 1) {
            m_previous = current;
            m_lag += elapsed;
            elapsed += m_fraction;
            m_fraction = elapsed - Math.floor(elapsed);
            elapsed = Math.floor(elapsed);
        } else {
            return;
        }

        // Both flags must be false; elapsed time is still consumed while paused or stopped, so
        // resuming does not jump ahead.
        if (!m_bBreak && !m_bStop) {
            if (m_mediaPlayerAction == IRvState.MediaPlayerAction.FORWARD) {

                /*
                 * We use an elapsed long time.
                 */
                m_currentGamePlayDate.setTimeInMillis((long)(m_currentGamePlayDate.getTimeInMillis() + elapsed));

                // The bound is checked after moving, so the date may overshoot the end by up to
                // one step. The update loop below still runs with that date.
                if (m_currentGamePlayDate.getTimeInMillis() > m_lastScenarioEndDate.getTimeInMillis()) {
                    setBreakStatus(true);
                }

            } else if (m_mediaPlayerAction == IRvState.MediaPlayerAction.BACKWARD) {
                /*
                 * We use an elapsed long time.
                 */
                m_currentGamePlayDate.setTimeInMillis((long)(m_currentGamePlayDate.getTimeInMillis() - elapsed));

                if (m_currentGamePlayDate.getTimeInMillis() < m_firstScenarioStartDate.getTimeInMillis()) {
                    setBreakStatus(true);
                }
            }

            // On met à jour chaque objet communiquant avec le gestionnaire...
            for (IRvUpdatable obj : m_objects) {
                try {
                    obj.update(m_startgamePlayDate.getTimeInMillis(), m_currentGamePlayDate.getTimeInMillis());
                } catch (Exception e) {
                    Rvlog.logger.error(e.getMessage());
                }
            }
        }
    }
}
