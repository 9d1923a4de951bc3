package ai.melteria.dots4j;

import java.util.Objects;

/**
 * Builder for DOTS chat completion requests.
 */
public final class DotsRequest {
	/**
	 * Default model name.
	 */
	public static final String DEFAULT_MODEL = "melteria/melteria.ocr";
	/**
	 * Default sampling temperature.
	 */
	public static final double DEFAULT_TEMPERATURE = 0.1;
	/**
	 * Default top-p nucleus sampling value.
	 */
	public static final double DEFAULT_TOP_P = 0.9;
	/**
	 * Default max completion tokens.
	 */
	public static final int DEFAULT_MAX_COMPLETION_TOKENS = 32_768;
	/**
	 * Default image token prefix added to prompts.
	 */
	public static final String IMAGE_PROMPT_PREFIX = "<|img|><|imgpad|><|endofimg|>";

	private final String imageDataUrl;
	private final String prompt;
	private final String model;
	private final double temperature;
	private final double topP;
	private final int maxCompletionTokens;
	/**
	 * This stays null until maxTokens() is called. Calling includeMaxTokens(true) alone leaves the
	 * flag set with a null value.
	 */
	private final Integer maxTokens;
	/**
	 * Both include flags start false, so the default 32,768 limit is held but flagged off until
	 * set or included.
	 */
	private final boolean includeMaxCompletionTokens;
	private final boolean includeMaxTokens;
	private final boolean includeImageTokens;

	/**
	 * Every builder field is a primitive or a String, so later builder calls do not affect a
	 * request already built.
	 */
	private DotsRequest(Builder builder) {
		this.imageDataUrl = builder.imageDataUrl;
		this.prompt = builder.prompt;
		this.model = builder.model;
		this.temperature = builder.temperature;
		this.topP = builder.topP;
		this.maxCompletionTokens = builder.maxCompletionTokens;
		this.maxTokens = builder.maxTokens;
		this.includeMaxCompletionTokens = builder.includeMaxCompletionTokens;
		this.includeMaxTokens = builder.includeMaxTokens;
		this.includeImageTokens = builder.includeImageTokens;
	}

	/**
	 * Start a builder with the required image data URL and prompt.
	 */
	public static Builder builder(String imageDataUrl, String prompt) {
		return new Builder(imageDataUrl, prompt);
	}

	public String getImageDataUrl() {
		return imageDataUrl;
	}

	public String getPrompt() {
		return prompt;
	}

	public String getModel() {
		return model;
	}

	public double getTemperature() {
		return temperature;
	}

	public double getTopP() {
		return topP;
	}

	public int getMaxCompletionTokens() {
		return maxCompletionTokens;
	}

	public Integer getMaxTokens() {
		return maxTokens;
	}

	public boolean isIncludeMaxCompletionTokens() {
		return includeMaxCompletionTokens;
	}

	public boolean isIncludeMaxTokens() {
		return includeMaxTokens;
	}

	public boolean isIncludeImageTokens() {
		return includeImageTokens;
	}

	/**
	 * Return the prompt text that will be sent to the API.
	 */
	public String resolvedPrompt() {
		// The image prefix is joined to the prompt with no separator, giving
		// "<|img|><|imgpad|><|endofimg|>" followed by the prompt text.
		return includeImageTokens ? (IMAGE_PROMPT_PREFIX + prompt) : prompt;
	}

	/**
	 * Builder for {@link DotsRequest}.
	 */
	public static final class Builder {
		private final String imageDataUrl;
		private final String prompt;
		private String model = DEFAULT_MODEL;
		private double temperature = DEFAULT_TEMPERATURE;
		private double topP = DEFAULT_TOP_P;
		private int maxCompletionTokens = DEFAULT_MAX_COMPLETION_TOKENS;
		private Integer maxTokens = null;
		private boolean includeMaxCompletionTokens = false;
		private boolean includeMaxTokens = false;
		private boolean includeImageTokens = true;

		private Builder(String imageDataUrl, String prompt) {
			// Only nulls are rejected here. Empty strings are accepted.
			this.imageDataUrl = Objects.requireNonNull(imageDataUrl, "imageDataUrl");
			this.prompt = Objects.requireNonNull(prompt, "prompt");
		}

		/**
		 * Set the model name.
		 */
		public Builder model(String model) {
			this.model = Objects.requireNonNull(model, "model");
			return this;
		}

		/**
		 * Set sampling temperature.
		 */
		public Builder temperature(double temperature) {
			// No range check is made. Any double is stored as given, and the same holds for topP.
			this.temperature = temperature;
			return this;
		}

		/**
		 * Set top-p value.
		 */
		public Builder topP(double topP) {
			this.topP = topP;
			return this;
		}

		/**
		 * Set max completion tokens and include it in the request.
		 */
		public Builder maxCompletionTokens(int maxCompletionTokens) {
			// Setting a value turns its flag on. A later includeMaxCompletionTokens(false) turns
			// it off again but keeps the value, so call order matters.
			this.maxCompletionTokens = maxCompletionTokens;
			this.includeMaxCompletionTokens = true;
			return this;
		}

		/**
		 * Set max tokens and include it in the request.
		 */
		public Builder maxTokens(int maxTokens) {
			this.maxTokens = maxTokens;
			this.includeMaxTokens = true;
			return this;
		}

		/**
		 * Include or omit max_completion_tokens.
		 */
		public Builder includeMaxCompletionTokens(boolean includeMaxCompletionTokens) {
			this.includeMaxCompletionTokens = includeMaxCompletionTokens;
			return this;
		}

		/**
		 * Include or omit max_tokens.
		 */
		public Builder includeMaxTokens(boolean includeMaxTokens) {
			this.includeMaxTokens = includeMaxTokens;
			return this;
		}

		/**
		 * Include the DOTS image token prefix in the prompt.
		 */
		public Builder includeImageTokens(boolean includeImageTokens) {
			this.includeImageTokens = includeImageTokens;
			return this;
		}

		/**
		 * Build the immutable request.
		 */
		public DotsRequest build() {
			return new DotsRequest(this);
		}
	}
}
