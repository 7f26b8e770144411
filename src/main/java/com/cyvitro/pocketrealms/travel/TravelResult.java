/*
 * Outcomes a travel attempt can report: success, or one reason it was refused.
 */
package com.cyvitro.pocketrealms.travel;

public enum TravelResult {
    SUCCESS,
    COOLDOWN,
    INVALID_DOOR,
    REALM_UNAVAILABLE,
    ACCESS_DENIED,
    NESTING_LIMIT,
    DESTINATION_UNAVAILABLE,
    UNSUPPORTED_PASSENGERS
}
