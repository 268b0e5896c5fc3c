// Stand-in for the security client library's scope: a Kafka cluster and the clusters within it.
package io.confluent.security.authorizer;

import java.util.Map;
import java.util.TreeMap;

public record Scope(String kafkaClusterId, Map<String, String> clusters) {

  public static class Builder {
    private String kafkaClusterId;
    private final Map<String, String> clusters = new TreeMap<>();

    public Builder withKafkaCluster(String kafkaClusterId) {
      this.kafkaClusterId = kafkaClusterId;
      return this;
    }

    public Builder withCluster(String clusterType, String clusterId) {
      clusters.put(clusterType, clusterId);
      return this;
    }

    public Scope build() {
      return new Scope(kafkaClusterId, clusters);
    }
  }
}
