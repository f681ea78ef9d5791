package com.melrarex.commander.misc;

/**
 * Callback for reporting progress of multi-item operations.
 */
public interface ProgressListener {
    /**
     * Update method called by progress sending object to signal a progress change.
     *
     * @param index
     *            Index of the object the progress refers to
     * @param percent
     *            Progress percentage value
     */
    public void update(int index, int percent);
}
