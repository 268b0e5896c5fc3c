// Stand-in for the KSQL server's per-request context: what the user's own Kafka and Schema
// Registry clients carry. It is kept as a request property.
package io.confluent.ksql.rest.server.context;

import java.util.Map;
import java.util.Optional;

import javax.ws.rs.container.ContainerRequestContext;

public class KsqlRestContext {

  private static final String PROPERTY = KsqlRestContext.class.getName();

  private final Map<String, Object> kafkaClientSupplierProperties;
  private final Map<String, String> schemaRegistryClientHttpHeaders;

  public KsqlRestContext(
      Map<String, Object> kafkaClientSupplierProperties,
      Map<String, String> schemaRegistryClientHttpHeaders
  ) {
    this.kafkaClientSupplierProperties = kafkaClientSupplierProperties;
    this.schemaRegistryClientHttpHeaders = schemaRegistryClientHttpHeaders;
  }

  public static void set(ContainerRequestContext requestContext, KsqlRestContext restContext) {
    requestContext.setProperty(PROPERTY, restContext);
  }

  public static Optional<KsqlRestContext> get(ContainerRequestContext requestContext) {
    return Optional.ofNullable((KsqlRestContext) requestContext.getProperty(PROPERTY));
  }

  public Map<String, Object> getKafkaClientSupplierProperties() {
    return kafkaClientSupplierProperties;
  }

  public Map<String, String> getSchemaRegistryClientHttpHeaders() {
    return schemaRegistryClientHttpHeaders;
  }
}
