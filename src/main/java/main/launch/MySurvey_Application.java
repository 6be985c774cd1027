package main.launch;

public class MySurvey_Application extends app.RvApplication
{

}
