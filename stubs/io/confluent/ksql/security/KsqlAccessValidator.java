// Stand-in for the KSQL server's check of a user's access to a Kafka topic.
package io.confluent.ksql.security;

import org.apache.kafka.common.acl.AclOperation;

public interface KsqlAccessValidator {

  void checkTopicAccess(KsqlSecurityContext securityContext, String topicName, AclOperation operation);
}
