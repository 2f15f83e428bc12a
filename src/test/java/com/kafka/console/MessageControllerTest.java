/*
 * Checks the produce, query and delete message endpoints end to end against the embedded broker,
 * each test on a topic of its own. Produced records are read back by offset, position and
 * timestamp, and the deletion check confirms the new start through the topic description as well.
 * Bad inputs are checked against their exact error texts.
 */
package com.kafka.console;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MessageControllerTest extends ApiTestSupport {

    /**
     * Fails unless the reply is ok, then returns the message offsets in reply order.
     */
    private List<Object> offsets(Map<String, Object> result) {
        assertThat(result).containsEntry("ok", true);
        return rows(result, "messages").stream().map(m -> m.get("offset")).toList();
    }

    @Test
    void producesKeyHeadersToChosenPartition() {
        Map<String, Object> sent = post("/api/messages/produce", "topic", "msg-produce", "partition", 1,
                "key", "k1", "value", "hello", "headers", Map.of("source", "test"));
        // This is the first record on a fresh partition, so its offset is 0.
        assertThat(sent).containsEntry("ok", true).containsEntry("partition", 1).containsEntry("offset", 0);

        Map<String, Object> got = post("/api/messages/query", "topic", "msg-produce", "partition", 1, "limit", 1);
        // The key, value and headers sent above come back unchanged in the queried record.
        assertThat(rows(got, "messages").get(0)).containsEntry("key", "k1").containsEntry("value", "hello")
                .containsEntry("headers", Map.of("source", "test"));
    }

    @Test
    void deleteMovesEarliestPastOffset() {
        for (String v : List.of("a", "b", "c")) produce("msg-delete", 0, v);
        // Three records sit at offsets 0 to 2; deleting with offset 1 yields a low watermark of 2,
        // so only offset 2 stays readable.
        assertThat(post("/api/messages/delete", "topic", "msg-delete", "partition", 0, "offset", 1))
                .containsEntry("ok", true).containsEntry("lowWatermark", 2);
        Map<String, Object> described = post("/api/topics/describe", "topic", "msg-delete");
        assertThat(rows(described, "partitions").get(0)).containsEntry("earliest", 2);
        assertThat(offsets(post("/api/messages/query", "topic", "msg-delete", "partition", 0, "limit", 1)))
                .containsExactly(2);
    }

    @Test
    void queriesEarliestLatestTimestampAndOnePartition() throws InterruptedException {
        produce("msg-query", 0, "a");
        produce("msg-query", 0, "b");
        // The pause gives the third record a later timestamp than the first two, so a timestamp
        // query can single it out.
        Thread.sleep(20);
        long third = (long) produce("msg-query", 0, "c").get("timestamp");
        produce("msg-query", 1, "d");

        Map<String, Object> all = post("/api/messages/query", "topic", "msg-query", "limit", 4);
        // With no partition given, the query covers both partitions and returns all four values.
        assertThat(rows(all, "messages")).extracting(m -> m.get("value")).containsExactly("a", "b", "c", "d");
        // LATEST returns the newest records first: offsets 2 then 1.
        assertThat(offsets(post("/api/messages/query", "topic", "msg-query", "partition", 0,
                "position", "LATEST", "limit", 2))).containsExactly(2, 1);
        // The third record's own timestamp finds it at offset 2, and one millisecond later finds
        // nothing.
        assertThat(offsets(post("/api/messages/query", "topic", "msg-query", "partition", 0,
                "position", "timestamp", "timestamp", third, "limit", 1))).containsExactly(2);
        assertThat(offsets(post("/api/messages/query", "topic", "msg-query", "partition", 0,
                "position", "timestamp", "timestamp", third + 1, "limit", 1))).isEmpty();
        assertThat(offsets(post("/api/messages/query", "topic", "msg-query", "partition", 1, "limit", 1)))
                .containsExactly(0);
    }

    @Test
    void rejectsBadRequests() {
        // An empty cluster map has no bootstrap servers and is rejected before any connection.
        assertThat(send("/api/messages/produce", Map.of("cluster", Map.of(), "topic", "t", "value", "v")))
                .containsEntry("ok", false).containsEntry("error", "bootstrapServers is required");
        // A whitespace-only topic counts as missing.
        assertThat(post("/api/messages/delete", "topic", " ", "partition", 0, "offset", 0))
                .containsEntry("error", "topic is required");
        assertThat(post("/api/messages/query", "topic", "msg-query", "position", "timestamp"))
                .containsEntry("error", "timestamp is required when position=timestamp");
        // The record is produced first so the topic exists with two partitions, which puts
        // partition 7 out of range.
        produce("msg-bad", 0, "a");
        assertThat(post("/api/messages/query", "topic", "msg-bad", "partition", 7))
                .containsEntry("ok", false).containsEntry("error", "partition not found: 7");
    }
}
