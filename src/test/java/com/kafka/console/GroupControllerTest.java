/*
 * Exercises the group endpoints against the embedded broker. A helper produces known records and
 * commits chosen offsets through a real consumer, and describe and reset-offsets are then checked
 * against those numbers. The reset test reads the committed offsets back through describe after
 * each step, so each step starts from the state the previous one left.
 */
package com.kafka.console;

import static org.assertj.core.api.Assertions.assertThat;

import com.kafka.console.kafka.KafkaClientFactory;
import com.kafka.console.model.ClusterConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;

class GroupControllerTest extends ApiTestSupport {

    /** Produces to both partitions of the topic, then commits the given offsets as the group's consumer would. */
    private void commit(String group, String topic, long offset0, long offset1) {
        // Three records on partition 0 and one on partition 1 make the latest offsets 3 and 1,
        // which the expected lags and resets rely on.
        for (String v : List.of("a", "b", "c")) produce(topic, 0, v);
        produce(topic, 1, "d");
        // Only the bootstrap servers are set; a null protocol defaults to plaintext.
        ClusterConfig cfg = new ClusterConfig((String) cluster().get("bootstrapServers"),
                null, null, null, null, null, null, null, null);
        try (KafkaConsumer<byte[], byte[]> consumer = KafkaClientFactory.createConsumer(cfg, group)) {
            // Committing directly, without subscribing, leaves the group with committed offsets
            // but no members.
            consumer.commitSync(Map.of(new TopicPartition(topic, 0), new OffsetAndMetadata(offset0),
                    new TopicPartition(topic, 1), new OffsetAndMetadata(offset1)));
        }
    }

    /**
     * Returns committed offsets in describe's sorted order, partition 0 first.
     */
    private List<Object> committed(String group) {
        return rows(post("/api/groups/describe", "group", group), "offsets").stream()
                .map(r -> r.get("committed")).toList();
    }

    @Test
    void describesCommittedLatestAndLag() {
        commit("grp-describe", "grp-describe-topic", 1, 0);
        Map<String, Object> result = post("/api/groups/describe", "group", "grp-describe");
        assertThat(result).containsEntry("ok", true).containsEntry("state", "Empty")
                .containsEntry("members", List.of());
        // Lag is latest minus committed: 3 - 1 = 2 on partition 0 and 1 - 0 = 1 on partition 1.
        assertThat(rows(result, "offsets")).containsExactly(
                Map.of("topic", "grp-describe-topic", "partition", 0, "committed", 1, "latest", 3, "lag", 2),
                Map.of("topic", "grp-describe-topic", "partition", 1, "committed", 0, "latest", 1, "lag", 1));

        // A group id that was never used yields the not-found error, not an exception.
        assertThat(post("/api/groups/describe", "group", "grp-unknown"))
                .containsEntry("ok", false).containsEntry("error", "group not found: grp-unknown");
    }

    @Test
    void resetsOffsetsByEachStrategy() {
        // Topic and group share the name grp-reset, so the key grp-reset-0 also checks the split
        // at the last dash.
        commit("grp-reset", "grp-reset", 1, 1);
        // Only partition 0 is named, so partition 1 keeps its committed 1.
        assertThat(rows(post("/api/groups/reset-offsets", "group", "grp-reset", "strategy", "offset",
                "partitions", Map.of("grp-reset-0", 2)), "offsets"))
                .containsExactly(Map.of("topic", "grp-reset", "partition", 0, "offset", 2));
        assertThat(committed("grp-reset")).containsExactly(2, 1);

        // The upper-case strategy is accepted, and with no partitions named both committed
        // partitions go back to 0.
        post("/api/groups/reset-offsets", "group", "grp-reset", "strategy", "EARLIEST");
        assertThat(committed("grp-reset")).containsExactly(0, 0);

        // A HashMap is needed because Map.of rejects null values; a null offset names the
        // partition without giving an offset.
        Map<String, Object> onlyFirst = new HashMap<>();
        onlyFirst.put("grp-reset-0", null);
        // latest moves only partition 0, to 3, and partition 1 stays at 0.
        post("/api/groups/reset-offsets", "group", "grp-reset", "strategy", "latest", "partitions", onlyFirst);
        assertThat(committed("grp-reset")).containsExactly(3, 0);

        // An hour ahead matches no record, so each partition answers -1 and falls back to its
        // latest: 3 and 1.
        post("/api/groups/reset-offsets", "group", "grp-reset", "strategy", "timestamp",
                "timestamp", System.currentTimeMillis() + 3_600_000);
        assertThat(committed("grp-reset")).containsExactly(3, 1);

        assertThat(post("/api/groups/reset-offsets", "group", "grp-reset", "strategy", "newest"))
                .containsEntry("ok", false).containsEntry("error", "strategy must be one of earliest, latest, timestamp, offset");
        assertThat(post("/api/groups/reset-offsets", "group", "grp-reset", "strategy", "timestamp"))
                .containsEntry("error", "timestamp is required when strategy=timestamp");
        // The same null-offset map that latest accepted is refused by the offset strategy.
        assertThat(post("/api/groups/reset-offsets", "group", "grp-reset", "strategy", "offset", "partitions", onlyFirst))
                .containsEntry("error", "offset is required for partition grp-reset-0");
    }
}
