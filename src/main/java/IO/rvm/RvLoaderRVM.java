package io.rvm;

public class RvLoaderRVM {

}
