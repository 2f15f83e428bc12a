package com.kafka.console;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;

/**
 * The whole service on a random port against one real embedded Kafka broker, shared by the API
 * tests; each test uses topics and groups of its own.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@EmbeddedKafka(partitions = 2)
public abstract class ApiTestSupport {
    @Autowired
    private TestRestTemplate http;
    @Autowired
    private EmbeddedKafkaBroker broker;

    protected Map<String, Object> cluster() {
        return Map.of("bootstrapServers", broker.getBrokersAsString());
    }

    /** Posts a JSON body of the cluster and the given key-value pairs. */
    protected Map<String, Object> post(String path, Object... pairs) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("cluster", cluster());
        for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        return send(path, body);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> send(String path, Map<String, Object> body) {
        return http.postForObject(path, body, Map.class);
    }

    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> rows(Map<String, Object> result, String key) {
        return (List<Map<String, Object>>) result.get(key);
    }

    protected Map<String, Object> produce(String topic, int partition, String value) {
        return post("/api/messages/produce", "topic", topic, "partition", partition, "value", value);
    }
}
