/*
 * Renders PDF pages with PDFBox, loading the document from the source again on every page-count or
 * render call and closing it when that call returns. Loading reads either the file or an in-memory
 * buffer, using the stream cache from the configured memory-usage setting. Rendering goes through
 * a PDFRenderer subclass whose page drawer skips certain content-stream operator failures instead
 * of aborting, so broken images, resources or operands leave gaps rather than failing the page.
 * DPI, image type and the annotation filter all come from the render config.
 */
package com.lanvivio.doc.pdf;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.zip.DataFormatException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.MissingOperandException;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.EmptyGraphicsStackException;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.filter.MissingImageReaderException;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.MissingResourceException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;

final class PdfBoxPageRenderer implements PageRenderer {
  private final PdfPageProcessor.RenderConfig config;

  PdfBoxPageRenderer(PdfPageProcessor.RenderConfig config) {
    this.config = Objects.requireNonNull(config, "config");
  }

  @Override
  public String getEngineName() {
    return "PDFBox";
  }

  @Override
  public int getPageCount(PdfSource source) throws IOException {
    try (PDDocument document = openDocument(source)) {
      return document.getNumberOfPages();
    }
  }

  @Override
  public BufferedImage renderPage(PdfSource source, int pageIndex, int pageCount)
      throws IOException {
    // Nothing is cached between calls, so every page render parses the whole document again.
    try (PDDocument document = openDocument(source)) {
      PDFRenderer renderer = new PdfBoxDocumentRenderer(document);
      // When isRenderAnnotations is false, every annotation is filtered out; the same flag sets
      // renderAnnotations for the PDFium engine.
      if (!config.isRenderAnnotations()) {
        renderer.setAnnotationsFilter(_ -> false);
      }
      // PDFBox takes pageIndex as zero-based and returns an image of the configured type at the
      // configured DPI.
      return renderer.renderImageWithDPI(pageIndex, config.getDpi(), config.getImageType());
    }
  }

  private PDDocument openDocument(PdfSource source) throws IOException {
    // The switch expression has no default, so a new SourceKind will not compile here until it is
    // handled.
    return switch (source.getKind()) {
      case PATH ->
          Loader.loadPDF(
              source.getPath().toFile(), config.getMemoryUsageSetting().streamCache);
      case BYTES ->
          Loader.loadPDF(
              new RandomAccessReadBuffer(source.getBytes()),
              config.getMemoryUsageSetting().streamCache);
    };
  }

  /**
   * PDFBox calls createPageDrawer for each page it draws, which is how the tolerant drawer gets
   * used.
   */
  private static final class PdfBoxDocumentRenderer extends PDFRenderer {
    private PdfBoxDocumentRenderer(PDDocument document) {
      super(document);
    }

    @Override
    protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
      return new ErrorTolerantPageDrawer(parameters);
    }
  }

  private static final class ErrorTolerantPageDrawer extends PageDrawer {
    private ErrorTolerantPageDrawer(PageDrawerParameters parameters) throws IOException {
      super(parameters);
    }

    // Ignorable operator errors are swallowed so the rest of the page still renders.
    @Override
    protected void operatorException(
        Operator operator, List<COSBase> operands, IOException exception) throws IOException {
      if (isIgnorableError(operator, exception)) {
        return;
      }
      // Errors that are not ignorable propagate and fail the whole render.
      throw exception;
    }
  }

  /**
   * An error is ignorable if it is one of four PDFBox exception types, if the failing operator is
   * Do, or if its cause is a java.util.zip DataFormatException, such as a corrupt Flate stream.
   */
  private static boolean isIgnorableError(Operator operator, IOException exception) {
    if (exception instanceof MissingImageReaderException
        || exception instanceof MissingResourceException
        || exception instanceof EmptyGraphicsStackException
        || exception instanceof MissingOperandException) {
      return true;
    }
    // Any failure while drawing an XObject through Do is ignored, whatever its exception type.
    if (operator != null && "Do".equals(operator.getName())) {
      return true;
    }
    return exception.getCause() instanceof DataFormatException;
  }
}
