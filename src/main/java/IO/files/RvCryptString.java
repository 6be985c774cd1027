package io.files;

public class RvCryptString {

}
