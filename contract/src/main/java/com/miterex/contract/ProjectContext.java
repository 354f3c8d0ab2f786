/*
 * Git and location facts about a project, with Boolean flags for dirty, submodule and worktree
 * state. Any null field is left out of the JSON.
 */
package com.miterex.contract;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record ProjectContext(
        String projectRoot,
        String repoName,
        String gitBranch,
        String gitCommit,
        String gitCommitShort,
        String remoteUrl,
        String remoteHost,
        Boolean isDirty,
        String resolvedFrom,
        Boolean isSubmodule,
        Boolean isWorktree
) {
}
