package util;

// SKELETON
public class MySurvey_Tooltip
{
}
