package main;

public class MySurveyKeyEventManager
{

}
