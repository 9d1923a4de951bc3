/*
 * Gives a oneOf/anyOf model a single slot for the matched value, while subclasses list the allowed
 * member classes, keyed by name, through getSchemas.
 */
package ai.melteria.jina4j.client.model;

import java.util.Map;

/**
 * Base of the oneOf/anyOf models: holds the one instance that matched a member schema.
 */
public abstract class AbstractOpenApiSchema {

    private Object instance;

    private final Boolean isNullable;

    private final String schemaType;

    public AbstractOpenApiSchema(String schemaType, Boolean isNullable) {
        this.schemaType = schemaType;
        this.isNullable = isNullable;
    }

    /**
     * Get the list of oneOf/anyOf composed schemas allowed to be stored in this object
     *
     * @return an instance of the actual schema/object
     */
    public abstract Map<String, Class<?>> getSchemas();

    /**
     * Get the actual instance
     *
     * @return an instance of the actual schema/object
     */
    public Object getActualInstance() {
        return instance;
    }

    /**
     * Set the actual instance
     *
     * @param instance the actual instance of the schema/object
     */
    public void setActualInstance(Object instance) {
        // Stores the value as given; nothing here checks it against getSchemas, so the caller must
        // pass an instance of one of the listed classes.
        this.instance = instance;
    }
}
