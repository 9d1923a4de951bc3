/*
 * Registers one Pebble node visitor factory. Each visitor it creates throws on the first include
 * node it reaches, so any template using include fails when visitors run over it. All other node
 * types keep the default visiting behavior.
 */
package com.lanvivio.auth;

import io.pebbletemplates.pebble.extension.AbstractExtension;
import io.pebbletemplates.pebble.extension.AbstractNodeVisitor;
import io.pebbletemplates.pebble.extension.NodeVisitor;
import io.pebbletemplates.pebble.extension.NodeVisitorFactory;
import io.pebbletemplates.pebble.node.IncludeNode;
import io.pebbletemplates.pebble.template.PebbleTemplate;
import io.pebbletemplates.pebble.template.PebbleTemplateImpl;

import java.util.Collections;
import java.util.List;

/**
 * Disables {@code {% include %}} directives for security.
 *
 * <p>Any template containing an {@code {% include %}} directive fails with a
 * {@link SecurityException} when it is visited (CVE-2025-1686 mitigation).</p>
 */
public class IncludeDisablingExtension extends AbstractExtension {

  @Override
  public List<io.pebbletemplates.pebble.extension.NodeVisitorFactory> getNodeVisitors() {
    // Each call builds a new single-element list and a new factory instance.
    return Collections.singletonList(new NodeVisitorFactory() {
      @Override
      public NodeVisitor createVisitor(PebbleTemplate pebbleTemplate) {
        // The cast assumes Pebble passes its own PebbleTemplateImpl. Any other PebbleTemplate
        // implementation would cause a ClassCastException here.
        return new AbstractNodeVisitor((PebbleTemplateImpl) pebbleTemplate) {

          @Override
          public void visit(IncludeNode node) {
            // Throwing ends the visit at once. There is no option to allow includes from any
            // source.
            throw new SecurityException(
                "{% include %} directive is disabled for security reasons (CVE-2025-1686 mitigation)");
          }
        };
      }
    });
  }
}
