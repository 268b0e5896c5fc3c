// Stand-in for the security client library's resource type, such as "KsqlCluster" or "Subject".
package io.confluent.security.authorizer;

public record ResourceType(String name) {
}
