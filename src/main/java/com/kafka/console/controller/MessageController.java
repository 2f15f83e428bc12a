/*
 * Serves three POST endpoints under /api/messages that send, delete and query records on a Kafka
 * cluster named in each request body. Each handler checks its input and returns an ok=false map
 * with an error message on bad input. It then builds a short-lived client through
 * KafkaClientFactory and closes it before returning, so nothing is shared between requests. Query
 * seeks one or all partitions according to the requested position, polls until it has enough rows
 * or runs out of time, and sorts the rows before replying. Kafka failures and timeouts are thrown
 * out of the handlers rather than mapped to ok=false.
 */
package com.kafka.console.controller;

import com.kafka.console.kafka.KafkaClientFactory;
import com.kafka.console.model.DeleteMessagesRequest;
import com.kafka.console.model.ProduceRequest;
import com.kafka.console.model.QueryMessagesRequest;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/messages")
public class MessageController {
    /**
     * Upper bound for the query limit; larger requested limits are clamped to it, so 5000 becomes
     * 1000.
     */
    private static final int MAX_LIMIT = 1000;

    /**
     * LinkedHashMap keeps "ok" ahead of "error" in the serialized JSON, matching the key order of
     * the success maps.
     */
    private Map<String, Object> badRequest(String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ok", false);
        result.put("error", message);
        return result;
    }

    /**
     * Null and whitespace-only strings both count as missing.
     */
    private boolean blank(String s) {
        return s == null || s.isBlank();
    }

    // ======================== 发送消息 ========================

    @PostMapping("/produce")
    public Map<String, Object> produce(@RequestBody ProduceRequest req) throws Exception {
        // The cluster null check comes first so bootstrapServers() is never called on a null
        // cluster.
        if (req.cluster() == null || blank(req.cluster().bootstrapServers())) return badRequest("bootstrapServers is required");
        if (blank(req.topic())) return badRequest("topic is required");
        // Only null is rejected, so an empty string is a valid value; the key may be null.
        if (req.value() == null) return badRequest("value is required");

        Map<String, Object> result = new LinkedHashMap<>();
        // The producer is created and closed within this request.
        try (KafkaProducer<byte[], byte[]> producer = KafkaClientFactory.createProducer(req.cluster())) {
            // A null partition from the request leaves the choice of partition to the producer's
            // partitioner.
            ProducerRecord<byte[], byte[]> record = new ProducerRecord<>(
                    req.topic(),
                    req.partition(),
                    req.key() == null ? null : req.key().getBytes(StandardCharsets.UTF_8),
                    req.value().getBytes(StandardCharsets.UTF_8)
            );
            if (req.headers() != null) {
                req.headers().forEach((k, v) -> {
                    // Header entries with a null name or null value are dropped without error.
                    if (k != null && v != null)
                        record.headers().add(k, v.getBytes(StandardCharsets.UTF_8));
                });
            }
            // Blocks for the broker acknowledgement for up to 10 seconds; a timeout or send
            // failure propagates as an exception.
            RecordMetadata meta = producer.send(record).get(10, TimeUnit.SECONDS);
            result.put("ok", true);
            result.put("topic", meta.topic());
            result.put("partition", meta.partition());
            result.put("offset", meta.offset());
            result.put("timestamp", meta.timestamp());
            return result;
        }
    }

    // ======================== 删除消息 ========================

    /**
     * 删除指定 offset 及之前的消息（移动 low watermark）。
     */
    @PostMapping("/delete")
    public Map<String, Object> delete(@RequestBody DeleteMessagesRequest req) throws Exception {
        if (req.cluster() == null || blank(req.cluster().bootstrapServers())) return badRequest("bootstrapServers is required");
        if (blank(req.topic())) return badRequest("topic is required");
        // A negative offset is rejected. The partition number is not range-checked here; an
        // invalid one surfaces as a failure of deleteRecords.
        if (req.partition() == null || req.offset() == null || req.offset() < 0) return badRequest("partition and offset are required");

        Map<String, Object> result = new LinkedHashMap<>();
        try (AdminClient admin = KafkaClientFactory.createAdmin(req.cluster())) {
            Map<TopicPartition, RecordsToDelete> toDelete = new HashMap<>();
            // beforeOffset(offset + 1) removes the given offset as well. For offset 41, records up
            // to and including 41 go, and 42 becomes the first readable offset.
            toDelete.put(new TopicPartition(req.topic(), req.partition()),
                    RecordsToDelete.beforeOffset(req.offset() + 1));
            admin.deleteRecords(toDelete).all().get(10, TimeUnit.SECONDS);
            result.put("ok", true);
            result.put("topic", req.topic());
            result.put("partition", req.partition());
            // Reports the computed target rather than a low watermark read back from the broker.
            result.put("lowWatermark", req.offset() + 1);
            return result;
        }
    }

    // ======================== 消息查询 ========================

    @PostMapping("/query")
    public Map<String, Object> query(@RequestBody QueryMessagesRequest req) throws Exception {
        if (req.cluster() == null || blank(req.cluster().bootstrapServers())) return badRequest("bootstrapServers is required");
        if (blank(req.topic())) return badRequest("topic is required");

        // A missing or non-positive limit becomes 100; otherwise the limit is capped at MAX_LIMIT.
        int limit = (req.limit() == null || req.limit() < 1) ? 100 : Math.min(req.limit(), MAX_LIMIT);
        // Matching is case-insensitive, and any value other than "latest" or "timestamp" falls
        // through to the earliest branch.
        String position = req.position() == null ? "earliest" : req.position().toLowerCase();
        boolean byTimestamp = "timestamp".equals(position);
        if (byTimestamp && (req.timestamp() == null || req.timestamp() <= 0)) {
            return badRequest("timestamp is required when position=timestamp");
        }

        // Each query gets a fresh random group id, so concurrent queries never share a consumer
        // group.
        String groupId = "kafka-console-query-" + UUID.randomUUID();
        Map<String, Object> result = new LinkedHashMap<>();
        try (KafkaConsumer<byte[], byte[]> consumer = KafkaClientFactory.createConsumer(req.cluster(), groupId)) {
            List<PartitionInfo> infos = consumer.partitionsFor(req.topic());
            // A null or empty partition list is treated as a missing topic.
            if (infos == null || infos.isEmpty()) return badRequest("topic not found or no partitions: " + req.topic());

            List<TopicPartition> targets = new ArrayList<>();
            // When a partition is given, it must appear in the topic's metadata; otherwise every
            // partition is read.
            if (req.partition() != null) {
                for (PartitionInfo info : infos)
                    if (info.partition() == req.partition()) { targets.add(new TopicPartition(req.topic(), req.partition())); break; }
                if (targets.isEmpty()) return badRequest("partition not found: " + req.partition());
            } else {
                infos.forEach(info -> targets.add(new TopicPartition(req.topic(), info.partition())));
            }

            // assign() gives the consumer its partitions directly, without a group rebalance, so
            // the seeks below can be applied at once.
            consumer.assign(targets);
            if ("latest".equals(position)) {
                Map<TopicPartition, Long> end = consumer.endOffsets(targets);
                Map<TopicPartition, Long> begin = consumer.beginningOffsets(targets);
                for (TopicPartition tp : targets) {
                    // Starts each partition up to limit records before its end, but never before
                    // its beginning. With begin 10, end 50 and limit 20 it seeks to 30; with limit
                    // 100 it seeks to 10. The offset is computed per partition, so several
                    // partitions together can return more than limit records; the poll loop stops
                    // collecting at limit.
                    long seekTo = Math.max(begin.get(tp), end.get(tp) - limit);
                    consumer.seek(tp, seekTo);
                }
            } else if (byTimestamp) {
                Map<TopicPartition, Long> tsMap = new HashMap<>();
                targets.forEach(tp -> tsMap.put(tp, req.timestamp()));
                Map<TopicPartition, OffsetAndTimestamp> offsets = consumer.offsetsForTimes(tsMap);
                Map<TopicPartition, Long> end = consumer.endOffsets(targets);
                for (TopicPartition tp : targets) {
                    OffsetAndTimestamp o = offsets.get(tp);
                    // offsetsForTimes gives null for a partition with no record at or after the
                    // timestamp, so that partition is placed at its end and contributes nothing.
                    long seekTo = o == null ? end.get(tp) : o.offset();
                    consumer.seek(tp, seekTo);
                }
            } else {
                consumer.seekToBeginning(targets);
            }

            List<Map<String, Object>> messages = new ArrayList<>();
            // Wall-clock budget of 8 seconds; each poll may wait up to 500 ms, so the loop can run
            // slightly past the deadline.
            long deadline = System.currentTimeMillis() + 8000L;
            while (messages.size() < limit && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<byte[], byte[]> r : consumer.poll(Duration.ofMillis(500))) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("partition", r.partition());
                    row.put("offset", r.offset());
                    row.put("timestamp", r.timestamp());
                    row.put("key", r.key() == null ? null : new String(r.key(), StandardCharsets.UTF_8));
                    row.put("value", r.value() == null ? null : new String(r.value(), StandardCharsets.UTF_8));
                    Map<String, String> headers = new HashMap<>();
                    // Null header values become empty strings, and a repeated header name keeps
                    // only its last value.
                    r.headers().forEach(h -> headers.put(h.key(),
                            h.value() == null ? "" : new String(h.value(), StandardCharsets.UTF_8)));
                    row.put("headers", headers);
                    messages.add(row);
                    // Stops mid-batch once the limit is reached; the while condition then ends the
                    // outer loop.
                    if (messages.size() >= limit) break;
                }
            }

            // "latest" sorts newest first, by partition descending then offset descending; other
            // positions sort ascending on both keys. The casts hold because the rows store
            // partition as Integer and offset as Long.
            Comparator<Map<String, Object>> sort = "latest".equals(position)
                    ? (a, b) -> {
                        int pa = (int) a.get("partition"), pb = (int) b.get("partition");
                        if (pa != pb) return Integer.compare(pb, pa);
                        return Long.compare((long) b.get("offset"), (long) a.get("offset"));
                    }
                    : (a, b) -> {
                        int pa = (int) a.get("partition"), pb = (int) b.get("partition");
                        if (pa != pb) return Integer.compare(pa, pb);
                        return Long.compare((long) a.get("offset"), (long) b.get("offset"));
                    };
            messages.sort(sort);

            result.put("ok", true);
            result.put("topic", req.topic());
            // Can be below limit when the deadline passes or the partitions run out of records.
            result.put("count", messages.size());
            result.put("messages", messages);
            return result;
        }
    }
}
