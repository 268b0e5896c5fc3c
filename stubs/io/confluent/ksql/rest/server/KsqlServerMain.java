// Stand-in for the KSQL server that hosts the plug-in, with no engine: it loads its properties,
// creates the plug-in's KsqlSecurityExtension and serves its REST endpoints on the listeners
// address. The bearer token's subject names the user; its signature is not checked.
package io.confluent.ksql.rest.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import io.confluent.common.security.auth.JwtPrincipal;
import io.confluent.ksql.rest.server.resources.KsqlResource;
import io.confluent.ksql.security.KsqlAccessValidator;
import io.confluent.ksql.security.KsqlSecurityExtension;
import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.provider.HttpBearerCredentialProvider;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Principal;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Priority;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Priorities;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.errors.TopicAuthorizationException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

public final class KsqlServerMain {

  private KsqlServerMain() {
  }

  public static void main(String[] args) throws IOException {
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(
        Paths.get(args.length > 0 ? args[0] : "stubs/ksql-server.properties"))) {
      properties.load(reader);
    }
    @SuppressWarnings("unchecked")
    Map<String, ?> config = (Map) properties;

    RestAuthorizer restAuthorizer = new RestAuthorizer(config);
    Scope kafkaScope = new Scope.Builder()
        .withKafkaCluster(properties.getProperty(KsqlSecurityExtension.KAFKA_CLUSTER_ID_CONFIG))
        .build();
    KsqlAccessValidator topicAccessValidator = (securityContext, topicName, operation) -> {
      JwtPrincipal user = (JwtPrincipal) securityContext.getUserPrincipal();
      String operationName =
          operation.name().charAt(0) + operation.name().substring(1).toLowerCase();
      Action action = new Action(
          kafkaScope, new ResourceType("Topic"), topicName, new Operation(operationName));
      if (!restAuthorizer.authorize(new HttpBearerCredentialProvider(user.getJwt()),
              new KafkaPrincipal(KafkaPrincipal.USER_TYPE, user.getName()), kafkaScope,
              Collections.singletonList(action))
          .equals(Collections.singletonList(AuthorizeResult.ALLOWED))) {
        throw new TopicAuthorizationException(String.format(
            "User is not authorized to %s the topic '%s'.", operationName, topicName));
      }
    };

    KsqlSecurityExtension extension = new KsqlSecurityExtension(config, topicAccessValidator);
    ResourceConfig application = new ResourceConfig(
        JacksonFeature.class, BearerAuthenticationFilter.class, ServerInfoResource.class);
    application.register(new KsqlResource(extension.getAuthorizationProvider()));
    extension.register(application);
    JdkHttpServerFactory.createHttpServer(
        URI.create(properties.getProperty("listeners")), application);
  }

  @Path("/info")
  @Produces(MediaType.APPLICATION_JSON)
  public static class ServerInfoResource {
    @GET
    public Map<String, String> serverInfo() {
      // Returns a fixed map, unlike the KSQL server, whose /info reports its version and its Kafka
      // cluster and service IDs.
      return ImmutableMap.of("server", "stand-in KSQL server");
    }
  }

  /**
   * Turns "Authorization: Bearer <jwt>" into a JwtPrincipal named by the token's "sub" claim.
   */
  @Priority(Priorities.AUTHENTICATION)
  public static class BearerAuthenticationFilter implements ContainerRequestFilter {
    @Override
    public void filter(ContainerRequestContext request) {
      String header = request.getHeaderString(HttpHeaders.AUTHORIZATION);
      if (header == null || !header.startsWith("Bearer ")) {
        return;
      }
      String jwt = header.substring("Bearer ".length());
      Principal principal;
      try {
        String subject = new ObjectMapper()
            .readTree(Base64.getUrlDecoder().decode(jwt.split("\\.")[1])).get("sub").asText();
        principal = new JwtPrincipal(subject, jwt);
      } catch (Exception e) {
        return; // not a token: the request stays without a user
      }
      request.setSecurityContext(new SecurityContext() {
        @Override
        public Principal getUserPrincipal() {
          return principal;
        }

        @Override
        public boolean isUserInRole(String role) {
          return false;
        }

        @Override
        public boolean isSecure() {
          return false;
        }

        @Override
        public String getAuthenticationScheme() {
          return "Bearer";
        }
      });
    }
  }
}
