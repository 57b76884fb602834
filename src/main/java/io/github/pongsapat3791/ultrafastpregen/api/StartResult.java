/*
 * Reports whether a start or resume began a run; the factories keep the two fields consistent, so
 * a refusal never carries a status.
 */
package io.github.pongsapat3791.ultrafastpregen.api;

/**
 * The answer to a start or resume.
 *
 * @param message what happened, or why nothing was started
 * @param status  the started run; null when refused
 */
public record StartResult(boolean started, String message, PregenStatus status) {
    public static StartResult refused(String message) {
        return new StartResult(false, message, null);
    }

    public static StartResult started(String message, PregenStatus status) {
        return new StartResult(true, message, status);
    }
}
