/*
 * Output formats for a session replay: JSON, Markdown or prompt text.
 */
package com.miterex.contract;

public enum SessionReplayFormat {
    JSON,
    MARKDOWN,
    PROMPT
}
