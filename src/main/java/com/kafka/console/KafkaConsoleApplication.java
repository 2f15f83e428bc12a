/*
 * Starts the Spring Boot application, whose component scan picks up the REST controllers in the
 * packages below this one.
 */
package com.kafka.console;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class KafkaConsoleApplication {

    public static void main(String[] args) {
        SpringApplication.run(KafkaConsoleApplication.class, args);
    }
}
