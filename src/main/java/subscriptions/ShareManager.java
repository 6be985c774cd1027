package subscriptions;

public class ShareManager {

}
