/*
 * Validation finding with a machine code and a readable message, both of which must be non-null
 * and non-blank at construction.
 */
package com.cyvitro.pocketrealms.creation;

public record RealmValidationIssue(String code, String message) {
    public RealmValidationIssue {
        if (code == null || code.isBlank() || message == null || message.isBlank()) {
            throw new IllegalArgumentException("Validation issue requires a code and message");
        }
    }
}
