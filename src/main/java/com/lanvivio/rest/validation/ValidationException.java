package com.lanvivio.rest.validation;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Validation exception for field-level validation errors.
 * 
 * This exception provides detailed feedback about validation failures,
 * including the specific field that failed validation and a descriptive
 * error message.
 * 
 * Example Usage:
 * <pre>
 * // Single validation error
 * if (name == null || name.trim().isEmpty()) {
 *     throw new ValidationException("name", "Name is required and cannot be empty");
 * }
 * 
 * // Multiple validation errors
 * List&lt;ValidationError&gt; errors = new ArrayList&lt;&gt;();
 * if (batchSize &lt;= 0) {
 *     errors.add(new ValidationError("batch_size", "Must be greater than 0"));
 * }
 * if (labels != null &amp;&amp; labels.size() &gt; 64) {
 *     errors.add(new ValidationError("labels", "Maximum 64 labels allowed"));
 * }
 * if (!errors.isEmpty()) {
 *     throw new ValidationException(errors);
 * }
 * </pre>
 * 
 * The JSON form produced by {@link #toJson()} looks like:
 * <pre>
 * {
 *   "errors": [
 *     {
 *       "field": "batch_size",
 *       "message": "Must be greater than 0"
 *     },
 *     {
 *       "field": "labels",
 *       "message": "Maximum 64 labels allowed"
 *     }
 *   ]
 * }
 * </pre>
 */
public class ValidationException extends Exception {
    /**
     * The list is stored as given, without copying. The field-and-message constructor stores an
     * immutable list.
     */
    private final List<ValidationError> errors;
    
    /**
     * The message depends on the count. No errors gives "Validation failed". One error gives
     * "batch_size: Must be greater than 0". Three errors give "Validation failed with 3 errors".
     */
    public ValidationException(List<ValidationError> errors) {
        super(formatMessage(errors));
        this.errors = errors;
    }
    
    public ValidationException(String field, String message) {
        this(List.of(new ValidationError(field, message)));
    }
    
    /**
     * Get all validation errors.
     * 
     * @return List of validation errors
     */
    public List<ValidationError> getErrors() {
        // Returns the stored list itself, which may be immutable.
        return errors;
    }
    
    /**
     * Convert to JSON response format.
     * 
     * @return ValidationErrorResponse for JSON serialization
     */
    public ValidationErrorResponse toJson() {
        // The response shares the same list. The JSON names errors, field and message are fixed by
        // @JsonProperty.
        return new ValidationErrorResponse(errors);
    }
    
    private static String formatMessage(List<ValidationError> errors) {
        if (errors.isEmpty()) {
            return "Validation failed";
        } else if (errors.size() == 1) {
            ValidationError error = errors.get(0);
            return error.field() + ": " + error.message();
        } else {
            return "Validation failed with " + errors.size() + " errors";
        }
    }
    
    /**
     * Individual validation error with field name and message.
     */
    public record ValidationError(
            @JsonProperty("field") String field,
            @JsonProperty("message") String message
    ) {}
    
    /**
     * JSON response format for validation errors.
     */
    public record ValidationErrorResponse(
            @JsonProperty("errors") List<ValidationError> errors
    ) {}
}
