package com.vivo.upgradelibrary.common.manager.api;

/**
 * File hash plug-in: a checksum of a file, its sha256 hash and a pass-through transform of plain
 * values.
 */
public interface HashArithmetic {
    /**
     * How many args there are and in what order is up to the implementation.
     */
    String getFileChecksum(String... args);

    String getFileHash(String filePath);

    String passThrough(String data);
}
