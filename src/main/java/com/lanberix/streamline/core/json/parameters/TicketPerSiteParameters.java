/*
 * Reuses the template and site fields of TicketRaiseParameters but hashes by site instead of by
 * template.
 */
package com.lanberix.streamline.core.json.parameters;

public class TicketPerSiteParameters extends TicketRaiseParameters {

  @Override
  public int hashCode() {
    // Unboxes siteId, so it must be non-null when hashed.
    return siteId;
  }
}
