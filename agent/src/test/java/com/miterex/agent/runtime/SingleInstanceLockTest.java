package com.miterex.agent.runtime;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.miterex.agent.TestAgent;
import com.miterex.agent.config.AgentProperties;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SingleInstanceLockTest {

    @TempDir
    Path dir;

    @Test
    void secondInstanceOnTheSameLockFileRefusesToStart() {
        AgentProperties properties = TestAgent.properties(dir);
        SingleInstanceLock first = new SingleInstanceLock(properties);
        // The constructor acquires the lock; there is no separate acquire step.
        assertThat(first.isHeld()).isTrue();

        // The same properties point at the same lock file. A second holder fails at once instead
        // of waiting.
        assertThatThrownBy(() -> new SingleInstanceLock(properties)).isInstanceOf(IllegalStateException.class);

        first.release();
        // After release the lock can be taken again in the same process.
        SingleInstanceLock next = new SingleInstanceLock(properties);
        assertThat(next.isHeld()).isTrue();
        next.release();
    }
}
