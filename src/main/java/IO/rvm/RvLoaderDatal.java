package io.rvm;

public class RvLoaderDatal {

}
