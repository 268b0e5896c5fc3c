// Stand-in for the security client library's OAuth configs: builds the JAAS line with which a
// Kafka client logs in with the user's token through the metadata server.
package io.confluent.common.security.sasl;

import io.confluent.common.security.auth.JwtPrincipal;

import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule;

public final class ConfluentOAuthConfigs {

  private ConfluentOAuthConfigs() {
  }

  public static String getOAuthBearerLoginModuleJaasConfig(
      JwtPrincipal principal,
      String metadataServerUrl
  ) {
    return OAuthBearerLoginModule.class.getName() + " required"
        + " metadataServerUrls=\"" + metadataServerUrl + "\""
        + " token=\"" + principal.getJwt() + "\";";
  }
}
