package com.miterex.agent.collector;

/**
 * Collector bound to a logical {@code configType}.
 */
public interface ConfigTypedCollector extends SessionCollector {

    String configType();
}
