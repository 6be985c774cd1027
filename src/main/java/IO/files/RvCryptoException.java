package io.files;

public class RvCryptoException extends Exception {

}
