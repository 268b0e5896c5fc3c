/*
 * Builds two actions, Contribute and Terminate, on the "ksql-cluster" resource in a scope made
 * from the Kafka cluster ID and the KSQL service ID, and picks one per endpoint path. The path
 * must already be normalized, as hasAccess does, because the switch compares whole strings.
 */
package io.confluent.ksql.security.authorizer;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.Collections;
import java.util.List;

/**
 * Maps a KSQL endpoint to the actions on the KSQL cluster that a user needs to call it.
 */
public class KsqlResourceActionsMapping {

  private static final ResourceType KSQL_RESOURCE_TYPE = new ResourceType("KsqlCluster");
  private static final String KSQL_RESOURCE_NAME = "ksql-cluster";

  private final Action contribute;
  private final Action terminate;

  public KsqlResourceActionsMapping(String ksqlId, String kafkaId) {
    Scope clusterScope = new Scope.Builder()
        .withKafkaCluster(kafkaId)
        .withCluster(KSQL_RESOURCE_NAME, ksqlId)
        .build();
    this.contribute = new Action(
        clusterScope, KSQL_RESOURCE_TYPE, KSQL_RESOURCE_NAME, new Operation("Contribute"));
    this.terminate = new Action(
        clusterScope, KSQL_RESOURCE_TYPE, KSQL_RESOURCE_NAME, new Operation("Terminate"));
  }

  public List<Action> getActions(String endpoint) {
    // The match is exact: "/info" needs nothing, "/ksql/terminate" needs Terminate, and every
    // other path, including "/" and unknown ones, needs Contribute. A null endpoint throws
    // NullPointerException in the String switch.
    switch (endpoint) {
      case "/info":
        return Collections.emptyList();
      case "/ksql/terminate":
        return Collections.singletonList(terminate);
      default:
        return Collections.singletonList(contribute);
    }
  }
}
