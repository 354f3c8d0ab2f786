/*
 * Stops two agents from running against the same lock file by taking an exclusive OS file lock
 * during construction, so startup fails if another process already holds it. After winning the
 * lock it writes its pid into the file. The lock and its file handle stay open for the bean's
 * lifetime and are let go in release, which Spring calls on shutdown.
 */
package com.miterex.agent.runtime;

import com.miterex.agent.config.AgentProperties;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Holds a file lock so that only one agent instance runs against the same lock file.
 */
@Component
@ConditionalOnProperty(name = "agent.cli.command", havingValue = "run", matchIfMissing = true)
public class SingleInstanceLock {

    private static final Logger log = LoggerFactory.getLogger(SingleInstanceLock.class);

    private final Path lockFile;
    /**
     * Must stay open while the lock is held, because closing the handle's channel also drops the
     * lock.
     */
    private RandomAccessFile lockHandle;
    private FileLock lock;

    public SingleInstanceLock(AgentProperties properties) {
        String configured = properties.getIdentity().getLockFile();
        this.lockFile = Path.of(configured.replace("${user.home}", System.getProperty("user.home")));
        acquire();
    }

    private void acquire() {
        try {
            Files.createDirectories(lockFile.getParent());
            lockHandle = new RandomAccessFile(lockFile.toFile(), "rw");
            FileChannel channel = lockHandle.getChannel();
            // tryLock returns null at once instead of waiting when another process holds the lock.
            lock = channel.tryLock();
            if (lock == null) {
                // Closing the handle before throwing keeps the losing instance from leaking an
                // open descriptor.
                lockHandle.close();
                throw new IllegalStateException(
                        "Another RetrySight agent is already running (lock: " + lockFile + ")");
            }
            // The pid is written only after the lock is held, so a losing instance never
            // overwrites it; the file is emptied first so no digits of an older pid remain.
            lockHandle.setLength(0);
            lockHandle.writeBytes(Long.toString(ProcessHandle.current().pid()) + "\n");
            log.info("Acquired single-instance lock {}", lockFile);
        } catch (IOException ex) {
            // An I/O failure aborts construction the same way contention does, so the agent never
            // runs unlocked.
            throw new IllegalStateException("Failed to acquire agent lock at " + lockFile, ex);
        }
    }

    public Path lockFile() {
        return lockFile;
    }

    public boolean isHeld() {
        // isValid turns false once the lock is released or its channel closed.
        return lock != null && lock.isValid();
    }

    @PreDestroy
    public void release() {
        try {
            if (lock != null && lock.isValid()) {
                lock.release();
            }
        } catch (IOException ex) {
            log.debug("Failed to release lock: {}", ex.getMessage());
        } finally {
            // Fields are cleared and the handle closed even if release throws, so a second call
            // does nothing. The lock file itself is left on disk.
            lock = null;
            if (lockHandle != null) {
                try {
                    lockHandle.close();
                } catch (IOException ex) {
                    log.debug("Failed to close lock handle: {}", ex.getMessage());
                }
                lockHandle = null;
            }
        }
    }
}
