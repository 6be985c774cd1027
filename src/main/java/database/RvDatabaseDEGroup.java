package database;

public class RvDatabaseDEGroup {

}
