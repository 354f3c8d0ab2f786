package com.miterex.agent.discovery;

import com.miterex.agent.collector.ConfigTypedCollector;
import com.miterex.agent.collector.SessionCollector;
import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.config.PlatformPaths;
import com.miterex.contract.SourceToolCatalog;
import com.miterex.contract.SourceToolDescriptor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Detects which supported tool logs exist on this host and merges with user configuration.
 */
@Component
public class CollectorDiscoveryService {

    private static final int PROBE_MAX_DEPTH = 4;

    private final AgentProperties properties;
    private final List<SessionCollector> sessionCollectors;
    private final Map<String, Path> activeWatchPaths = new ConcurrentHashMap<>();
    private volatile List<Result> lastResults = List.of();

    public CollectorDiscoveryService(
            AgentProperties properties,
            @Lazy List<SessionCollector> sessionCollectors
    ) {
        this.properties = properties;
        this.sessionCollectors = sessionCollectors;
    }

    /**
     * Runs discovery and updates the active collector registry.
     */
    public List<Result> refresh() {
        // Clamped to at least one day, so a zero or negative setting cannot make every log count
        // as stale.
        Duration recency = Duration.ofDays(Math.max(1, properties.getDiscovery().getRecencyDays()));
        Instant recencyCutoff = Instant.now().minus(recency);
        List<Result> results = new ArrayList<>();
        // The registry is rebuilt from scratch on every run, so a collector that disappears stops
        // being active. Concurrent readers may briefly see an empty map during a refresh.
        activeWatchPaths.clear();

        for (SourceToolDescriptor descriptor : SourceToolCatalog.forTier(properties.getPlatform().getInstallationTier())) {
            if (!properties.isCollectorAvailable(descriptor.configType())) {
                continue;
            }

            if (descriptor.logFormat() == SourceToolDescriptor.LogFormat.OTEL) {
                results.add(new Result(descriptor.configType(), null, Status.SKIPPED, "otel ingest", null));
                continue;
            }

            if (!isImplementedCollector(descriptor.configType())) {
                results.add(new Result(descriptor.configType(), null, Status.SKIPPED, "collector not implemented", null));
                continue;
            }

            Optional<AgentProperties.CollectorConfig> explicit = explicitConfig(descriptor.configType());
            // A FIXED path is reported as CONFIGURED whatever its real state. It is activated when
            // enabled and present, even if its logs are stale.
            if (explicit.isPresent() && explicit.get().getDiscoveryMode() == AgentProperties.DiscoveryMode.FIXED) {
                Path configured = PlatformPaths.expandUserPath(explicit.get().getWatchPath());
                Status status = classify(configured, descriptor.logFormat(), recencyCutoff);
                String detail = explicitDetail(configured, descriptor.logFormat());
                Instant newest = PlatformPaths.newestLogTimestamp(
                        configured, descriptor.logFormat(), PROBE_MAX_DEPTH);
                results.add(new Result(descriptor.configType(), configured, Status.CONFIGURED, detail, newest));
                if (explicit.get().isEnabled() && status != Status.MISSING) {
                    activeWatchPaths.put(normalizeType(descriptor.configType()), configured);
                }
                continue;
            }

            List<Path> candidates = new ArrayList<>();
            // A configured watch path, when not FIXED, is only the first candidate and still has
            // to win the best-candidate probe.
            explicit.flatMap(cfg -> optionalPath(cfg.getWatchPath()))
                    .ifPresent(candidates::add);
            candidates.addAll(PlatformPaths.candidateWatchPaths(descriptor));

            Optional<Path> selected = PlatformPaths.selectBestCandidate(
                    candidates, descriptor.logFormat(), PROBE_MAX_DEPTH);

            if (selected.isEmpty()) {
                // The first candidate is recorded only to show where it looked; it never becomes
                // active.
                Path fallback = candidates.isEmpty() ? null : candidates.getFirst();
                results.add(new Result(descriptor.configType(), fallback, Status.MISSING, "no readable logs", null));
                continue;
            }

            Path watchPath = selected.get();
            Status status = classify(watchPath, descriptor.logFormat(), recencyCutoff);
            Instant newest = PlatformPaths.newestLogTimestamp(watchPath, descriptor.logFormat(), PROBE_MAX_DEPTH);
            String detail = explicitDetail(watchPath, descriptor.logFormat());
            results.add(new Result(descriptor.configType(), watchPath, status, detail, newest));

            // With no explicit config, a discovered tool is enabled by default, but only FOUND
            // paths become active.
            boolean enabled = explicit.map(AgentProperties.CollectorConfig::isEnabled).orElse(true);
            if (enabled && status == Status.FOUND) {
                activeWatchPaths.put(normalizeType(descriptor.configType()), watchPath);
            }
        }

        // Published as an immutable snapshot through the volatile field, so lastResults callers
        // never see a half-built list.
        this.lastResults = List.copyOf(results);
        return this.lastResults;
    }

    public List<Result> lastResults() {
        return lastResults;
    }

    public boolean isDiscoveredEnabled(String configType) {
        if (!properties.getPlatform().isAutoDiscovery()) {
            return false;
        }
        return activeWatchPaths.containsKey(normalizeType(configType));
    }

    public Optional<Path> discoveredWatchPath(String configType) {
        return Optional.ofNullable(activeWatchPaths.get(normalizeType(configType)));
    }

    private Status classify(Path path, SourceToolDescriptor.LogFormat format, Instant recencyCutoff) {
        // A path can be MISSING either because it is absent or because it has no readable log
        // signal within the probe depth.
        if (path == null || !Files.exists(path)) {
            return Status.MISSING;
        }
        if (!PlatformPaths.hasReadableLogSignal(path, format, PROBE_MAX_DEPTH)) {
            return Status.MISSING;
        }
        Instant newest = PlatformPaths.newestLogTimestamp(path, format, PROBE_MAX_DEPTH);
        // A readable path with no datable log counts as STALE, not MISSING.
        if (newest == null || newest.isBefore(recencyCutoff)) {
            return Status.STALE;
        }
        return Status.FOUND;
    }

    private static String explicitDetail(Path path, SourceToolDescriptor.LogFormat format) {
        if (path == null) {
            return "path unavailable";
        }
        Instant newest = PlatformPaths.newestLogTimestamp(path, format, PROBE_MAX_DEPTH);
        if (newest == null) {
            return "exists, no matching logs";
        }
        return "newest log " + newest;
    }

    private Optional<AgentProperties.CollectorConfig> explicitConfig(String configType) {
        return properties.getCollectors().stream()
                .filter(cfg -> configType.equalsIgnoreCase(cfg.getType()))
                .findFirst();
    }

    private static Optional<Path> optionalPath(String watchPath) {
        if (watchPath == null || watchPath.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(PlatformPaths.expandUserPath(watchPath));
    }

    private static String normalizeType(String configType) {
        // Lower-casing with Locale.ROOT keeps keys stable across default locales. Null maps to the
        // empty key.
        return configType == null ? "" : configType.toLowerCase(Locale.ROOT);
    }

    private boolean isImplementedCollector(String configType) {
        if (sessionCollectors.stream().anyMatch(c -> matchesConfigType(c, configType))) {
            return true;
        }
        // An enabled explicit config makes a type count as implemented even with no matching
        // collector bean.
        return properties.getCollectors().stream()
                .anyMatch(cfg -> configType.equalsIgnoreCase(cfg.getType()) && cfg.isEnabled());
    }

    private static boolean matchesConfigType(SessionCollector collector, String configType) {
        // Typed collectors match by config type, ignoring case; others match through the
        // descriptor's tool id.
        if (collector instanceof ConfigTypedCollector typed) {
            return configType.equalsIgnoreCase(typed.configType());
        }
        return SourceToolDescriptor.findByConfigType(configType)
                .map(descriptor -> collector.sourceTool() == descriptor.id())
                .orElse(false);
    }

    public enum Status {
        FOUND,
        STALE,
        MISSING,
        SKIPPED,
        CONFIGURED
    }

    public record Result(
            String configType,
            Path watchPath,
            Status status,
            String detail,
            Instant newestLogAt
    ) {
    }
}
