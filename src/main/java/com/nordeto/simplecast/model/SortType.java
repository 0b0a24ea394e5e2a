/*
 * Key a SortMode sorts by: name, date or duration.
 */
package com.nordeto.simplecast.model;

public enum SortType {
    NAME,
    DATE,
    DURATION
}
