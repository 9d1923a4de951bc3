/*
 * Combines several class loaders behind one, so a lookup by name tries each delegate before the
 * parent, and resource enumerations merge all of their results. Closing it closes any delegates
 * that are Closeable and marks the loader closed, after which the public loadClass refuses further
 * lookups.
 */
package com.lanvivio.retrieval.postprocess;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

/**
 * Class loader that searches a fixed list of delegates in order, then falls back to the parent.
 */
public final class DelegatingClassLoader extends SecureClassLoader implements Closeable {
  private List<? extends ClassLoader> delegates;

  public DelegatingClassLoader(List<? extends ClassLoader> delegates, ClassLoader parent) {
    super(Objects.requireNonNull(parent, "parent"));
    Objects.requireNonNull(delegates, "delegates");
    if (delegates.stream().anyMatch(Objects::isNull)) {
      throw new IllegalArgumentException("Delegates must not contain null elements");
    }
    // List.copyOf takes a snapshot, so later changes to the caller's list do not alter the lookup
    // order.
    this.delegates = List.copyOf(delegates);
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    Class<?> c = findLoadedClass(name);
    if (c == null) {
      // Keeps the most recent delegate failure so that, when the parent also fails, the exception
      // thrown comes from the last delegate tried rather than from the parent.
      ClassNotFoundException last = null;
      for (ClassLoader delegate : delegates) {
        try {
          // A class found here comes from the delegate's own loading, so this loader does not
          // define it.
          c = delegate.loadClass(name);
          break;
        } catch (ClassNotFoundException ex) {
          last = ex;
        }
      }
      if (c == null) {
        try {
          c = getParent().loadClass(name);
        } catch (ClassNotFoundException ex) {
          // With no delegates, last stays null and the parent's own exception is thrown.
          throw last != null ? last : ex;
        }
      }
    }

    if (resolve) {
      resolveClass(c);
    }
    return c;
  }

  @Override
  public URL getResource(String name) {
    for (ClassLoader delegate : delegates) {
      URL url = delegate.getResource(name);
      if (url != null)
        return url;
    }
    return getParent().getResource(name);
  }

  @Override
  public Enumeration<URL> getResources(String name) throws IOException {
    // The result lists all delegate URLs in list order, then the parent's URLs; duplicates are
    // kept.
    List<URL> urls = new ArrayList<>();
    for (ClassLoader delegate : delegates) {
      Enumeration<URL> res = delegate.getResources(name);
      while (res.hasMoreElements()) {
        urls.add(res.nextElement());
      }
    }

    Enumeration<URL> parentRes = getParent().getResources(name);
    while (parentRes.hasMoreElements()) {
      urls.add(parentRes.nextElement());
    }

    return Collections.enumeration(urls);
  }

  @Override
  public void close() {
    if (delegates == null)
      return;
    for (ClassLoader d : delegates) {
      if (d instanceof Closeable c) {
        try {
          c.close();
        } catch (IOException | RuntimeException ignored) {
          // best-effort cleanup
        }
      }
    }
    // Nulling the list makes a second close a no-op and makes ensureOpen fail from then on.
    delegates = null;
  }

  private void ensureOpen() {
    if (delegates == null) {
      throw new IllegalStateException("DelegatingClassLoader is closed");
    }
  }

  @Override
  public Class<?> loadClass(String name) throws ClassNotFoundException {
    ensureOpen();
    return super.loadClass(name);
  }
}
