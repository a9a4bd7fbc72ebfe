/*
 * Wraps any throwable as an unchecked exception, keeping it as the cause.
 */
package norravio.android.sdk.exception;

public class FatalException extends RuntimeException {
  public FatalException(Throwable t) {
    super(t);
  }
}
