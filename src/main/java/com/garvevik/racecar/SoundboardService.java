package com.garvevik.racecar;

/**
 * The AudioService that the soundboard screen binds and plays its sounds through.
 */
public class SoundboardService extends AudioService {
}
