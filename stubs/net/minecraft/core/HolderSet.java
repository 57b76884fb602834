// Stand-in for Minecraft's HolderSet: only what the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

/** A set of holders, such as the blocks of a tag. */
public interface HolderSet<T> extends Iterable<Holder<T>> {

    /** A set listing its holders directly. */
    final class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;

        public Direct(List<Holder<T>> contents) {
            this.contents = List.copyOf(contents);
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }
    }
}
