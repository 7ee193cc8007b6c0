// Stand-in for Google's consent SDK (com.google.ads.consent.ConsentStatus): the statuses this game uses.
package com.google.ads.consent;

public enum ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }
