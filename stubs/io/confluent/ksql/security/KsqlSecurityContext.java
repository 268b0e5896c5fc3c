// Stand-in for the KSQL server's security context of a statement: the user who runs it.
package io.confluent.ksql.security;

import java.security.Principal;

public class KsqlSecurityContext {

  private final Principal userPrincipal;

  public KsqlSecurityContext(Principal userPrincipal) {
    this.userPrincipal = userPrincipal;
  }

  public Principal getUserPrincipal() {
    return userPrincipal;
  }
}
