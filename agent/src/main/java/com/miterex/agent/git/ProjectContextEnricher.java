package com.miterex.agent.git;

import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.uploader.EventBuffer;
import com.miterex.contract.ProjectContext;
import com.miterex.contract.ProjectContextKeys;
import com.miterex.contract.SourceTool;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Adds the git context of a session's workspace to its task start, or, when the workspace is not
 * known, of the first edited file's repository. Does nothing unless git context capture is
 * enabled for the installation tier.
 */
@Component
public class ProjectContextEnricher {

    static final String FROM_WORKSPACE = "workspace";
    static final String FROM_EDIT = "edit";

    private final AgentProperties properties;
    private final EventBuffer eventBuffer;
    private final List<IdeWorkspaceMapper> workspaceMappers;
    /** Sessions whose task start already holds a git context, keyed by tool and session. */
    private final Set<String> sessionsWithContext = ConcurrentHashMap.newKeySet();

    public ProjectContextEnricher(AgentProperties properties, EventBuffer eventBuffer,
                                  List<IdeWorkspaceMapper> workspaceMappers) {
        this.properties = properties;
        this.eventBuffer = eventBuffer;
        this.workspaceMappers = workspaceMappers;
    }

    /**
     * Merges the git context of the session's workspace into metadata and returns it; a tool
     * with no workspace mapper, or a workspace outside any repository, leaves it as it is.
     */
    public Map<String, Object> enrichForTaskStart(SourceTool sourceTool, String sessionKey,
                                                  Map<String, Object> metadata) {
        if (!properties.isGitContextCaptureEnabled()) {
            return metadata;
        }
        workspaceMappers.stream()
                .filter(mapper -> mapper.sourceTool() == sourceTool)
                .findFirst()
                .flatMap(mapper -> mapper.mapSessionPath(sessionKey))
                .flatMap(workspace -> readContext(workspace, FROM_WORKSPACE))
                .ifPresent(context -> {
                    ProjectContextKeys.mergeInto(metadata, context);
                    sessionsWithContext.add(sourceTool + ":" + sessionKey);
                });
        return metadata;
    }

    /**
     * For a session without a git context yet, reads it from the edited file's folder, puts its
     * keys into {@code into} and into the still-buffered task start; once per session.
     */
    public void backfillFromEdit(SourceTool sourceTool, String sessionKey, UUID taskId, String filePath,
                                 Map<String, Object> into) {
        if (!properties.isGitContextCaptureEnabled() || filePath == null
                || sessionsWithContext.contains(sourceTool + ":" + sessionKey)) {
            return;
        }
        Path file = Path.of(filePath);
        if (!file.isAbsolute()) {
            return;
        }
        // The edited file may not exist yet, so the nearest existing folder above it is used.
        Path folder = file;
        while (folder != null && !Files.isDirectory(folder)) {
            folder = folder.getParent();
        }
        if (folder == null) {
            return;
        }
        readContext(folder, FROM_EDIT).ifPresent(context -> {
            Map<String, Object> keys = ProjectContextKeys.toMetadataMap(context);
            into.putAll(keys);
            eventBuffer.updateTaskStartMetadata(taskId, keys);
            sessionsWithContext.add(sourceTool + ":" + sessionKey);
        });
    }

    /**
     * The git context of the repository holding folder; empty outside any repository.
     */
    static Optional<ProjectContext> readContext(Path folder, String resolvedFrom) {
        Optional<String> root = GitCommand.run(folder, "rev-parse", "--show-toplevel");
        if (root.isEmpty() || root.get().isBlank()) {
            return Optional.empty();
        }
        Path projectRoot = Path.of(root.get());
        String branch = GitCommand.run(projectRoot, "branch", "--show-current")
                .filter(name -> !name.isBlank()).orElse(null);
        String commit = GitCommand.run(projectRoot, "rev-parse", "HEAD").orElse(null);
        String commitShort = GitCommand.run(projectRoot, "rev-parse", "--short", "HEAD").orElse(null);
        String remoteUrl = GitCommand.run(projectRoot, "config", "--get", "remote.origin.url")
                .filter(url -> !url.isBlank()).orElse(null);
        Boolean dirty = GitCommand.run(projectRoot, "status", "--porcelain")
                .map(status -> !status.isBlank()).orElse(null);
        Boolean submodule = GitCommand.run(projectRoot, "rev-parse", "--show-superproject-working-tree")
                .map(superproject -> !superproject.isBlank()).orElse(null);
        // A linked worktree has its own git folder beside the repository's common one.
        Boolean worktree = GitCommand.run(projectRoot, "rev-parse", "--path-format=absolute",
                        "--git-dir", "--git-common-dir")
                .map(dirs -> dirs.lines().distinct().count() > 1).orElse(null);
        return Optional.of(new ProjectContext(
                projectRoot.toString(),
                projectRoot.getFileName() == null ? null : projectRoot.getFileName().toString(),
                branch,
                commit,
                commitShort,
                remoteUrl,
                remoteHost(remoteUrl),
                dirty,
                resolvedFrom,
                submodule,
                worktree));
    }

    /**
     * The host of a URL remote ("https://host/x.git", "ssh://git@host:22/x") or of a scp-like one
     * ("git@host:owner/x.git"); null for a local path.
     */
    static String remoteHost(String remoteUrl) {
        if (remoteUrl == null) {
            return null;
        }
        if (remoteUrl.contains("://")) {
            try {
                return URI.create(remoteUrl).getHost();
            } catch (Exception ex) {
                return null;
            }
        }
        int colon = remoteUrl.indexOf(':');
        if (colon <= 0 || remoteUrl.startsWith("/")) {
            return null;
        }
        String host = remoteUrl.substring(0, colon);
        return host.substring(host.indexOf('@') + 1);
    }
}
