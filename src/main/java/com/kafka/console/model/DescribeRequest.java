/*
 * Pairs the cluster connection settings with the name of the topic to describe.
 */
package com.kafka.console.model;

public record DescribeRequest(ClusterConfig cluster, String topic) {
}
