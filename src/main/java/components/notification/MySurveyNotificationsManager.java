package components.notification;

public class MySurveyNotificationsManager {
}
