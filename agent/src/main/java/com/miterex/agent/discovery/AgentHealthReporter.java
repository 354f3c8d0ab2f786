/*
 * Logs a summary of the agent's health, either for startup or for a periodic report, with both
 * entry points sharing one routine that differs only in the phase label. When auto discovery is
 * on, the routine rescans collectors and logs each discovery result; otherwise it reads the last
 * stored results and does not list them. It then logs how many collectors are enabled and warns
 * about each source tool that has recorded parse errors.
 */
package com.miterex.agent.discovery;

import com.miterex.agent.collector.ParseHealthTracker;
import com.miterex.agent.collector.SessionCollector;
import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.runtime.SingleInstanceLock;
import com.miterex.contract.SourceTool;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Logs agent health at startup and periodically.
 */
@Component
public class AgentHealthReporter {

    private static final Logger log = LoggerFactory.getLogger(AgentHealthReporter.class);

    private final AgentProperties properties;
    private final CollectorDiscoveryService discoveryService;
    private final ParseHealthTracker parseHealthTracker;
    private final List<SessionCollector> collectors;
    private final SingleInstanceLock singleInstanceLock;

    public AgentHealthReporter(
            AgentProperties properties,
            CollectorDiscoveryService discoveryService,
            ParseHealthTracker parseHealthTracker,
            List<SessionCollector> collectors,
            @Autowired(required = false) SingleInstanceLock singleInstanceLock
    ) {
        this.properties = properties;
        this.discoveryService = discoveryService;
        this.parseHealthTracker = parseHealthTracker;
        this.collectors = collectors;
        this.singleInstanceLock = singleInstanceLock;
    }

    public void reportStartup() {
        report("startup");
    }

    public void reportPeriodic() {
        report("periodic");
    }

    private void report(String phase) {
        // With auto discovery on, every report triggers a fresh rescan; with it off, the cached
        // results are read but never logged, because the loop below is gated on the same flag.
        List<CollectorDiscoveryService.Result> results = properties.getPlatform().isAutoDiscovery()
                ? discoveryService.refresh()
                : discoveryService.lastResults();

        // Only whether an email is configured (non-null and non-blank) is logged, never the
        // address itself.
        log.info(
                "Agent health ({}) autoDiscovery={} singleInstance={} configuredEmail={}",
                phase,
                properties.getPlatform().isAutoDiscovery(),
                singleInstanceLock != null && singleInstanceLock.isHeld(),
                properties.getUser().getEmail() != null && !properties.getUser().getEmail().isBlank()
        );

        if (properties.getPlatform().isAutoDiscovery()) {
            for (CollectorDiscoveryService.Result result : results) {
                log.info(
                        "  collector {} {} path={} ({})",
                        result.configType(),
                        result.status(),
                        result.watchPath(),
                        result.detail()
                );
            }
        }

        // Counts only collectors whose isEnabled returns true, so three collectors with two
        // enabled log "2 collector(s) enabled".
        long enabled = collectors.stream().filter(SessionCollector::isEnabled).count();
        log.info("  {} collector(s) enabled", enabled);

        // Every SourceTool value is checked, but tools with a zero count stay silent, so warnings
        // appear only for tools that actually failed to parse.
        for (SourceTool tool : SourceTool.values()) {
            long parseErrors = parseHealthTracker.parseErrors(tool);
            if (parseErrors > 0) {
                log.warn("  parse errors {}={}", tool, parseErrors);
            }
        }
    }
}
