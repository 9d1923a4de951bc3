package ai.melteria.dots4j;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Helpers for converting images to data URLs.
 */
public final class DotsImages {

	/**
	 * No instances are made; every member is static.
	 */
	private DotsImages() {
	}

	/**
	 * Convert an image file to a data URL.
	 *
	 * @param path image file path
	 */
	public static String toDataUrl(Path path) throws IOException {
		// The whole file is read before its type is checked, so an unreadable file fails with
		// IOException before a non-image file would fail with IllegalArgumentException.
		byte[] bytes = Files.readAllBytes(path);
		String contentType = probeContentType(path);
		// A null type means both probing and the extension table failed; a probed type such as
		// text/plain is rejected here as well.
		if (contentType == null || !contentType.startsWith("image/")) {
			throw new IllegalArgumentException("Unsupported or unknown image type for " + path);
		}
		return toDataUrl(bytes, contentType);
	}

	/**
	 * Convert a BufferedImage to a data URL (PNG).
	 */
	public static String toDataUrl(BufferedImage image) throws IOException {
		return toDataUrl(image, "png");
	}

	/**
	 * Convert a BufferedImage to a data URL using the given format.
	 */
	public static String toDataUrl(BufferedImage image, String format) throws IOException {
		if (image == null) {
			throw new IllegalArgumentException("image is required");
		}
		if (format == null || format.isBlank()) {
			throw new IllegalArgumentException("format is required");
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer is registered for the format name, so an
		// unknown format ends here instead of producing an empty payload.
		boolean written = ImageIO.write(image, format, output);
		if (!written) {
			throw new IllegalArgumentException("Unsupported image format: " + format);
		}
		// The format name is mapped independently of the writer ImageIO used, so "JPG" yields
		// image/jpeg.
		String contentType = contentTypeForFormat(format);
		return toDataUrl(output.toByteArray(), contentType);
	}

	/**
	 * Convert an input stream to a data URL using the provided content type.
	 */
	public static String toDataUrl(InputStream inputStream, String contentType) throws IOException {
		if (inputStream == null) {
			throw new IllegalArgumentException("inputStream is required");
		}
		byte[] bytes = inputStream.readAllBytes();
		return toDataUrl(bytes, contentType);
	}

	/**
	 * Convert an image URL to a data URL.
	 */
	public static String toDataUrl(URL url) throws IOException {
		if (url == null) {
			throw new IllegalArgumentException("url is required");
		}
		URLConnection connection = url.openConnection();
		// Both limits are 10 seconds; the read timeout applies to each blocking read, not to the
		// whole download.
		connection.setConnectTimeout(10_000);
		connection.setReadTimeout(10_000);

		// Header parameters are dropped, so "image/png; charset=x" becomes "image/png". The path
		// fallback runs only when the header is absent, so a header such as
		// application/octet-stream is rejected even for a .png path.
		String contentType = normalizeContentType(connection.getContentType());
		if (contentType == null) {
			contentType = contentTypeForUrl(url);
		}
		if (contentType == null || !contentType.startsWith("image/")) {
			throw new IllegalArgumentException("Unsupported or unknown image type for " + url);
		}

		// The body is opened only after the type check passes and is closed by try-with-resources
		// once it is read.
		try (InputStream inputStream = connection.getInputStream()) {
			return toDataUrl(inputStream, contentType);
		}
	}

	/**
	 * Convert raw bytes to a data URL.
	 */
	public static String toDataUrl(byte[] bytes, String contentType) {
		if (contentType == null || contentType.isBlank()) {
			throw new IllegalArgumentException("contentType is required");
		}
		// For example, bytes {1, 2, 3} with image/png give "data:image/png;base64,AQID".
		String base64 = Base64.getEncoder().encodeToString(bytes);
		return "data:" + contentType + ";base64," + base64;
	}

	private static String probeContentType(Path path) throws IOException {
		// The probe result depends on the platform's installed detectors and may be null, so the
		// filename table below is the fallback.
		String contentType = Files.probeContentType(path);
		if (contentType != null) {
			return normalizeContentType(contentType);
		}
		// Lowercasing with Locale.ROOT lets "PHOTO.JPG" match ".jpg" regardless of the default
		// locale.
		String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
		if (fileName.endsWith(".png")) {
			return "image/png";
		}
		if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (fileName.endsWith(".webp")) {
			return "image/webp";
		}
		if (fileName.endsWith(".gif")) {
			return "image/gif";
		}
		if (fileName.endsWith(".bmp")) {
			return "image/bmp";
		}
		if (fileName.endsWith(".tif") || fileName.endsWith(".tiff")) {
			return "image/tiff";
		}
		return null;
	}

	private static String contentTypeForUrl(URL url) {
		String path = url.getPath().toLowerCase(Locale.ROOT);
		if (path.endsWith(".png")) {
			return "image/png";
		}
		if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (path.endsWith(".webp")) {
			return "image/webp";
		}
		if (path.endsWith(".gif")) {
			return "image/gif";
		}
		if (path.endsWith(".bmp")) {
			return "image/bmp";
		}
		if (path.endsWith(".tif") || path.endsWith(".tiff")) {
			return "image/tiff";
		}
		return null;
	}

	private static String contentTypeForFormat(String format) {
		String normalized = format.toLowerCase(Locale.ROOT);
		if ("jpg".equals(normalized) || "jpeg".equals(normalized)) {
			return "image/jpeg";
		}
		if ("png".equals(normalized)) {
			return "image/png";
		}
		if ("gif".equals(normalized)) {
			return "image/gif";
		}
		if ("bmp".equals(normalized)) {
			return "image/bmp";
		}
		if ("webp".equals(normalized)) {
			return "image/webp";
		}
		if ("tif".equals(normalized) || "tiff".equals(normalized)) {
			return "image/tiff";
		}
		// Names outside the table pass through lowercased, for example "WBMP" becomes
		// "image/wbmp".
		return "image/" + normalized;
	}

	private static String normalizeContentType(String contentType) {
		if (contentType == null) {
			return null;
		}
		int semicolon = contentType.indexOf(';');
		// Requiring an index above zero means a value that starts with ';' is only trimmed, not
		// cut to an empty string.
		if (semicolon > 0) {
			return contentType.substring(0, semicolon).trim();
		}
		return contentType.trim();
	}
}
