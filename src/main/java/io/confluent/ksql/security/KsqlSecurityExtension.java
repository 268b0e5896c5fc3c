/*
 * Builds the plug-in's authorization pieces from the server configuration. One RestAuthorizer is
 * shared by the endpoint authorizer and, when a Schema Registry cluster ID is set, by the subject
 * validator. The KSQL service ID and the Kafka cluster ID fix the scope of the cluster actions.
 * The server reads the provider through getAuthorizationProvider and calls register to add the two
 * filters.
 */
package io.confluent.ksql.security;

import io.confluent.ksql.security.authorizer.KsqlAuthorizerProviderImpl;
import io.confluent.ksql.security.authorizer.KsqlResourceActionsMapping;
import io.confluent.ksql.security.authorizer.KsqlSchemaRegistryPermissionsValidator;
import io.confluent.ksql.security.filter.KsqlAuthorizationFilter;
import io.confluent.ksql.security.filter.KsqlSecurityRestContextFilter;
import io.confluent.security.auth.client.RestAuthorizer;

import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.Configurable;

/**
 * The plug-in's entry class: the KSQL server creates it with its configuration and its Kafka
 * topic access validator, takes its authorization provider and lets it register its filters.
 */
public class KsqlSecurityExtension {

  public static final String KSQL_SERVICE_ID_CONFIG = "ksql.service.id";
  public static final String KAFKA_CLUSTER_ID_CONFIG = "ksql.security.kafka.cluster.id";
  public static final String METADATA_SERVER_URL_CONFIG = "ksql.security.metadata.server.url";
  public static final String SCHEMA_REGISTRY_CLUSTER_ID_CONFIG =
      "ksql.security.schema.registry.cluster.id";

  private final String metadataServerUrl;
  private final KsqlAuthorizerProviderImpl authorizationProvider;

  public KsqlSecurityExtension(Map<String, ?> config, KsqlAccessValidator kafkaAccessValidator) {
    // Config values are cast to String, so a non-String value fails here with ClassCastException,
    // while a missing key gives null.
    String kafkaId = (String) config.get(KAFKA_CLUSTER_ID_CONFIG);
    RestAuthorizer restAuthorizer = new RestAuthorizer(config);
    this.metadataServerUrl = (String) config.get(METADATA_SERVER_URL_CONFIG);
    this.authorizationProvider = new KsqlAuthorizerProviderImpl(
        restAuthorizer,
        new KsqlResourceActionsMapping((String) config.get(KSQL_SERVICE_ID_CONFIG), kafkaId),
        kafkaAccessValidator,
        Optional.ofNullable((String) config.get(SCHEMA_REGISTRY_CLUSTER_ID_CONFIG))
            .map(srId -> new KsqlSchemaRegistryPermissionsValidator(restAuthorizer, kafkaId, srId))
    );
  }

  public KsqlAuthorizerProviderImpl getAuthorizationProvider() {
    return authorizationProvider;
  }

  /**
   * The authorization filter gets the same provider that getAuthorizationProvider returns, so
   * endpoint checks and statement privilege checks share one authorizer and one actions mapping.
   */
  public void register(Configurable<?> application) {
    application.register(new KsqlAuthorizationFilter(authorizationProvider));
    application.register(new KsqlSecurityRestContextFilter(metadataServerUrl));
  }
}
