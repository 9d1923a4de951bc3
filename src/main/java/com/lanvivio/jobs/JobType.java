/*
 * Maps each job kind to its queue name and the payload class that submissions must match. A
 * payload class of Void marks a job that takes no payload.
 */
package com.lanvivio.jobs;

import com.lanvivio.doc.DocumentProcessorJobPayload;

public enum JobType {
  DOCUMENT_PROCESSOR("document-processor", DocumentProcessorJobPayload.class);

  private final String name;
  private final Class<?> payloadType;

  JobType(String name, Class<?> payloadType) {
    this.name = name;
    this.payloadType = payloadType;
  }

  public String getName() {
    return name;
  }

  public Class<?> getPayloadType() {
    return payloadType;
  }

  public boolean hasPayload() {
    return payloadType != Void.class;
  }

  /**
   * A Void-payload type accepts null or a Void instance. Any other type accepts only a non-null
   * instance of its payload class.
   */
  public boolean acceptsPayload(Object payload) {
    if (!hasPayload()) {
      return payload == null || payloadType.isInstance(payload);
    }
    return payload != null && payloadType.isInstance(payload);
  }
}
