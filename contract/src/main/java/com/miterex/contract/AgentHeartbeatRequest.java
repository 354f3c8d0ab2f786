/*
 * Carries one agent heartbeat: host and developer identity, active collectors, queue depth and
 * report time, plus optional user details and collector health. Three ways of building it fill
 * more and more of the fields. Whatever a builder leaves out stays null and, through NON_NULL
 * inclusion, is dropped from the JSON.
 */
package com.miterex.contract;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.constraints.NotBlank;

import java.time.Instant;
import java.util.List;

/**
 * Only hostname and developerEmail carry NotBlank checks. queueDepth is a primitive, so it is
 * always serialized, even when zero.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AgentHeartbeatRequest(
        @NotBlank String hostname,
        @NotBlank String developerEmail,
        String osUsername,
        String displayName,
        String gitEmail,
        List<SourceTool> activeCollectors,
        int queueDepth,
        Instant reportedAt,
        Boolean autoDiscovery,
        List<CollectorDiscoveryEntry> discoveryResults,
        List<ParseErrorEntry> parseErrors,
        Long bufferDroppedTotal) {

    /**
     * Minimal form: the three user fields and all four health fields are null.
     */
    public AgentHeartbeatRequest(
            String hostname,
            String developerEmail,
            List<SourceTool> activeCollectors,
            int queueDepth,
            Instant reportedAt
    ) {
        this(hostname, developerEmail, null, null, null, activeCollectors, queueDepth, reportedAt, null, null, null, null);
    }

    /**
     * Adds the OS user, display name and git email, while the four health fields stay null.
     */
    public static AgentHeartbeatRequest withUserInfo(
            String hostname,
            String developerEmail,
            String osUsername,
            String displayName,
            String gitEmail,
            List<SourceTool> activeCollectors,
            int queueDepth,
            Instant reportedAt
    ) {
        return new AgentHeartbeatRequest(hostname, developerEmail, osUsername, displayName, gitEmail, activeCollectors, queueDepth, reportedAt, null, null, null, null);
    }

    /**
     * Sets all twelve components, including discovery results, parse error counts and the buffer
     * drop total.
     */
    public static AgentHeartbeatRequest withHealth(
            String hostname,
            String developerEmail,
            String osUsername,
            String displayName,
            String gitEmail,
            List<SourceTool> activeCollectors,
            int queueDepth,
            Instant reportedAt,
            Boolean autoDiscovery,
            List<CollectorDiscoveryEntry> discoveryResults,
            List<ParseErrorEntry> parseErrors,
            Long bufferDroppedTotal
    ) {
        return new AgentHeartbeatRequest(hostname, developerEmail, osUsername, displayName, gitEmail, activeCollectors, queueDepth, reportedAt, autoDiscovery, discoveryResults, parseErrors, bufferDroppedTotal);
    }
}
