/*
 * Selects whether items are shown as a list or a grid.
 */
package com.nordeto.simplecast.model;

public enum DisplayMode {
    LIST,
    GRID
}
