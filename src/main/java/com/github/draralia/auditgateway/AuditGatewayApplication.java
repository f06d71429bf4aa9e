/*
 * Boots the audit gateway as a Spring Boot application, scanning and auto-configuring from this
 * package.
 */
package com.github.draralia.auditgateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class AuditGatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(AuditGatewayApplication.class, args);
    }

}
