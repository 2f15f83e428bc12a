/*
 * Pairs the cluster connection settings with the name of the consumer group to describe.
 */
package com.kafka.console.model;

public record GroupDescribeRequest(ClusterConfig cluster, String group) {
}
