package algo.detection;

/**
 * Classe de base commune entre les infos de progression utilisée par les détections
 */
public abstract class RvDetectionProgressInfo
{
	/**
	 * Subclasses build their message from the state and the action together.
	 */
	public enum DetectionState
	{
		ONGOING, 			/**< la détection est en cours */
		DONE_SUCCESS,		/**< la détection a réussi */
		DONE_FAIL,			/**< la détection a échoué */
		PENDING,			/**< la détection doit attendre avant de démarrer */
		ABORT				/**< la détection doit s'auto-détruire */
	};
	//
	public enum DetectionAction
	{
		DETECT,
		PROPAG,
		TEXTURING
	};
	
	/** l'état actuel de la progression (en cours, terminé, etc) */
	protected DetectionState m_state;
	/** l'action actuelle (première détection, propag) */
	protected DetectionAction m_action;
	
	/** Accesseur pour le détail de l'état actuel */
	public abstract String getMessage();
	
	/** Type d'algo (sphere, cyl, etc.) */
	public abstract int getDetectionType();
	
	/** Ratio d'avancement, 0 --> 100 */
	public double getProgressRatio()			{			return m_progressRatio;				}
	/** Affecte un ratio d'avancement */
	public void setProgressRatio(double val)	{			m_progressRatio = val;				}
	/** Accesseur aux données d'un pick event */
	public Object getUserData()					{			return m_userData;					}
	/** Affecte une donnée de l'évènement de pick */
	public void setUserData(Object obj)			{			m_userData = obj;					}
	/** accesseur à l'action en cours */
	public DetectionAction getAction()			{			return m_action;					}
	/** affecte l'action */
	public void setAction(DetectionAction a)	{			m_action = a;						}
	/** accesseur à l'état */
	public DetectionState getState()			{			return m_state;						}
	/** affecte l'état */
	public void setState(DetectionState s)		{			m_state = s;						}
	
	/**
	 * Starts at -1, outside the 0 to 100 range, so a ratio that was never set can be told apart.
	 * The plane message shows a percentage only above 0.
	 */
	protected double m_progressRatio = -1.0;
	/**
	 * Data carried from the pick event. This class never reads it.
	 */
	protected Object m_userData;
}
