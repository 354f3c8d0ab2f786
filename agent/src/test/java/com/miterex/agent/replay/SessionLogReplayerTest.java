package com.miterex.agent.replay;

import static org.assertj.core.api.Assertions.assertThat;

import com.miterex.agent.TestAgent;
import com.miterex.agent.replay.SessionLogReplayer.SessionLogLine;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionLogReplayerTest {

    @TempDir
    Path dir;

    @Test
    void trailingLinesWithTheirNumbersWithoutBlankOnes() throws Exception {
        Path session = TestAgent.write(dir.resolve("s.jsonl"), "{\"a\":1}", "{\"a\":2}", "", "{\"a\":3}", "{\"a\":4}");

        assertThat(SessionLogReplayer.replayFile(session, 3)).containsExactly(
                new SessionLogLine(4, "{\"a\":3}"), new SessionLogLine(5, "{\"a\":4}"));
        // A missing file gives an empty list, not an exception.
        assertThat(SessionLogReplayer.replayFile(dir.resolve("missing.jsonl"), 3)).isEmpty();
    }
}
