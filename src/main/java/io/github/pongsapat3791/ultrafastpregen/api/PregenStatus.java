/*
 * Carries one immutable snapshot of a run's progress and timing, as listeners receive it and as
 * the API's status call returns it.
 */
package io.github.pongsapat3791.ultrafastpregen.api;

/**
 * A snapshot of a run.
 *
 * @param keptChunks      chunks left as they were because they already existed
 * @param fraction        the progress, 0 to 1
 * @param remainingMillis the estimated time left; -1 once the run has ended
 * @param stage           what the run is doing now, in words
 */
public record PregenStatus(PregenRequest request, State state, long totalChunks, long completedChunks,
                           long keptChunks, double fraction, double chunksPerSecond, long elapsedMillis,
                           long remainingMillis, String stage) {
    public enum State {
        RUNNING, COMPLETED, FAILED, STOPPED;

        /** Whether a run in this state is over. */
        public boolean ended() {
            // Only RUNNING is live; COMPLETED, FAILED and STOPPED all count as ended.
            return this != RUNNING;
        }
    }
}
