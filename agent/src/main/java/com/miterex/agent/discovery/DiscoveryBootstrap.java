/*
 * Once the application is ready, refreshes collector discovery and then logs the startup health
 * report. The bean exists only when agent.cli.command is "run" or unset.
 */
package com.miterex.agent.discovery;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Logs discovery results once the application context is fully started.
 */
@Component
@ConditionalOnProperty(name = "agent.cli.command", havingValue = "run", matchIfMissing = true)
public class DiscoveryBootstrap {

    private final CollectorDiscoveryService discoveryService;
    private final AgentHealthReporter healthReporter;

    public DiscoveryBootstrap(
            CollectorDiscoveryService discoveryService,
            AgentHealthReporter healthReporter
    ) {
        this.discoveryService = discoveryService;
        this.healthReporter = healthReporter;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onReady() {
        // Refreshing first means lastResults already holds a scan when the report runs, even when
        // auto discovery is off and the report does not rescan.
        discoveryService.refresh();
        healthReporter.reportStartup();
    }
}
