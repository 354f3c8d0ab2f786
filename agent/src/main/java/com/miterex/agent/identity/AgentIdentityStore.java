/*
 * Keeps the platform-assigned agent id in memory and mirrors it to a file so it survives restarts.
 * The constructor resolves the configured path, replacing a literal "${user.home}" token with the
 * JVM's user.home property, and then loads any existing id. getAgentId reads the cached value, and
 * remember swaps in a new one, rewriting the file only when the id actually changed.
 */
package com.miterex.agent.identity;

import com.miterex.agent.config.AgentProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Local cache of the platform-assigned agent id, persisted to a file.
 */
@Component
public class AgentIdentityStore {

    private static final Logger log = LoggerFactory.getLogger(AgentIdentityStore.class);

    private final Path idFile;
    /**
     * Empty until load finds a valid file or remember is called; the atomic holder lets remember
     * and getAgentId run on different threads.
     */
    private final AtomicReference<UUID> cachedId = new AtomicReference<>();

    public AgentIdentityStore(AgentProperties properties) {
        String configured = properties.getIdentity().getIdFile();
        this.idFile = Path.of(configured.replace("${user.home}", System.getProperty("user.home")));
        load();
    }

    public Optional<UUID> getAgentId() {
        return Optional.ofNullable(cachedId.get());
    }

    public void remember(UUID agentId) {
        if (agentId == null) {
            return;
        }
        // The cache is updated before the write, so if the write fails the new id is still served
        // for the rest of this run.
        UUID previous = cachedId.getAndSet(agentId);
        if (agentId.equals(previous)) {
            return;
        }
        try {
            Files.createDirectories(idFile.getParent());
            Files.writeString(idFile, agentId.toString(), StandardCharsets.UTF_8);
            log.info("Persisted agent id {} to {}", agentId, idFile);
        } catch (IOException ex) {
            log.warn("Failed to persist agent id to {}: {}", idFile, ex.getMessage());
        }
    }

    private void load() {
        try {
            if (!Files.isRegularFile(idFile)) {
                return;
            }
            String raw = Files.readString(idFile, StandardCharsets.UTF_8).trim();
            if (raw.isEmpty()) {
                return;
            }
            cachedId.set(UUID.fromString(raw));
            log.info("Loaded persisted agent id {} from {}", cachedId.get(), idFile);
        } catch (Exception ex) {
            log.warn("Ignoring unreadable agent id file {}: {}", idFile, ex.getMessage());
        }
    }
}
