package view;

public interface IRvDisplayable<T> {
}
