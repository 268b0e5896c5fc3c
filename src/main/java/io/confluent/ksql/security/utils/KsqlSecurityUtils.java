/*
 * Turns an authenticated request principal into a JwtPrincipal and derives from its token the
 * settings for acting as that user. These are SASL OAUTHBEARER properties for Kafka clients, which
 * log in through a token callback handler with the metadata server URL, and a bearer Authorization
 * header for Schema Registry clients. The endpoint authorizer and the subject validator both call
 * toJwtPrincipal to reject requests without OAuth credentials.
 */
package io.confluent.ksql.security.utils;

import com.google.common.collect.ImmutableMap;

import io.confluent.common.security.auth.JwtPrincipal;
import io.confluent.common.security.sasl.ConfluentOAuthConfigs;

import java.security.Principal;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule;

public final class KsqlSecurityUtils {

  private static final String TOKEN_LOGIN_CALLBACK_HANDLER =
      "io.confluent.kafka.clients.plugins.auth.token.TokenBearerLoginCallbackHandler";

  private KsqlSecurityUtils() {
  }

  /**
   * Rejection is an AuthenticationException, not an AuthorizationException, so hasAccess lets it
   * propagate instead of returning false.
   */
  public static JwtPrincipal toJwtPrincipal(Principal principal) {
    if (principal == null) {
      throw new AuthenticationException("No user principal found: OAuth credentials are required.");
    }
    if (!(principal instanceof JwtPrincipal)) {
      throw new AuthenticationException(
          "User principal " + principal.getName() + " is not a JWT principal.");
    }
    return (JwtPrincipal) principal;
  }

  /**
   * The properties with which the user's own Kafka clients log in with the user's token.
   */
  public static Map<String, Object> getKafkaClientSupplierOAuthProperties(
      String metadataServerUrl,
      JwtPrincipal principal
  ) {
    // The user's token is embedded in the JAAS config string, so these properties carry the user's
    // credential. The map is immutable, so a caller must copy it to add further client settings.
    return ImmutableMap.of(
        SaslConfigs.SASL_MECHANISM, OAuthBearerLoginModule.OAUTHBEARER_MECHANISM,
        SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS, TOKEN_LOGIN_CALLBACK_HANDLER,
        SaslConfigs.SASL_JAAS_CONFIG,
        ConfluentOAuthConfigs.getOAuthBearerLoginModuleJaasConfig(principal, metadataServerUrl)
    );
  }

  public static Map<String, String> getSchemaRegistryClientHttpHeaders(JwtPrincipal principal) {
    // The header value is "Bearer " followed by the raw token: token "abc" gives "Bearer abc".
    return ImmutableMap.of(HttpHeaders.AUTHORIZATION, "Bearer " + principal.getJwt());
  }
}
