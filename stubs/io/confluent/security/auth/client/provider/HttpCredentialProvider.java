// Stand-in for the security client library's credentials of an HTTP call.
package io.confluent.security.auth.client.provider;

public interface HttpCredentialProvider {

  String getCredentials();
}
