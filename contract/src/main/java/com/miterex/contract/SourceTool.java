/*
 * Tool identities. Each of the thirteen constants has exactly one row in SourceToolCatalog.
 */
package com.miterex.contract;

public enum SourceTool {
    CURSOR,
    CLAUDE_CODE,
    CLAUDE_COWORK,
    CODEX,
    KIRO,
    WARP,
    COPILOT,
    WINDSURF,
    CONTINUE,
    CLINE,
    AIDER,
    OPENCODE,
    KIRO_IDE
}
