package io;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A component holding a text: get reads it, accept replaces it.
 */
public interface IRvTextComponent extends Supplier<String>, Consumer<String> {
}
