/*
 * Serves two POST endpoints for a consumer group on a cluster named in each request. One reports
 * the group's state, members, committed offsets and lag; the other rewrites committed offsets by a
 * chosen strategy. Each handler checks its input first and answers bad input with an ok=false map
 * instead of throwing. It then builds a fresh AdminClient from the request's cluster settings and
 * closes it when the handler returns. Both handlers use listOffsets to ask the broker for one kind
 * of offset across many partitions, sort their rows by topic and then partition, and wait at most
 * 8 seconds on each broker call.
 */
package com.kafka.console.controller;

import com.kafka.console.kafka.KafkaClientFactory;
import com.kafka.console.model.GroupDescribeRequest;
import com.kafka.console.model.ResetOffsetsRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.MemberDescription;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.ConsumerGroupState;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.GroupIdNotFoundException;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/groups")
public class GroupController {
    /**
     * Lower-case names accepted by reset-offsets; the request's strategy is lower-cased before
     * this check, so EARLIEST also matches.
     */
    private static final Set<String> STRATEGIES = Set.of("earliest", "latest", "timestamp", "offset");
    /**
     * Orders by topic name, then numerically by partition, so partition 2 sorts before partition
     * 10 within a topic.
     */
    private static final Comparator<TopicPartition> BY_TOPIC_PARTITION =
            Comparator.comparing(TopicPartition::topic).thenComparingInt(TopicPartition::partition);

    /**
     * Error replies still return as a normal response body and signal failure only through
     * ok=false; insertion order puts ok before error in the JSON.
     */
    private Map<String, Object> badRequest(String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ok", false);
        result.put("error", message);
        return result;
    }

    /**
     * Null, empty and whitespace-only strings all count as missing.
     */
    private boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * Sends one request that asks for the same offset kind on every given partition, and keeps
     * only the offset number from each answer. With a forTimestamp spec, a partition that has no
     * record at or after the time answers -1, and resetOffsets relies on that.
     */
    private Map<TopicPartition, Long> listOffsets(AdminClient admin, Collection<TopicPartition> partitions,
                                                  OffsetSpec spec) throws Exception {
        Map<TopicPartition, OffsetSpec> specs = new HashMap<>();
        partitions.forEach(tp -> specs.put(tp, spec));
        Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> found =
                admin.listOffsets(specs).all().get(8, TimeUnit.SECONDS);
        Map<TopicPartition, Long> offsets = new HashMap<>();
        found.forEach((tp, info) -> offsets.put(tp, info.offset()));
        return offsets;
    }

    @PostMapping("/describe")
    public Map<String, Object> describe(@RequestBody GroupDescribeRequest req) throws Exception {
        // Validation runs before any client is built, so bad input never opens a connection.
        if (req.cluster() == null || blank(req.cluster().bootstrapServers())) return badRequest("bootstrapServers is required");
        if (blank(req.group())) return badRequest("group is required");

        Map<String, Object> result = new LinkedHashMap<>();
        // try-with-resources closes the client on every return path, including the not-found reply
        // below.
        try (AdminClient admin = KafkaClientFactory.createAdmin(req.cluster())) {
            ConsumerGroupDescription desc;
            try {
                // describedGroups() is keyed by group id, so the same id picks out this group's
                // future.
                desc = admin.describeConsumerGroups(List.of(req.group())).describedGroups().get(req.group())
                        .get(8, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                // Only an unknown group is turned into a not-found reply; any other broker failure
                // propagates to the caller.
                if (!(e.getCause() instanceof GroupIdNotFoundException)) throw e;
                desc = null;
            }
            // A group id with no stored state can be described as DEAD with no members rather than
            // failing, so that case is also reported as not found.
            if (desc == null || (desc.state() == ConsumerGroupState.DEAD && desc.members().isEmpty())) {
                return badRequest("group not found: " + req.group());
            }

            List<Map<String, Object>> members = new ArrayList<>();
            for (MemberDescription m : desc.members()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("memberId", m.consumerId());
                row.put("clientId", m.clientId());
                row.put("host", m.host());
                // Assigned partitions become sorted topic-partition strings such as orders-0; a
                // member with no assignment gives an empty list.
                row.put("partitions", m.assignment().topicPartitions().stream()
                        .sorted(BY_TOPIC_PARTITION).map(TopicPartition::toString).toList());
                members.add(row);
            }

            // Committed offsets are read for every partition the group has committed, whether or
            // not it has members.
            Map<TopicPartition, OffsetAndMetadata> committed = admin.listConsumerGroupOffsets(req.group())
                    .partitionsToOffsetAndMetadata().get(8, TimeUnit.SECONDS);
            // When nothing is committed, the latest lookup is skipped and the offsets list comes
            // back empty.
            Map<TopicPartition, Long> latest = committed.isEmpty() ? Map.of()
                    : listOffsets(admin, committed.keySet(), OffsetSpec.latest());
            List<Map<String, Object>> offsets = new ArrayList<>();
            for (TopicPartition tp : committed.keySet().stream().sorted(BY_TOPIC_PARTITION).toList()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("topic", tp.topic());
                row.put("partition", tp.partition());
                row.put("committed", committed.get(tp).offset());
                row.put("latest", latest.get(tp));
                // Lag is latest minus committed; committed 1 on a partition whose latest is 3
                // gives a lag of 2.
                row.put("lag", latest.get(tp) - committed.get(tp).offset());
                offsets.add(row);
            }

            result.put("ok", true);
            result.put("group", req.group());
            // A group with committed offsets but no active members reports Empty here.
            result.put("state", desc.state().toString());
            result.put("members", members);
            result.put("offsets", offsets);
            return result;
        }
    }

    @PostMapping("/reset-offsets")
    public Map<String, Object> resetOffsets(@RequestBody ResetOffsetsRequest req) throws Exception {
        if (req.cluster() == null || blank(req.cluster().bootstrapServers())) return badRequest("bootstrapServers is required");
        if (blank(req.group())) return badRequest("group is required");
        // A missing strategy becomes the empty string, which the set check below rejects.
        String strategy = req.strategy() == null ? "" : req.strategy().toLowerCase();
        if (!STRATEGIES.contains(strategy)) return badRequest("strategy must be one of earliest, latest, timestamp, offset");
        // A zero or negative timestamp counts as missing.
        if ("timestamp".equals(strategy) && (req.timestamp() == null || req.timestamp() <= 0)) {
            return badRequest("timestamp is required when strategy=timestamp");
        }

        Map<String, Object> result = new LinkedHashMap<>();
        try (AdminClient admin = KafkaClientFactory.createAdmin(req.cluster())) {
            // Keys name a partition as TopicPartition.toString() does: topic-partition.
            Map<TopicPartition, Long> requested = new HashMap<>();
            // When no partitions are named, every partition the group has committed is reset, each
            // with no explicit offset (null).
            if (req.partitions() == null || req.partitions().isEmpty()) {
                admin.listConsumerGroupOffsets(req.group()).partitionsToOffsetAndMetadata().get(8, TimeUnit.SECONDS)
                        .keySet().forEach(tp -> requested.put(tp, null));
                // A group with no commits has nothing to reset, so it is refused before any commit
                // is attempted.
                if (requested.isEmpty()) return badRequest("no committed offsets for group: " + req.group());
            } else {
                req.partitions().forEach((key, offset) -> {
                    // Splitting at the last dash lets topic names contain dashes: grp-reset-0
                    // gives topic grp-reset and partition 0.
                    int dash = key.lastIndexOf('-');
                    requested.put(new TopicPartition(key.substring(0, dash),
                            Integer.parseInt(key.substring(dash + 1))), offset);
                });
            }

            Map<TopicPartition, Long> targets = new HashMap<>();
            // The offset strategy needs an explicit offset for each partition and stops at the
            // first null, before anything is committed.
            if ("offset".equals(strategy)) {
                for (Map.Entry<TopicPartition, Long> e : requested.entrySet()) {
                    if (e.getValue() == null) return badRequest("offset is required for partition " + e.getKey());
                    targets.put(e.getKey(), e.getValue());
                }
            } else {
                // The other strategies ignore any offsets in the request and ask the broker for
                // one target per partition in a single lookup.
                OffsetSpec spec = switch (strategy) {
                    case "earliest" -> OffsetSpec.earliest();
                    case "latest" -> OffsetSpec.latest();
                    // After the set check and the offset branch, only timestamp can reach this
                    // default.
                    default -> OffsetSpec.forTimestamp(req.timestamp());
                };
                targets.putAll(listOffsets(admin, requested.keySet(), spec));
                // A partition with no message at or after the timestamp answers -1: it goes to its latest offset.
                List<TopicPartition> past = targets.keySet().stream().filter(tp -> targets.get(tp) < 0).toList();
                // The second lookup overwrites only the -1 entries, so a timestamp in the future
                // sets those partitions to their end.
                if (!past.isEmpty()) targets.putAll(listOffsets(admin, past, OffsetSpec.latest()));
            }

            Map<TopicPartition, OffsetAndMetadata> commit = new HashMap<>();
            targets.forEach((tp, offset) -> commit.put(tp, new OffsetAndMetadata(offset)));
            // Nothing is written to the group before this single commit, so every validation error
            // above leaves the offsets unchanged.
            admin.alterConsumerGroupOffsets(req.group(), commit).all().get(8, TimeUnit.SECONDS);

            List<Map<String, Object>> offsets = new ArrayList<>();
            // The reply lists the offsets just committed, sorted, one row per partition.
            for (TopicPartition tp : targets.keySet().stream().sorted(BY_TOPIC_PARTITION).toList()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("topic", tp.topic());
                row.put("partition", tp.partition());
                row.put("offset", targets.get(tp));
                offsets.add(row);
            }

            result.put("ok", true);
            result.put("group", req.group());
            result.put("offsets", offsets);
            return result;
        }
    }
}
