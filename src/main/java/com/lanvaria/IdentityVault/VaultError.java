/*
 * Base checked error for vault operations, extending Throwable directly, with error code 0 for
 * subclasses to override and an optional extra map.
 */
package com.lanvaria.IdentityVault;

import java.util.HashMap;

class VaultError extends Throwable {
    public HashMap<String, Object> extra;

    VaultError() {
        super();
    }

    VaultError(String message) {
        super(message);
    }

    public int getErrorCode() {
        return 0;
    }
}
