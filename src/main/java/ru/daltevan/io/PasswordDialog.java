/*
 * Static password prompt that returns null for any prompt text.
 */
package ru.daltevan.io;

public class PasswordDialog {

  public static char[] getPassword(String text) {
    return null;
  }
}
