/*
 * Asks the metadata server whether the request's user may perform one operation on one Schema
 * Registry subject, in a scope made from the Kafka cluster ID and the Schema Registry cluster ID.
 * The user's JWT serves as the credential for the call, and its name gives the principal being
 * checked. Anything but a single ALLOWED result throws AuthorizationException.
 */
package io.confluent.ksql.security.authorizer;

import io.confluent.common.security.auth.JwtPrincipal;
import io.confluent.ksql.security.KsqlSecurityContext;
import io.confluent.ksql.security.utils.KsqlSecurityUtils;
import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.provider.HttpBearerCredentialProvider;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.Collections;
import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Checks a user's permission on a Schema Registry subject with the metadata server.
 */
public class KsqlSchemaRegistryPermissionsValidator {

  private static final ResourceType SUBJECT_RESOURCE_TYPE = new ResourceType("Subject");

  private final RestAuthorizer restAuthorizer;
  private final Scope schemaRegistryScope;

  public KsqlSchemaRegistryPermissionsValidator(
      RestAuthorizer restAuthorizer,
      String kafkaId,
      String schemaRegistryId
  ) {
    this.restAuthorizer = restAuthorizer;
    // The scope is fixed at construction, so one validator serves a single Schema Registry
    // cluster.
    this.schemaRegistryScope = new Scope.Builder()
        .withKafkaCluster(kafkaId)
        .withCluster("schema-registry-cluster", schemaRegistryId)
        .build();
  }

  public void checkSubjectAccess(
      KsqlSecurityContext securityContext,
      String subjectName,
      AclOperation operation
  ) {
    // Fails with AuthenticationException, before any remote call, when the context has no JWT
    // principal.
    JwtPrincipal user = KsqlSecurityUtils.toJwtPrincipal(securityContext.getUserPrincipal());
    // AclOperation READ is the Operation "Read", WRITE is "Write".
    String operationName = operation.name().charAt(0) + operation.name().substring(1).toLowerCase();
    List<AuthorizeResult> results = restAuthorizer.authorize(
        new HttpBearerCredentialProvider(user.getJwt()),
        new KafkaPrincipal(KafkaPrincipal.USER_TYPE, user.getName()),
        schemaRegistryScope,
        Collections.singletonList(new Action(
            schemaRegistryScope, SUBJECT_RESOURCE_TYPE, subjectName, new Operation(operationName))));

    // Comparing against a one-element list means an empty answer, several results or DENIED all
    // refuse access.
    if (!results.equals(Collections.singletonList(AuthorizeResult.ALLOWED))) {
      throw new AuthorizationException(String.format(
          "User is not authorized to %s the subject '%s'.", operationName, subjectName));
    }
  }
}
