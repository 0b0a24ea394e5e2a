/*
 * Outcome of an invoked playback action, reported to the playback callback.
 */
package com.nordeto.simplecast.model;

public enum ActionInvocationResult {
    FAILURE,
    SUCCESS
}
