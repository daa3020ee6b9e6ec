package com.obvelor.lisa.gui.persona;

/**
 * Define the methods required by a persona.
 */
public interface PersonaDefinition {
    /**
     * @return the name of this persona.
     */
    public String getName();
}
