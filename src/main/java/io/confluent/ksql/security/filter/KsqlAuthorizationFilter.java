/*
 * Authorizes each JAX-RS request against the resource class and method it was matched to. It runs
 * at the container's AUTHORIZATION priority. Requests whose principal is not a JwtPrincipal are
 * aborted with 401. Otherwise the KsqlAuthorizer decides: a denial aborts with 403, and any
 * throwable from the check aborts with 500. A request that passes is left untouched and continues.
 * The container injects resourceInfo through @Context, and tests set it through the setter.
 */
package io.confluent.ksql.security.filter;

import com.google.common.annotations.VisibleForTesting;

import io.confluent.common.security.auth.JwtPrincipal;
import io.confluent.ksql.rest.entity.KsqlErrorMessage;
import io.confluent.ksql.rest.server.resources.Errors;
import io.confluent.ksql.rest.server.security.KsqlAuthorizer;

import java.io.IOException;
import java.security.Principal;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.kafka.common.errors.AuthorizationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Priority(Priorities.AUTHORIZATION)
public class KsqlAuthorizationFilter implements ContainerRequestFilter {

  private static final Logger log = LoggerFactory.getLogger(KsqlAuthorizationFilter.class);

  @Context
  private ResourceInfo resourceInfo;

  private final KsqlAuthorizer ksqlAuthorizer;

  public KsqlAuthorizationFilter(final KsqlAuthorizer ksqlAuthorizer) {
    this.ksqlAuthorizer = ksqlAuthorizer;
  }

  @VisibleForTesting
  void setResourceInfo(final ResourceInfo resourceInfo) {
    this.resourceInfo = resourceInfo;
  }

  /**
   * Formats the matched endpoint for logging as class name, '#', method name; a class io.x.Foo and
   * method bar give "io.x.Foo#bar".
   */
  private String toString(ResourceInfo resourceInfo) {
    return resourceInfo.getResourceClass()
      .getName() + "#" + resourceInfo.getResourceMethod()
                                     .getName();
  }

  /**
   * Both error bodies are built once and shared across requests because their contents never vary.
   */
  private static final KsqlErrorMessage UNAUTHORIZED_ERROR_MESSAGE = new KsqlErrorMessage(
      Errors.ERROR_CODE_UNAUTHORIZED,
      new AuthorizationException("Cannot authorize without supplying OAuth security credentials.")
  );

  private static final KsqlErrorMessage FORBIDDEN_ERROR_MESSAGE = new KsqlErrorMessage(
      Errors.ERROR_CODE_FORBIDDEN,
      new AuthorizationException("You are forbidden from using this cluster.")
  );

  @Override
  public void filter(ContainerRequestContext requestContext) throws IOException {
    Principal userPrincipal = requestContext.getSecurityContext().getUserPrincipal();
    // Any principal that is not a JwtPrincipal, including an absent one, gets the same 401 body.
    if (userPrincipal == null || !(userPrincipal instanceof JwtPrincipal)) {
      // Without a JWT user principal, the authentication failed
      requestContext.abortWith(
          Response
              .status(Response.Status.UNAUTHORIZED)
              .entity(UNAUTHORIZED_ERROR_MESSAGE)
              .build()
      );
      // Returning here keeps the authorizer from being called with a principal it cannot handle.
      return;
    }
    // Relies on resourceInfo having been injected or set; the class and method identify the
    // endpoint the authorizer checks.
    Class resourceClass = resourceInfo.getResourceClass();
    String resourceMethod = resourceInfo.getResourceMethod().getName();

    try {
      // Only a denial aborts; when access is granted the method returns without touching the
      // request, so it proceeds to the resource.
      if (!ksqlAuthorizer.hasAccess(userPrincipal, resourceClass, resourceMethod)) {
        requestContext.abortWith(
            Response
                .status(Response.Status.FORBIDDEN)
                .entity(FORBIDDEN_ERROR_MESSAGE)
                .build()
        );
      }
    } catch (Throwable e) {
      // Any failure of the check, including Errors, is logged with the endpoint name and the
      // throwable, so the request fails closed.
      log.error(
          "Could not authorize access to method: {}",
          toString(resourceInfo),
          e
      );
      requestContext.abortWith(
          Response
              .status(Response.Status.INTERNAL_SERVER_ERROR)
              .entity(new KsqlErrorMessage(Errors.ERROR_CODE_SERVER_ERROR, e))
              .build()
      );
    }
  }
}
