package ui.edition;

/** An element the user can edit, with the manipulators it allows. */
public interface IRvEditable {

	/** the action types (manipulators) the element can be edited with now */
	RvEditMode.ActionType[] getPossibleActionTypes();

	/** Applies one step of the edition of this action type, with its parameters. */
	void applyEditAction(RvEditMode.ActionType type, util.orga.RvConfigurationManager params);

	/** Tells the active edit modes what happens to this element. */
	default void dispatchEvent(RvEditionEvent event) {
		RvEditMode.dispatch(event);
	}
}
