package subscriptions;

/**
 * Role of the current user in the validation workflow; names match the roles of the project
 * access configuration, upper-cased.
 */
public enum SubscriptionRoles {
	USER, VALIDATION;
}
