/*
 * Gives every block a small, dense integer of its own.
 */
package com.example.pregen.terrain;

/** A small, dense number per block, given to every block by a mixin on its construction. */
public interface BlockIndex {
    int pregen$blockIndex();
}
