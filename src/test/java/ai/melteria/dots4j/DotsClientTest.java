package ai.melteria.dots4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.doc.ocr.OcrBlock;
import com.lanvivio.doc.ocr.OcrParser;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.ProviderStandIn;

/** The OCR client as DocumentOcrService builds it, against the stand-in OCR server. */
class DotsClientTest {

    /**
     * Draws a 200x100 white page with one black block at x 20, y 30, size 100x20, so its corners
     * are (20, 30) and (120, 50), the bbox the first test expects.
     */
    private static BufferedImage pageWithOneBlock() {
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 100);
        g.setColor(Color.BLACK);
        g.fillRect(20, 30, 100, 20);
        g.dispose();
        return image;
    }

    @Test
    void pageImageComesBackAsLayoutCells() throws Exception {
        // Port 0 lets the system pick a free port; the base URL below reads the actual port back
        // from the server's address.
        HttpServer server = ProviderStandIn.start(0);
        try {
            DotsClient client = DotsClient.builder()
                    .baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/ocr/v1").apiKey("").build();
            String reply = client.ocr(pageWithOneBlock(), DotsPrompts.forMode("prompt_layout_all_en"));
            List<OcrBlock> cells = OcrParser.parseCells(reply).getCells();
            assertEquals(1, cells.size());
            assertEquals(List.of(20.0, 30.0, 120.0, 50.0), cells.get(0).getBbox());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void rejectedRequestCarriesTheStatus() throws Exception {
        // This server is started with a key that the client's key below does not match, so the
        // server must refuse the call.
        HttpServer server = ProviderStandIn.start(0, "secret");
        try {
            DotsClient client = DotsClient.builder()
                    .baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/ocr/v1").apiKey("wrong").build();
            DotsException e = assertThrows(DotsException.class,
                    () -> client.ocr(pageWithOneBlock(), DotsPrompts.forMode("prompt_layout_all_en")));
            assertTrue(e.getMessage().contains("401"), e.getMessage());
        } finally {
            server.stop(0);
        }
    }
}
