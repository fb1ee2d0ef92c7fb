package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Charset that the service uses for request and response bodies.
 */
public final class TextCharsets {
    public static final Charset DEFAULT = StandardCharsets.UTF_8;
}
