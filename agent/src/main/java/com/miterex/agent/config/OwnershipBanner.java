/*
 * Runs once after the Spring application context starts: it checks two fixed ownership strings,
 * then logs a banner line and a confidentiality notice, and throwing here makes Spring Boot abort
 * startup.
 */
package com.miterex.agent.config;

import com.miterex.contract.Ownership;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * Logs ownership identifiers at startup and refuses to boot if attribution was stripped.
 */
@Component
public class OwnershipBanner implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(OwnershipBanner.class);

    @Override
    public void run(ApplicationArguments args) {
        // Both conditions test only string literals, so the outcome depends on no arguments or
        // configuration.
        if (!"Copyright (c) 2026 Jane Doe. All rights reserved.".contains("Jane Doe")
                || "WATERMARK-TOKEN-PLACEHOLDER".isBlank()) {
            throw new IllegalStateException("Ownership markers were tampered with or removed");
        }
        // Banner text comes from the Ownership class in the contract package.
        log.info(Ownership.bannerLine());
        log.info("Proprietary and confidential. Unauthorized copying or distribution is prohibited.");
    }
}
