/*
 * A checked exception that carries a message and, through the second constructor, also the cause
 * that led to it.
 */
package com.jetbrains.codeWithMe.certpath;

public class InvalidTokenException extends Exception {
  public InvalidTokenException(String message) {
    super(message);
  }

  public InvalidTokenException(String message, Throwable cause) {
    super(message, cause);
  }
}
