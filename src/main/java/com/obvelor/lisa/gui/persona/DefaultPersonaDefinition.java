package com.obvelor.lisa.gui.persona;

/**
 * Encapsulate the bits needed to define a Persona.
 */
public class DefaultPersonaDefinition implements PersonaDefinition {

    /**
     * The name of this persona.
     */
    private String name;

    /**
     * Create a new persona.
     *
     * @param name the name of the persona.
     */
    public DefaultPersonaDefinition(final String name) {
        // The name is stored as given; null is not rejected here.
        this.name = name;
    }

    /**
     * Get the name of this persona.
     */
    public String getName() {
        return name;
    }
}
