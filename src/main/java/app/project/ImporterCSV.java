package app.project;

public abstract class ImporterCSV implements app.RvInterface
{

}
