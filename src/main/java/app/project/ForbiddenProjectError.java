package app.project;

public class ForbiddenProjectError extends Exception
{

}
