package com.miterex.agent.replay;

import static org.assertj.core.api.Assertions.assertThat;

import com.miterex.agent.LocalHttpServer;
import com.miterex.agent.LocalHttpServer.Answer;
import com.miterex.agent.TestAgent;
import com.miterex.agent.config.AgentProperties;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskReplayClientTest {

    @TempDir
    Path dir;
    UUID taskId = UUID.randomUUID();

    @Test
    void eachFormatGoesOutAsTheQueryAndTheBodyComesBack() throws Exception {
        AgentProperties properties = TestAgent.properties(dir);
        // The server echoes the request URI, so each answer shows which query was sent. The "é"
        // checks that a non-ASCII body comes back intact.
        try (LocalHttpServer manager = new LocalHttpServer(request -> new Answer(200, "replay é " + request.uri()))) {
            TaskReplayClient client = new TaskReplayClient(LocalHttpServer.managerWebClient(properties, manager.url()));

            // The format goes out as an upper-case query parameter.
            String path = "/api/v1/tasks/" + taskId + "/replay?format=";
            assertThat(client.fetchPromptReplay(taskId)).isEqualTo("replay é " + path + "PROMPT");
            assertThat(client.fetchMarkdownReplay(taskId)).isEqualTo("replay é " + path + "MARKDOWN");
            assertThat(client.fetchJsonReplay(taskId)).isEqualTo("replay é " + path + "JSON");
        }
    }

    @Test
    void failingOrMissingManagerGivesNull() throws Exception {
        AgentProperties properties = TestAgent.properties(dir);
        // An HTTP error status gives null.
        try (LocalHttpServer manager = new LocalHttpServer(request -> new Answer(404, ""))) {
            assertThat(new TaskReplayClient(LocalHttpServer.managerWebClient(properties, manager.url()))
                    .fetchJsonReplay(taskId)).isNull();
        }
        // Nothing is expected to listen on loopback port 9, so this covers a refused connection,
        // which also gives null.
        assertThat(new TaskReplayClient(LocalHttpServer.managerWebClient(properties, "http://127.0.0.1:9"))
                .fetchJsonReplay(taskId)).isNull();
    }
}
