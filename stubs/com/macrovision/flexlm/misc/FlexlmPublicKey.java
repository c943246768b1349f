// Stand-in for the licensing library's public key, a library that is not to be had here:
// a public key whose bytes are given in hex.
package com.macrovision.flexlm.misc;

import java.security.PublicKey;
import java.util.HexFormat;

public class FlexlmPublicKey implements PublicKey {
  private final byte[] key;

  public FlexlmPublicKey(String vendorName, String hexKey) {
    // vendorName is ignored in this stub; only the hex bytes are kept, which the tests read back
    // through getEncoded.
    key = HexFormat.of().parseHex(hexKey);
  }

  public String getAlgorithm() {
    return "EC";
  }

  public String getFormat() {
    return "RAW";
  }

  public byte[] getEncoded() {
    return key.clone();
  }
}
