// Stand-in for the security client library's action: an operation on a named resource in a scope.
package io.confluent.security.authorizer;

public record Action(
    Scope scope,
    ResourceType resourceType,
    String resourceName,
    Operation operation
) {
}
