/*
 * Process-wide static state: a pending vault and bio-auth flags keyed by vault key.
 */
package com.lanvaria.IdentityVault;

import java.util.HashMap;

public class StateStore {
    public static VaultBase pendingVault;
    public static HashMap<String, Boolean> isBioAuth = new HashMap<>();
}
