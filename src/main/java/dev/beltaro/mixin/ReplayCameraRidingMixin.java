/*
 * Runs after Entity.startRiding returns; when ReplayCameraBridge reports the rider as a replay
 * camera, it hands the rider and the vehicle to preventReplayCameraRiding and leaves the returned
 * value unchanged.
 */
package dev.beltaro.mixin;

import dev.beltaro.bridge.ReplayCameraBridge;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Entity.class, remap = false)
public abstract class ReplayCameraRidingMixin {
    /**
     * With require = 0, a target method that cannot be found raises no error, and this hook then
     * never runs.
     */
    @Inject(method = "startRiding(Lnet/minecraft/world/entity/Entity;Z)Z", at = @At("RETURN"), require = 0, remap = false)
    private void beltaRo$preventReplayCameraRiding(Entity vehicle, boolean force, CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        if (ReplayCameraBridge.isReplayCameraEntity(self)) {
            ReplayCameraBridge.preventReplayCameraRiding(self, vehicle);
        }
    }
}
