// Stand-in for the licensing library's constants, a library that is not to be had here:
// the strengths that CreateVendorInfo and the class it writes use.
package com.macrovision.flexlm;

public interface FlexlmConstants {
  /**
   * The tests compare strengths only by these names.
   */
  int LM_STRENGTH_DEFAULT = 0;
  int LM_STRENGTH_113BIT = 2;
  int LM_STRENGTH_163BIT = 3;
  int LM_STRENGTH_239BIT = 4;
}
