package com.miterex.agent.uploader;

import static com.miterex.agent.TestAgent.keys;
import static org.assertj.core.api.Assertions.assertThat;

import com.miterex.agent.LocalHttpServer;
import com.miterex.agent.LocalHttpServer.Answer;
import com.miterex.agent.TestAgent;
import com.miterex.agent.collector.ParseHealthTracker;
import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.discovery.CollectorDiscoveryService;
import com.miterex.agent.identity.AgentIdentityStore;
import com.miterex.agent.identity.IdeUserInfoResolver;
import com.miterex.contract.SourceTool;
import com.miterex.contract.TaskEventType;
import com.miterex.contract.TaskStartRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManagerUploaderTest {

    /**
     * A fixed id lets the test compare the stored value with the echoed header.
     */
    static final UUID AGENT_ID = UUID.fromString("7b0c2a57-2f4e-4b8e-9a51-3f0d6c1e2a10");

    @TempDir
    Path dir;
    AgentProperties properties;
    EventBuffer buffer;
    UUID taskId = UUID.randomUUID();

    @BeforeEach
    void setUp() {
        properties = TestAgent.properties(dir);
        properties.getUser().setEmail("dev@example.com");
        buffer = TestAgent.buffer(properties);
    }

    private ManagerUploader uploader(String url) {
        return new ManagerUploader(LocalHttpServer.managerWebClient(properties, url), buffer, properties, List.of(),
                new IdeUserInfoResolver(properties), new AgentIdentityStore(properties), TestAgent.objectMapper(),
                new CollectorDiscoveryService(properties, List.of()), new ParseHealthTracker());
    }

    private void bufferStartAndEvent() {
        buffer.enqueueTaskStart(new TaskStartRequest(taskId, "s1", SourceTool.CODEX, "task", Instant.now(), Map.of()));
        buffer.enqueueTaskEvent(taskId, TaskEventType.EDIT, false, Map.of("filePath", "a.txt"));
    }

    @Test
    void rejectedRowsStayAndTheAgentIdIsKeptAndSentBack() throws Exception {
        bufferStartAndEvent();
        String eventKey = taskId + ":event:1";
        // The first batch has no X-Agent-Id. It rejects the event by its key with an id in the
        // answer, and later batches accept everything.
        try (LocalHttpServer manager = new LocalHttpServer(request -> request.header("X-Agent-Id") == null
                ? new Answer(200, "{\"accepted\":1,\"skipped\":0,\"errors\":[\"" + eventKey
                        + ": unknown task\"],\"agentId\":\"" + AGENT_ID + "\"}")
                : new Answer(200, "{\"accepted\":1,\"skipped\":0,\"errors\":[]}"))) {
            ManagerUploader uploader = uploader(manager.url());

            uploader.uploadBatch();
            // Accepted rows are removed while the rejected one stays, even though the status was
            // 200.
            assertThat(keys(buffer)).containsExactly(eventKey);
            // The agent id from the answer is written to the "agent-id" file.
            assertThat(Files.readString(dir.resolve("agent-id"))).isEqualTo(AGENT_ID.toString());

            uploader.uploadBatch();
            assertThat(keys(buffer)).isEmpty();
            // The retry resends only the remaining row, with the stored id header and the API key.
            LocalHttpServer.Request retry = manager.requests.getLast();
            assertThat(retry.uri()).isEqualTo("/api/v1/ingest/batch");
            assertThat(retry.header("X-Agent-Id")).isEqualTo(AGENT_ID.toString());
            assertThat(retry.header("X-Api-Key")).isEqualTo("dev-agent-key");
            // The configured user email goes into the batch body.
            assertThat(retry.body()).contains(eventKey).doesNotContain(taskId + ":start")
                    .contains("\"developerEmail\":\"dev@example.com\"");
        }
    }

    @Test
    void emptyBufferSendsAHeartbeatAlone() throws Exception {
        try (LocalHttpServer manager = new LocalHttpServer(
                request -> new Answer(200, "{\"agentId\":\"" + AGENT_ID + "\"}"))) {
            // With nothing buffered, the only request is a heartbeat, not an empty batch.
            uploader(manager.url()).uploadBatch();

            assertThat(manager.requests).singleElement().satisfies(request -> {
                assertThat(request.uri()).isEqualTo("/api/v1/ingest/heartbeat");
                assertThat(request.body()).contains("\"queueDepth\":0");
            });
            // A heartbeat answer also stores the agent id.
            assertThat(new AgentIdentityStore(properties).getAgentId()).contains(AGENT_ID);
        }
    }

    @Test
    void managerDownOrFailingKeepsEveryRow() throws Exception {
        bufferStartAndEvent();
        // An unreachable manager leaves both rows in the buffer.
        uploader("http://127.0.0.1:9").uploadBatch();
        assertThat(keys(buffer)).hasSize(2);

        try (LocalHttpServer manager = new LocalHttpServer(request -> new Answer(500, ""))) {
            // A 500 answer also leaves both rows in the buffer and stores no agent id.
            uploader(manager.url()).uploadBatch();
        }
        assertThat(keys(buffer)).hasSize(2);
        assertThat(Files.exists(dir.resolve("agent-id"))).isFalse();
    }
}
