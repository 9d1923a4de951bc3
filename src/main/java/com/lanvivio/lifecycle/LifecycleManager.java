/*
 * Holds the server's lifecycle state in an AtomicReference and notifies registered listeners after
 * each change that succeeds. transitionTo sets the state unconditionally, while transitionFrom
 * changes it only from an expected state. Any state may move to any other, so the order of states
 * is left to callers.
 */
package com.lanvivio.lifecycle;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Thread-safe state machine tracking the server lifecycle.
 */
public final class LifecycleManager {
  private final AtomicReference<LifecycleState> state = new AtomicReference<>(LifecycleState.STARTING);
  private final CopyOnWriteArrayList<LifecycleListener> listeners = new CopyOnWriteArrayList<>();

  public LifecycleState getState() {
    return state.get();
  }

  /**
   * Closing the returned handle unregisters the listener. Adding the same listener twice registers
   * it twice, and each close removes one entry.
   */
  public AutoCloseable addListener(LifecycleListener listener) {
    Objects.requireNonNull(listener, "listener");
    listeners.add(listener);
    return () -> listeners.remove(listener);
  }

  /**
   * Returns false only when the state already equals newState. In that case no listener is
   * notified.
   */
  public boolean transitionTo(final LifecycleState newState) {
    Objects.requireNonNull(newState, "newState");
    return doTransition(null, newState);
  }

  public boolean transitionFrom(final LifecycleState expected, final LifecycleState newState) {
    Objects.requireNonNull(expected, "expected");
    Objects.requireNonNull(newState, "newState");
    return doTransition(expected, newState);
  }

  private boolean doTransition(@Nullable final LifecycleState expected, final LifecycleState newState) {
    LifecycleState previous;
    if (expected == null) {
      previous = state.getAndSet(newState);
      if (previous == newState) {
        return false;
      }
    } else {
      // Fails without notifying when the current state differs from expected. This lets exactly
      // one of several racing callers perform, for example, READY to DRAINING.
      if (!state.compareAndSet(expected, newState)) {
        return false;
      }
      previous = expected;
    }

    // Listeners run on the calling thread after the state has changed, so getState may already
    // show a later state by the time a listener runs.
    notifyListeners(previous, newState);
    return true;
  }

  private void notifyListeners(final LifecycleState from, final LifecycleState to) {
    listeners.forEach(l -> {
      try {
        l.onTransition(from, to);
      } catch (RuntimeException e) {
        Logger.warn(e, "Lifecycle listener threw during transition from {} to {}",
            from, to);
      }
    });
  }

  public enum LifecycleState { STARTING, READY, DRAINING, QUIESCED }

  public interface LifecycleListener {
    void onTransition(LifecycleState from, LifecycleState to);
  }
}
