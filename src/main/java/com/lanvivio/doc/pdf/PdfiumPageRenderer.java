/*
 * Renders pages through the PDFium binding, with one PdfiumRenderer built from the render config
 * in the constructor and reused on every call. Path sources go to it by path, and byte sources as
 * the array plus the label. Failures become PipelineException carrying a ServiceError:
 * PdfiumException error codes are sorted into invalid-argument or internal, a
 * disabled-native-access message becomes a failed precondition naming the JVM flag, and other
 * runtime failures become internal. PDFBox image types are mapped onto PDFium's RGB, ARGB and
 * GRAY.
 */
package com.lanvivio.doc.pdf;

import ai.melteria.pdfium4j.PdfiumException;
import ai.melteria.pdfium4j.PdfiumImageType;
import ai.melteria.pdfium4j.PdfiumRenderConfig;
import ai.melteria.pdfium4j.PdfiumRenderer;

import com.lanvivio.result.ServiceError;

import java.awt.image.BufferedImage;
import java.util.Objects;

import org.apache.pdfbox.rendering.ImageType;

final class PdfiumPageRenderer implements PageRenderer {
  /**
   * These are compared against PdfiumException.errorCode: codes 2 to 6 map to invalid-argument,
   * while code 1 and any unlisted code map to internal.
   */
  private static final long ERROR_UNKNOWN = 1L;
  private static final long ERROR_FILE = 2L;
  private static final long ERROR_FORMAT = 3L;
  private static final long ERROR_PASSWORD = 4L;
  private static final long ERROR_SECURITY = 5L;
  private static final long ERROR_PAGE = 6L;

  private final PdfiumRenderer pdfium;

  PdfiumPageRenderer(PdfPageProcessor.RenderConfig config) {
    Objects.requireNonNull(config, "config");
    // The library renders with parallelism 1. isRenderAnnotations decides annotation rendering,
    // matching the PDFBox engine.
    PdfiumRenderConfig renderConfig =
        PdfiumRenderConfig.newConfig()
            .setDpi(config.getDpi())
            .setMaxParallelism(1)
            .setRenderAnnotations(config.isRenderAnnotations())
            .setImageType(toPdfiumImageType(config.getImageType()))
            .build();
    this.pdfium = new PdfiumRenderer(renderConfig);
  }

  @Override
  public String getEngineName() {
    return "PDFium";
  }

  @Override
  public int getPageCount(PdfSource source) throws PipelineException {
    try {
      return switch (source.getKind()) {
        case PATH -> pdfium.pageCount(source.getPath());
        case BYTES -> pdfium.pageCount(source.getBytes(), source.getLabel());
      };
    } catch (PdfiumException ex) {
      throw toRenderException(ex, "load PDF");
    } catch (RuntimeException ex) {
      throw new PipelineException(
          ServiceError.internal("PDFium failed to load PDF: " + source.getLabel(), ex), ex);
    }
  }

  @Override
  public BufferedImage renderPage(PdfSource source, int pageIndex, int pageCount)
      throws PipelineException {
    try {
      return switch (source.getKind()) {
        case PATH -> pdfium.renderPage(source.getPath(), pageIndex);
        case BYTES -> pdfium.renderPage(source.getBytes(), source.getLabel(), pageIndex);
      };
    } catch (IllegalArgumentException ex) {
      throw new PipelineException(
          ServiceError.invalidArgumentWithCause(
              "Invalid page index " + pageIndex + " for " + source.getLabel(), ex),
          ex);
    } catch (PdfiumException ex) {
      throw toRenderException(ex, "render page " + pageIndex + " for " + source.getLabel());
    } catch (RuntimeException ex) {
      throw new PipelineException(
          ServiceError.internal("PDFium failed to render " + source.getLabel(), ex), ex);
    }
  }

  private static PdfiumImageType toPdfiumImageType(ImageType type) {
    return switch (type) {
      case RGB -> PdfiumImageType.RGB;
      case ARGB -> PdfiumImageType.ARGB;
      case GRAY -> PdfiumImageType.GRAY;
      // BINARY has no PDFium counterpart and renders as grayscale; any other type, such as BGR,
      // falls back to RGB.
      case BINARY -> PdfiumImageType.GRAY;
      default -> PdfiumImageType.RGB;
    };
  }

  private static PipelineException toRenderException(PdfiumException ex, String operation) {
    ServiceError error = buildPdfiumError(ex, operation);
    return new PipelineException(error, ex);
  }

  private static ServiceError buildPdfiumError(PdfiumException ex, String operation) {
    String message = ex.getMessage();
    // This check runs before the error code is read, so the flag hint takes priority over any
    // code.
    if (message != null && message.contains("Native access is disabled")) {
      return ServiceError.failedPrecondition(
          "PDFium native access is disabled. Run with --enable-native-access=ALL-UNNAMED.");
    }

    // For example, code 4 with a null message while loading gives the invalid-argument text
    // "PDFium failed to load PDF: PDFium error 4".
    long errorCode = ex.errorCode();
    if (errorCode == ERROR_FILE
        || errorCode == ERROR_FORMAT
        || errorCode == ERROR_PASSWORD
        || errorCode == ERROR_SECURITY
        || errorCode == ERROR_PAGE) {
      return ServiceError.invalidArgument(
          "PDFium failed to " + operation + ": " + (message != null ? message : "PDFium error " + errorCode));
    }
    // Code 1 and unlisted codes produce the same internal error text.
    if (errorCode == ERROR_UNKNOWN) {
      return ServiceError.internal(
          "PDFium failed to " + operation + ": " + (message != null ? message : "PDFium error " + errorCode));
    }
    return ServiceError.internal(
        "PDFium failed to " + operation + ": " + (message != null ? message : "PDFium error " + errorCode));
  }
}
