package com.miterex.contract;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ContractRulesTest {

    @Test
    void sessionTaskIdsAreStablePerToolAndSessionAndNeedAnId() {
        // The session id is trimmed before the id is formed, so " s1 " and "s1" give the same id,
        // while a different tool or session gives a different one.
        assertThat(SessionTaskIds.forSession(SourceTool.CURSOR, " s1 "))
                .isEqualTo(SessionTaskIds.forSession(SourceTool.CURSOR, "s1"))
                .isNotEqualTo(SessionTaskIds.forSession(SourceTool.CODEX, "s1"))
                .isNotEqualTo(SessionTaskIds.forSession(SourceTool.CURSOR, "s2"));
        // A blank session id throws IllegalArgumentException, and a null tool throws
        // NullPointerException.
        assertThatThrownBy(() -> SessionTaskIds.forSession(SourceTool.CURSOR, " "))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> SessionTaskIds.forSession(null, "s1")).isInstanceOf(NullPointerException.class);
    }

    @Test
    void projectContextKeysRoundTripAndTellGitContext() {
        ProjectContext context = new ProjectContext("/repo", "repo", "main", "abc123", "abc", null, null,
                true, "workspace", false, null);
        // This is a mutable copy, since Map.of is immutable and mergeInto writes into the map.
        Map<String, Object> metadata = new HashMap<>(Map.of("collector", "cursor", ProjectContextKeys.REMOTE_URL, "old"));
        ProjectContextKeys.mergeInto(metadata, context);

        // mergeInto keeps keys that are already present, such as the old remote URL, and adds no
        // IS_WORKTREE key for this context.
        assertThat(metadata).containsEntry("collector", "cursor").containsEntry(ProjectContextKeys.REMOTE_URL, "old")
                .doesNotContainKey(ProjectContextKeys.IS_WORKTREE);
        assertThat(ProjectContextKeys.fromMetadataMap(ProjectContextKeys.toMetadataMap(context))).isEqualTo(context);
        // Values read back are trimmed, and booleans parse regardless of case.
        assertThat(ProjectContextKeys.fromMetadataMap(Map.of(ProjectContextKeys.GIT_BRANCH, " main ",
                ProjectContextKeys.IS_DIRTY, "TRUE"))).satisfies(read -> {
                    assertThat(read.gitBranch()).isEqualTo("main");
                    assertThat(read.isDirty()).isTrue();
                });
        // A remote URL alone does not count as git context and reads as null, but a commit alone
        // does count.
        assertThat(ProjectContextKeys.hasGitContext(Map.of(ProjectContextKeys.REMOTE_URL, "u"))).isFalse();
        assertThat(ProjectContextKeys.fromMetadataMap(Map.of(ProjectContextKeys.REMOTE_URL, "u"))).isNull();
        assertThat(ProjectContextKeys.hasGitContext(Map.of(ProjectContextKeys.GIT_COMMIT, "abc"))).isTrue();
    }

    @Test
    void installationTiersReadAndIncludeLowerOnes() {
        // Null reads as TIER_1_CORE, and names are trimmed and matched regardless of case.
        assertThat(InstallationTier.from(null)).isEqualTo(InstallationTier.TIER_1_CORE);
        assertThat(InstallationTier.from(" tier_3_integration ")).isEqualTo(InstallationTier.TIER_3_INTEGRATION);
        assertThatThrownBy(() -> InstallationTier.from("gold")).isInstanceOf(IllegalArgumentException.class);
        // A tier includes the tiers below it, not the ones above.
        assertThat(InstallationTier.TIER_2_ANALYTICS.includes(InstallationTier.TIER_1_CORE)).isTrue();
        assertThat(InstallationTier.TIER_2_ANALYTICS.includes(InstallationTier.TIER_3_INTEGRATION)).isFalse();
    }

    @Test
    void catalogForTierKeepsOrderAndGrowsWithTheTier() {
        assertThat(SourceToolCatalog.forTier(InstallationTier.TIER_1_CORE)).extracting(SourceToolDescriptor::id)
                .containsExactly(SourceTool.CURSOR, SourceTool.CLAUDE_CODE, SourceTool.CODEX);
        // Tier 2 has 12 tools and still lacks CLAUDE_COWORK, while tier 4 has every tool.
        assertThat(SourceToolCatalog.forTier(InstallationTier.TIER_2_ANALYTICS)).hasSize(12)
                .extracting(SourceToolDescriptor::id).doesNotContain(SourceTool.CLAUDE_COWORK);
        assertThat(SourceToolCatalog.forTier(InstallationTier.TIER_4_CLOUD)).hasSize(SourceTool.values().length);
        assertThat(SourceToolDescriptor.findByConfigType("WARP")).get()
                .extracting(SourceToolDescriptor::minimumTier).isEqualTo(InstallationTier.TIER_2_ANALYTICS);
    }
}
