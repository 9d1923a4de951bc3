/*
 * Runs the pdf-ocr command in-process through PdfOcrCli.run on a two-page PDF built with PDFBox,
 * with both output streams discarded. One test points the command at a local HTTP server from
 * ProviderStandIn. It then checks the per-page files written to the output directory (image,
 * layout JSON and debug text) and the combined ocr.txt, which holds the pages in order. The other
 * test checks exit codes: 2 for an unknown option or a bad option value, 1 for an input file that
 * does not exist, and 0 for noop mode, which writes an empty layout array per page.
 */
package com.lanvivio.doc.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ProviderStandIn;

/** The pdf-ocr command on a generated two-page PDF, against the stand-in OCR server. */
class PdfOcrCliTest {

    /**
     * JUnit supplies a fresh directory for each test and deletes it afterwards, so each test's out
     * folder starts empty.
     */
    @TempDir
    Path dir;

    /** Two pages, each with one filled box: the stand-in answers one cell per page. */
    static Path twoPagePdf(Path dir) throws Exception {
        Path pdf = dir.resolve("two.pdf");
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 2; i++) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // Each rectangle starts at (72, 400) in PDF points and is 40 high, 100 wide on
                    // page 0 and 200 wide on page 1, so the two pages do not render alike.
                    content.addRect(72, 400, 100 + 100 * i, 40);
                    content.fill();
                }
            }
            document.save(pdf.toFile());
        }
        return pdf;
    }

    private static int run(String... args) {
        // One sink serves as both stdout and stderr and its bytes are never read, so the command
        // is judged only by its exit code and the files it writes.
        PrintStream sink = new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8);
        return PdfOcrCli.run(args, sink, sink);
    }

    @Test
    void writesPageFilesAndOrderedText() throws Exception {
        // The port is read back from the server's bound address when the base URL is built, so the
        // test does not fix a port number.
        HttpServer server = ProviderStandIn.start(0);
        try {
            Path out = dir.resolve("out");
            int code = run(twoPagePdf(dir).toString(), "--engine", "pdfbox", "--output-dir", out.toString(),
                    "--base-url", "http://127.0.0.1:" + server.getAddress().getPort() + "/ocr/v1");
            assertEquals(0, code);
            // Page files are named by the zero-based page index padded to four digits, so page 0
            // becomes page-0000 and page 1 becomes page-0001.
            for (String stem : new String[] {"page-0000", "page-0001"}) {
                assertTrue(Files.size(out.resolve(stem + ".png")) > 0, stem);
                assertTrue(Files.readString(out.resolve(stem + ".layout.json")).contains("\"bbox\""), stem);
                assertTrue(Files.readString(out.resolve(stem + ".debug.txt")).contains("Region 1"), stem);
            }
            String text = Files.readString(out.resolve("ocr.txt"));
            assertTrue(text.startsWith("page 0:") && text.contains("page 1:"), text);
            // Splitting on "Region 1: " yields one more piece than there are occurrences, so
            // subtracting one counts them: two pages with one region each give 2.
            assertEquals(2, text.split("Region 1: ").length - 1, text);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void usageErrorsExitTwoAndMissingFileExitsOne() throws Exception {
        Path pdf = twoPagePdf(dir);
        Path out = dir.resolve("out");
        // An unknown option is a usage error and exits 2 before any input file is read.
        assertEquals(2, run("--no-such-option"));
        // An unknown engine name and, on the next line, an unknown OCR mode are usage errors with
        // exit code 2, even though the PDF exists.
        assertEquals(2, run(pdf.toString(), "--engine", "foo", "--output-dir", out.toString()));
        assertEquals(2, run(pdf.toString(), "--engine", "pdfbox", "--ocr-mode", "x", "--output-dir", out.toString()));
        // In noop mode no OCR server is needed, so the missing input file is the only fault here,
        // and it exits 1 rather than 2.
        assertEquals(1, run(dir.resolve("missing.pdf").toString(), "--engine", "pdfbox", "--ocr-mode", "noop",
                "--output-dir", out.toString()));
        assertEquals(0, run(pdf.toString(), "--engine", "pdfbox", "--ocr-mode", "noop", "--output-dir", out.toString()));
        // Noop mode still writes a layout file for every page, holding just an empty JSON array.
        assertEquals("[]", Files.readString(out.resolve("page-0001.layout.json")));
    }
}
