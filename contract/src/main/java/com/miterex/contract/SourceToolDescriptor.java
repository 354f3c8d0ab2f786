/*
 * Describes one catalogued tool and looks descriptors up in SourceToolCatalog, by id or by config
 * type.
 */
package com.miterex.contract;

import java.util.List;
import java.util.Optional;

public record SourceToolDescriptor(
        SourceTool id,
        String label,
        String configType,
        InstallationTier minimumTier,
        String defaultWatchPath,
        LogFormat logFormat,
        List<String> capabilities
) {

    public enum LogFormat {
        JSONL,
        EVENTS_JSONL,
        SQLITE,
        JSON_DOC,
        YAML_CONFIG,
        OTEL
    }

    /**
     * True when the given tier's level reaches minimumTier. For example, Warp, which needs
     * analytics, is unavailable at core.
     */
    public boolean availableAt(InstallationTier tier) {
        return tier.includes(minimumTier);
    }

    /**
     * Scans a freshly built catalog. A null or unlisted tool gives an empty Optional.
     */
    public static Optional<SourceToolDescriptor> find(SourceTool tool) {
        return SourceToolCatalog.all().stream()
                .filter(d -> d.id() == tool)
                .findFirst();
    }

    /**
     * Matching ignores case, so "Claude_Code" finds the Claude Code row. Null returns empty
     * without scanning.
     */
    public static Optional<SourceToolDescriptor> findByConfigType(String configType) {
        if (configType == null) {
            return Optional.empty();
        }
        return SourceToolCatalog.all().stream()
                .filter(d -> d.configType().equalsIgnoreCase(configType))
                .findFirst();
    }
}
