package com.ralnolio.app;

final class PushDeliveryGuard {
    /**
     * Accepts only when every check passes.
     */
    static boolean accepts(
        String role,
        boolean active,
        boolean verified,
        boolean trustedDevice,
        String activeGeneration,
        String deviceRegistrationId,
        String currentGeneration,
        String currentRegistrationId
    ) {
        // Null or empty stored ids reject even when the current values are also empty; role
        // matching is case-sensitive.
        return ("user".equals(role) || "admin".equals(role))
            && active
            && verified
            && trustedDevice
            && activeGeneration != null
            && !activeGeneration.isEmpty()
            && deviceRegistrationId != null
            && !deviceRegistrationId.isEmpty()
            && activeGeneration.equals(currentGeneration)
            && deviceRegistrationId.equals(currentRegistrationId);
    }
}
