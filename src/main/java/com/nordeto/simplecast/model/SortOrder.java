/*
 * Direction of a sort, ascending or descending, held by SortMode.
 */
package com.nordeto.simplecast.model;

public enum SortOrder {
    ASC,
    DESC
}
