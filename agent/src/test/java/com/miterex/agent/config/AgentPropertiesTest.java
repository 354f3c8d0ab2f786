package com.miterex.agent.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.miterex.contract.InstallationTier;

import org.junit.jupiter.api.Test;

class AgentPropertiesTest {

    private static AgentProperties at(InstallationTier tier) {
        AgentProperties properties = new AgentProperties();
        properties.getPlatform().setInstallationTier(tier);
        return properties;
    }

    @Test
    void tierDecidesWhichCollectorTypesMayRun() {
        // Type names match in any case ("CODEX"). Tier 1 allows cursor and codex, warp needs tier
        // 2, and a declared tool such as "mytool" needs tier 3.
        AgentProperties core = at(InstallationTier.TIER_1_CORE);
        assertThat(core.isCollectorAvailable("cursor")).isTrue();
        assertThat(core.isCollectorAvailable("CODEX")).isTrue();
        assertThat(core.isCollectorAvailable("warp")).isFalse();
        assertThat(core.isCollectorAvailable("mytool")).isFalse();

        AgentProperties analytics = at(InstallationTier.TIER_2_ANALYTICS);
        assertThat(analytics.isCollectorAvailable("warp")).isTrue();
        assertThat(analytics.isCollectorAvailable("mytool")).isFalse();

        assertThat(at(InstallationTier.TIER_3_INTEGRATION).isCollectorAvailable("mytool")).isTrue();
    }

    @Test
    void featureFlagsTurnPhasesOffWhateverTheTier() {
        // Tier 4 allows everything, so each check isolates one flag turned off.
        AgentProperties noPhase2 = at(InstallationTier.TIER_4_CLOUD);
        noPhase2.getPlatform().getFeatures().setPhase2Collectors(false);
        // Phase 2 off blocks copilot but leaves the phase 1 collector claude_code running.
        assertThat(noPhase2.isCollectorAvailable("copilot")).isFalse();
        assertThat(noPhase2.isCollectorAvailable("claude_code")).isTrue();

        AgentProperties noPhase3 = at(InstallationTier.TIER_4_CLOUD);
        noPhase3.getPlatform().getFeatures().setPhase3YamlRegistry(false);
        assertThat(noPhase3.isCollectorAvailable("mytool")).isFalse();

        AgentProperties noPhase1 = at(InstallationTier.TIER_4_CLOUD);
        noPhase1.getPlatform().getFeatures().setPhase1Foundation(false);
        // Phase 1 off blocks declared tools too, not only the phase 1 collectors.
        assertThat(noPhase1.isCollectorAvailable("cursor")).isFalse();
        assertThat(noPhase1.isCollectorAvailable("mytool")).isFalse();
    }

    @Test
    void gitContextCaptureNeedsTierTwoAndItsFlag() {
        // Tier 2 with the flag left at its default enables capture. Tier 1 or the flag off
        // disables it.
        assertThat(at(InstallationTier.TIER_1_CORE).isGitContextCaptureEnabled()).isFalse();
        assertThat(at(InstallationTier.TIER_2_ANALYTICS).isGitContextCaptureEnabled()).isTrue();
        AgentProperties flagOff = at(InstallationTier.TIER_4_CLOUD);
        flagOff.getPlatform().getFeatures().setGitContextCapture(false);
        assertThat(flagOff.isGitContextCaptureEnabled()).isFalse();
    }
}
