/*
 * Tests an authorizer provider that checks endpoint access and object privileges. Endpoint checks
 * go through a mocked RestAuthorizer. Each stub fires only for a bearer credential carrying the
 * principal's JWT and a request for exactly one expected action; any other call gets Mockito's
 * default empty list. Privilege checks are expected to go to a Kafka topic validator or an
 * optional Schema Registry validator, chosen by object type. Mocks are recreated for each test,
 * and setUp builds the authorizer with the Schema Registry validator present.
 */
package io.confluent.ksql.security.authorizer;

import static io.confluent.security.authorizer.AuthorizeResult.ALLOWED;
import static io.confluent.security.authorizer.AuthorizeResult.DENIED;
import static org.hamcrest.CoreMatchers.instanceOf;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.argThat;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableList;

import io.confluent.common.security.auth.JwtPrincipal;
import io.confluent.ksql.rest.server.resources.KsqlResource;
import io.confluent.ksql.security.AuthObjectType;
import io.confluent.ksql.security.KsqlAccessValidator;
import io.confluent.ksql.security.KsqlSecurityContext;
import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.provider.HttpBearerCredentialProvider;
import io.confluent.security.auth.client.provider.HttpCredentialProvider;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.errors.AuthorizationException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatcher;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class KsqlAuthorizerProviderImplTest {

  private static final String POST = "POST";

  /**
   * Endpoints expected to need the Contribute operation on the KSQL cluster.
   */
  private static final List<String> ENDPOINTS_WITH_CONTRIBUTE =
      Arrays.asList("/", "/ksql", "/query", "/status");
  private static final String SERVER_INFO_ENDPOINT = "/info";
  private static final String TERMINATE_ENDPOINT = "/ksql/terminate";

  /**
   * Type, name and ids must equal what KsqlResourceActionsMapping builds, because stubs match the
   * action list with eq(). On a mismatch the authorizer returns an empty list, and the check fails
   * with IllegalStateException instead of the expected result.
   */
  private static final ResourceType KSQL_RESOURCE_TYPE = new ResourceType("KsqlCluster");
  private static final String KSQL_RESOURCE_NAME = "ksql-cluster";
  private static final String KAFKA_ID = "kafka-id";
  private static final String KSQL_ID = "ksql-id";

  /**
   * The scope pairs the Kafka cluster id with the KSQL cluster; it takes part in Action equality,
   * so it must match the mapping's scope exactly.
   */
  private static final Scope CLUSTER_SCOPE = new Scope.Builder()
      .withKafkaCluster(KAFKA_ID)
      .withCluster(KSQL_RESOURCE_NAME, KSQL_ID)
      .build();

  private static final Operation CONTRIBUTE = new Operation("Contribute");
  private static final Operation TERMINATE = new Operation("Terminate");

  @Mock private RestAuthorizer restAuthorizer;
  @Mock private JwtPrincipal principalUser1;
  @Mock private KsqlAccessValidator kafkaPermissionsValidator;
  @Mock private KsqlSchemaRegistryPermissionsValidator srPermissionsValidator;
  @Mock private KsqlSecurityContext securityContext;

  private KsqlAuthorizerProviderImpl ksqlAuthorizer;

  /**
   * Must be armed before the throwing call; nothing after that call in the same test runs.
   */
  @Rule
  public final ExpectedException expectedException = ExpectedException.none();

  @Before
  public void setUp() {
    // The Schema Registry validator is present by default; the test that needs it absent builds
    // its own instance.
    this.ksqlAuthorizer = new KsqlAuthorizerProviderImpl(
        restAuthorizer,
        new KsqlResourceActionsMapping(KSQL_ID, KAFKA_ID),
        kafkaPermissionsValidator,
        Optional.of(srPermissionsValidator)
    );

    when(principalUser1.getName()).thenReturn("user_1");
    // The token is what BearerCredentialsMatcher compares, so stubs only answer credentials built
    // from this JWT.
    when(principalUser1.getJwt()).thenReturn("user_1_token");
  }

  @Test
  public void shouldAllowAccessToKsqlEndpointsIfUserHasContribute() {
    givenPermissionOnCluster(ALLOWED, principalUser1, CONTRIBUTE);

    // No assertion is made: the test passes if no endpoint check throws.
    ENDPOINTS_WITH_CONTRIBUTE.forEach(ep ->
        ksqlAuthorizer.checkEndpointAccess(principalUser1, POST, ep)
    );
  }

  @Test
  public void shouldAllowAccessToTerminateEndpointIfUserHasTerminate() {
    // Only Terminate is stubbed, so this also expects the terminate endpoint not to ask for
    // Contribute, which would get an empty answer.
    givenPermissionOnCluster(ALLOWED, principalUser1, TERMINATE);

    ksqlAuthorizer.checkEndpointAccess(principalUser1, POST, TERMINATE_ENDPOINT);
  }

  /**
   * Nothing is stubbed here, and an empty answer raises IllegalStateException (see the
   * empty-results test), so passing means no authorizer check is made for this endpoint.
   */
  @Test
  public void shouldAllowAccessOnServerInfoResource() {
    // Server Info is permission-less
    ksqlAuthorizer.checkEndpointAccess(principalUser1, POST, SERVER_INFO_ENDPOINT);
  }

  @Test
  public void shouldDenyAccessToKsqlEndpointsIfUserDoesNotHaveContribute() {
    givenPermissionOnCluster(DENIED, principalUser1, CONTRIBUTE);

    // A try/catch per endpoint is used instead of ExpectedException, which would stop the test at
    // the first throw. The failure from assertThat is an AssertionError, not an Exception, so the
    // catch does not swallow it.
    ENDPOINTS_WITH_CONTRIBUTE.forEach(ep -> {
      try {
        ksqlAuthorizer.checkEndpointAccess(principalUser1, POST, ep);
        assertThat(String.format("\"%s %s\" should be denied", POST, ep), false);
      } catch (Exception e) {
        assertThat(e, instanceOf(AuthorizationException.class));
        assertThat(e.getMessage(), is("You are forbidden from using this cluster."));
      }
    });
  }

  @Test
  public void shouldDenyAccessToTerminateEndpointIfUserDoesNotHaveTerminate() {
    givenPermissionOnCluster(DENIED, principalUser1, TERMINATE);

    expectedException.expect(AuthorizationException.class);
    expectedException.expectMessage("You are forbidden from using this cluster.");

    ksqlAuthorizer.checkEndpointAccess(principalUser1, POST, TERMINATE_ENDPOINT);
  }

  @Test
  public void shouldThrowIllegalStateExceptionIfAuthorizerReturnsEmptyResults() {
    // any() matches every call, so the authorizer answers any single action with zero results.
    when(restAuthorizer.authorize(any(HttpCredentialProvider.class), any(), any(), any()))
        .thenReturn(Collections.emptyList());

    expectedException.expect(IllegalStateException.class);
    expectedException.expectMessage("Authorizer returned unexpected results. Expected 1, got 0");

    ksqlAuthorizer.checkEndpointAccess(principalUser1, POST, TERMINATE_ENDPOINT);
  }

  @Test
  public void shouldThrowIllegalStateExceptionIfAuthorizerReturnsMultipleResults() {
    // Two results for one requested action give the count 2 in the message.
    when(restAuthorizer.authorize(any(HttpCredentialProvider.class), any(), any(), any()))
        .thenReturn(Arrays.asList(ALLOWED, DENIED));

    expectedException.expect(IllegalStateException.class);
    expectedException.expectMessage("Authorizer returned unexpected results. Expected 1, got 2");

    ksqlAuthorizer.checkEndpointAccess(principalUser1, POST, TERMINATE_ENDPOINT);
  }

  @Test
  public void shouldCallKafkaPermissionsValidatorWhenCheckingTopicPrivileges() {
    // A TOPIC check with two operations is expected to make one topic-access call per operation.
    // verify() does not check their order.
    ksqlAuthorizer
        .checkPrivileges(
            securityContext,
            AuthObjectType.TOPIC,
            "topic1",
            ImmutableList.of(AclOperation.WRITE, AclOperation.READ));

    verify(kafkaPermissionsValidator)
        .checkTopicAccess(securityContext, "topic1", AclOperation.WRITE);

    verify(kafkaPermissionsValidator)
        .checkTopicAccess(securityContext, "topic1", AclOperation.READ);

    // Neither validator may see extra calls; the Schema Registry one must stay untouched for
    // topics.
    verifyNoMoreInteractions(kafkaPermissionsValidator);
    verifyZeroInteractions(srPermissionsValidator);
  }

  @Test
  public void shouldCallSchemaRegistryPermissionsValidatorWhenCheckingSubjectPrivileges() {
    // SUBJECT routes to the Schema Registry validator instead, once per operation.
    ksqlAuthorizer
        .checkPrivileges(
            securityContext,
            AuthObjectType.SUBJECT,
            "subject1",
            ImmutableList.of(AclOperation.WRITE, AclOperation.READ));

    verify(srPermissionsValidator)
        .checkSubjectAccess(securityContext, "subject1", AclOperation.WRITE);

    verify(srPermissionsValidator)
        .checkSubjectAccess(securityContext, "subject1", AclOperation.READ);

    verifyNoMoreInteractions(srPermissionsValidator);
    verifyZeroInteractions(kafkaPermissionsValidator);
  }

  @Test
  public void shouldNotCallSchemaRegistryPermissionsValidatorIfNotPresent() {
    // With no Schema Registry validator, a SUBJECT check must return quietly and touch neither
    // validator.
    ksqlAuthorizer = new KsqlAuthorizerProviderImpl(
        restAuthorizer,
        new KsqlResourceActionsMapping(KSQL_ID, KAFKA_ID),
        kafkaPermissionsValidator,
        Optional.empty()
    );

    ksqlAuthorizer
        .checkPrivileges(
            securityContext,
            AuthObjectType.SUBJECT,
            "subject1",
            ImmutableList.of(AclOperation.WRITE, AclOperation.READ));

    verifyZeroInteractions(kafkaPermissionsValidator);
    verifyZeroInteractions(srPermissionsValidator);
  }

  @Test
  public void shouldAskAuthorizerForEndpointMadeFromResourcePaths() {
    givenPermissionOnCluster(ALLOWED, principalUser1, TERMINATE);
    givenPermissionOnCluster(DENIED, principalUser1, CONTRIBUTE);

    // hasAccess turns a resource class and method name into an endpoint check and returns a
    // boolean instead of throwing. terminateCluster needs Terminate (allowed), and
    // handleKsqlStatements needs Contribute (denied).
    assertThat(ksqlAuthorizer.hasAccess(principalUser1, KsqlResource.class, "terminateCluster"),
        is(true));
    assertThat(ksqlAuthorizer.hasAccess(principalUser1, KsqlResource.class, "handleKsqlStatements"),
        is(false));
  }

  @Test
  public void shouldCheckSubjectAccessWithSchemaRegistryScope() {
    // This scope must equal the one the validator builds from KAFKA_ID and "sr-id", or the stub
    // will not match.
    final Scope srScope = new Scope.Builder()
        .withKafkaCluster(KAFKA_ID)
        .withCluster("schema-registry-cluster", "sr-id")
        .build();
    final Action readSubject =
        new Action(srScope, new ResourceType("Subject"), "subject1", new Operation("Read"));
    givenPermission(ALLOWED, principalUser1, readSubject);
    // The validator is expected to take the principal, and so the JWT, from the security context.
    when(securityContext.getUserPrincipal()).thenReturn(principalUser1);
    final KsqlSchemaRegistryPermissionsValidator validator =
        new KsqlSchemaRegistryPermissionsValidator(restAuthorizer, KAFKA_ID, "sr-id");

    // Read is stubbed as ALLOWED, so this call must not throw.
    validator.checkSubjectAccess(securityContext, "subject1", AclOperation.READ);

    // Write is not granted: the authorizer's empty answer refuses it.
    expectedException.expect(AuthorizationException.class);
    // expectMessage checks that the message contains this text, not that it is equal to it.
    expectedException.expectMessage("Write the subject 'subject1'");
    validator.checkSubjectAccess(securityContext, "subject1", AclOperation.WRITE);
  }

  /**
   * Stubs one operation on the KSQL cluster resource for the given principal.
   */
  private void givenPermissionOnCluster(
      final AuthorizeResult permission,
      final JwtPrincipal principal,
      final Operation operation
  ) {
    final Action action = new Action(CLUSTER_SCOPE, KSQL_RESOURCE_TYPE, KSQL_RESOURCE_NAME, operation);
    givenPermission(permission, principal, action);
  }

  private void givenPermission(
      final AuthorizeResult permission,
      final JwtPrincipal principal,
      final Action action
  ) {
    // Both the credential and the single-action list must match. The two middle arguments are
    // unconstrained, and the answer is a one-element result list.
    when(
        restAuthorizer.authorize(
            argThat(new BearerCredentialsMatcher(toBearerCredentials(principal))),
            any(),
            any(),
            eq(Collections.singletonList(action)))
    ).thenReturn(Collections.singletonList(permission));
  }

  /**
   * Rebuilds the same kind of credential the code under test is expected to send, from the
   * principal's JWT.
   */
  private static HttpBearerCredentialProvider toBearerCredentials(final JwtPrincipal principal) {
    return new HttpBearerCredentialProvider(principal.getJwt());
  }

  /**
   * Matches credential providers by their getCredentials() value, not by object identity, so a
   * provider built elsewhere from the same token still matches.
   */
  class BearerCredentialsMatcher extends ArgumentMatcher<HttpBearerCredentialProvider> {
    private final HttpBearerCredentialProvider credentialProvider;

    public BearerCredentialsMatcher(HttpBearerCredentialProvider credentialProvider) {
      this.credentialProvider = credentialProvider;
    }

    @Override
    public boolean matches(Object o) {
      // A null or non-bearer credential does not match, so the stub does not fire and the default
      // empty list is returned.
      if (!(o instanceof HttpBearerCredentialProvider)) {
        return false;
      }

      HttpBearerCredentialProvider that = (HttpBearerCredentialProvider) o;
      return this.credentialProvider.getCredentials().equals(that.getCredentials());
    }
  }
}
