package io.rvm;

public class RvLoaderAtt {
public enum TypeNode {}
}
