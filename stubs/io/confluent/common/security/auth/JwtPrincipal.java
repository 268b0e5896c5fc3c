// Stand-in for the security client library's JWT principal: the user named by a token's subject.
package io.confluent.common.security.auth;

import java.security.Principal;

public class JwtPrincipal implements Principal {

  private final String name;
  private final String jwt;

  public JwtPrincipal(String name, String jwt) {
    this.name = name;
    this.jwt = jwt;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getJwt() {
    return jwt;
  }
}
