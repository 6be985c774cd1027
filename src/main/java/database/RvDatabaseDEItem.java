package database;

public class RvDatabaseDEItem {
public enum DEItemFields { ID; }
}
