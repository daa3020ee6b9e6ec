/*
 * Defines the 'm' / "registry" command-line option. Its string value is resolved through
 * TestExec's properties lookup before it is used.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StringArgument;

public final class RegistryArgument extends StringArgument {
  public RegistryArgument() {
    super('m', "registry", "registry-spec", ModuleCore.resources.get("autogen.coordinator.RegistryArgument.str.2"));
  }

  public String asObject(String value) {
    return TestExec.lookupLisaPropsValue(value);
  }
}
