/*
 * Subclasses MAPInformationProvider with no added members, so all behavior is inherited.
 */
package com.amazon.kindleautomatictimezone;

import com.amazon.identity.auth.device.api.MAPInformationProvider;

public class KindleAutomaticTimeZoneMapProvider extends MAPInformationProvider {
}
