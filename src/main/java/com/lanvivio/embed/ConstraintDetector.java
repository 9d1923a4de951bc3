package com.lanvivio.embed;

import com.lanvivio.result.ServiceError;
import com.lanvivio.batch.BatchStrategy;

/**
 * Identifies provider-specific batch constraint errors and converts them to
 * constraint descriptions used by the batch splitter.
 */
public interface ConstraintDetector {

  /**
   * Determines whether the supplied status represents a batch constraint error.
   *
   * @param status error to inspect
   * @return true when the error indicates batch size adjustment is required
   */
  boolean isConstraintError(ServiceError status);

  /**
   * Converts the provided status into a constraint exception understood by the
   * batch splitter.
   *
   * @param status error to translate
   * @return exception describing the constraint failure
   */
  Exception toException(ServiceError status);

  /**
   * Derives the batching strategy that fits the supplied status.
   *
   * @param status error to inspect
   * @return strategy describing the detected constraint
   */
  BatchStrategy toStrategy(ServiceError status);
}
