package database;

public interface IRvDatabaseManager {

}
