// Stand-in for the Certicom system configuration, a library that is not to be had here:
// one shared instance that keeps the settings given to it.
package com.certicom.ecc.system;

public class SystemConfig {
  private static final SystemConfig config = new SystemConfig();

  /**
   * Both settings are only stored; nothing in this stub reads them back or acts on them.
   */
  private int conformance;
  private int ptCompression;

  public static SystemConfig getConfig() {
    return config;
  }

  public void setConformance(int conformance) {
    this.conformance = conformance;
  }

  public void setPtCompression(int ptCompression) {
    this.ptCompression = ptCompression;
  }
}
