/*
 * Log severities, numbered from ERROR as 1 up to DEBUG as 3.
 */
package com.lanvaria.IdentityVault;

enum IVLogType {
    ERROR(1),
    WARNING(2),
    DEBUG(3);

    private final int value;

    IVLogType(int value) {
        this.value = value;
    }

    public int getValue(){
        return value;
    }
}
