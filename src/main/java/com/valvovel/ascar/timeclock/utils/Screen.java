/*
 * Enum with two constants, SET_DRIVER_CODE and MAIN, and no members.
 */
package com.valvovel.ascar.timeclock.utils;

public enum Screen {
    SET_DRIVER_CODE,
    MAIN
}
