/*
 * Kinds of payload that an ingest batch item can carry.
 */
package com.miterex.contract;

public enum IngestItemType {
    TASK_START,
    TASK_EVENT,
    TOKEN_USAGE,
    TASK_COMPLETE
}
