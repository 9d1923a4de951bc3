/*
 * Abstracts a PDF engine: reports its name, counts a source's pages, and rasterizes one page by
 * index.
 */
package com.lanvivio.doc.pdf;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface PageRenderer {
  String getEngineName();

  int getPageCount(PdfSource source) throws IOException, PipelineException;

  BufferedImage renderPage(PdfSource source, int pageIndex, int pageCount)
      throws IOException, PipelineException;
}
