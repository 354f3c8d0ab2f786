/*
 * Holds fixed ownership and product strings as constants and joins them into one banner line.
 */
package com.miterex.contract;

/**
 * Ownership and licensing constants for the Agent Retry Platform.
 */
public final class Ownership {
  /**
   * Private constructor blocks instantiation.
   */
  private Ownership() {}

  public static final String OWNER = "Jordan Sample";
  public static final String YEAR = "2026";
  /**
   * Built from YEAR and OWNER as a constant expression, so callers get it inlined.
   */
  public static final String NOTICE =
      "Copyright (c) " + YEAR + " " + OWNER + ". All rights reserved.";
  public static final String LICENSE = "Proprietary";
  public static final String CONFIDENTIAL =
      "Proprietary and confidential. Unauthorized copying or distribution is prohibited.";

  public static final String PRODUCT = "Agent Retry Platform";
  public static final String BUILD_FINGERPRINT = "ARP-IP-2026-JSAMPL-7F3C9E2A";

  /**
   * Joins product, notice and bracketed fingerprint; every part is constant, so the result never
   * changes.
   */
  public static String bannerLine() {
    return PRODUCT + " — " + NOTICE + " [" + BUILD_FINGERPRINT + "]";
  }
}
