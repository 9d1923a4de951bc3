/*
 * Binds the PDFium C functions this package uses to Java method handles through the foreign
 * function API and exposes each as a static wrapper. The first wrapper call loads everything
 * lazily: the library path comes from PdfiumLibrary.extract, symbols are looked up in a shared
 * arena, and all sixteen downcall handles are built together, so a missing symbol fails that first
 * call. ensureInitialized runs FPDF_InitLibrary once before documents are opened. Each wrapper
 * rethrows runtime exceptions unchanged and wraps any other throwable in a PdfiumException with
 * code -1, so callers only see unchecked exceptions.
 */
package ai.melteria.pdfium4j;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

final class PdfiumNative {
    /**
     * Native linker for the current platform, shared by every downcall handle.
     */
    private static final Linker LINKER = Linker.nativeLinker();
    /**
     * Read without the lock on the fast path of ensureInitialized.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();

    /**
     * Volatile so a holder published under the lock is fully visible to threads that read it
     * without the lock.
     */
    private static volatile NativeHandles handles;

    private PdfiumNative() {
    }

    /**
     * Loads the handles first, so the library is present before the flag flips. The lock
     * lets only one caller per JVM run FPDF_InitLibrary, and the flag flips only after it succeeds.
     */
    static void ensureInitialized() {
        NativeHandles nativeHandles = handles();
        if (INITIALIZED.get()) {
            return;
        }
        synchronized (PdfiumNative.class) {
            if (!INITIALIZED.get()) {
                try {
                    nativeHandles.initLibrary.invokeExact();
                } catch (Throwable t) {
                    throw wrap(t, "FPDF_InitLibrary");
                }
                INITIALIZED.set(true);
            }
        }
    }

    /**
     * A failed load comes back as a segment whose address is 0, not as a Java null, so a caller
     * tests the address rather than null.
     */
    static MemorySegment loadDocument(MemorySegment path, MemorySegment password) {
        try {
            // The cast is part of the call-site type that invokeExact checks; dropping or changing
            // it makes the call fail with WrongMethodTypeException, and the same holds for every
            // wrapper below.
            return (MemorySegment) handles().loadDocument.invokeExact(path, password);
        } catch (Throwable t) {
            throw wrap(t, "FPDF_LoadDocument");
        }
    }

    /**
     * size is passed as a Java long to match the JAVA_LONG layout of the descriptor.
     */
    static MemorySegment loadMemDocument64(MemorySegment data, long size, MemorySegment password) {
        try {
            return (MemorySegment) handles().loadMemDocument64.invokeExact(data, size, password);
        } catch (Throwable t) {
            throw wrap(t, "FPDF_LoadMemDocument64");
        }
    }

    static void closeDocument(MemorySegment document) {
        try {
            handles().closeDocument.invokeExact(document);
        } catch (Throwable t) {
            throw wrap(t, "FPDF_CloseDocument");
        }
    }

    static int getPageCount(MemorySegment document) {
        try {
            return (int) handles().getPageCount.invokeExact(document);
        } catch (Throwable t) {
            throw wrap(t, "FPDF_GetPageCount");
        }
    }

    /**
     * pageIndex is zero-based, like the indices in PdfiumPageRange.
     */
    static MemorySegment loadPage(MemorySegment document, int pageIndex) {
        try {
            return (MemorySegment) handles().loadPage.invokeExact(document, pageIndex);
        } catch (Throwable t) {
            throw wrap(t, "FPDF_LoadPage");
        }
    }

    static void closePage(MemorySegment page) {
        try {
            handles().closePage.invokeExact(page);
        } catch (Throwable t) {
            throw wrap(t, "FPDF_ClosePage");
        }
    }

    static float getPageWidthF(MemorySegment page) {
        try {
            return (float) handles().getPageWidth.invokeExact(page);
        } catch (Throwable t) {
            throw wrap(t, "FPDF_GetPageWidthF");
        }
    }

    static float getPageHeightF(MemorySegment page) {
        try {
            return (float) handles().getPageHeight.invokeExact(page);
        } catch (Throwable t) {
            throw wrap(t, "FPDF_GetPageHeightF");
        }
    }

    /**
     * alpha is an int flag; nonzero asks PDFium for a bitmap with an alpha channel.
     */
    static MemorySegment bitmapCreate(int width, int height, int alpha) {
        try {
            return (MemorySegment) handles().bitmapCreate.invokeExact(width, height, alpha);
        } catch (Throwable t) {
            throw wrap(t, "FPDFBitmap_Create");
        }
    }

    /**
     * color is packed as 0xAARRGGBB in a Java int, so opaque white 0xFFFFFFFF is passed as -1; the
     * int result is PDFium's success flag.
     */
    static int bitmapFillRect(MemorySegment bitmap, int left, int top, int width, int height, int color) {
        try {
            return (int) handles().bitmapFillRect.invokeExact(bitmap, left, top, width, height, color);
        } catch (Throwable t) {
            throw wrap(t, "FPDFBitmap_FillRect");
        }
    }

    static void renderPageBitmap(
            MemorySegment bitmap,
            MemorySegment page,
            int startX,
            int startY,
            int sizeX,
            int sizeY,
            int rotate,
            int flags) {
        try {
            handles()
                    .renderPageBitmap
                    .invokeExact(bitmap, page, startX, startY, sizeX, sizeY, rotate, flags);
        } catch (Throwable t) {
            throw wrap(t, "FPDF_RenderPageBitmap");
        }
    }

    /**
     * The returned segment has size zero because the ADDRESS layout has no target layout, so
     * callers must reinterpret it, e.g. to stride times height bytes, before reading pixels.
     */
    static MemorySegment bitmapGetBuffer(MemorySegment bitmap) {
        try {
            return (MemorySegment) handles().bitmapGetBuffer.invokeExact(bitmap);
        } catch (Throwable t) {
            throw wrap(t, "FPDFBitmap_GetBuffer");
        }
    }

    static int bitmapGetStride(MemorySegment bitmap) {
        try {
            return (int) handles().bitmapGetStride.invokeExact(bitmap);
        } catch (Throwable t) {
            throw wrap(t, "FPDFBitmap_GetStride");
        }
    }

    /**
     * Frees the native bitmap; a buffer segment obtained for it must not be read afterwards.
     */
    static void bitmapDestroy(MemorySegment bitmap) {
        try {
            handles().bitmapDestroy.invokeExact(bitmap);
        } catch (Throwable t) {
            throw wrap(t, "FPDFBitmap_Destroy");
        }
    }

    /**
     * Returned as a Java long to match the JAVA_LONG result layout.
     */
    static long getLastError() {
        try {
            return (long) handles().getLastError.invokeExact();
        } catch (Throwable t) {
            throw wrap(t, "FPDF_GetLastError");
        }
    }

    private static NativeHandles handles() {
        // Reads the volatile field once into a local, so the null check and the return see the
        // same value.
        NativeHandles local = handles;
        if (local != null) {
            return local;
        }
        synchronized (PdfiumNative.class) {
            local = handles;
            if (local != null) {
                return local;
            }
            // Assigned only after createHandles succeeds; if extraction, lookup or any symbol
            // fails, the field stays null and a later call starts over.
            handles = local = createHandles();
            return local;
        }
    }

    private static NativeHandles createHandles() {
        Path libPath = PdfiumLibrary.extract();
        // A shared arena lets the handles be called from any thread; it is not closed here, so the
        // library stays loaded while the holder is reachable.
        Arena arena = Arena.ofShared();
        SymbolLookup lookup;
        try {
            lookup = SymbolLookup.libraryLookup(libPath, arena);
        } catch (IllegalCallerException e) {
            throw PdfiumException.nativeAccessDisabled(e);
        }

        return new NativeHandles(arena, lookup);
    }

    /**
     * Runtime exceptions, including PdfiumException and the IllegalStateException from symbol
     * lookup, pass through unchanged; anything else, a checked exception or an Error, is wrapped
     * with code -1.
     */
    private static RuntimeException wrap(Throwable t, String action) {
        if (t instanceof RuntimeException runtime) {
            return runtime;
        }
        return new PdfiumException(action + " failed", -1, t);
    }

    /**
     * Immutable holder built all-or-nothing in its constructor, so a published instance has every
     * handle set.
     */
    private static final class NativeHandles {
        // Keeps the arena that owns the loaded library reachable.
        private final Arena arena;
        private final MethodHandle initLibrary;
        private final MethodHandle loadDocument;
        private final MethodHandle loadMemDocument64;
        private final MethodHandle closeDocument;
        private final MethodHandle getPageCount;
        private final MethodHandle loadPage;
        private final MethodHandle closePage;
        private final MethodHandle getPageWidth;
        private final MethodHandle getPageHeight;
        private final MethodHandle bitmapCreate;
        private final MethodHandle bitmapFillRect;
        private final MethodHandle renderPageBitmap;
        private final MethodHandle bitmapGetBuffer;
        private final MethodHandle bitmapGetStride;
        private final MethodHandle bitmapDestroy;
        private final MethodHandle getLastError;

        private NativeHandles(Arena arena, SymbolLookup lookup) {
            this.arena = arena;
            // Each descriptor must match the C signature: ADDRESS for pointers and handles,
            // JAVA_INT for int, JAVA_FLOAT for the F-suffixed size getters and JAVA_LONG for the
            // 64-bit size.
            this.initLibrary = downcall(lookup, "FPDF_InitLibrary", FunctionDescriptor.ofVoid());
            this.loadDocument = downcall(
                    lookup,
                    "FPDF_LoadDocument",
                    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
            this.loadMemDocument64 = downcall(
                    lookup,
                    "FPDF_LoadMemDocument64",
                    FunctionDescriptor.of(
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.JAVA_LONG,
                            ValueLayout.ADDRESS));
            this.closeDocument = downcall(
                    lookup,
                    "FPDF_CloseDocument",
                    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
            this.getPageCount = downcall(
                    lookup,
                    "FPDF_GetPageCount",
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
            this.loadPage = downcall(
                    lookup,
                    "FPDF_LoadPage",
                    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
            this.closePage = downcall(
                    lookup,
                    "FPDF_ClosePage",
                    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
            this.getPageWidth = downcall(
                    lookup,
                    "FPDF_GetPageWidthF",
                    FunctionDescriptor.of(ValueLayout.JAVA_FLOAT, ValueLayout.ADDRESS));
            this.getPageHeight = downcall(
                    lookup,
                    "FPDF_GetPageHeightF",
                    FunctionDescriptor.of(ValueLayout.JAVA_FLOAT, ValueLayout.ADDRESS));
            this.bitmapCreate = downcall(
                    lookup,
                    "FPDFBitmap_Create",
                    FunctionDescriptor.of(
                            ValueLayout.ADDRESS,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT));
            this.bitmapFillRect = downcall(
                    lookup,
                    "FPDFBitmap_FillRect",
                    FunctionDescriptor.of(
                            ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT));
            // Void return; the six ints are start x, start y, size x, size y, rotate and flags in
            // that order, matching the wrapper's parameters.
            this.renderPageBitmap = downcall(
                    lookup,
                    "FPDF_RenderPageBitmap",
                    FunctionDescriptor.ofVoid(
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT));
            this.bitmapGetBuffer = downcall(
                    lookup,
                    "FPDFBitmap_GetBuffer",
                    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS));
            this.bitmapGetStride = downcall(
                    lookup,
                    "FPDFBitmap_GetStride",
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
            this.bitmapDestroy = downcall(
                    lookup,
                    "FPDFBitmap_Destroy",
                    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
            this.getLastError = downcall(
                    lookup,
                    "FPDF_GetLastError",
                    FunctionDescriptor.of(ValueLayout.JAVA_LONG));
        }

        /**
         * Throws IllegalStateException naming the symbol when the library lacks it, which aborts
         * building the whole holder.
         */
        private static MethodHandle downcall(SymbolLookup lookup, String name, FunctionDescriptor descriptor) {
            return LINKER.downcallHandle(
                    lookup.find(name)
                            .orElseThrow(() -> new IllegalStateException("Missing PDFium symbol: " + name)),
                    descriptor);
        }
    }
}
