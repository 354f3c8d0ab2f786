package com.miterex.agent;

import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.config.ManagerWebClientConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.springframework.http.codec.json.Jackson2JsonDecoder;
import org.springframework.http.codec.json.Jackson2JsonEncoder;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * An HTTP server on a free loopback port that records each request and answers it with the
 * status and body that the test gives for its path.
 */
public final class LocalHttpServer implements AutoCloseable {

    public record Request(String method, String uri, Map<String, List<String>> headers, String body) {
        /**
         * Header names match ignoring case; the first value is returned, or null when absent.
         */
        public String header(String name) {
            return headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
                    .map(e -> e.getValue().getFirst()).findFirst().orElse(null);
        }
    }

    public record Answer(int status, String body) {
    }

    /**
     * Written by the server's handler thread while tests read it, hence a copy-on-write list.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LocalHttpServer(Function<Request, Answer> answers) throws Exception {
        // Port 0 picks a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context receives every path.
        server.createContext("/", exchange -> {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    Map.copyOf(exchange.getRequestHeaders()),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(request);
            Answer answer = answers.apply(request);
            byte[] body = answer.body().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // -1 tells HttpServer that no body follows; 0 would switch to chunked encoding.
            exchange.sendResponseHeaders(answer.status(), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The manager WebClient as the program builds it, pointed at url. */
    public static WebClient managerWebClient(AgentProperties properties, String url) {
        // Mutates the given properties, so the caller's manager URL stays changed afterwards.
        properties.getManager().setUrl(url);
        WebClient.Builder builder = WebClient.builder().codecs(codecs -> {
            codecs.defaultCodecs().jackson2JsonEncoder(new Jackson2JsonEncoder(TestAgent.objectMapper()));
            codecs.defaultCodecs().jackson2JsonDecoder(new Jackson2JsonDecoder(TestAgent.objectMapper()));
        });
        return new ManagerWebClientConfig().managerWebClient(builder, properties);
    }

    @Override
    public void close() {
        // Stops at once without waiting for open exchanges to finish.
        server.stop(0);
    }
}
