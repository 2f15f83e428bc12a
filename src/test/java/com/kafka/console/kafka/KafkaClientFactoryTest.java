/*
 * Unit-tests the admin properties built from a cluster config, without a broker: the security
 * protocol default and trimming, the SASL JAAS line, and when SSL store settings appear.
 */
package com.kafka.console.kafka;

import static org.assertj.core.api.Assertions.assertThat;

import com.kafka.console.model.ClusterConfig;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class KafkaClientFactoryTest {

    /**
     * Builds admin properties with only the bootstrap and SASL fields set and all store fields
     * null.
     */
    private static Properties sasl(String protocol, String mechanism, String user, String password) {
        return KafkaClientFactory.adminProps(new ClusterConfig("localhost:9092", protocol, mechanism, user, password,
                null, null, null, null));
    }

    @Test
    void protocolDefaultsToPlaintextAndIsTrimmed() {
        // A null protocol gives PLAINTEXT and adds no SASL keys.
        assertThat(sasl(null, null, null, null)).containsEntry("security.protocol", "PLAINTEXT")
                .doesNotContainKeys("sasl.mechanism", "sasl.jaas.config");
        assertThat(sasl("  ", null, null, null)).containsEntry("security.protocol", "PLAINTEXT");
        assertThat(sasl(" SASL_SSL ", null, null, null)).containsEntry("security.protocol", "SASL_SSL");
    }

    @Test
    void jaasConfigFollowsMechanismAndUsername() {
        // The mechanism passes through in its given case, and a SCRAM mechanism selects
        // ScramLoginModule.
        assertThat(sasl("SASL_SSL", "scram-sha-512", "u", "p")).containsEntry("sasl.mechanism", "scram-sha-512")
                .containsEntry("sasl.jaas.config",
                        "org.apache.kafka.common.security.scram.ScramLoginModule required username=\"u\" password=\"p\";");
        // A null password becomes an empty quoted password in the JAAS line.
        assertThat(sasl("SASL_PLAINTEXT", "PLAIN", "u", null)).containsEntry("sasl.jaas.config",
                "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"u\" password=\"\";");
        // Without a username no JAAS line is written, though the mechanism is still set.
        assertThat(sasl("SASL_PLAINTEXT", "PLAIN", null, "p")).containsEntry("sasl.mechanism", "PLAIN")
                .doesNotContainKey("sasl.jaas.config");
        // Quotes and backslashes in the username are escaped with a backslash, so a"b\ becomes
        // a\"b\\.
        assertThat(sasl("SASL_SSL", "PLAIN", "a\"b\\", "x").getProperty("sasl.jaas.config"))
                .contains("username=\"a\\\"b\\\\\"");
    }

    @Test
    void storePasswordsOnlyWithStoreLocation() {
        // Store locations are given, so their passwords are included as well.
        Properties withStores = KafkaClientFactory.adminProps(new ClusterConfig("localhost:9092", "SSL", null, null,
                null, "/trust.jks", "tp", "/key.jks", "kp"));
        assertThat(withStores).containsEntry("ssl.truststore.location", "/trust.jks")
                .containsEntry("ssl.truststore.password", "tp").containsEntry("ssl.keystore.password", "kp");
        // A blank truststore location and a null keystore location drop both locations and their
        // passwords, even though passwords are given.
        Properties noStores = KafkaClientFactory.adminProps(new ClusterConfig("localhost:9092", "SSL", null, null,
                null, " ", "tp", null, "kp"));
        assertThat(noStores).doesNotContainKeys("ssl.truststore.location", "ssl.truststore.password",
                "ssl.keystore.password");
    }
}
