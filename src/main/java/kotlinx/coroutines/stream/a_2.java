/*
 * Groups small static helpers: two StringJoiner builders for comma-separated choice lists, bridges
 * that complete a CompletableFuture with a retrofit Response or fail it with an HttpException, an
 * Optional-to-nullable unwrap, and a blocking executor shutdown.
 */
package kotlinx.coroutines.stream;

import android.os.Build;

import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;
import retrofit2.Response;

public abstract class a_2 {

    public static StringJoiner e() {
        return new StringJoiner(", ", " conversion category (one of: ", ")");
    }

    public static void f(CompletableFuture future, HttpException exception) {
        future.completeExceptionally(exception);
    }

    public static void g(CompletableFuture future, Response response) {
        future.complete(response);
    }

    // Shuts the executor down and waits until it terminates; an interrupt forces shutdownNow
    // and is re-raised on the current thread afterwards.
    public static void h(ExecutorService executor) {
        // ForkJoinPool.commonPool exists only from API 24, and shutdown has no effect on it, so
        // waiting for it to terminate would never end.
        if (Build.VERSION.SDK_INT > 23 && executor == ForkJoinPool.commonPool()) {
            return;
        }
        boolean isTerminated = executor.isTerminated();
        if (isTerminated) {
            return;
        }
        executor.shutdown();
        boolean interrupted = false;
        // Each wait lasts up to one day and repeats until awaitTermination reports true; only the
        // first interrupt calls shutdownNow, and later ones just loop again.
        while (!isTerminated) {
            try {
                isTerminated = executor.awaitTermination(1, TimeUnit.DAYS);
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

    /**
     * An empty Optional yields null.
     */
    public static Object n(Optional optional) {
        return optional.orElse(null);
    }

    public static StringJoiner o() {
        return new StringJoiner(", ", "(one of: ", ")");
    }
}
