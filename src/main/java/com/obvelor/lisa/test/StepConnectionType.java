/*
 * Kinds of connection between test steps. Each constant stores a description that toString
 * returns, so a constant prints as that text rather than its enum name. Every description except
 * INVISIBLE's is read from the module's resources.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;

/**
 * Enum defining the types of connections between test steps.
 *
 */
public enum StepConnectionType {
	NEXT(ModuleCore.resources.get("autogen.test.StepConnectionType.str.0")),
	ALTERNATE(ModuleCore.resources.get("autogen.test.StepConnectionType.str.1")),
	ON_ERROR(ModuleCore.resources.get("autogen.test.StepConnectionType.str.2")),
	DATA_SET(ModuleCore.resources.get("autogen.test.NegativeTestingCompanion.str.1")),
	ASSERTION(ModuleCore.resources.get("autogen.test.StepConnectionType.str.3") ),
	/**
	 * This description is a fixed literal, not a resource lookup.
	 */
	@NonNls INVISIBLE("invisible")
	;
	
    private String description;

    StepConnectionType(String description) {
        this.description = description;
    }

    public String toString() {
        return description;
    }
}
