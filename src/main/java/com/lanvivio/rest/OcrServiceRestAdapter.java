/*
 * Serves the POST /v1/ocr:document REST operation by forwarding it to the OCR gRPC service and
 * translating the reply back into REST DTOs. handleOcrDocument parses the JSON body and validates
 * and converts it through OcrRequestBuilder. It then calls the blocking stub with interceptors
 * from attachApiKey(ctx) and writes the mapped response as JSON with status 200. Body-binding and
 * validation failures answer 400 before any gRPC call is made. The private toDto overloads walk
 * the reply from document to pages, layout, cells and timings, turning unset messages into null
 * and unmapped enum values into fallbacks.
 */
package com.lanvivio.rest;

import com.lanvivio.rest.dto.BoundingBox;
import com.lanvivio.rest.dto.DocumentTimings;
import com.lanvivio.rest.dto.ImageInfo;
import com.lanvivio.rest.dto.OcrCategory;
import com.lanvivio.rest.dto.OcrCell;
import com.lanvivio.rest.dto.OcrDocumentRequest;
import com.lanvivio.rest.dto.OcrDocumentResponse;
import com.lanvivio.rest.dto.OcrInputFormat;
import com.lanvivio.rest.dto.OcrLayout;
import com.lanvivio.rest.dto.OcrPage;
import com.lanvivio.rest.dto.OcrPageResult;
import com.lanvivio.rest.dto.PageTimings;
import com.lanvivio.rest.dto.RpcStatus;
import com.lanvivio.rest.validation.ValidationException;
import com.google.rpc.Status;

import lanvivio.v1.Ocr;
import lanvivio.v1.OcrServiceGrpc;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.util.ArrayList;
import java.util.List;

import org.tinylog.Logger;

/**
 * REST adapter for converting gRPC OcrService calls to REST endpoints.
 */
public class OcrServiceRestAdapter implements RestAdapter {
    /**
     * Shared blocking stub; each request derives its own stub from it, so per-request interceptors
     * never change this field.
     */
    private final OcrServiceGrpc.OcrServiceBlockingStub ocrService;

    public OcrServiceRestAdapter(OcrServiceGrpc.OcrServiceBlockingStub ocrService) {
        this.ocrService = ocrService;
    }

    @Override
    public void registerRoutes() {

    }

    @OpenApi(
            path = "/v1/ocr:document",
            methods = HttpMethod.POST,
            summary = "Run OCR on a document or image",
            description = "Runs layout-aware OCR on the provided document bytes and returns per-page results. " +
                    "When a page range is provided, only the inclusive subset is processed. " +
                    "Requires OCR_DOCUMENT permission.",
            operationId = "ocrDocument",
            tags = {"OCR"},
            security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {}),
            requestBody = @OpenApiRequestBody(
                    description = "OCR request payload",
                    required = true,
                    content = @OpenApiContent(
                            from = OcrDocumentRequest.class,
                            exampleObjects = {
                                    @OpenApiExampleProperty(name = "content", value = "JVBERi0xLjQKJcTl8uXr..."),
                                    @OpenApiExampleProperty(name = "format", value = "PDF"),
                                    @OpenApiExampleProperty(name = "includeRawJson", value = "true"),
                                    @OpenApiExampleProperty(name = "includeMarkdown", value = "true"),
                                    @OpenApiExampleProperty(name = "startPage", value = "0"),
                                    @OpenApiExampleProperty(name = "endPage", value = "4")
                            }
                    )
            ),
            responses = {
                    @OpenApiResponse(
                            status = "200",
                            description = "OCR results by page",
                            content = @OpenApiContent(from = OcrDocumentResponse.class)
                    ),
                    @OpenApiResponse(status = "400", description = "Invalid request or unsupported input"),
                    @OpenApiResponse(status = "401", description = "Unauthorized"),
                    @OpenApiResponse(status = "403", description = "Forbidden"),
                    @OpenApiResponse(status = "429", description = "Rate limit exceeded"),
                    @OpenApiResponse(status = "500", description = "Internal server error")
            }
    )
    public void handleOcrDocument(Context ctx) {
        Logger.info("REST OcrDocument request");
        OcrDocumentRequest dto;
        try {
            // Any exception while binding the body is answered with 400 and the exception's
            // message, before validation runs.
            dto = ctx.bodyAsClass(OcrDocumentRequest.class);
        } catch (Exception e) {
            setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }

        Ocr.OcrDocumentRequest grpcRequest;
        try {
            // fromDto accepts a null DTO and reports it as a "request" field error.
            grpcRequest = OcrRequestBuilder.fromDto(dto);
        } catch (ValidationException e) {
            // Validation errors are written with ValidationException.toJson, keyed by field names
            // such as content or endPage.
            ctx.status(400).json(e.toJson());
            return;
        }

        // withInterceptors returns a new stub, so the interceptors from attachApiKey(ctx) apply to
        // this call only and are not kept on the shared stub.
        Ocr.OcrDocumentResponse response = GrpcErrorHandler.executeGrpcCall(ctx, () ->
                ocrService.withInterceptors(attachApiKey(ctx)).ocrDocument(grpcRequest),
                "ocr document");

        // A null result means executeGrpcCall produced no response, and the handler writes nothing
        // further itself.
        if (response == null) {
            return;
        }

        ctx.status(200).json(toDto(response));
    }

    private static OcrDocumentResponse toDto(Ocr.OcrDocumentResponse response) {
        // A detected format the DTO enum cannot map comes back null and is reported as AUTO.
        OcrInputFormat detectedFormat = OcrInputFormat.fromProtoInputFormat(response.getDetectedFormat());
        if (detectedFormat == null) {
            detectedFormat = OcrInputFormat.AUTO;
        }

        // Pages keep the order of the gRPC response; the list is pre-sized to the number of page
        // results.
        List<OcrPageResult> pages = new ArrayList<>(response.getPagesCount());
        for (Ocr.OcrPageResult pageResult : response.getPagesList()) {
            pages.add(toDto(pageResult));
        }

        // A protobuf message getter returns the default instance when the field is unset. Timings
        // are therefore always present in the DTO, with zero values if the server sent none.
        return new OcrDocumentResponse(
                detectedFormat,
                response.getPageCount(),
                pages,
                toDto(response.getTimings())
        );
    }

    private static OcrPageResult toDto(Ocr.OcrPageResult result) {
        // Page and status use has-checks, so an unset message becomes null in the DTO rather than
        // an empty object.
        OcrPage page = result.hasPage() ? toDto(result.getPage()) : null;
        RpcStatus status = result.hasStatus() ? toDto(result.getStatus()) : null;
        return new OcrPageResult(result.getPageIndex(), page, status);
    }

    private static OcrPage toDto(Ocr.OcrPage page) {
        // rawJson and markdown stay null unless set on the page, so absent text and an empty
        // string remain distinguishable.
        String rawJson = page.hasRawJson() ? page.getRawJson() : null;
        String markdown = page.hasMarkdown() ? page.getMarkdown() : null;
        // Layout, timings and image are read without has-checks, so unset ones map to DTOs holding
        // zeros or an empty cell list.
        return new OcrPage(
                rawJson,
                markdown,
                toDto(page.getLayout()),
                toDto(page.getTimings()),
                toDto(page.getImage())
        );
    }

    private static OcrLayout toDto(Ocr.OcrLayout layout) {
        List<OcrCell> cells = new ArrayList<>(layout.getCellsCount());
        for (Ocr.OcrCell cell : layout.getCellsList()) {
            cells.add(toDto(cell));
        }
        return new OcrLayout(cells);
    }

    private static OcrCell toDto(Ocr.OcrCell cell) {
        // A cell without a bounding box gets null rather than a box of zeros.
        BoundingBox bbox = cell.hasBbox()
                ? new BoundingBox(
                cell.getBbox().getX1(),
                cell.getBbox().getY1(),
                cell.getBbox().getX2(),
                cell.getBbox().getY2()
        )
                : null;
        // Categories with no DTO counterpart fall back to UNSPECIFIED instead of null.
        OcrCategory category = OcrCategory.fromProtoCategory(cell.getCategory());
        if (category == null) {
            category = OcrCategory.UNSPECIFIED;
        }
        return new OcrCell(
                bbox,
                cell.getCategoryLabel(),
                category,
                cell.getText()
        );
    }

    private static PageTimings toDto(Ocr.PageTimings timings) {
        return new PageTimings(
                timings.getQueueWaitMs(),
                timings.getRenderMs(),
                timings.getOcrMs(),
                timings.getTotalMs()
        );
    }

    /**
     * Copies the document-level wall time and the summed per-page queue, render, OCR and total
     * times in the DTO constructor's order.
     */
    private static DocumentTimings toDto(Ocr.DocumentTimings timings) {
        return new DocumentTimings(
                timings.getWallTimeMs(),
                timings.getSumQueueWaitMs(),
                timings.getSumRenderMs(),
                timings.getSumOcrMs(),
                timings.getSumPageTotalMs()
        );
    }

    private static ImageInfo toDto(Ocr.ImageInfo info) {
        return new ImageInfo(
                info.getWidthPx(),
                info.getHeightPx(),
                info.getDpi()
        );
    }

    private static RpcStatus toDto(Status status) {
        String message = status.getMessage();
        // Protobuf string getters return an empty string when unset, so a blank message is turned
        // into null and a status with only a code carries no empty text.
        if (message != null && message.isBlank()) {
            message = null;
        }
        return new RpcStatus(status.getCode(), message);
    }
}
