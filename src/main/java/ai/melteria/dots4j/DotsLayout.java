/*
 * Parses model layout output into an immutable list of cells, each with a four-number bounding
 * box, a category, and optional text. Parsing is lenient: parse strips Markdown code fences, and
 * parseJson unwraps a JSON string that itself holds JSON, falling back to cutting out the
 * outermost bracketed span. extractCellsArray then accepts a bare array, an object holding a
 * cells, layout or elements array, or a single object with a bbox. Any cell that is not an object
 * with a four-number bbox aborts the whole parse with DotsException.
 */
package ai.melteria.dots4j;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Typed DOTS layout output.
 */
public final class DotsLayout {
	private final List<Cell> cells;

	private DotsLayout(List<Cell> cells) {
		// The list is copied before wrapping, so callers cannot change the cells and the parse
		// loop's list is not shared.
		this.cells = Collections.unmodifiableList(new ArrayList<>(cells));
	}

	public List<Cell> getCells() {
		return cells;
	}

	/**
	 * Parse a JSON string into a typed layout.
	 */
	public static DotsLayout parse(String json) throws DotsException {
		// A null argument fails with NullPointerException rather than DotsException.
		Objects.requireNonNull(json, "json");
		String cleaned = stripCodeFences(json);
		JsonElement root = parseJson(cleaned);

		JsonArray cellsArray = extractCellsArray(root);

		List<Cell> cells = new ArrayList<>();
		for (JsonElement element : cellsArray) {
			if (!element.isJsonObject()) {
				throw new DotsException("Layout cell must be an object");
			}
			JsonObject cellObject = element.getAsJsonObject();
			// A missing or malformed bbox in any one cell throws and discards all cells parsed so
			// far.
			BoundingBox bbox = parseBoundingBox(cellObject.get("bbox"));
			// Blank values are skipped, so {"category": "", "type": "Table"} gives "Table"; with
			// neither key present the category is "Unknown", while the text stays null.
			String category = firstNonBlank(
					getOptionalString(cellObject, "category"),
					getOptionalString(cellObject, "type"),
					"Unknown");
			String text = firstNonBlank(getOptionalString(cellObject, "text"),
					getOptionalString(cellObject, "content"),
					null);
			cells.add(new Cell(bbox, category, text));
		}
		return new DotsLayout(cells);
	}

	private static JsonElement parseJson(String json) throws DotsException {
		try {
			JsonElement root = JsonParser.parseString(json);
			// This branch handles output that arrives as a JSON-encoded string, such as
			// "\"[{...}]\"", by parsing its contents. If nothing inside parses, the string
			// primitive is returned and extractCellsArray rejects it.
			if (root.isJsonPrimitive() && root.getAsJsonPrimitive().isString()) {
				String inner = root.getAsString();
				if (inner.isBlank()) {
					return root;
				}
				String cleaned = stripCodeFences(inner);
				JsonElement parsed = tryParseJson(cleaned);
				if (parsed != null) {
					return parsed;
				}
				String extracted = extractJsonPayload(cleaned);
				if (extracted == null) {
					return root;
				}
				JsonElement extractedParsed = tryParseJson(extracted);
				return extractedParsed == null ? root : extractedParsed;
			}
			return root;
		} catch (JsonSyntaxException e) {
			String extracted = extractJsonPayload(json);
			// If the cut-out span is the whole input, retrying would fail the same way, so the
			// original error is thrown at once.
			if (extracted == null || extracted.equals(json)) {
				throw new DotsException("Failed to parse layout JSON", e);
			}
			try {
				return JsonParser.parseString(extracted);
			} catch (JsonSyntaxException retry) {
				throw new DotsException("Failed to parse layout JSON", retry);
			}
		}
	}

	private static JsonArray extractCellsArray(JsonElement root) throws DotsException {
		if (root.isJsonArray()) {
			return root.getAsJsonArray();
		}
		if (root.isJsonObject()) {
			JsonObject object = root.getAsJsonObject();
			// Keys are tried in this order, and a key whose value is not an array is skipped.
			JsonArray cells = firstArray(object, "cells", "layout", "elements");
			if (cells != null) {
				return cells;
			}
			// A lone cell object is wrapped in a one-element array so the caller's loop handles it
			// the same way.
			if (object.has("bbox")) {
				JsonArray single = new JsonArray();
				single.add(object);
				return single;
			}
		}
		throw new DotsException("Layout JSON must be an array of cells");
	}

	private static JsonArray firstArray(JsonObject object, String... keys) {
		for (String key : keys) {
			JsonElement element = object.get(key);
			if (element != null && element.isJsonArray()) {
				return element.getAsJsonArray();
			}
		}
		return null;
	}

	private static BoundingBox parseBoundingBox(JsonElement element) throws DotsException {
		if (element == null || !element.isJsonArray()) {
			throw new DotsException("Cell bbox must be an array of 4 numbers");
		}
		JsonArray array = element.getAsJsonArray();
		if (array.size() != 4) {
			throw new DotsException("Cell bbox must have exactly 4 numbers");
		}
		double x1 = parseNumber(array.get(0));
		double y1 = parseNumber(array.get(1));
		double x2 = parseNumber(array.get(2));
		double y2 = parseNumber(array.get(3));
		return new BoundingBox(x1, y1, x2, y2);
	}

	private static double parseNumber(JsonElement element) throws DotsException {
		// A numeric string such as "12" is not a JSON number and is rejected.
		if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
			throw new DotsException("Cell bbox must contain numbers");
		}
		return element.getAsDouble();
	}

	private static String getOptionalString(JsonObject object, String key) {
		JsonElement element = object.get(key);
		if (element == null || element.isJsonNull()) {
			return null;
		}
		if (!element.isJsonPrimitive()) {
			return null;
		}
		return element.getAsString();
	}

	private static String stripCodeFences(String json) {
		String trimmed = json.trim();
		if (!trimmed.startsWith("```")) {
			return trimmed;
		}
		int firstNewline = trimmed.indexOf('\n');
		int lastFence = trimmed.lastIndexOf("```");
		// A fence needs a newline after it, so "```json\n[1]\n```" yields "[1]", while the
		// single-line "```[1]```" comes back unchanged.
		if (firstNewline > 0 && lastFence > firstNewline) {
			return trimmed.substring(firstNewline + 1, lastFence).trim();
		}
		return trimmed;
	}

	private static String extractJsonPayload(String json) {
		int arrayStart = json.indexOf('[');
		int objectStart = json.indexOf('{');
		if (arrayStart == -1 && objectStart == -1) {
			return null;
		}
		int start;
		char endChar;
		// Whichever of '[' or '{' appears first decides the closing character. The span then runs
		// to the last such closer without balancing brackets, so "Result: [{...}] ok" yields
		// "[{...}]".
		if (arrayStart != -1 && (objectStart == -1 || arrayStart < objectStart)) {
			start = arrayStart;
			endChar = ']';
		} else {
			start = objectStart;
			endChar = '}';
		}
		int end = json.lastIndexOf(endChar);
		// A closer that is missing or appears only before the opener gives null.
		if (end <= start) {
			return null;
		}
		return json.substring(start, end + 1).trim();
	}

	private static String firstNonBlank(String primary, String fallback, String defaultValue) {
		if (primary != null && !primary.isBlank()) {
			return primary;
		}
		if (fallback != null && !fallback.isBlank()) {
			return fallback;
		}
		return defaultValue;
	}

	/**
	 * A syntax error returns null so callers can try the next strategy.
	 */
	private static JsonElement tryParseJson(String json) {
		try {
			return JsonParser.parseString(json);
		} catch (JsonSyntaxException e) {
			return null;
		}
	}

	/**
	 * Layout cell entry.
	 */
	public static final class Cell {
		/**
		 * bbox is never null and parse always supplies a category, but text may be null.
		 */
		private final BoundingBox bbox;
		private final String category;
		private final String text;

		private Cell(BoundingBox bbox, String category, String text) {
			this.bbox = Objects.requireNonNull(bbox, "bbox");
			this.category = category;
			this.text = text;
		}

		public BoundingBox getBbox() {
			return bbox;
		}

		public String getCategory() {
			return category;
		}

		public String getText() {
			return text;
		}
	}

	/**
	 * Bounding box (x1, y1, x2, y2).
	 */
	public static final class BoundingBox {
		/**
		 * Coordinates are stored as parsed, with no check that x1 <= x2 or y1 <= y2.
		 */
		private final double x1;
		private final double y1;
		private final double x2;
		private final double y2;

		private BoundingBox(double x1, double y1, double x2, double y2) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}

		public double getX1() {
			return x1;
		}

		public double getY1() {
			return y1;
		}

		public double getX2() {
			return x2;
		}

		public double getY2() {
			return y2;
		}
	}
}
