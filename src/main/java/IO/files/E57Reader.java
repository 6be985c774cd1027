package io.files;

public class E57Reader {

}
