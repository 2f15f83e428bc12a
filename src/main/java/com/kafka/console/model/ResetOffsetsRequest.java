/*
 * Holds the parameters for a group offset reset, including an optional timestamp and a
 * per-partition offset map.
 */
package com.kafka.console.model;

import java.util.Map;

public record ResetOffsetsRequest(
        ClusterConfig cluster,
        String group,
        String strategy,
        Long timestamp,
        Map<String, Long> partitions
) {
}
