/*
 * Turns off background drawing in lists built on YACL classes, checked at the start of every
 * render call.
 */
package com.ixtevan.mixin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractSelectionList.class)
public abstract class EntryListWidgetMixin {
	/**
	 * Shadows the target's private field, so this write changes the list itself.
	 */
	@Shadow
	private boolean renderBackground;

	@Inject(method = "render", at = @At("HEAD"))
	private void ixtevan$disableListDirtBackground(GuiGraphics context, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
		// Only lists whose class hierarchy comes from YACL lose the dirt background
		for (Class<?> clazz = getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			// getClass() gives the runtime subclass, so walking superclasses also catches classes
			// that extend YACL lists.
			if (clazz.getName().startsWith("dev.isxander.yacl3")) {
				this.renderBackground = false;
				return;
			}
		}
	}
}
