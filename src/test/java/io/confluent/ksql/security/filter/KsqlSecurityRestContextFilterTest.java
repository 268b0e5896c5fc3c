/*
 * Unit tests for KsqlSecurityRestContextFilter, built with a fixed metadata server URL. Requests
 * whose principal is null, or is a plain KafkaPrincipal rather than a JwtPrincipal, are expected
 * to be aborted with 401. For a JwtPrincipal request that carries a bearer Authorization header,
 * the KsqlRestContext attached to the request must hold OAuth Kafka client properties and Schema
 * Registry headers. Both are compared with maps rebuilt independently by the helper methods at the
 * end.
 */
package io.confluent.ksql.security.filter;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableMap;

import io.confluent.common.security.auth.JwtPrincipal;
import io.confluent.common.security.sasl.ConfluentOAuthConfigs;
import io.confluent.ksql.rest.server.context.KsqlRestContext;

import java.io.IOException;
import java.net.URI;
import java.security.Principal;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule;
import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ContainerRequest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class KsqlSecurityRestContextFilterTest {
  private static final int UNAUTHORIZED = Response.Status.UNAUTHORIZED.getStatusCode();

  /**
   * Passed both to the filter and to the expected JAAS config, so the two must match for the
   * property comparison to succeed.
   */
  private static final String DUMMY_METADATA_SERVER_URL = "http://localhost:8090";

  private KsqlSecurityRestContextFilter securityRestContextFilter;

  @Mock
  private SecurityContext securityContext;
  @Mock
  private JwtPrincipal principalUser1;

  @Before
  public void setUp() {
    securityRestContextFilter = new KsqlSecurityRestContextFilter(DUMMY_METADATA_SERVER_URL);
    when(principalUser1.getName()).thenReturn("user1");
    when(principalUser1.getJwt()).thenReturn("user1-token");
  }

  @Test
  public void filterShouldAbortIfNullPrincipalIsFound() throws IOException {
    // Given:
    final ContainerRequest request = givenRequestContext(null);

    // When:
    securityRestContextFilter.filter(request);

    // Then:
    assertThat(request.getAbortResponse().getStatus(), is(UNAUTHORIZED));
  }

  @Test
  public void filterShouldAbortIfNoJwtPrincipalIsFound() throws IOException {
    // Given:
    final ContainerRequest request = givenRequestContext(new KafkaPrincipal(
        KafkaPrincipal.USER_TYPE, "user_1"));

    // When:
    securityRestContextFilter.filter(request);

    // Then:
    assertThat(request.getAbortResponse().getStatus(), is(UNAUTHORIZED));
  }

  @Test
  public void filterShouldSetCorrectSecurityRestContext() throws IOException {
    // Given:
    final ContainerRequest request = addBearerToken(givenRequestContext(principalUser1));

    // When:
    securityRestContextFilter.filter(request);

    // Then:
    assertThat(
        KsqlRestContext.get(request).get().getKafkaClientSupplierProperties(),
        is(getKafkaClientSupplierOAuthProperties(principalUser1)));
    assertThat(
        KsqlRestContext.get(request).get().getSchemaRegistryClientHttpHeaders(),
        is(getSchemaRegistryClientHttpHeaders(request)));
  }

  private ContainerRequest addBearerToken(ContainerRequest requestContext) {
    // The cast assumes a JwtPrincipal; it is only called with principalUser1.
    JwtPrincipal jwtPrincipal = (JwtPrincipal) requestContext
        .getSecurityContext()
        .getUserPrincipal();

    requestContext.header("Authorization", "Bearer " + jwtPrincipal.getJwt());
    return requestContext;
  }

  private ContainerRequest givenRequestContext(Principal principal) {
    when(securityContext.getUserPrincipal()).thenReturn(principal);

    // A real map-backed delegate, unlike the mock in the authorization test, so properties set on
    // the request during filtering can be read back afterwards.
    return new ContainerRequest(
        URI.create("/"),
        null,
        null,
        securityContext,
        new MapPropertiesDelegate());
  }

  private Map<String, Object> getKafkaClientSupplierOAuthProperties(JwtPrincipal principal) {
    // Expected client settings: the OAUTHBEARER mechanism, the token login callback handler class,
    // and a JAAS config derived from the principal and the metadata server URL.
    return ImmutableMap.<String, Object>builder()
        .put(SaslConfigs.SASL_MECHANISM,
            OAuthBearerLoginModule.OAUTHBEARER_MECHANISM)
        .put(SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS,
            "io.confluent.kafka.clients.plugins.auth.token.TokenBearerLoginCallbackHandler")
        .put(SaslConfigs.SASL_JAAS_CONFIG,
            ConfluentOAuthConfigs.getOAuthBearerLoginModuleJaasConfig(
                principal,
                DUMMY_METADATA_SERVER_URL))
        .build();
  }

  private Map<String, String> getSchemaRegistryClientHttpHeaders(
      ContainerRequestContext requestContext
  ) {
    // Copies the Authorization header straight from the request, so the expected value is whatever
    // addBearerToken set.
    return ImmutableMap.<String, String>builder()
        .put(
            HttpHeaders.AUTHORIZATION,
            requestContext.getHeaderString(HttpHeaders.AUTHORIZATION)
        ).build();
  }
}
