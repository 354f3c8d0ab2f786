/*
 * Outcome values that a collector discovery entry can report.
 */
package com.miterex.contract;

public enum CollectorDiscoveryStatus {
    FOUND,
    STALE,
    MISSING,
    SKIPPED,
    CONFIGURED
}
