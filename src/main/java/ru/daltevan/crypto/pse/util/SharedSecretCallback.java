package ru.daltevan.crypto.pse.util;

/**
 * Names the location of the next share of a shared PSE, given the path of the share already read.
 */
public interface SharedSecretCallback {
    String getPath(String path);
}
