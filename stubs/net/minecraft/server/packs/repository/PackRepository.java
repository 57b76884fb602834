// Stand-in for Minecraft's PackRepository: which data packs the world has selected.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.List;

public class PackRepository {
    private List<String> selected = List.of();

    public void setSelected(Collection<String> ids) {
        // Every id is kept, unlike Minecraft's, which drops ids of unavailable packs.
        selected = List.copyOf(ids);
    }

    public Collection<String> getSelectedIds() {
        return selected;
    }
}
