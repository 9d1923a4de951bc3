package ai.melteria.dots4j;

/**
 * Handle returned by streaming requests.
 */
public interface DotsStream extends AutoCloseable {
	/**
	 * Cancel the streaming request.
	 */
	void cancel();

	/**
	 * Return whether the stream has been canceled.
	 */
	boolean isCanceled();

	/**
	 * Return whether the stream finished normally.
	 */
	boolean isCompleted();

	/**
	 * This overrides close() without a throws clause, so try-with-resources on a stream needs no
	 * catch for Exception.
	 */
	@Override
	void close();
}
