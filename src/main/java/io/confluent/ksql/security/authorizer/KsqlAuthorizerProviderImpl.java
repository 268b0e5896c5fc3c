/*
 * Decides endpoint access and per-object privileges for KSQL requests. hasAccess resolves a JAX-RS
 * resource method to an HTTP verb and a normalized path. checkEndpointAccess then maps that path
 * to cluster actions and asks the metadata server about them through the RestAuthorizer, using the
 * caller's JWT. A denial surfaces as AuthorizationException, which hasAccess turns into false.
 * checkPrivileges sends topic checks to the Kafka access validator and subject checks to the
 * optional Schema Registry validator, once per operation.
 */
package io.confluent.ksql.security.authorizer;

import io.confluent.common.security.auth.JwtPrincipal;
import io.confluent.ksql.rest.server.security.KsqlAuthorizer;
import io.confluent.ksql.security.AuthObjectType;
import io.confluent.ksql.security.KsqlAccessValidator;
import io.confluent.ksql.security.KsqlSecurityContext;
import io.confluent.ksql.security.utils.KsqlSecurityUtils;
import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.provider.HttpBearerCredentialProvider;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Authorizes KSQL endpoints with the metadata server, and checks a user's privileges on the
 * topics and subjects that a statement uses.
 */
public class KsqlAuthorizerProviderImpl implements KsqlAuthorizer {

  private final RestAuthorizer restAuthorizer;
  private final KsqlResourceActionsMapping resourceActionsMapping;
  private final KsqlAccessValidator kafkaPermissionsValidator;
  /**
   * Empty when no Schema Registry cluster ID is configured, in which case subject checks do
   * nothing.
   */
  private final Optional<KsqlSchemaRegistryPermissionsValidator> srPermissionsValidator;

  public KsqlAuthorizerProviderImpl(
      RestAuthorizer restAuthorizer,
      KsqlResourceActionsMapping resourceActionsMapping,
      KsqlAccessValidator kafkaPermissionsValidator,
      Optional<KsqlSchemaRegistryPermissionsValidator> srPermissionsValidator
  ) {
    this.restAuthorizer = restAuthorizer;
    this.resourceActionsMapping = resourceActionsMapping;
    this.kafkaPermissionsValidator = kafkaPermissionsValidator;
    this.srPermissionsValidator = srPermissionsValidator;
  }

  /**
   * Finds the endpoint from the JAX-RS paths of the resource class and method.
   */
  @Override
  public boolean hasAccess(Principal user, Class resourceClass, String resourceMethod) {
    // The first public method with that name wins, and getMethods returns them in no particular
    // order, so overloads are not told apart. An unknown name throws IllegalArgumentException
    // rather than denying access.
    Method method = Arrays.stream(resourceClass.getMethods())
        .filter(m -> m.getName().equals(resourceMethod))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No resource method " + resourceMethod));
    // The verb comes from a method annotation that is itself annotated with @HttpMethod, such as
    // @POST. It is null if there is none.
    String httpMethod = Arrays.stream(method.getAnnotations())
        .map(a -> a.annotationType().getAnnotation(HttpMethod.class))
        .filter(Objects::nonNull)
        .map(HttpMethod::value)
        .findFirst()
        .orElse(null);
    // The class and method paths are joined and runs of slashes collapsed: "/ksql" and
    // "/terminate" give "//ksql//terminate", then "/ksql/terminate". With no @Path on either, the
    // result is "/".
    String endpoint = ("/" + path(resourceClass) + "/" + path(method)).replaceAll("/+", "/");
    try {
      checkEndpointAccess(
          user, httpMethod, endpoint.length() > 1 ? endpoint.replaceAll("/$", "") : endpoint);
      return true;
    } catch (AuthorizationException e) {
      return false;
    }
  }

  private static String path(AnnotatedElement element) {
    Path path = element.getAnnotation(Path.class);
    return path == null ? "" : path.value();
  }

  public void checkEndpointAccess(Principal user, String method, String path) {
    List<Action> actions = resourceActionsMapping.getActions(path);
    // Endpoints that map to no action, which in the mapping is only "/info", are open even without
    // a principal, because this return comes before the JWT check.
    if (actions.isEmpty()) {
      return;
    }

    JwtPrincipal jwtPrincipal = KsqlSecurityUtils.toJwtPrincipal(user);
    List<AuthorizeResult> results = restAuthorizer.authorize(
        new HttpBearerCredentialProvider(jwtPrincipal.getJwt()),
        new KafkaPrincipal(KafkaPrincipal.USER_TYPE, jwtPrincipal.getName()),
        actions.get(0).scope(),
        actions);

    // One result per action is expected. Any other count is treated as a broken authorizer
    // response, not as a denial, so it escapes hasAccess as IllegalStateException.
    if (results.size() != actions.size()) {
      throw new IllegalStateException(String.format(
          "Authorizer returned unexpected results. Expected %d, got %d",
          actions.size(), results.size()));
    }
    // Every action must be allowed, and a single DENIED refuses the whole request.
    if (results.contains(AuthorizeResult.DENIED)) {
      throw new AuthorizationException("You are forbidden from using this cluster.");
    }
  }

  public void checkPrivileges(
      KsqlSecurityContext securityContext,
      AuthObjectType objectType,
      String objectName,
      List<AclOperation> privileges
  ) {
    // Each operation is checked on its own, and the first refusal throws, so the operations after
    // it are not checked. Other object types pass without a check, and an empty list checks
    // nothing.
    for (AclOperation privilege : privileges) {
      if (objectType == AuthObjectType.TOPIC) {
        kafkaPermissionsValidator.checkTopicAccess(securityContext, objectName, privilege);
      } else if (objectType == AuthObjectType.SUBJECT) {
        srPermissionsValidator.ifPresent(
            validator -> validator.checkSubjectAccess(securityContext, objectName, privilege));
      }
    }
  }
}
