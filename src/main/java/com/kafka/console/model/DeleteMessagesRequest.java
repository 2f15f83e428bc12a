/*
 * Holds the cluster, topic, and boxed partition and offset for a message deletion.
 */
package com.kafka.console.model;

public record DeleteMessagesRequest(ClusterConfig cluster, String topic, Integer partition, Long offset) {
}
