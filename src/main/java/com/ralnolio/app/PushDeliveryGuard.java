package com.ralnolio.app;

final class PushDeliveryGuard {
    /**
     * Accepts only when every check passes.
     */
    static boolean accepts(
        String role,
        boolean active,
        boolean wanted,
        boolean allowed,
        String storedBinding,
        String storedAccount,
        String messageBinding,
        String messageAccount
    ) {
        // Null or empty stored ids reject even when the message values are also empty; role
        // matching is case-sensitive.
        return ("user".equals(role) || "admin".equals(role))
            && active
            && wanted
            && allowed
            && storedBinding != null
            && !storedBinding.isEmpty()
            && storedAccount != null
            && !storedAccount.isEmpty()
            && storedBinding.equals(messageBinding)
            && storedAccount.equals(messageAccount);
    }
}
