/*
 * Base for the log-reading collectors. It decides from configuration and discovery whether a
 * collector type runs, builds the directories it should watch, and offers small text helpers.
 * Subclasses pass a type key such as "claude_code" to these helpers and share one JsonlFileWatcher
 * per instance. The discovery service is injected into a field and may be null; discovery is then
 * skipped.
 */
package com.miterex.agent.collector;

import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.config.PlatformPaths;
import com.miterex.agent.discovery.CollectorDiscoveryService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSessionCollector implements SessionCollector {

    protected final AgentProperties properties;
    protected final JsonlFileWatcher fileWatcher = new JsonlFileWatcher();

    @Autowired
    protected CollectorDiscoveryService discoveryService;

    protected AbstractSessionCollector(AgentProperties properties) {
        this.properties = properties;
    }

    /**
     * Checks in this order: the type must be available; an explicit entry with enabled false
     * disables it; an explicit FIXED mode enables it; with auto discovery on and a service
     * present, discovery decides.
     */
    protected boolean isCollectorEnabled(String type) {
        if (!properties.isCollectorAvailable(type)) {
            return false;
        }
        Optional<AgentProperties.CollectorConfig> explicit = findCollectorConfig(type);
        if (explicit.isPresent() && !explicit.get().isEnabled()) {
            return false;
        }
        if (explicit.isPresent() && explicit.get().getDiscoveryMode() == AgentProperties.DiscoveryMode.FIXED) {
            return true;
        }
        if (properties.getPlatform().isAutoDiscovery() && discoveryService != null) {
            return discoveryService.isDiscoveredEnabled(type);
        }
        // Reached only when auto discovery is off or there is no service; with no matching entry
        // the collector stays off.
        return explicit.map(AgentProperties.CollectorConfig::isEnabled).orElse(false);
    }

    protected List<Path> resolveWatchPaths(String type, String defaultPath) {
        // The LinkedHashSet puts an explicit path first and a discovered path second, and keeps a
        // path only once when both give it.
        Set<Path> paths = new LinkedHashSet<>();
        Optional<AgentProperties.CollectorConfig> explicit = findCollectorConfig(type);
        explicit.flatMap(cfg -> optionalPath(cfg.getWatchPath()))
                .ifPresent(paths::add);

        if (properties.getPlatform().isAutoDiscovery() && discoveryService != null) {
            discoveryService.discoveredWatchPath(type).ifPresent(paths::add);
        }
        // The expanded default is used only when neither configuration nor discovery supplied a
        // path.
        if (paths.isEmpty()) {
            paths.add(PlatformPaths.expandUserPath(defaultPath));
        }
        return new ArrayList<>(paths);
    }

    protected Optional<AgentProperties.CollectorConfig> findCollectorConfig(String type) {
        // Types match ignoring case; when several entries share a type, only the first in the list
        // counts.
        return properties.getCollectors().stream()
                .filter(c -> type.equalsIgnoreCase(c.getType()))
                .findFirst();
    }

    private static Optional<Path> optionalPath(String watchPath) {
        // A null or blank watch path counts as unset, so discovery or the default takes over.
        if (watchPath == null || watchPath.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(PlatformPaths.expandUserPath(watchPath));
    }

    /**
     * Cuts by char count; null and strings of at most max chars come back unchanged.
     */
    protected String truncate(String value, int max) {
        if (value == null || value.length() <= max) {
            return value;
        }
        return value.substring(0, max);
    }

    /**
     * Returns the trimmed text between the first opening and first closing user_query tags when
     * the closing one comes later; otherwise the whole text trimmed, and empty for null.
     */
    protected String extractUserQuery(String text) {
        if (text == null) {
            return "";
        }
        int start = text.indexOf("<user_query>");
        int end = text.indexOf("</user_query>");
        if (start >= 0 && end > start) {
            // 12 is the length of "<user_query>", so the substring starts just after the opening
            // tag.
            return text.substring(start + 12, end).trim();
        }
        return text.trim();
    }
}
