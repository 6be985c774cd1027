package io.files;

public class RvCrypt {

}
