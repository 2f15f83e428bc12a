/*
 * Builds Kafka admin, producer and consumer clients from the connection settings in a
 * ClusterConfig. Each factory method fills a Properties object with bootstrap servers, a client id
 * and timeouts. It then calls applySecurity to add the protocol, SASL and SSL settings before
 * constructing the client. Admin clients get longer timeouts and a short metadata age, while
 * producers and consumers share shorter base timeouts and raw byte-array serialization. Every call
 * constructs a new client; nothing is cached here.
 */
package com.kafka.console.kafka;

import com.kafka.console.model.ClusterConfig;

import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;

public final class KafkaClientFactory {

    /**
     * The private constructor stops instantiation, so the class is used only through its static
     * methods.
     */
    private KafkaClientFactory() {
    }

    public static AdminClient createAdmin(ClusterConfig cfg) {
        return AdminClient.create(adminProps(cfg));
    }

    public static KafkaProducer<byte[], byte[]> createProducer(ClusterConfig cfg) {
        Properties props = baseProps(cfg, "kafka-console-backend-producer");
        props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        // The leader acknowledges a write only after all in-sync replicas have it.
        props.put("acks", "all");
        // Sending or waiting for metadata blocks for at most 10 seconds, so an unreachable cluster
        // fails quickly.
        props.put("max.block.ms", 10_000);
        return new KafkaProducer<>(props);
    }

    public static KafkaConsumer<byte[], byte[]> createConsumer(ClusterConfig cfg, String groupId) {
        Properties props = baseProps(cfg, "kafka-console-backend-consumer");
        props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        // A null groupId falls back to the shared default group, but an empty string is passed
        // through unchanged.
        props.put("group.id", (groupId == null) ? "kafka-console-query" : groupId);
        // With auto-commit off, polling messages does not move the group's committed offsets.
        props.put("enable.auto.commit", false);
        props.put("max.poll.records", 500);
        return new KafkaConsumer<>(props);
    }

    /**
     * Admin timeouts (15s/30s) are longer than the 8s/10s in baseProps, and metadata is refreshed
     * after at most 5 seconds, so new topics or partitions show up quickly.
     */
    public static Properties adminProps(ClusterConfig cfg) {
        Properties props = new Properties();
        props.put("bootstrap.servers", cfg.bootstrapServers());
        props.put("client.id", "kafka-console-backend");
        props.put("request.timeout.ms", 15_000);
        props.put("default.api.timeout.ms", 30_000);
        props.put("metadata.max.age.ms", 5_000);
        applySecurity(props, cfg);
        return props;
    }

    private static Properties baseProps(ClusterConfig cfg, String clientId) {
        Properties props = new Properties();
        props.put("bootstrap.servers", cfg.bootstrapServers());
        props.put("client.id", clientId);
        props.put("request.timeout.ms", 8_000);
        props.put("default.api.timeout.ms", 10_000);
        applySecurity(props, cfg);
        return props;
    }

    private static void applySecurity(Properties props, ClusterConfig cfg) {
        // A null or blank protocol becomes PLAINTEXT, and other values are trimmed, so " SASL_SSL
        // " becomes "SASL_SSL".
        String protocol = (cfg.securityProtocol() == null || cfg.securityProtocol().isBlank())
                ? "PLAINTEXT" : cfg.securityProtocol().trim();
        props.put("security.protocol", protocol);

        if (cfg.saslMechanism() != null && !cfg.saslMechanism().isBlank()) {
            props.put("sasl.mechanism", cfg.saslMechanism().trim());
            // The JAAS line is written only when a username is set, and a null password becomes an
            // empty quoted value.
            if (cfg.saslUsername() != null) {
                // The mechanism is matched case-insensitively, so "scram-sha-512" selects the
                // SCRAM module, while PLAIN or any unrecognized mechanism falls back to the plain
                // module.
                String loginModule = switch (cfg.saslMechanism().trim().toUpperCase()) {
                    case "SCRAM-SHA-256", "SCRAM-SHA-512" -> "org.apache.kafka.common.security.scram.ScramLoginModule";
                    default -> "org.apache.kafka.common.security.plain.PlainLoginModule";
                };
                String jaas = loginModule + " required username=\"" + jaasEscape(cfg.saslUsername()) +
                        "\" password=\"" + (cfg.saslPassword() == null ? "" : jaasEscape(cfg.saslPassword())) + "\";";
                props.put("sasl.jaas.config", jaas);
            }
        }

        // Each store password is applied only when its location is non-blank, so a password
        // without a location is ignored.
        if (cfg.sslTruststoreLocation() != null && !cfg.sslTruststoreLocation().isBlank()) {
            props.put("ssl.truststore.location", cfg.sslTruststoreLocation());
            if (cfg.sslTruststorePassword() != null) {
                props.put("ssl.truststore.password", cfg.sslTruststorePassword());
            }
        }
        if (cfg.sslKeystoreLocation() != null && !cfg.sslKeystoreLocation().isBlank()) {
            props.put("ssl.keystore.location", cfg.sslKeystoreLocation());
            if (cfg.sslKeystorePassword() != null) {
                props.put("ssl.keystore.password", cfg.sslKeystorePassword());
            }
        }
    }

    // Escapes backslashes and quotes so a value stays inside its quoted JAAS option
    private static String jaasEscape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
