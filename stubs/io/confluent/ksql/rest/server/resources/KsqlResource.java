// Stand-in for the KSQL server's statement resource, with no engine: the body lists the objects
// that a statement would touch, one a line ("TOPIC orders READ", "SUBJECT orders-value WRITE").
// It checks the user's privileges on each, then answers with what the user's own Kafka and Schema
// Registry clients would carry.
package io.confluent.ksql.rest.server.resources;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.confluent.ksql.rest.entity.KsqlErrorMessage;
import io.confluent.ksql.rest.server.context.KsqlRestContext;
import io.confluent.ksql.security.AuthObjectType;
import io.confluent.ksql.security.KsqlSecurityContext;
import io.confluent.ksql.security.authorizer.KsqlAuthorizerProviderImpl;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.errors.AuthorizationException;

@Path("/ksql")
@Produces(MediaType.APPLICATION_JSON)
public class KsqlResource {

  private final KsqlAuthorizerProviderImpl authorizationProvider;

  public KsqlResource(KsqlAuthorizerProviderImpl authorizationProvider) {
    this.authorizationProvider = authorizationProvider;
  }

  @POST
  public Response handleKsqlStatements(@Context ContainerRequestContext request, String objects) {
    KsqlSecurityContext securityContext =
        new KsqlSecurityContext(request.getSecurityContext().getUserPrincipal());
    for (String line : objects.strip().split("\\s*\n\\s*")) {
      String[] object = line.split("\\s+");
      try {
        authorizationProvider.checkPrivileges(securityContext, AuthObjectType.valueOf(object[0]),
            object[1], ImmutableList.of(AclOperation.valueOf(object[2])));
      } catch (AuthorizationException e) {
        return Response.status(Response.Status.FORBIDDEN)
            .entity(new KsqlErrorMessage(Errors.ERROR_CODE_FORBIDDEN, e)).build();
      } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
        return Response.status(Response.Status.BAD_REQUEST).entity(new KsqlErrorMessage(
            Errors.ERROR_CODE_BAD_REQUEST, "Expected a line such as 'TOPIC orders READ': " + line))
            .build();
      }
    }
    KsqlRestContext restContext = KsqlRestContext.get(request).get();
    return Response.ok(ImmutableMap.of(
        "kafkaClientProperties", restContext.getKafkaClientSupplierProperties(),
        "schemaRegistryHeaders", restContext.getSchemaRegistryClientHttpHeaders())).build();
  }

  /**
   * Answers with a status of terminated and stops nothing, unlike the KSQL server, whose terminate
   * endpoint begins shutting down the cluster.
   */
  @POST
  @Path("/terminate")
  public Response terminateCluster() {
    return Response.ok(ImmutableMap.of("status", "terminated")).build();
  }
}
