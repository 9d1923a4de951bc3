/*
 * Loads classes and resources from a JAR held entirely in a byte array, reading every entry into
 * maps once at construction. Class lookups are child first: bytes from the JAR are defined before
 * the parent is asked, so a JAR class shadows a parent class of the same name. Resources are
 * served from the same maps through a custom URL scheme whose handler reads the stored bytes.
 * Names not in the JAR fall back to the parent.
 */
package com.lanvivio.retrieval.postprocess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.jspecify.annotations.Nullable;

/**
 * InMemoryJarClassLoader loads classes directly from an in-memory JAR byte[] payload.
 *
 * Characteristics:
 * - No temp files, no URLConnection caches required
 * - Defines Package objects as needed
 * - Provides a protection domain whose CodeSource has no location and no certificates
 * - Exposes class bytes and other resources via getResourceAsStream
 *
 * Limitations:
 * - getResource() returns a URL with a custom handler; avoid relying on file: semantics
 */
public final class InMemoryJarClassLoader extends SecureClassLoader implements Closeable {

  private static final String PROTOCOL = "memoryjar";

  /**
   * Maps a binary class name such as com.x.Foo to its raw class file bytes; it is filled once in
   * the constructor and emptied by close.
   */
  private final Map<String, byte[]> classBytes;
  /**
   * Maps an entry path such as com/x/Foo.class to its bytes; class files appear here too, so their
   * bytes are also readable as resources.
   */
  private final Map<String, byte[]> resources;
  private final ProtectionDomain domain;

  public InMemoryJarClassLoader(byte[] jar, ClassLoader parent) throws IOException {
    super(Objects.requireNonNull(parent, "parent"));
    Objects.requireNonNull(jar, "jarBytes");
    Map<String, byte[]> classes = new HashMap<>();
    Map<String, byte[]> res = new HashMap<>();

    try (JarInputStream jis = new JarInputStream(new ByteArrayInputStream(jar))) {
      // main manifest
      Manifest mf = jis.getManifest();
      if (mf != null) {
        // JarInputStream consumes the manifest itself and never returns it as an entry, so it is
        // written back to bytes and stored under its standard name.
        res.put(JarFile.MANIFEST_NAME, manifestToBytes(mf));
      }
      for (JarEntry je; (je = jis.getNextJarEntry()) != null;) {
        if (je.isDirectory()) continue;
        // Reads only up to the end of the current entry, because the jar stream reports end of
        // data at each entry boundary.
        byte[] data = readAll(jis);
        res.put(je.getName(), data);
        if (je.getName().endsWith(".class")) {
          String MN = je.getName();
          // Drops the six characters of .class and turns slashes into dots, so com/x/Foo.class
          // becomes com.x.Foo.
          String cn = MN.substring(0, MN.length() - 6).replace('/', '.');
          // Two entries that map to one class name abort construction instead of letting a later
          // copy win silently.
          if (classes.putIfAbsent(cn, data) != null) {
            throw new IOException("Duplicate class: " + cn);
          }
        }
      }
    }

    this.classBytes = classes;
    this.resources = res;

    // Protection domain with a location-less CodeSource and this loader.
    this.domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null), null, this, null);
  }

  @Override
  protected Class<?> findClass(String CN) throws ClassNotFoundException {
    byte[] b = classBytes.get(CN);
    if (b == null)
      throw new ClassNotFoundException(CN);

    // Ensure package is defined; no version or sealing attributes are set.
    int lastDotIndex = CN.lastIndexOf('.');
    // A class in the unnamed package, such as Foo, has no dot and gets no package; com.x.Foo
    // defines com.x once, when its first class loads.
    if (lastDotIndex > 0) {
      String pkgName = CN.substring(0, lastDotIndex);
      if (getDefinedPackage(pkgName) == null) {
        definePackage(pkgName, null, null, null, null, null, null, null);
      }
    }
    return defineClass(CN, b, 0, b.length, domain);
  }

  @Override
  protected synchronized Class<?> loadClass(String CN, boolean resolve) throws ClassNotFoundException {
    Class<?> c = findLoadedClass(CN);
    if (c == null) {
      try {
        c = findClass(CN);
      } catch (ClassNotFoundException ignore) {
        // Passing false defers class initialization; a class missing from both the JAR and the
        // parent ends in the parent's ClassNotFoundException.
        c = Class.forName(CN, false, getParent());
      }
    }
    if (resolve)
      resolveClass(c);
    return c;
  }

  @Override
  public @Nullable URL getResource(String name) {
    if (resources.containsKey(name)) {
      try {
        // Builds an opaque URL such as memoryjar:com/x/a.txt bound to Handler; if construction
        // fails, the lookup falls through to the parent.
        return URL.of(URI.create(PROTOCOL + ":" + name), new Handler());
      } catch (MalformedURLException ignore) {
      }
    }
    return getParent().getResource(name);
  }

  @Override
  public Enumeration<URL> getResources(String name) throws IOException {
    // Only the jar's own resource is put first; the parent's URLs come from the parent enumeration.
    URL one = resources.containsKey(name) ? getResource(name) : null;
    Enumeration<URL> parent = getParent().getResources(name);
    if (one == null)
      return parent;
    return new Enumeration<>() {
      boolean first = true;

      @Override
      public boolean hasMoreElements() {
        return first || parent.hasMoreElements();
      }

      @Override
      public URL nextElement() {
        if (first) {
          first = false;
          return one;
        }
        return parent.nextElement();
      }
    };
  }

  @Override
  public @Nullable InputStream getResourceAsStream(String name) {
    byte[] b = resources.get(name);
    // Each call returns a new stream over the stored bytes, so callers never share a read
    // position.
    return b != null ? new ByteArrayInputStream(b) : getParent().getResourceAsStream(name);
  }

  @Override
  public void close() {
    // Minimal cleanup to aid memory reclamation.
    if (!classBytes.isEmpty())
      classBytes.clear();
    if (!resources.isEmpty())
      resources.clear();
  }

  // --- helpers ---

  private static byte[] readAll(InputStream in) throws IOException {
    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      in.transferTo(out);
      return out.toByteArray();
    }
  }

  private static byte[] manifestToBytes(Manifest mf) throws IOException {
    try (java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream()) {
      mf.write(os);
      return os.toByteArray();
    }
  }

  private final class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL u) {
      return new URLConnection(u) {
        @Override
        public void connect() {
        }

        @Override
        public InputStream getInputStream() {
          String path = u.getPath();
          // Drops one leading slash so the path matches the entry-name keys in resources.
          if (path.startsWith("/"))
            path = path.substring(1);
          return new ByteArrayInputStream(resources.get(path));
        }
      };
    }
  }
}
