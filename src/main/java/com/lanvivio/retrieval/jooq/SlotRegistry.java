/*
 * Maps JSONPath strings to generated column slots: creates them, looks them up, and lists them.
 */
package com.lanvivio.retrieval.jooq;

import java.util.Collection;
import java.util.Optional;

public interface SlotRegistry {

    Slot slotFor(String path);

    Optional<Slot> findSlot(String path);

    Collection<Slot> allSlots();

    record Slot(String path, String column) {
        public String jsonPath() {
            return path;
        }
    }
}
