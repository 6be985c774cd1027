package database;

public class RvDatabaseLocator {

}
