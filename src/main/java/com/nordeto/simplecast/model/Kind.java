package com.nordeto.simplecast.model;

/**
 * Thumbnail sizes: MINI and FULL as MediaStore makes them, NOTIFICATION for the notification's
 * large icon. The name goes into thumbnail URIs and cache keys.
 */
public enum Kind {
    MINI("mini", 512, 384),
    FULL("full", 1024, 768),
    NOTIFICATION("notification", 128, 128);

    private final String name;
    private final int width;
    private final int height;

    Kind(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
