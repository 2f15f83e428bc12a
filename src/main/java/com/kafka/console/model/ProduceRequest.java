/*
 * Carries the target cluster, topic, nullable partition, key, value and string headers for a
 * record to produce.
 */
package com.kafka.console.model;

import java.util.Map;

public record ProduceRequest(
        ClusterConfig cluster,
        String topic,
        Integer partition,
        String key,
        String value,
        Map<String, String> headers
) {
}
