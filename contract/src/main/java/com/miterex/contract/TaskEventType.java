/*
 * Kinds of task event, from edits and test failures to session boundaries and compaction.
 */
package com.miterex.contract;

public enum TaskEventType {
    EDIT,
    TEST_FAIL,
    DIFF_REJECTED,
    DIFF_ACCEPTED,
    SUBAGENT,
    TOKEN_USAGE,
    SESSION_START,
    SESSION_END,
    COMPACTION
}
