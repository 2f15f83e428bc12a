/*
 * Checks topic listing, topic description and input validation against the embedded broker,
 * creating each topic by producing to it.
 */
package com.kafka.console;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TopicControllerTest extends ApiTestSupport {

    @Test
    void listsTopics() {
        // Producing to the topic creates it, so it can appear in the list.
        produce("topic-list", 0, "v");
        // The list endpoint takes the cluster map itself as the request body.
        assertThat(send("/api/topics/list", cluster()))
                .containsEntry("ok", true)
                .extractingByKey("topics").asList().contains("topic-list");
    }

    @Test
    void describesPartitionsOffsetsAndConfigs() {
        // Two records on partition 1 give it earliest 0 and latest 2.
        produce("topic-describe", 1, "a");
        produce("topic-describe", 1, "b");
        Map<String, Object> result = post("/api/topics/describe", "topic", "topic-describe");
        assertThat(result).containsEntry("ok", true).containsEntry("topic", "topic-describe");
        // The topic gets the two partitions the embedded broker uses by default.
        assertThat(rows(result, "partitions")).hasSize(2);
        assertThat(rows(result, "partitions").get(1))
                .containsEntry("partition", 1).containsEntry("earliest", 0).containsEntry("latest", 2);
        assertThat((Map<String, Object>) result.get("configs"))
                .containsEntry("cleanup.policy", "delete").doesNotContainKey("flush.ms");
        // A topic that does not exist gives the not-found error.
        assertThat(post("/api/topics/describe", "topic", "no-such-topic"))
                .containsEntry("ok", false).containsEntry("error", "topic not found: no-such-topic");
    }

    @Test
    void rejectsBadRequests() {
        assertThat(send("/api/topics/list", Map.of("bootstrapServers", " ")))
                .containsEntry("ok", false).containsEntry("error", "bootstrapServers is required");
        assertThat(post("/api/topics/describe", "topic", ""))
                .containsEntry("ok", false).containsEntry("error", "topic is required");
    }
}
