// Stand-in for the manager server, which is not part of this code: it takes only the calls that
// the agent makes, keeps what it takes in memory and logs it.
package com.miterex.stub.manager;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.WebFilter;

@SpringBootApplication
public class ManagerStubApplication {

    public static void main(String[] args) {
        SpringApplication.run(ManagerStubApplication.class, args);
    }

    /**
     * Every request must carry the agent key in X-Api-Key, as the agent's WebClient sends it.
     */
    @Bean
    WebFilter agentKeyFilter(@Value("${manager.agent-key}") String agentKey) {
        return (exchange, chain) -> {
            if (agentKey.equals(exchange.getRequest().getHeaders().getFirst("X-Api-Key"))) {
                return chain.filter(exchange);
            }
            exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
            return exchange.getResponse().setComplete();
        };
    }
}
