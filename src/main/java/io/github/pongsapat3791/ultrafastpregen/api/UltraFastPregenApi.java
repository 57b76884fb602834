/*
 * Keeps the single API instance in a volatile field, so a provide on one thread is seen by get on
 * any other; before provide, get returns empty.
 */
package io.github.pongsapat3791.ultrafastpregen.api;

import java.util.Optional;

/** Where other mods get the API: empty until Ultra Fast Pregen has started. */
public final class UltraFastPregenApi {
    private static volatile PregenApi api;

    private UltraFastPregenApi() {}

    /** Called by Ultra Fast Pregen itself when it starts. */
    public static void provide(PregenApi provided) {
        api = provided;
    }

    public static Optional<PregenApi> get() {
        return Optional.ofNullable(api);
    }
}
