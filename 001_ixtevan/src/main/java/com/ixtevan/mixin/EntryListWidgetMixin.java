package com.ixtevan.mixin;

import net.minecraft.class_332;
import net.minecraft.class_350;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_350.class)
public abstract class EntryListWidgetMixin {
	@Shadow
	private boolean field_26846;

	@Inject(method = "render", at = @At("HEAD"))
	private void ixtevan$disableListDirtBackground(class_332 context, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
		// Only lists whose class hierarchy comes from YACL lose the dirt background
		for (Class<?> clazz = getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			if (clazz.getName().startsWith("dev.isxander.yacl3")) {
				this.field_26846 = false;
				return;
			}
		}
	}
}
