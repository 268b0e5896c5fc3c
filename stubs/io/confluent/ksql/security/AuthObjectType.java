// Stand-in for the KSQL server's kinds of object whose privileges are checked.
package io.confluent.ksql.security;

public enum AuthObjectType {
  TOPIC,
  SUBJECT
}
