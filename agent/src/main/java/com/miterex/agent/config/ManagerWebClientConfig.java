package com.miterex.agent.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;
import reactor.netty.transport.ProxyProvider;

/**
 * The WebClient that talks to the manager: its base URL, the agent key on every request and, when
 * set, an HTTP proxy.
 */
@Configuration
public class ManagerWebClientConfig {

    /**
     * Built from Spring Boot's builder, so the JSON codecs use the program's ObjectMapper.
     */
    @Bean
    public WebClient managerWebClient(WebClient.Builder builder, AgentProperties properties) {
        AgentProperties.Manager manager = properties.getManager();
        HttpClient httpClient = HttpClient.create();
        // A null or blank host leaves the client without a proxy, so the port and credential
        // settings are not read.
        if (manager.getProxyHost() != null && !manager.getProxyHost().isBlank()) {
            httpClient = httpClient.proxy(proxy -> {
                ProxyProvider.Builder spec = proxy.type(ProxyProvider.Proxy.HTTP).host(manager.getProxyHost());
                if (manager.getProxyPort() != null) {
                    spec.port(manager.getProxyPort());
                }
                if (manager.getProxyUsername() != null && !manager.getProxyUsername().isBlank()) {
                    // The password is passed on as configured, so it may be null, and it is used
                    // only when a username is set.
                    spec.username(manager.getProxyUsername()).password(ignored -> manager.getProxyPassword());
                }
            });
        }
        return builder
                .baseUrl(manager.getUrl())
                .defaultHeader("X-Api-Key", manager.getApiKey())
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .build();
    }
}
