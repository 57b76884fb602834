/*
 * Mixin accessor that exposes a Beardifier's private iterators over rigid pieces and jigsaw
 * junctions. Callers get the beardifier's own iterator objects, so advancing one moves the
 * beardifier's position too.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Beardifier.class)
public interface BeardifierAccessor {
    @Accessor("pieceIterator")
    ObjectListIterator<Beardifier.Rigid> pregen$getPieceIterator();

    @Accessor("junctionIterator")
    ObjectListIterator<JigsawJunction> pregen$getJunctionIterator();
}
