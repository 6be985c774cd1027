package app.project;

public interface IRvSiteProject
{

}
