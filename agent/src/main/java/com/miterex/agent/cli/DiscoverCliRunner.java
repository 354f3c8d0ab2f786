/*
 * Runs only when the property agent.cli.command is discover. It refreshes discovery, turns each
 * result into an ordered row of config type, status name, watch path, detail and newest log time,
 * prints the rows as pretty JSON to standard output, and ends the process.
 */
package com.miterex.agent.cli;

import com.miterex.agent.discovery.CollectorDiscoveryService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "agent.cli.command", havingValue = "discover")
public class DiscoverCliRunner implements ApplicationRunner {

    private final CollectorDiscoveryService discoveryService;
    private final ObjectMapper objectMapper;

    public DiscoverCliRunner(CollectorDiscoveryService discoveryService, ObjectMapper objectMapper) {
        this.discoveryService = discoveryService;
        this.objectMapper = objectMapper;
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        List<Map<String, Object>> rows = discoveryService.refresh().stream()
                .map(result -> {
                    // LinkedHashMap keeps insertion order, so every printed row lists its fields
                    // in the same order.
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("configType", result.configType());
                    row.put("status", result.status().name());
                    // A missing watch path stays null in the JSON; otherwise the Path is printed
                    // in its string form.
                    row.put("watchPath", result.watchPath() == null ? null : result.watchPath().toString());
                    row.put("detail", result.detail());
                    row.put("newestLogAt", result.newestLogAt());
                    return row;
                })
                .toList();
        System.out.println(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(rows));
        // Exit code 0 stops the process once the report is printed, so the agent does not go on
        // running. An exception from refresh or from serialising leaves run before this line.
        System.exit(0);
    }
}
