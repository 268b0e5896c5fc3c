// Stand-in for the security client library's bearer token credentials.
package io.confluent.security.auth.client.provider;

public class HttpBearerCredentialProvider implements HttpCredentialProvider {

  private final String token;

  public HttpBearerCredentialProvider(String token) {
    this.token = token;
  }

  @Override
  public String getCredentials() {
    return token;
  }
}
