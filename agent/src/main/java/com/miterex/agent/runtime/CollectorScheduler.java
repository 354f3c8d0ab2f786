/*
 * Drives the agent's periodic work through four Spring scheduled tasks: batch upload, collector
 * scanning, discovery refresh and a status log. The bean is active only when the CLI command is
 * "run" or unset. Each collect pass runs every enabled collector's scan in parallel on a
 * four-thread pool, then expires idle sessions. It waits for all collectors before returning, so
 * with fixed delays one pass never overlaps the next.
 */
package com.miterex.agent.runtime;

import com.miterex.agent.collector.SessionCollector;
import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.discovery.AgentHealthReporter;
import com.miterex.agent.discovery.CollectorDiscoveryService;
import com.miterex.agent.uploader.ManagerUploader;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Orchestrates all enabled collectors on the configured scan interval.
 */
@Component
@ConditionalOnProperty(name = "agent.cli.command", havingValue = "run", matchIfMissing = true)
public class CollectorScheduler {

    private static final Logger log = LoggerFactory.getLogger(CollectorScheduler.class);

    private final List<SessionCollector> collectors;
    private final ManagerUploader managerUploader;
    private final AgentProperties properties;
    private final CollectorDiscoveryService discoveryService;
    private final AgentHealthReporter healthReporter;
    /**
     * Daemon threads keep the pool from holding the JVM open at shutdown. With more than four
     * enabled collectors, the extra scans queue until a thread frees up.
     */
    private final ExecutorService scanExecutor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "collector-scan");
        t.setDaemon(true);
        return t;
    });

    public CollectorScheduler(
            List<SessionCollector> collectors,
            ManagerUploader managerUploader,
            AgentProperties properties,
            CollectorDiscoveryService discoveryService,
            AgentHealthReporter healthReporter
    ) {
        this.collectors = collectors;
        this.managerUploader = managerUploader;
        this.properties = properties;
        this.discoveryService = discoveryService;
        this.healthReporter = healthReporter;
    }

    /**
     * The literal "000" appended to the seconds property turns it into milliseconds, so the
     * default 2 becomes "2000". Only whole seconds are expressible.
     */
    @Scheduled(initialDelay = 1000, fixedDelayString = "${agent.upload.batch-interval-seconds:2}000")
    public void upload() {
        managerUploader.uploadBatch();
    }

    @Scheduled(initialDelay = 1500, fixedDelayString = "${agent.upload.scan-interval-seconds:3}000")
    public void collect() {
        List<CompletableFuture<Void>> futures = collectors.stream()
                .filter(SessionCollector::isEnabled)
                .map(collector -> CompletableFuture.runAsync(() -> {
                    // Failures are caught inside each task so one collector's exception is logged
                    // without failing the join or stopping other collectors. A failed scan also
                    // skips that collector's idle expiry.
                    try {
                        collector.scan();
                        Duration idle = idleThreshold();
                        // A zero threshold means idle expiry is turned off.
                        if (!idle.isZero()) {
                            collector.expireIdleSessions(idle);
                        }
                    } catch (Exception ex) {
                        log.warn("Collector {} scan failed: {}", collector.sourceTool(), ex.getMessage());
                    }
                }, scanExecutor))
                .toList();

        // Blocks the scheduler thread until every scan finishes, so the next delay counts from the
        // end of the slowest collector.
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).join();
    }

    @Scheduled(initialDelay = 5000, fixedDelayString = "${agent.discovery.refresh-interval-seconds:300}000")
    public void refreshDiscovery() {
        // With auto-discovery off, the periodic health report is skipped too, not just the
        // refresh.
        if (!properties.getPlatform().isAutoDiscovery()) {
            return;
        }
        discoveryService.refresh();
        healthReporter.reportPeriodic();
    }

    @Scheduled(initialDelay = 2000, fixedDelay = 30000)
    public void logStatus() {
        long enabled = collectors.stream().filter(SessionCollector::isEnabled).count();
        log.info("Agent collector running — {} collector(s) enabled", enabled);
    }

    private Duration idleThreshold() {
        int minutes = properties.getSession().getIdleCompleteMinutes();
        // Zero or negative minutes disable expiry. For example, 30 becomes a 30-minute threshold.
        if (minutes <= 0) {
            return Duration.ZERO;
        }
        return Duration.ofMinutes(minutes);
    }
}
