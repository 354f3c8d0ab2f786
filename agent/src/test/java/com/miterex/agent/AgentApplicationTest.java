package com.miterex.agent;

import static org.assertj.core.api.Assertions.assertThat;

import com.miterex.agent.cli.DiscoverCliRunner;
import com.miterex.agent.runtime.CollectorScheduler;
import com.miterex.agent.runtime.SingleInstanceLock;
import com.miterex.agent.uploader.ManagerUploader;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * DirtiesContext closes this context after the class, so its held lock and temporary paths are not
 * reused by other tests.
 */
@SpringBootTest
@DirtiesContext
class AgentApplicationTest {

    /**
     * Static, because the static property method below reads it before any test instance exists.
     */
    @TempDir
    static Path home;
    /**
     * Captured at class load, before paths() replaces it.
     */
    static String realHome = System.getProperty("user.home");

    @DynamicPropertySource
    static void paths(DynamicPropertyRegistry registry) {
        // Set before the context starts, because beans replace "${user.home}" when they are
        // constructed.
        System.setProperty("user.home", home.toString());
        registry.add("agent.upload.buffer-path", () -> home.resolve("agent/buffer.db").toString());
        registry.add("agent.identity.id-file", () -> home.resolve("agent/agent-id").toString());
        registry.add("agent.identity.lock-file", () -> home.resolve("agent/agent.lock").toString());
        // No manager runs here: uploads fail quietly and rows stay buffered.
        registry.add("agent.manager.url", () -> "http://localhost:9");
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    @Autowired
    ApplicationContext context;

    @Test
    void runCommandStartsWithLockBufferAndScheduler() {
        // No agent.cli.command is set, so the lock bean is created as for "run".
        assertThat(context.getBean(SingleInstanceLock.class).isHeld()).isTrue();
        assertThat(context.getBeansOfType(CollectorScheduler.class)).hasSize(1);
        assertThat(context.getBeansOfType(ManagerUploader.class)).hasSize(1);
        assertThat(context.getBeansOfType(DiscoverCliRunner.class)).isEmpty();
        // EventBuffer creates the file at construction, so it exists before any event is buffered.
        assertThat(Files.isRegularFile(home.resolve("agent/buffer.db"))).isTrue();
    }
}
