// Stand-in for the KSQL server's error codes.
package io.confluent.ksql.rest.server.resources;

public final class Errors {

  public static final int ERROR_CODE_BAD_REQUEST = 40000;
  public static final int ERROR_CODE_UNAUTHORIZED = 40100;
  public static final int ERROR_CODE_FORBIDDEN = 40300;
  public static final int ERROR_CODE_SERVER_ERROR = 50000;

  private Errors() {
  }
}
