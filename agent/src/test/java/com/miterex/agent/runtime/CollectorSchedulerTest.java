package com.miterex.agent.runtime;

import static org.assertj.core.api.Assertions.assertThat;

import com.miterex.agent.TestAgent;
import com.miterex.agent.collector.SessionCollector;
import com.miterex.agent.config.AgentProperties;
import com.miterex.contract.SourceTool;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectorSchedulerTest {

    @TempDir
    Path dir;

    /** Records what the scheduler asks of it. */
    static final class RecordingCollector implements SessionCollector {
        final boolean enabled;
        final boolean failing;
        int scans;
        final List<Duration> idleThresholds = new ArrayList<>();

        RecordingCollector(boolean enabled, boolean failing) {
            this.enabled = enabled;
            this.failing = failing;
        }

        @Override
        public SourceTool sourceTool() {
            return SourceTool.CODEX;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public List<Path> watchPaths() {
            return List.of();
        }

        @Override
        public void scan() {
            scans++;
            if (failing) {
                throw new IllegalStateException("unreadable");
            }
        }

        @Override
        public void expireIdleSessions(Duration idleThreshold) {
            idleThresholds.add(idleThreshold);
        }
    }

    private CollectorScheduler scheduler(AgentProperties properties, List<SessionCollector> collectors) {
        // collect() runs in these tests with the other dependencies left null.
        return new CollectorScheduler(collectors, null, properties, null, null);
    }

    @Test
    void enabledCollectorsScanThenExpireIdleSessionsAfterTheThreshold() {
        AgentProperties properties = TestAgent.properties(dir);
        properties.getSession().setIdleCompleteMinutes(7);
        RecordingCollector healthy = new RecordingCollector(true, false);
        RecordingCollector failing = new RecordingCollector(true, true);
        RecordingCollector disabled = new RecordingCollector(false, false);

        // The failing collector comes first, so its exception must not stop the healthy one after
        // it.
        scheduler(properties, List.of(failing, healthy, disabled)).collect();

        assertThat(healthy.scans).isOne();
        // The threshold is the configured idle minutes as a Duration, 7 minutes here.
        assertThat(healthy.idleThresholds).containsExactly(Duration.ofMinutes(7));
        // A failing scan skips that collector's expiry only.
        assertThat(failing.scans).isOne();
        assertThat(failing.idleThresholds).isEmpty();
        // A disabled collector is never scanned.
        assertThat(disabled.scans).isZero();
    }

    @Test
    void zeroIdleMinutesTurnsIdleCompletionOff() {
        AgentProperties properties = TestAgent.properties(dir);
        // Zero minutes skips expiry entirely while scanning still runs.
        properties.getSession().setIdleCompleteMinutes(0);
        RecordingCollector collector = new RecordingCollector(true, false);

        scheduler(properties, List.of(collector)).collect();

        assertThat(collector.scans).isOne();
        assertThat(collector.idleThresholds).isEmpty();
    }
}
