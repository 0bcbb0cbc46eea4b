package com.google.protobuf;

/**
 * Declares no members; implementers supply compareTo for the raw Comparable.
 */
public interface b extends Comparable {
}
