/*
 * Unit tests for KsqlAuthorizationFilter, driven entirely by Mockito mocks of the authorizer, the
 * resource info and the security context. Each test builds a Jersey ContainerRequest whose
 * security context returns a chosen principal, stubs the authorizer, runs filter, and then
 * inspects the request's abort response. The tests expect 401 when there is no principal, 403 when
 * access is denied, 500 when the authorizer throws, and no abort at all when access is granted.
 * setUp builds a fresh filter around the mocked authorizer and resource info before each test.
 */
package io.confluent.ksql.security.filter;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.when;

import io.confluent.common.security.auth.JwtPrincipal;
import io.confluent.ksql.rest.server.resources.KsqlResource;
import io.confluent.ksql.rest.server.security.KsqlAuthorizer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;

import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.internal.PropertiesDelegate;
import org.glassfish.jersey.server.ContainerRequest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class KsqlAuthorizationFilterTest {
  private static final boolean ALLOWED = true;
  private static final boolean DENIED = false;

  private static final int FORBIDDEN = Response.Status.FORBIDDEN.getStatusCode();
  private static final int UNAUTHORIZED = Response.Status.UNAUTHORIZED.getStatusCode();
  private static final int SERVER_ERROR = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();

  private static final Class KSQL_RESOURCE = KsqlResource.class;
  private static final String DUMMY_METHOD_NAME = "dummyMethod";
  /**
   * Reflective handle to dummyMethod below. givenRequestContext returns it as the resource method,
   * so the filter sees a real Method whose name equals DUMMY_METHOD_NAME.
   */
  protected static final Method DUMMY_METHOD;


  @Mock
  private ResourceInfo resourceInfo;
  @Mock
  private KsqlAuthorizer authorizer;
  @Mock
  private SecurityContext securityContext;
  @Mock
  private JwtPrincipal principalUser1;

  private KsqlAuthorizationFilter authorizationFilter;

  static {
    try {
      // getMethod finds only public methods, so dummyMethod must stay public and take no
      // arguments, or the class fails to load with the exception below.
      DUMMY_METHOD = KsqlAuthorizationFilterTest.class.getMethod(DUMMY_METHOD_NAME);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException("Failed to locate method used during testing");
    }
  }

  @Before
  public void setUp() {
    authorizationFilter = new KsqlAuthorizationFilter(authorizer);
    authorizationFilter.setResourceInfo(resourceInfo);
    when(principalUser1.getName()).thenReturn("user_1");
    when(principalUser1.getJwt()).thenReturn("user_1_token");
    // Clears earlier stubbing of the security context, so each test's own givenRequestContext call
    // alone decides which principal it returns.
    reset(securityContext);
  }

  @Test
  public void filterShouldAbortOperationIfUserPrincipalIsNotFound() throws IOException {
    // Given:
    final ContainerRequest request = givenRequestContext(null);

    // When:
    authorizationFilter.filter(request);

    // Then:
    assertThat(request.getAbortResponse().getStatus(), is(UNAUTHORIZED));
  }

  @Test
  public void filterShouldAbortOperationIfUserIsNotAllowed() throws IOException {
    // Given:
    final ContainerRequest request = givenRequestContext(principalUser1);
    // An unstubbed mock boolean already returns false, so this denial holds even if the filter
    // passes other arguments. The allowed test below is the one that pins the exact arguments.
    givenUserPermission(DENIED, principalUser1, KSQL_RESOURCE, DUMMY_METHOD_NAME);

    // When:
    authorizationFilter.filter(request);

    // Then:
    assertThat(request.getAbortResponse().getStatus(), is(FORBIDDEN));
  }


  @Test
  public void filterShouldContinueOperationIfUserIsAllowed() throws IOException {
    // Given:
    final ContainerRequest request = givenRequestContext(principalUser1);
    // The stub matches only this principal, KsqlResource.class and "dummyMethod". If the filter
    // passed any other class or name, hasAccess would return false and the request would be
    // aborted.
    givenUserPermission(ALLOWED, principalUser1, KSQL_RESOURCE, DUMMY_METHOD_NAME);

    // When:
    authorizationFilter.filter(request);

    // Then:
    assertThat(request.getAbortResponse(), is(nullValue()));
  }

  @Test
  public void filterShouldAbortOperationIfExceptionOccurs() throws IOException {
    // Given:
    final ContainerRequest request = givenRequestContext(principalUser1);
    givenAuthorizerExceptionOccurs();

    // When:
    authorizationFilter.filter(request);

    // Then:
    assertThat(request.getAbortResponse().getStatus(), is(SERVER_ERROR));
  }

  private void givenAuthorizerExceptionOccurs() {
    // The any() matchers make every hasAccess call throw, whatever principal, class or name the
    // filter passes.
    when(authorizer.hasAccess(any(), any(), any()))
        .thenThrow(Exception.class);
  }

  private void givenUserPermission(
      boolean permission,
      JwtPrincipal principal,
      Class clazz,
      String method) {
    when(authorizer.hasAccess(principal, clazz, method)).thenReturn(permission);
  }

  private ContainerRequest givenRequestContext(JwtPrincipal principal) {
    when(securityContext.getUserPrincipal()).thenReturn(principal);

    // Arguments are base URI "/", no request URI, DUMMY_METHOD_NAME in the HTTP-method position,
    // the mocked security context, and a mocked properties delegate.
    ContainerRequest requestContext = new ContainerRequest(
        URI.create("/"),
        null,
        DUMMY_METHOD_NAME,
        securityContext,
        mock(PropertiesDelegate.class));
    // The filter reads the class and method from the injected ResourceInfo, not from the request,
    // so they are stubbed here for every test.
    when(resourceInfo.getResourceClass()).thenReturn(KSQL_RESOURCE);
    when(resourceInfo.getResourceMethod()).thenReturn(DUMMY_METHOD);
    return requestContext;
  }

  /**
   * Exists only so reflection can supply a Method object and its name; the body is empty.
   */
  public void dummyMethod() { }
}
