/*
 * Names a side, left or right, with NONE meaning neither.
 */
package com.nordeto.simplecast.model;

public enum Side {
    LEFT,
    NONE,
    RIGHT
}
