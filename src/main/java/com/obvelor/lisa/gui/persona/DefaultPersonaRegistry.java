/*
 * Builds one shared registry of four personas, named from ModuleCore resource keys, and hands it
 * out through getInstance. getAllPersonaDefinitions returns the registry's own list rather than a
 * copy, so any change a caller makes is seen by every later caller.
 */
package com.obvelor.lisa.gui.persona;

import com.obvelor.lisa.core.ModuleCore;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage all the defined personalities.
 */
public class DefaultPersonaRegistry implements PersonaRegistry {
    public static final String LISA_DEFAULT = "Lisa Default";

    public static final String PERSONA_PREFS_KEY = "SELECTED_PERSONA";

    /**
     * Created when the class initializes, so ModuleCore.resources must be able to answer the four
     * lookups by then.
     */
    private static final PersonaRegistry personaRegistry = new DefaultPersonaRegistry();

    List<PersonaDefinition> personaDefinitions = new ArrayList<PersonaDefinition>();

    private DefaultPersonaRegistry() {
        // Insertion order fixes list order, with the default persona first.
        personaDefinitions.add(new DefaultPersonaDefinition(ModuleCore.resources.get("itko.lisa.persona.default")));
        personaDefinitions.add(new DefaultPersonaDefinition(ModuleCore.resources.get("itko.lisa.persona.test")));
        personaDefinitions.add(new DefaultPersonaDefinition(ModuleCore.resources.get("itko.lisa.persona.sv")));
        personaDefinitions.add(new DefaultPersonaDefinition(ModuleCore.resources.get("itko.lisa.persona.pf")));
    }

    /**
     * Get all the personas defined in this registry.
     *
     * @return the list of persona definitions.
     */
    public List<PersonaDefinition> getAllPersonaDefinitions() {
        return personaDefinitions;
    }

    public static PersonaRegistry getInstance() {
        return personaRegistry;
    }
}
