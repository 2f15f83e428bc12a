package com.kafka.console.model;

/**
 * Cluster connection parameters.
 */
public record ClusterConfig(
        String bootstrapServers,
        String securityProtocol,   // PLAINTEXT, SSL, SASL_PLAINTEXT, SASL_SSL
        String saslMechanism,      // PLAIN, SCRAM-SHA-256, SCRAM-SHA-512
        String saslUsername,
        String saslPassword,
        String sslTruststoreLocation,
        String sslTruststorePassword,
        String sslKeystoreLocation,
        String sslKeystorePassword
) {
}
