// Stand-in for the metadata server and its client. The real client sends the credentials to the
// server; this one answers from role bindings in its configuration, one line a user:
// role.binding.<user>=KsqlCluster:ksql-cluster:Contribute,Topic:orders:Read,...
package io.confluent.security.auth.client;

import io.confluent.security.auth.client.provider.HttpCredentialProvider;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Scope;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class RestAuthorizer {

  private final Map<String, ?> config;

  public RestAuthorizer(Map<String, ?> config) {
    this.config = config;
  }

  public List<AuthorizeResult> authorize(
      HttpCredentialProvider credentialProvider,
      KafkaPrincipal userPrincipal,
      Scope scope,
      List<Action> actions
  ) {
    List<String> bindings = Arrays.asList(
        String.valueOf(config.get("role.binding." + userPrincipal.getName())).split("\\s*,\\s*"));
    return actions.stream()
        .map(action -> bindings.contains(action.resourceType().name() + ":"
            + action.resourceName() + ":" + action.operation().name())
            ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED)
        .collect(Collectors.toList());
  }
}
