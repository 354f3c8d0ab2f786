package com.miterex.agent.identity;

import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.git.GitCommand;

import java.nio.file.Path;

import org.springframework.stereotype.Component;

/**
 * Who uses this machine, for the heartbeat: the agent.user settings first, then the JVM's user
 * name and git's own user configuration. Resolved once and then kept.
 */
@Component
public class IdeUserInfoResolver {

    private final AgentProperties properties;
    private volatile ResolvedUser resolved;

    public IdeUserInfoResolver(AgentProperties properties) {
        this.properties = properties;
    }

    /**
     * Not synchronized: concurrent first calls may each run git, and whichever stores last is
     * kept; volatile makes the stored value visible to all threads.
     */
    public ResolvedUser resolve() {
        ResolvedUser current = resolved;
        if (current == null) {
            current = resolveNow();
            resolved = current;
        }
        return current;
    }

    private ResolvedUser resolveNow() {
        AgentProperties.User user = properties.getUser();
        // Git runs in the home folder, so its answer does not depend on the agent's working
        // directory.
        Path home = Path.of(System.getProperty("user.home", "."));
        String gitEmail = GitCommand.run(home, "config", "user.email").filter(v -> !v.isBlank()).orElse(null);
        String osUsername = firstNonBlank(user.getOsUsername(), System.getProperty("user.name"));
        String displayName = firstNonBlank(user.getDisplayName(),
                GitCommand.run(home, "config", "user.name").orElse(null));
        // The heartbeat requires an email, so the OS user name stands in when nothing better is
        // known.
        String developerEmail = firstNonBlank(user.getEmail(), gitEmail, osUsername);
        return new ResolvedUser(developerEmail, osUsername, displayName, gitEmail);
    }

    /**
     * Returns the first usable value trimmed, or null; developerEmail is null only when no OS user
     * name is known either.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return null;
    }

    public record ResolvedUser(String developerEmail, String osUsername, String displayName, String gitEmail) {
    }
}
