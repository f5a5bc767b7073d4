/*
 * Stand-in for the Velocity API's PingOptions (stubs/): how long a ping may take.
 */
package com.velocitypowered.api.proxy.server;

import java.time.Duration;

/**
 * Keeps only a timeout, zero unless set; Velocity's builder also takes a protocol version.
 */
public final class PingOptions {
    private final Duration timeout;

    private PingOptions(Duration timeout) {
        this.timeout = timeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Duration getTimeout() {
        return this.timeout;
    }

    public static final class Builder {
        private Duration timeout = Duration.ZERO;

        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public PingOptions build() {
            return new PingOptions(this.timeout);
        }
    }
}
