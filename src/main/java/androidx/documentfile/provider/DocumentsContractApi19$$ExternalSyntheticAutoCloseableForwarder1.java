package androidx.documentfile.provider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class DocumentsContractApi19$$ExternalSyntheticAutoCloseableForwarder1 {
    // Closes the executor as ExecutorService.close() does: shut down, then wait for the tasks to
    // finish; an interrupt while waiting stops them and is passed on when done.
    public static void m(ExecutorService executor) {
        boolean terminated = executor.isTerminated();
        if (terminated) {
            return;
        }
        executor.shutdown();
        boolean interrupted = false;
        while (!terminated) {
            try {
                terminated = executor.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                if (!interrupted) {
                    executor.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
