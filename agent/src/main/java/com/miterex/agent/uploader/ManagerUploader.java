/*
 * Ships buffered events to the manager and reports agent health. uploadBatch drains EventBuffer in
 * rounds and posts each batch together with a freshly built heartbeat. It then deletes the rows
 * that UploadAckPlanner finds were not rejected. When no post in a tick gets through, because the
 * buffer was empty or the first post failed, only a heartbeat is posted. Any agent id the manager
 * returns is stored in AgentIdentityStore and sent back as the X-Agent-Id header on later
 * requests.
 */
package com.miterex.agent.uploader;

import com.miterex.agent.collector.ParseHealthTracker;
import com.miterex.agent.collector.SessionCollector;
import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.discovery.CollectorDiscoveryService;
import com.miterex.agent.identity.AgentIdentityStore;
import com.miterex.agent.identity.IdeUserInfoResolver;
import com.miterex.contract.AgentHeartbeatRequest;
import com.miterex.contract.CollectorDiscoveryEntry;
import com.miterex.contract.CollectorDiscoveryStatus;
import com.miterex.contract.IngestBatchRequest;
import com.miterex.contract.IngestBatchResponse;
import com.miterex.contract.ParseErrorEntry;
import com.miterex.contract.SourceTool;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

@Component
public class ManagerUploader {
    private static final Logger log = LoggerFactory.getLogger(ManagerUploader.class);
    /** Maximum number of batches uploaded per call to uploadBatch. */
    private static final int MAX_BATCHES_PER_TICK = 8;

    private final WebClient managerWebClient;
    private final EventBuffer eventBuffer;
    private final AgentProperties properties;
    private final List<SessionCollector> collectors;
    private final IdeUserInfoResolver userInfoResolver;
    private final AgentIdentityStore identityStore;
    private final ObjectMapper objectMapper;
    private final CollectorDiscoveryService discoveryService;
    private final ParseHealthTracker parseHealthTracker;

    public ManagerUploader(
            WebClient managerWebClient,
            EventBuffer eventBuffer,
            AgentProperties properties,
            List<SessionCollector> collectors,
            IdeUserInfoResolver userInfoResolver,
            AgentIdentityStore identityStore,
            ObjectMapper objectMapper,
            CollectorDiscoveryService discoveryService,
            ParseHealthTracker parseHealthTracker) {
        this.managerWebClient = managerWebClient;
        this.eventBuffer = eventBuffer;
        this.properties = properties;
        this.collectors = collectors;
        this.userInfoResolver = userInfoResolver;
        this.identityStore = identityStore;
        this.objectMapper = objectMapper;
        this.discoveryService = discoveryService;
        this.parseHealthTracker = parseHealthTracker;
    }

    public void uploadBatch() {
        int batchSize = properties.getUpload().getMaxBatchSize();
        int uploaded = 0;
        boolean sentAnything = false;
        // Bounds the work per call; for example, with a batch size of 500 at most 4000 rows go out
        // per tick, and any backlog waits for later ticks.
        for (int round = 0; round < MAX_BATCHES_PER_TICK; round++) {
            EventBuffer.DrainBatch batch = eventBuffer.drain(batchSize);
            if (batch.isEmpty()) {
                break;
            }
            // The heartbeat is built before the post, so its queue depth still includes the rows
            // of this batch.
            IngestBatchRequest request = new IngestBatchRequest(buildHeartbeat(), null, batch.items());
            try {
                IngestBatchResponse response = withAgentId(managerWebClient.post().uri("/api/v1/ingest/batch"))
                        .bodyValue(request)
                        .retrieve()
                        .bodyToMono(IngestBatchResponse.class)
                        .block();
                if (response != null) {
                    rememberAgentId(response.agentId());
                    // Rejected items stay buffered, and drain's ordering brings them back in the
                    // next round or tick.
                    List<Long> ackIds = UploadAckPlanner.idsToAcknowledge(batch, response);
                    eventBuffer.acknowledge(ackIds);
                    sentAnything = true;
                    // Counts only rows actually deleted, not everything sent.
                    uploaded += ackIds.size();
                    if (!ackIds.isEmpty()) {
                        int errorCount = response.errors() == null ? 0 : response.errors().size();
                        log.info("Uploaded batch: accepted={}, skipped={}, errors={}, acked={}",
                                response.accepted(), response.skipped(), errorCount, ackIds.size());
                    }
                    if (response.errors() != null && !response.errors().isEmpty()) {
                        log.warn("Manager rejected {} item(s) — retained for retry",
                                response.errors().size());
                    }
                } else {
                    // An empty response body counts as full success.
                    eventBuffer.acknowledge(batch.ids());
                    sentAnything = true;
                    uploaded += batch.items().size();
                }
            } catch (Exception ex) {
                // Breaking stops further rounds, so a failing manager gets one attempt per tick;
                // the rows stay for the next tick.
                log.warn("Failed to upload batch to manager — events retained for retry", ex);
                break;
            }
            // A batch smaller than requested means drain took every row. After acknowledgement,
            // only rejected rows, plus any inserted meanwhile, remain, so another round would
            // mostly resend rejects.
            if (batch.items().size() < batchSize) {
                break;
            }
        }
        // Keeps the manager informed of this agent even when there was nothing to upload or the
        // upload failed.
        if (!sentAnything) {
            sendHeartbeatOnly();
        } else if (uploaded > 0) {
            log.debug("Upload tick drained {} item(s)", uploaded);
        }
    }

    /**
     * The reply is read as raw text and parsed loosely, so an unexpected body shape cannot break
     * the heartbeat; failures are only logged at debug level.
     */
    private void sendHeartbeatOnly() {
        try {
            String body = withAgentId(managerWebClient.post().uri("/api/v1/ingest/heartbeat"))
                    .bodyValue(buildHeartbeat())
                    .retrieve()
                    .bodyToMono(String.class)
                    .block();
            rememberAgentIdFromJson(body);
        } catch (Exception ex) {
            log.debug("Heartbeat failed: {}", ex.getMessage());
        }
    }

    /**
     * The header is added only once an id is known, so the agent's first contact is sent without
     * one.
     */
    private WebClient.RequestBodySpec withAgentId(WebClient.RequestBodySpec spec) {
        return identityStore.getAgentId()
                .map(id -> spec.header("X-Agent-Id", id.toString()))
                .orElse(spec);
    }

    private void rememberAgentId(UUID agentId) {
        if (agentId != null) {
            identityStore.remember(agentId);
        }
    }

    /**
     * A missing, blank, non-JSON or non-UUID agentId leaves the stored id unchanged; parse errors
     * are logged at debug level.
     */
    private void rememberAgentIdFromJson(String body) {
        if (body == null || body.isBlank()) {
            return;
        }
        try {
            JsonNode node = objectMapper.readTree(body);
            if (node.hasNonNull("agentId")) {
                identityStore.remember(UUID.fromString(node.get("agentId").asText()));
            }
        } catch (Exception ex) {
            log.debug("Could not parse agentId from heartbeat response: {}", ex.getMessage());
        }
    }

    private AgentHeartbeatRequest buildHeartbeat() {
        List<SourceTool> active = collectors.stream()
                .filter(SessionCollector::isEnabled)
                .map(SessionCollector::sourceTool)
                .toList();
        IdeUserInfoResolver.ResolvedUser user = userInfoResolver.resolve();
        List<CollectorDiscoveryEntry> discoveryResults = discoveryService.lastResults().stream()
                .map(r -> new CollectorDiscoveryEntry(
                        r.configType(),
                        CollectorDiscoveryStatus.valueOf(r.status().name()),
                        r.watchPath() == null ? null : r.watchPath().toString(),
                        r.detail(),
                        r.newestLogAt()))
                .toList();
        List<ParseErrorEntry> parseErrors = parseHealthTracker.snapshot().entrySet().stream()
                .filter(entry -> entry.getValue() > 0)
                .map(entry -> new ParseErrorEntry(entry.getKey(), entry.getValue()))
                .toList();
        return AgentHeartbeatRequest.withHealth(
                hostname(),
                user.developerEmail(),
                user.osUsername(),
                user.displayName(),
                user.gitEmail(),
                active,
                eventBuffer.queueDepth(),
                Instant.now(),
                properties.getPlatform().isAutoDiscovery(),
                discoveryResults.isEmpty() ? null : discoveryResults,
                parseErrors.isEmpty() ? null : parseErrors,
                eventBuffer.droppedTotal() > 0 ? eventBuffer.droppedTotal() : null
        );
    }

    private String hostname() {
        try {
            // Falls back to the fixed name "unknown-host" when the local host name cannot be
            // resolved.
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            return "unknown-host";
        }
    }
}
