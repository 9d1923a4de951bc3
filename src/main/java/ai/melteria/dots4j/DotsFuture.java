package ai.melteria.dots4j;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Future-based view of a {@link DotsCall} that keeps cancellation in sync.
 */
public final class DotsFuture<T> extends CompletableFuture<T> {
    private final DotsCall<T> call;

    DotsFuture(DotsCall<T> call) {
        this.call = Objects.requireNonNull(call, "call");
    }

    public DotsCall<T> call() {
        return call;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The HTTP call is cancelled before the future is marked cancelled, so network work stops
        // along with the future.
        call.cancel();
        return super.cancel(mayInterruptIfRunning);
    }
}
