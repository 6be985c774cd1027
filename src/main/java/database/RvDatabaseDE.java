package database;

public class RvDatabaseDE {

}
