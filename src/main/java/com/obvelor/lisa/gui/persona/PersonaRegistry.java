package com.obvelor.lisa.gui.persona;

import java.util.List;

/**
 * Methods required by all registries.
 */
public interface PersonaRegistry {
    /**
     * Each call on the shared registry returns the same list object.
     */
    public List<PersonaDefinition> getAllPersonaDefinitions();
}
