/*
 * Chooses the page renderer for a render config by switching on its engine, passing the same
 * config to the chosen renderer.
 */
package com.lanvivio.doc.pdf;

import java.util.Objects;

final class RendererFactory {
    private RendererFactory() {
    }

    static PageRenderer create(PdfPageProcessor.RenderConfig config) {
        Objects.requireNonNull(config, "config");
        // With no default branch, this switch expression must cover every engine constant, so
        // adding a constant means adding a case here.
        return switch (config.getEngine()) {
            case PDFBOX -> new PdfBoxPageRenderer(config);
            case PDFIUM -> new PdfiumPageRenderer(config);
        };
    }
}
