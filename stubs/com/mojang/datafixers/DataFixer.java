// Stand-in for DataFixerUpper's DataFixer: only what the stand-ins use.
package com.mojang.datafixers;

/** Upgrades saved data from older versions. The stand-in only passes it around; nothing is upgraded. */
public interface DataFixer {
}
