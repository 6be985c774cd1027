package subscriptions;

/**
 * Strategy for managing the workflow of subscription objects.
 */
public interface WorkflowManager {

    /** return true if the SubscriptionObject is owned by the current participant */
    boolean isMine(SubscriptionObject subscriptionObject);

    /**
     * Return a string containing some metadata describing the subscriptionObject, or null if there is none.
     */
    String getMetadata(SubscriptionObject subscriptionObject);
}
