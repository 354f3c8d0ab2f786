/*
 * Ordered installation levels, compared by their numeric level.
 */
package com.miterex.contract;

public enum InstallationTier {
    TIER_1_CORE(1),
    TIER_2_ANALYTICS(2),
    TIER_3_INTEGRATION(3),
    TIER_4_CLOUD(4);

    private final int level;

    InstallationTier(int level) {
        this.level = level;
    }

    public int level() {
        return level;
    }

    /**
     * True when this level is at least the required one. For example, TIER_3 includes TIER_2
     * because 3 >= 2.
     */
    public boolean includes(InstallationTier required) {
        return this.level >= required.level;
    }

    /**
     * Null or blank input defaults to core. Otherwise the value is trimmed and upper-cased, so "
     * tier_2_analytics " parses, and an unknown name makes valueOf throw IllegalArgumentException.
     */
    public static InstallationTier from(String value) {
        if (value == null || value.isBlank()) {
            return TIER_1_CORE;
        }
        return InstallationTier.valueOf(value.trim().toUpperCase());
    }
}
