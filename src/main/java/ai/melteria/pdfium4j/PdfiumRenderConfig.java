/*
 * Immutable render settings: DPI, worker count, pixel type, whether annotations are drawn, and
 * output format name. The compact constructor checks every value and turns the format into trimmed
 * lower case. The Builder starts from defaultConfig and leaves all checks to build, so a bad
 * setter value surfaces only there.
 */
package ai.melteria.pdfium4j;

import java.util.Locale;
import java.util.Objects;

public record PdfiumRenderConfig(
        int dpi,
        int maxParallelism,
        PdfiumImageType imageType,
        boolean renderAnnotations,
        String imageFormat) {
    public PdfiumRenderConfig {
        if (dpi <= 0) {
            throw new IllegalArgumentException("dpi must be positive");
        }
        if (maxParallelism <= 0) {
            throw new IllegalArgumentException("maxParallelism must be positive");
        }
        Objects.requireNonNull(imageType, "imageType");
        Objects.requireNonNull(imageFormat, "imageFormat");

        String normalized = imageFormat.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("imageFormat must be non-empty");
        }
        // Reassigning the parameter sets the stored component, e.g. " PNG " is kept as "png";
        // Locale.US keeps the case mapping independent of the default locale.
        imageFormat = normalized.toLowerCase(Locale.US);
    }

    public static PdfiumRenderConfig defaultConfig() {
        // One worker per available processor, never fewer than one, so the positive check passes.
        int parallelism = Math.max(1, Runtime.getRuntime().availableProcessors());
        return new PdfiumRenderConfig(200, parallelism, PdfiumImageType.RGB, true, "png");
    }

    public static Builder newConfig() {
        // The Builder copies the defaults, so any field not set keeps its default, e.g.
        // newConfig().setDpi(300).build() still uses RGB and png.
        return new Builder(defaultConfig());
    }

    public static final class Builder {
        private int dpi;
        private int maxParallelism;
        private PdfiumImageType imageType;
        private boolean renderAnnotations;
        private String imageFormat;

        private Builder(PdfiumRenderConfig defaults) {
            this.dpi = defaults.dpi();
            this.maxParallelism = defaults.maxParallelism();
            this.imageType = defaults.imageType();
            this.renderAnnotations = defaults.renderAnnotations();
            this.imageFormat = defaults.imageFormat();
        }

        public Builder setDpi(int dpi) {
            this.dpi = dpi;
            return this;
        }

        public Builder setMaxParallelism(int maxParallelism) {
            this.maxParallelism = maxParallelism;
            return this;
        }

        public Builder setImageType(PdfiumImageType imageType) {
            this.imageType = imageType;
            return this;
        }

        public Builder setRenderAnnotations(boolean renderAnnotations) {
            this.renderAnnotations = renderAnnotations;
            return this;
        }

        /**
         * Not checked here; null or blank fails in build through the record constructor.
         */
        public Builder setImageFormat(String imageFormat) {
            this.imageFormat = imageFormat;
            return this;
        }

        public PdfiumRenderConfig build() {
            return new PdfiumRenderConfig(dpi, maxParallelism, imageType, renderAnnotations, imageFormat);
        }
    }
}
