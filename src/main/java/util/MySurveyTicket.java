package util;

// SKELETON
public class MySurveyTicket
{
}
