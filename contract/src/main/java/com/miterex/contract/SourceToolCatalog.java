/*
 * Holds the fixed table of tool descriptors. Each row pairs a tool with a label, a config type
 * key, a minimum installation tier, a default watch path, a log format and six capability flags.
 * Three small factories pin the tier, so each row names it, and caps turns the flags into
 * "name:value" strings. forTier filters this table, and SourceToolDescriptor's lookups search the
 * same list.
 */
package com.miterex.contract;

import java.util.List;

public final class SourceToolCatalog {

    private SourceToolCatalog() {
    }

    /**
     * Builds a new immutable list on every call. Cursor, Claude Code and Codex need only the core
     * tier, Claude Cowork needs the integration tier, and the other nine need the analytics tier.
     * Lookups take the first match in this order, and every id and config type here is distinct,
     * even ignoring case.
     */
    public static List<SourceToolDescriptor> all() {
        return List.of(
                core(SourceTool.CURSOR, "Cursor", "cursor", "~/.cursor/projects", SourceToolDescriptor.LogFormat.JSONL, caps(true, true, true, true, true, true)),
                core(SourceTool.CLAUDE_CODE, "Claude Code", "claude_code", "~/.claude/projects", SourceToolDescriptor.LogFormat.JSONL, caps(true, true, true, true, true, true)),
                tier3(SourceTool.CLAUDE_COWORK, "Claude Cowork", "claude_cowork", "otel://cowork", SourceToolDescriptor.LogFormat.OTEL, caps(true, true, true, true, true, false)),
                core(SourceTool.CODEX, "Codex", "codex", "~/.codex/sessions", SourceToolDescriptor.LogFormat.EVENTS_JSONL, caps(true, true, true, true, false, true)),
                tier2(SourceTool.KIRO, "Kiro CLI", "kiro", "~/.kiro/sessions/cli", SourceToolDescriptor.LogFormat.JSONL, caps(true, true, true, true, true, true)),
                tier2(SourceTool.KIRO_IDE, "Kiro IDE", "kiro_ide",
                        "~/Library/Application Support/Kiro/User/globalStorage/kiro.kiroagent",
                        SourceToolDescriptor.LogFormat.JSONL, caps(true, false, true, true, false, true)),
                tier2(SourceTool.WARP, "Warp", "warp", "~/.warp/warp.sqlite", SourceToolDescriptor.LogFormat.SQLITE, caps(true, true, false, true, false, false)),
                tier2(SourceTool.COPILOT, "Copilot", "copilot", "~/.copilot/session-state", SourceToolDescriptor.LogFormat.EVENTS_JSONL, caps(true, true, true, true, true, true)),
                tier2(SourceTool.WINDSURF, "Windsurf", "windsurf", "~/.codeium/windsurf/cascade", SourceToolDescriptor.LogFormat.JSONL, caps(true, true, true, true, true, false)),
                tier2(SourceTool.CONTINUE, "Continue", "continue", "~/.continue/sessions", SourceToolDescriptor.LogFormat.JSONL, caps(true, true, true, true, false, false)),
                tier2(SourceTool.CLINE, "Cline", "cline", "~/.cline/logs", SourceToolDescriptor.LogFormat.JSONL, caps(true, true, true, true, false, false)),
                tier2(SourceTool.AIDER, "Aider", "aider", "~/.aider", SourceToolDescriptor.LogFormat.JSONL, caps(true, true, true, true, false, false)),
                tier2(SourceTool.OPENCODE, "OpenCode", "opencode", "~/.opencode/sessions", SourceToolDescriptor.LogFormat.EVENTS_JSONL, caps(true, true, true, true, false, true))
        );
    }

    /**
     * Keeps, in catalog order, the descriptors whose minimum tier the given tier includes. Core
     * gives 3 entries, analytics gives 12, and integration and cloud give all 13. A null tier
     * throws when the first descriptor is tested.
     */
    public static List<SourceToolDescriptor> forTier(InstallationTier tier) {
        return all().stream()
                .filter(d -> d.availableAt(tier))
                .toList();
    }

    /**
     * Row factory for tools available from the core tier upward.
     */
    private static SourceToolDescriptor core(
            SourceTool id,
            String label,
            String configType,
            String path,
            SourceToolDescriptor.LogFormat format,
            List<String> capabilities
    ) {
        return new SourceToolDescriptor(id, label, configType, InstallationTier.TIER_1_CORE, path, format, capabilities);
    }

    /**
     * Row factory pinned to the analytics tier.
     */
    private static SourceToolDescriptor tier2(
            SourceTool id,
            String label,
            String configType,
            String path,
            SourceToolDescriptor.LogFormat format,
            List<String> capabilities
    ) {
        return new SourceToolDescriptor(id, label, configType, InstallationTier.TIER_2_ANALYTICS, path, format, capabilities);
    }

    /**
     * Row factory pinned to the integration tier; only Claude Cowork uses it.
     */
    private static SourceToolDescriptor tier3(
            SourceTool id,
            String label,
            String configType,
            String path,
            SourceToolDescriptor.LogFormat format,
            List<String> capabilities
    ) {
        return new SourceToolDescriptor(id, label, configType, InstallationTier.TIER_3_INTEGRATION, path, format, capabilities);
    }

    /**
     * Encodes the six flags as ordered "name:value" strings, with the parameter order fixing the
     * list order. Warp's caps(true, true, false, true, false, false) yields retries:true,
     * tokens:true, edits:false, tests:true, subagents:false, compaction:false.
     */
    private static List<String> caps(
            boolean retries,
            boolean tokens,
            boolean edits,
            boolean tests,
            boolean subagents,
            boolean compaction
    ) {
        return List.of(
                "retries:" + retries,
                "tokens:" + tokens,
                "edits:" + edits,
                "tests:" + tests,
                "subagents:" + subagents,
                "compaction:" + compaction
        );
    }
}
