package ai.melteria.dots4j;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Prompt templates bundled with DOTS.
 */
public final class DotsPrompts {
	/**
	 * Layout + OCR (layout bbox + per-region text).
	 */
	public static final String PROMPT_LAYOUT_ALL_EN = String.join("\n",
			"Please output the layout information from the PDF image, including each layout element's bbox, its category, and the corresponding text content within the bbox.",
			"",
			"1. Bbox format: [x1, y1, x2, y2]",
			"",
			"2. Layout Categories: The possible categories are ['Caption', 'Footnote', 'Formula', 'List-item', 'Page-footer', 'Page-header', 'Picture', 'Section-header', 'Table', 'Text', 'Title'].",
			"",
			"3. Text Extraction & Formatting Rules:",
			"    - Picture: For the 'Picture' category, the text field should be omitted.",
			"    - Formula: Format its text as LaTeX.",
			"    - Table: Format its text as HTML.",
			"    - All Others (Text, Title, etc.): Format their text as Markdown.",
			"",
			"4. Constraints:",
			"    - The output text must be the original text from the image, with no translation.",
			"    - All layout elements must be sorted according to human reading order.",
			"",
			"5. Final Output: The entire output must be a single JSON object.",
			"");

	/**
	 * Layout only (bbox + category, no text).
	 */
	public static final String PROMPT_LAYOUT_ONLY_EN = String.join("\n",
			"Please output the layout information from this PDF image, including each layout's bbox and its category. The bbox should be in the format [x1, y1, x2, y2]. The layout categories for the PDF document include ['Caption', 'Footnote', 'Formula', 'List-item', 'Page-footer', 'Page-header', 'Picture', 'Section-header', 'Table', 'Text', 'Title']. Do not output the corresponding text. The layout result should be in JSON format.");

	/**
	 * Simple OCR prompt template.
	 */
	public static final String PROMPT_OCR = "Extract the text content from this image.";

	/**
	 * Grounding OCR prompt prefix (append bounding box text).
	 */
	public static final String PROMPT_GROUNDING_OCR = String.join("\n",
			"Extract text from the given bounding box on the image (format: [x1, y1, x2, y2]).",
			"Bounding Box:",
			"");

	/**
	 * Maps mode names to prompt text. Lookups are exact and case-sensitive.
	 */
	private static final Map<String, String> PROMPTS_BY_MODE;

	static {
		// Insertion order is kept, so modes() and byMode() iterate in the order the prompts are
		// put here.
		Map<String, String> prompts = new LinkedHashMap<>();
		prompts.put("prompt_layout_all_en", PROMPT_LAYOUT_ALL_EN);
		prompts.put("prompt_layout_only_en", PROMPT_LAYOUT_ONLY_EN);
		prompts.put("prompt_ocr", PROMPT_OCR);
		prompts.put("prompt_grounding_ocr", PROMPT_GROUNDING_OCR);
		// The map is wrapped read-only once, so byMode() and modes() can return it without
		// copying.
		PROMPTS_BY_MODE = Collections.unmodifiableMap(prompts);
	}

	private DotsPrompts() {
	}

	/**
	 * Resolve prompt mode to the prompt text.
	 */
	public static String forMode(String mode) {
		String prompt = PROMPTS_BY_MODE.get(mode);
		if (prompt == null) {
			// An unknown or null mode throws instead of falling back to a default prompt.
			throw new IllegalArgumentException("Unknown prompt mode: " + mode);
		}
		return prompt;
	}

	/**
	 * Return an unmodifiable view of all bundled prompts keyed by mode.
	 */
	public static Map<String, String> byMode() {
		return PROMPTS_BY_MODE;
	}

	/**
	 * Return the set of supported prompt modes.
	 */
	public static Set<String> modes() {
		return PROMPTS_BY_MODE.keySet();
	}

	/**
	 * Build a grounding OCR prompt for a specific bounding box.
	 */
	public static String groundingOcr(int x1, int y1, int x2, int y2) {
		// The prefix already ends with a newline, so the box sits on its own line. For example,
		// (10, 20, 300, 400) ends the prompt with "Bounding Box:\n[10, 20, 300, 400]".
		return PROMPT_GROUNDING_OCR + "[" + x1 + ", " + y1 + ", " + x2 + ", " + y2 + "]";
	}

	/**
	 * Build a grounding OCR prompt from a layout bounding box.
	 */
	public static String groundingOcr(DotsLayout.BoundingBox bbox) {
		if (bbox == null) {
			throw new IllegalArgumentException("bbox is required");
		}
		// Coordinates are rounded half up, so 10.5 becomes 11 and 10.49 becomes 10.
		return groundingOcr(
				(int) Math.round(bbox.getX1()),
				(int) Math.round(bbox.getY1()),
				(int) Math.round(bbox.getX2()),
				(int) Math.round(bbox.getY2()));
	}
}
