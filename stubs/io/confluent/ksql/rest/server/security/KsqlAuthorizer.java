// Stand-in for the KSQL server's interface that decides whether a user may call a resource method.
package io.confluent.ksql.rest.server.security;

import java.security.Principal;

public interface KsqlAuthorizer {

  boolean hasAccess(Principal user, Class resourceClass, String resourceMethod);
}
