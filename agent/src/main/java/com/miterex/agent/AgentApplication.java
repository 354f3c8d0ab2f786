package com.miterex.agent;

import com.miterex.agent.config.AgentProperties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the agent: the "run" command by default, or "discover" with --agent.cli.command=discover.
 */
@SpringBootApplication
@EnableScheduling
@EnableConfigurationProperties(AgentProperties.class)
public class AgentApplication {

    /**
     * Arguments are handed to Spring, so --agent.cli.command=discover selects the discovery runner
     * instead of the normal run.
     */
    public static void main(String[] args) {
        SpringApplication.run(AgentApplication.class, args);
    }
}
