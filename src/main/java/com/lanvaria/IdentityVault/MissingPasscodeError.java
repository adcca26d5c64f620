package com.lanvaria.IdentityVault;

import java.util.HashMap;

class MissingPasscodeError extends VaultError {
    MissingPasscodeError(boolean isPasscodeSetRequest) {
        super("A passcode is needed");
        // true: a new passcode is to be set; false: the vault's passcode is to be entered
        extra = new HashMap<>();
        // Callers read this flag from the error JSON, since VaultErrors.toJSON copies extra beside
        // code and message.
        extra.put("isPasscodeSetRequest", isPasscodeSetRequest);
    }

    @Override
    public int getErrorCode() {
        return 7;
    }
}
