/*
 * Immutable list of validation issues, copied at construction; the result counts as valid exactly
 * when the list is empty.
 */
package com.cyvitro.pocketrealms.creation;

import java.util.List;

public record RealmValidationResult(List<RealmValidationIssue> issues) {
    public RealmValidationResult {
        issues = List.copyOf(issues);
    }
    public boolean valid() {
        return issues.isEmpty();
    }
    public static RealmValidationResult success() {
        return new RealmValidationResult(List.of());
    }
}
