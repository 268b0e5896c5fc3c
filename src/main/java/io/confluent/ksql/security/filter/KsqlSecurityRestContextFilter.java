/*
 * Attaches per-request credentials for downstream clients at USER priority, which JAX-RS runs
 * after AUTHENTICATION and AUTHORIZATION filters. It converts the request's principal to a
 * JwtPrincipal and builds a KsqlRestContext from it. That context holds OAuth client properties
 * tied to the metadata server URL and HTTP headers for the schema registry client. A failed
 * conversion aborts the request with 401.
 */
package io.confluent.ksql.security.filter;

import io.confluent.common.security.auth.JwtPrincipal;
import io.confluent.ksql.rest.entity.KsqlErrorMessage;
import io.confluent.ksql.rest.server.context.KsqlRestContext;
import io.confluent.ksql.rest.server.resources.Errors;
import io.confluent.ksql.security.utils.KsqlSecurityUtils;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Priority(Priorities.USER)
public class KsqlSecurityRestContextFilter implements ContainerRequestFilter {

  private String metadataServerUrl;

  public KsqlSecurityRestContextFilter(String metadataServerUrl) {
    this.metadataServerUrl = metadataServerUrl;
  }

  @Override
  public void filter(ContainerRequestContext requestContext) {
    SecurityContext securityContext = requestContext.getSecurityContext();
    JwtPrincipal jwtPrincipal;
    try {
      // Any exception from the conversion becomes a 401 whose message is the exception's message.
      jwtPrincipal = KsqlSecurityUtils.toJwtPrincipal(securityContext.getUserPrincipal());
    } catch (Exception e) {
      requestContext.abortWith(
          Response.status(Response.Status.UNAUTHORIZED)
              .entity(new KsqlErrorMessage(Errors.ERROR_CODE_UNAUTHORIZED, e.getMessage()))
              .build()
      );
      // Returning keeps an aborted request from getting a KsqlRestContext with no principal.
      return;
    }

    KsqlRestContext.set(
        requestContext,
        new KsqlRestContext(
            KsqlSecurityUtils.getKafkaClientSupplierOAuthProperties(
                metadataServerUrl,
                jwtPrincipal
            ),
            KsqlSecurityUtils.getSchemaRegistryClientHttpHeaders(jwtPrincipal)
        )
    );
  }
}
