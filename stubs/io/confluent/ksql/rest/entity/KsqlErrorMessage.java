// Stand-in for the KSQL server's error body.
package io.confluent.ksql.rest.entity;

public class KsqlErrorMessage {

  private final int errorCode;
  private final String message;

  public KsqlErrorMessage(int errorCode, String message) {
    this.errorCode = errorCode;
    this.message = message;
  }

  /**
   * Keeps only the throwable's own message, unlike the KSQL server's class, which also records the
   * stack trace.
   */
  public KsqlErrorMessage(int errorCode, Throwable e) {
    this(errorCode, e.getMessage());
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getMessage() {
    return message;
  }
}
