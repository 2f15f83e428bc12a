/*
 * Holds the message query parameters; the boxed partition, timestamp and limit may each be null.
 */
package com.kafka.console.model;

public record QueryMessagesRequest(
        ClusterConfig cluster,
        String topic,
        Integer partition,
        String position,
        Long timestamp,
        Integer limit
) {
}
