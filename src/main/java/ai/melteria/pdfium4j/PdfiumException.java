/*
 * Unchecked exception that carries a numeric PDFium error code next to its message. The code is -1
 * when no native code applies, as for disabled native access.
 */
package ai.melteria.pdfium4j;

public final class PdfiumException extends RuntimeException {
    private final long errorCode;

    PdfiumException(String message, long errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    PdfiumException(String message, long errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public long errorCode() {
        return errorCode;
    }

    static PdfiumException nativeAccessDisabled(Throwable cause) {
        return new PdfiumException(
                "Native access is disabled. Run with --enable-native-access=ALL-UNNAMED.",
                -1,
                cause);
    }

    /**
     * Builds the message from the action and the code, e.g. action "FPDF_LoadPage" with code 3
     * gives "FPDF_LoadPage failed (PDFium error 3)"; no cause is attached.
     */
    static PdfiumException fromLastError(String action, long code) {
        String message = action + " failed (PDFium error " + code + ")";
        return new PdfiumException(message, code);
    }
}
