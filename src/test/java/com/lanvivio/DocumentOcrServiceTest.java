package com.lanvivio;

import static com.lanvivio.GrpcTestServer.withApiKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.DocumentOcrService.PageLimits;
import com.lanvivio.auth.FipsInitializer;
import com.lanvivio.doc.pdf.PdfEngineProbe;
import com.lanvivio.doc.pdf.PdfPageProcessor;
import com.lanvivio.doc.pdf.PdfPipelineMetrics;
import com.lanvivio.doc.pdf.PdfPipelineResources;
import com.lanvivio.doc.pdf.PdfRenderEngine;
import com.lanvivio.lifecycle.LifecycleManager;
import com.lanvivio.rest.RestAdapterFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpServer;
import com.zaxxer.hikari.HikariDataSource;

import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.javalin.Javalin;
import io.javalin.json.JavalinJackson;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;

import lanvivio.v1.AdminServiceGrpc;
import lanvivio.v1.ApiKeyServiceGrpc;
import lanvivio.v1.EmbedderServiceGrpc;
import lanvivio.v1.LLMServiceGrpc;
import lanvivio.v1.MemoryServiceGrpc;
import lanvivio.v1.Ocr;
import lanvivio.v1.OcrServiceGrpc;
import lanvivio.v1.PingServiceGrpc;
import lanvivio.v1.RerankerServiceGrpc;
import lanvivio.v1.SpaceServiceGrpc;
import lanvivio.v1.SystemServiceGrpc;
import lanvivio.v1.UserOuterClass;
import lanvivio.v1.UserServiceGrpc;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import standin.ProviderStandIn;

/**
 * OcrService/OcrDocument through an in-process stub, the service built and bound as Main builds
 * and binds it, against the stand-in OCR server.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DocumentOcrServiceTest {
    /**
     * Created once in start and shared by every test, which the per-class lifecycle allows; stop
     * closes them.
     */
    private HikariDataSource dataSource;
    private HttpServer standIn;
    private GrpcTestServer server;
    /**
     * Used both for the gRPC stub's header and as the REST request's x-api-key header.
     */
    private String rootKey;
    private OcrServiceGrpc.OcrServiceBlockingStub ocr;

    @BeforeAll
    void start() throws Exception {
        FipsInitializer.initialize();
        dataSource = TestDatabase.create();
        standIn = ProviderStandIn.start(0);
        // As Main.resolveRenderEngine: probe (PDFium, else PDFBox), config, fair render semaphore.
        PdfRenderEngine engine = PdfEngineProbe.probe(Optional.empty()).getValue().engine();
        PdfPageProcessor.RenderConfig.RenderConfigBuilder builder =
                PdfPageProcessor.RenderConfig.builder().setEngine(engine);
        // With PDFium, page renders are limited to one at a time; PDFBox keeps the builder's
        // default parallelism.
        if (engine == PdfRenderEngine.PDFIUM) {
            builder.setMaxRenderParallelism(1);
        }
        PdfPageProcessor.RenderConfig config = builder.build();
        // The permit count equals the configured parallelism, so with PDFium only one page renders
        // at once. Fairness hands out permits in request order.
        PdfPipelineResources resources =
                new PdfPipelineResources(config, new Semaphore(config.getMaxRenderParallelism(), true));
        // Metrics go to a throwaway in-memory registry, tagged with the OCR service as caller.
        DocumentOcrService service = new DocumentOcrService(new DocumentOcrService.OcrConfig(
                resources.createInstrumentedPipeline(new SimpleMeterRegistry(), PdfPipelineMetrics.Caller.OCR_SERVICE),
                "http://127.0.0.1:" + standIn.getAddress().getPort() + "/ocr/v1",
                PageLimits.defaults(),
                null));
        // The OCR service is passed as an extra service, so it gets the same lifecycle, auth and
        // rate-limit interceptors as the built-in ones.
        server = GrpcTestServer.start(dataSource, service);
        // InitializeSystem is allowed without a key, which is how the first root key is obtained;
        // it goes through a bare stub with no header.
        rootKey = UserServiceGrpc.newBlockingStub(server.channel())
                .initializeSystem(UserOuterClass.InitializeSystemRequest.getDefaultInstance())
                .getRootApiKey();
        ocr = withApiKey(OcrServiceGrpc.newBlockingStub(server.channel()), rootKey);
    }

    @AfterAll
    void stop() {
        server.close();
        standIn.stop(0);
        dataSource.close();
    }

    /** Page i holds one filled box of (100 + 100 i) x 40 points at (72, 352) from the top left. */
    private static byte[] twoPagePdf() throws Exception {
        // PDPage defaults to US Letter (612 x 792 pt), and PDF coordinates start at the bottom
        // left. A box from y = 400 to 440 therefore has its top edge 792 - 440 = 352 points from
        // the top. Page 0 gets a 100-point-wide box and page 1 a 200-point-wide box.
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < 2; i++) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.addRect(72, 400, 100 + 100 * i, 40);
                    content.fill();
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Corners in x1, y1, x2, y2 order, so they can be compared index by index with the expected
     * list.
     */
    private static List<Double> bbox(Ocr.OcrCell cell) {
        return List.of(cell.getBbox().getX1(), cell.getBbox().getY1(), cell.getBbox().getX2(), cell.getBbox().getY2());
    }

    @Test
    void pdfGivesOnePageResultPerPageWithTheStandInCells() throws Exception {
        // Asking for the raw JSON gives the cell-count assertion a useful failure message.
        Ocr.OcrDocumentResponse response = ocr.ocrDocument(Ocr.OcrDocumentRequest.newBuilder()
                .setContent(ByteString.copyFrom(twoPagePdf()))
                .setIncludeRawJson(true)
                .build());
        assertEquals(Ocr.InputFormat.INPUT_FORMAT_PDF, response.getDetectedFormat());
        assertEquals(2, response.getPagesCount());
        for (int i = 0; i < 2; i++) {
            Ocr.OcrPageResult result = response.getPages(i);
            assertEquals(i, result.getPageIndex());
            assertTrue(result.hasPage(), result.toString());
            // Rendered at 200 dpi: 72 pt = 200 px.
            Ocr.OcrPage page = result.getPage();
            List<Ocr.OcrCell> cells = page.getLayout().getCellsList();
            assertEquals(1, cells.size(), page.getRawJson());
            // The scale is 200/72 px per point. x1 = 72 * 200/72 = 200, y1 = 352 * 200/72 ≈ 977.8
            // and y2 = 392 * 200/72 ≈ 1088.9. x2 is 200 + 100 * 200/72 ≈ 477.8 on page 0 and 200 +
            // 200 * 200/72 ≈ 755.6 on page 1.
            List<Double> expected = List.of(200.0, 978.0, 200.0 + (i + 1) * 100 * 200 / 72.0, 1089.0);
            List<Double> actual = bbox(cells.get(0));
            for (int c = 0; c < 4; c++) {
                // The engine's anti-aliasing may move an edge by a pixel.
                assertEquals(expected.get(c), actual.get(c), 2.0, actual.toString());
            }
            // The text is checked against the returned box rather than the expected one, so the
            // same pixel rounding applies. Locale.ROOT keeps the digits the same on every machine
            // locale.
            assertEquals(String.format(Locale.ROOT, "Region 1: %.0fx%.0f px at (%.0f, %.0f)", actual.get(2) - actual.get(0),
                    actual.get(3) - actual.get(1), actual.get(0), actual.get(1)), cells.get(0).getText());
        }
    }

    @Test
    void pngIsOnePageAndEmptyContentIsRefused() throws Exception {
        // A 300 x 200 white image with one black 80 x 20 box at (20, 30). The exact assertion
        // below shows the image box comes back unscaled as (20, 30, 100, 50).
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 300, 200);
        g.setColor(Color.BLACK);
        g.fillRect(20, 30, 80, 20);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        Ocr.OcrDocumentResponse response = ocr.ocrDocument(Ocr.OcrDocumentRequest.newBuilder()
                .setContent(ByteString.copyFrom(png.toByteArray()))
                .build());
        assertEquals(Ocr.InputFormat.INPUT_FORMAT_PNG, response.getDetectedFormat());
        assertEquals(1, response.getPagesCount());
        assertEquals(List.of(20.0, 30.0, 100.0, 50.0), bbox(response.getPages(0).getPage().getLayout().getCells(0)));

        // The default request carries no content, and the call fails with INVALID_ARGUMENT instead
        // of returning a response.
        StatusRuntimeException empty = assertThrows(StatusRuntimeException.class,
                () -> ocr.ocrDocument(Ocr.OcrDocumentRequest.getDefaultInstance()));
        assertEquals(Status.Code.INVALID_ARGUMENT, empty.getStatus().getCode());
    }

    /** POST /v1/ocr:document routed by RestAdapterFactory as RestServer does, over the in-process channel. */
    @Test
    void restRouteReturnsThePagesAsJson() throws Exception {
        ManagedChannel channel = server.channel();
        // Every stub shares the in-process channel, so REST requests pass through the same
        // interceptors and services; only the OCR route is used here.
        RestAdapterFactory adapters = new RestAdapterFactory(
                UserServiceGrpc.newBlockingStub(channel),
                SpaceServiceGrpc.newBlockingStub(channel),
                MemoryServiceGrpc.newBlockingStub(channel),
                PingServiceGrpc.newBlockingStub(channel),
                ApiKeyServiceGrpc.newBlockingStub(channel),
                EmbedderServiceGrpc.newBlockingStub(channel),
                RerankerServiceGrpc.newBlockingStub(channel),
                LLMServiceGrpc.newBlockingStub(channel),
                OcrServiceGrpc.newBlockingStub(channel),
                AdminServiceGrpc.newBlockingStub(channel),
                SystemServiceGrpc.newBlockingStub(channel),
                new LifecycleManager(),
                null);
        ObjectMapper mapper = new ObjectMapper();
        // Port 0 again picks a free port, read back with port(). The same mapper writes the
        // request body and parses the response.
        Javalin javalin = Javalin.create(cfg -> {
            cfg.jsonMapper(new JavalinJackson(mapper, false));
            adapters.configureRoutes(cfg.routes);
        }).start("127.0.0.1", 0);
        try {
            // The PDF bytes travel base64-encoded in a "content" field, as protobuf's JSON mapping
            // represents bytes fields.
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + javalin.port() + "/v1/ocr:document"))
                            .header("x-api-key", rootKey)
                            .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(
                                    Map.of("content", Base64.getEncoder().encodeToString(twoPagePdf())))))
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode(), response.body());
            JsonNode pages = mapper.readTree(response.body()).get("pages");
            assertEquals(2, pages.size());
            for (JsonNode page : pages) {
                // The JSON pointer reaches the first cell's text on each page. Only the prefix is
                // checked, since the box numbers are covered by the gRPC test.
                assertTrue(page.at("/page/layout/cells/0/text").asText().startsWith("Region 1: "), page.toString());
            }
        } finally {
            // Stopped in finally, so the HTTP server is released even when an assertion fails.
            javalin.stop();
        }
    }
}
