// Stand-in for the licensing library's vendor information, a library that is not to be had here:
// the methods that the class written by CreateVendorInfo defines.
package com.macrovision.flexlm;

import java.security.PublicKey;

/**
 * The written class must implement all six methods to compile against this stub.
 */
public abstract class VendorInfo {
  public abstract String getVendorName();

  public abstract PublicKey getPublicKey(int strength);

  public abstract int[] getEncryptionSeeds();

  public abstract int[] getVendorKeys();

  public abstract int[] getCroKeys();

  public abstract int getDefaultStrength();
}
