/*
 * Tests the plug-in's wiring through its entry class. It checks that register adds exactly the
 * authorization filter and the REST context filter. It also checks that subject checks are skipped
 * or enforced depending on whether a Schema Registry cluster ID is configured. CONFIG omits that
 * ID, so extensions built from it have no subject validator.
 */
package io.confluent.ksql.security;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.mockito.Mockito.mock;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.confluent.common.security.auth.JwtPrincipal;
import io.confluent.ksql.security.filter.KsqlAuthorizationFilter;
import io.confluent.ksql.security.filter.KsqlSecurityRestContextFilter;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.errors.AuthorizationException;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.Test;

public class KsqlSecurityExtensionTest {

  private static final Map<String, String> CONFIG = ImmutableMap.of(
      KsqlSecurityExtension.KSQL_SERVICE_ID_CONFIG, "ksql-1",
      KsqlSecurityExtension.KAFKA_CLUSTER_ID_CONFIG, "kafka-1",
      KsqlSecurityExtension.METADATA_SERVER_URL_CONFIG, "http://localhost:8090");

  @Test
  public void shouldRegisterBothFilters() {
    final ResourceConfig application = new ResourceConfig();

    new KsqlSecurityExtension(CONFIG, mock(KsqlAccessValidator.class)).register(application);

    // Comparing sets of classes checks that exactly these two filter types are registered as
    // instances, in any order.
    assertThat(
        application.getInstances().stream().map(Object::getClass).collect(Collectors.toSet()),
        is(ImmutableSet.of(KsqlAuthorizationFilter.class, KsqlSecurityRestContextFilter.class)));
  }

  @Test(expected = AuthorizationException.class)
  public void shouldCheckSubjectsOnlyWhenSchemaRegistryIsConfigured() {
    // The user holds no role binding on the subject, so only a configured Schema Registry refuses.
    checkSubjectRead(CONFIG);
    // Only this call, which adds the Schema Registry ID, is meant to throw; the first call must
    // return normally for this one to run.
    checkSubjectRead(ImmutableMap.<String, String>builder()
        .putAll(CONFIG)
        .put(KsqlSecurityExtension.SCHEMA_REGISTRY_CLUSTER_ID_CONFIG, "schema-registry-1")
        .build());
  }

  private static void checkSubjectRead(Map<String, String> config) {
    // The principal is a JwtPrincipal, so toJwtPrincipal accepts it and the check reaches the
    // authorizer. A plain Principal would raise AuthenticationException instead.
    new KsqlSecurityExtension(config, mock(KsqlAccessValidator.class))
        .getAuthorizationProvider()
        .checkPrivileges(
            new KsqlSecurityContext(new JwtPrincipal("user_1", "user_1_token")),
            AuthObjectType.SUBJECT,
            "subject1",
            ImmutableList.of(AclOperation.READ));
  }
}
