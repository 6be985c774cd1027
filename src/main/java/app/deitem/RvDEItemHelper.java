package app.deitem;

public class RvDEItemHelper {
}
