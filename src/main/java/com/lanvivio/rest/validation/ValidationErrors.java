package com.lanvivio.rest.validation;

import com.google.errorprone.annotations.FormatMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Validation errors collection for providing detailed validation feedback.
 * 
 * This class collects multiple validation errors and can be converted to
 * a ValidationException when validation fails.
 * 
 * Example Usage:
 * <pre>
 * ValidationErrors errors = new ValidationErrors();
 * 
 * if (name == null || name.trim().isEmpty()) {
 *     errors.add("name", "Name is required and cannot be empty or whitespace");
 * }
 * 
 * if (batchSize &lt;= 0 || batchSize &gt; 1000) {
 *     errors.add("batch_size", "batch_size must be between 1 and 1000");
 * }
 * 
 * if (labels != null && labels.size() > 64) {
 *     errors.add("labels", "Maximum 64 labels allowed");
 * }
 * 
 * // Throw if any errors were found
 * errors.throwIfPresent();
 * </pre>
 */
public class ValidationErrors {
    
    /**
     * Errors stay in insertion order. Repeated errors for the same field are all kept.
     */
    private final List<ValidationException.ValidationError> errors = new ArrayList<>();
    
    /**
     * Add a validation error for a specific field.
     * 
     * @param field The field name that has the validation error
     * @param message The validation error message
     */
    public void add(String field, String message) {
        errors.add(new ValidationException.ValidationError(field, message));
    }
    
    /**
     * Add a formatted validation error for a specific field.
     * 
     * @param field The field name that has the validation error
     * @param format The message format string
     * @param args Arguments to format the message
     */
    @FormatMethod
    public void add(String field, String format, Object... args) {
        // @FormatMethod lets Error Prone check the format string against its arguments. A mismatch
        // that gets past it throws at runtime.
        add(field, String.format(format, args));
    }
    
    /**
     * Check if any validation errors have been collected.
     * 
     * @return true if there are validation errors, false otherwise
     */
    public boolean hasErrors() {
        return !errors.isEmpty();
    }
    
    /**
     * Throw a ValidationException if any errors have been collected.
     * 
     * @throws ValidationException if there are validation errors
     */
    public void throwIfPresent() throws ValidationException {
        if (hasErrors()) {
            // The exception gets a copy, so a later add or clear does not change it. This
            // collector keeps its errors after throwing.
            throw new ValidationException(new ArrayList<>(errors));
        }
    }
    
    /**
     * Get the list of validation errors.
     * 
     * @return Copy of the validation errors list
     */
    public List<ValidationException.ValidationError> getErrors() {
        // Returns a copy, so callers cannot change the collected errors.
        return new ArrayList<>(errors);
    }
    
    /**
     * Clear all validation errors.
     */
    public void clear() {
        // Lets the same collector be reused for another validation pass.
        errors.clear();
    }
}
