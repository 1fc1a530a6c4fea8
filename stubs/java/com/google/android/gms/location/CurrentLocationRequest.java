// Stand-in for the fused location provider's request (com.google.android.gms.location).
package com.google.android.gms.location;

public final class CurrentLocationRequest {
    /**
     * Package-private fields read by the stub client; the library class exposes getters such as
     * getPriority() instead.
     */
    final int priority;
    final long maxUpdateAgeMillis;
    final long durationMillis;

    private CurrentLocationRequest(int priority, long maxUpdateAgeMillis, long durationMillis) {
        this.priority = priority;
        this.maxUpdateAgeMillis = maxUpdateAgeMillis;
        this.durationMillis = durationMillis;
    }

    public static final class Builder {
        private int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        private long maxUpdateAgeMillis = 60_000L;
        private long durationMillis = Long.MAX_VALUE;

        public Builder setPriority(int priority) { this.priority = priority; return this; }

        public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) { this.maxUpdateAgeMillis = maxUpdateAgeMillis; return this; }

        public Builder setDurationMillis(long durationMillis) { this.durationMillis = durationMillis; return this; }

        public CurrentLocationRequest build() { return new CurrentLocationRequest(priority, maxUpdateAgeMillis, durationMillis); }
    }
}
