// Stand-in for the security client library's operation, such as "Contribute" or "Read".
package io.confluent.security.authorizer;

public record Operation(String name) {
}
