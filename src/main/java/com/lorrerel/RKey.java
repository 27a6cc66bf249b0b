package com.lorrerel;

/**
 * Marker for keys that identify a model element behind a shape.
 */
public interface RKey {
}
