/*
 * Checked exception that only passes a caller-supplied message to Exception.
 */
package com.valvovel.ascar.timeclock.exceptions;

public class GpsDisabledException extends Exception {
    public GpsDisabledException(String msg) {
        super(msg);
    }
}
