package com.garvevik.racecar;

/**
 * Marks a component whose cache states can be polled. It has no members.
 */
public interface StatusPoller {
}
