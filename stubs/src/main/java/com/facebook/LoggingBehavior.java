/*
 * Stand-in for the Facebook SDK's LoggingBehavior: the kinds of debug logging that can be switched
 * on (only the one the project uses).
 */
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
