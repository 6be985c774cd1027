package io.vector;

public class RvStructureVector {

}
