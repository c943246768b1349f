// Stand-in for the Certicom security provider, a library that is not to be had here:
// a named java.security.Provider that CreateVendorInfo registers.
package com.certicom.ecc.jcae;

import java.security.Provider;

public class Certicom extends Provider {
  public Certicom() {
    // No algorithms are registered here; this stub provider carries only a name, version and
    // description.
    super("Certicom", "1.0", "Stand-in for the Certicom provider");
  }
}
