package ai.melteria.dots4j;

import java.io.IOException;

/**
 * Callback for streaming chat completion responses.
 */
public interface DotsStreamListener {
	/**
	 * Receive a parsed streaming chunk.
	 */
	void onChunk(DotsClient.ChatCompletionChunk chunk);

	/**
	 * Called when the stream completes.
	 */
	void onComplete();

	/**
	 * Receive failures during streaming.
	 */
	void onFailure(IOException e);
}
