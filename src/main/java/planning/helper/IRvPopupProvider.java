package planning.helper;

/**
 * An object of the 4D planning that describes itself in the hover bubble of the planning views.
 */
public interface IRvPopupProvider {
	/** The description (HTML allowed) shown in the bubble, or null for none. */
	String getPopupDescription();
}
