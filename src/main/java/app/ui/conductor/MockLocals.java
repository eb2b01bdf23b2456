/*
 * Exposes a static composition local of MockRepository. Where no provider supplies one, reads fall
 * back to MockRepository.Companion.getInstance().
 */
package app.ui.conductor;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

/** Static composition local carrying a `MockRepository`; defaults to the shared instance. */
public final class MockLocals {

    /**
     * Because the local is static, replacing the provided value recomposes the whole provided
     * subtree rather than only its readers.
     */
    private static final ProvidableCompositionLocal<MockRepository> localMocks = CompositionLocalKt.staticCompositionLocalOf(MockLocals::defaultMocks);

    public static final ProvidableCompositionLocal<MockRepository> getLocalMocks() {
        return localMocks;
    }

    private static final MockRepository defaultMocks() {
        return MockRepository.Companion.getInstance();
    }
}
