/*
 * Output pixel formats, each pairing a BufferedImage type constant with an alpha flag and a
 * grayscale flag that package code reads through the accessors.
 */
package ai.melteria.pdfium4j;

import java.awt.image.BufferedImage;

public enum PdfiumImageType {
    RGB(BufferedImage.TYPE_INT_RGB, false, false),
    ARGB(BufferedImage.TYPE_INT_ARGB, true, false),
    /**
     * ARGB is the only constant with alpha and GRAY the only one marked grayscale; RGB sets
     * neither flag.
     */
    GRAY(BufferedImage.TYPE_BYTE_GRAY, false, true);

    private final int bufferedImageType;
    private final boolean alpha;
    private final boolean grayscale;

    PdfiumImageType(int bufferedImageType, boolean alpha, boolean grayscale) {
        this.bufferedImageType = bufferedImageType;
        this.alpha = alpha;
        this.grayscale = grayscale;
    }

    int bufferedImageType() {
        return bufferedImageType;
    }

    boolean usesAlpha() {
        return alpha;
    }

    boolean isGrayscale() {
        return grayscale;
    }
}
