/*
 * Closes any object: AutoCloseable ones directly, ExecutorService and all other objects through
 * separate helpers, rethrowing any failure unchecked.
 */
package androidx.documentfile.provider;

import java.util.concurrent.ExecutorService;

public final class DocumentsContractApi19$$ExternalSyntheticAutoCloseableDispatcher0 {
    public static void m(Object obj) {
        try {
            if (obj instanceof AutoCloseable) {
                ((AutoCloseable) obj).close();
                return;
            } else if (obj instanceof ExecutorService) {
                DocumentsContractApi19$$ExternalSyntheticAutoCloseableForwarder1.m((ExecutorService) obj);
                return;
            } else {
                DocumentsContractApi19$$ExternalSyntheticThrowIAE2.m(obj);
                return;
            }
        } catch (Throwable th) {
            // rethrow never returns, so checked exceptions escape unwrapped.
            throw rethrow(th);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
