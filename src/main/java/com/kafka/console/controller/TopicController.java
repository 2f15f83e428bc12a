/*
 * Serves two POST endpoints under /api/topics: one lists non-internal topic names and one
 * describes a single topic, each through an admin client opened and closed within the request.
 * Describe first resolves the topic's description and turns an unknown topic into an ok=false
 * reply. It then requests earliest and latest offsets for each partition and merges them with
 * leader, replica and ISR broker ids into one row per partition. It finishes by adding a fixed
 * subset of topic configs.
 */
package com.kafka.console.controller;

import com.kafka.console.kafka.KafkaClientFactory;
import com.kafka.console.model.ClusterConfig;
import com.kafka.console.model.DescribeRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/topics")
public class TopicController {
    /**
     * Whitelist of config names copied into the describe response; all other topic configs are
     * omitted.
     */
    private static final Set<String> PREVIEW_CONFIG_KEYS = Set.of(
            "cleanup.policy",
            "retention.ms",
            "retention.bytes",
            "segment.bytes",
            "max.message.bytes",
            "min.insync.replicas",
            "compression.type"
    );

    private Map<String, Object> badRequest(String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ok", false);
        result.put("error", message);
        return result;
    }

    private boolean blank(String s) {
        return s == null || s.isBlank();
    }

    @PostMapping("/list")
    public Map<String, Object> list(@RequestBody ClusterConfig cfg) throws Exception {
        // The body is the ClusterConfig itself, so only bootstrapServers is checked here.
        if (blank(cfg.bootstrapServers())) return badRequest("bootstrapServers is required");
        Map<String, Object> result = new LinkedHashMap<>();
        try (AdminClient admin = KafkaClientFactory.createAdmin(cfg)) {
            // Internal topics are excluded; the names are returned in alphabetical order after
            // waiting up to 8 seconds.
            ListTopicsResult topics = admin.listTopics(new ListTopicsOptions().listInternal(false));
            Set<String> names = topics.names().get(8, TimeUnit.SECONDS);
            result.put("ok", true);
            result.put("topics", names.stream().sorted().toList());
            return result;
        }
    }

    @PostMapping("/describe")
    public Map<String, Object> describe(@RequestBody DescribeRequest req) throws Exception {
        if (req.cluster() == null || blank(req.cluster().bootstrapServers())) return badRequest("bootstrapServers is required");
        if (blank(req.topic())) return badRequest("topic is required");

        Map<String, Object> result = new LinkedHashMap<>();
        try (AdminClient admin = KafkaClientFactory.createAdmin(req.cluster())) {
            DescribeTopicsResult dt = admin.describeTopics(List.of(req.topic()));
            Map<String, TopicDescription> described;
            try {
                described = dt.allTopicNames().get(8, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                // An unknown topic fails the call instead of leaving it out of the map.
                if (!(e.getCause() instanceof UnknownTopicOrPartitionException)) throw e;
                // An empty map lets the desc == null check below produce the not-found reply; any
                // other failure is rethrown.
                described = Map.of();
            }
            TopicDescription desc = described.get(req.topic());
            if (desc == null) return badRequest("topic not found: " + req.topic());

            // Both spec maps use the same partition keys, so the earliest and latest results can
            // be paired per partition.
            Map<TopicPartition, OffsetSpec> earliestSpec = new HashMap<>();
            Map<TopicPartition, OffsetSpec> latestSpec = new HashMap<>();
            for (TopicPartitionInfo p : desc.partitions()) {
                TopicPartition tp = new TopicPartition(req.topic(), p.partition());
                earliestSpec.put(tp, OffsetSpec.earliest());
                latestSpec.put(tp, OffsetSpec.latest());
            }

            Map<TopicPartition, Long> earliest = new HashMap<>();
            Map<TopicPartition, Long> latest = new HashMap<>();
            // Skips the offset lookups for a topic that reports no partitions.
            if (!earliestSpec.isEmpty()) {
                // Both listOffsets requests are sent before any result is awaited. Each
                // per-partition future then has its own 8-second timeout, so the total wait can
                // exceed 8 seconds.
                ListOffsetsResult earliestRes = admin.listOffsets(earliestSpec);
                ListOffsetsResult latestRes = admin.listOffsets(latestSpec);
                for (TopicPartition tp : earliestSpec.keySet()) {
                    earliest.put(tp, earliestRes.partitionResult(tp).get(8, TimeUnit.SECONDS).offset());
                    latest.put(tp, latestRes.partitionResult(tp).get(8, TimeUnit.SECONDS).offset());
                }
            }

            List<Map<String, Object>> partitions = new ArrayList<>();
            for (TopicPartitionInfo p : desc.partitions()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("partition", p.partition());
                // A partition without a leader shows "offline"; otherwise the leader id is
                // rendered as a string, while replicas and isr stay integer lists.
                row.put("leader", p.leader() == null ? "offline" : String.valueOf(p.leader().id()));
                row.put("replicas", p.replicas().stream().map(Node::id).toList());
                row.put("isr", p.isr().stream().map(Node::id).toList());
                TopicPartition tp = new TopicPartition(req.topic(), p.partition());
                // Null when no offset was fetched for this partition.
                row.put("earliest", earliest.get(tp));
                row.put("latest", latest.get(tp));
                partitions.add(row);
            }

            Map<String, String> configs = new LinkedHashMap<>();
            ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, req.topic());
            // Waits up to 8 seconds for the topic's configs; a missing entry for the resource
            // leaves configs empty.
            Config config = admin.describeConfigs(Set.of(resource)).all().get(8, TimeUnit.SECONDS).get(resource);
            if (config != null) {
                for (ConfigEntry entry : config.entries()) {
                    if (PREVIEW_CONFIG_KEYS.contains(entry.name())) {
                        // A config with a null value is shown as "-".
                        configs.put(entry.name(), entry.value() == null ? "-" : entry.value());
                    }
                }
            }

            result.put("ok", true);
            result.put("topic", req.topic());
            result.put("partitions", partitions);
            result.put("configs", configs);
            return result;
        }
    }
}
