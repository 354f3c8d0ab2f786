/*
 * One collector's discovery result: its config type, status and optional path, detail and newest
 * log time.
 */
package com.miterex.contract;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record CollectorDiscoveryEntry(
        String configType,
        CollectorDiscoveryStatus status,
        String watchPath,
        String detail,
        Instant newestLogAt
) {
}
