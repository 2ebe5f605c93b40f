/*
 * Hooks the head of Screen.renderBackground; when the concrete class name starts with
 * dev.isxander.yacl3 it calls m_280509_ over 0,0 to f_96543_, f_96544_ with 0x60101010 and cancels
 * the rest. Only the concrete class is checked, not its superclasses.
 */
package com.ixtevan.mixin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class YACLScreenMixin {

    @Inject(method = "renderBackground", at = @At("HEAD"), cancellable = true)
    private void ixtevan$onRenderBackground(GuiGraphics graphics, CallbackInfo ci) {
        Screen self = (Screen) (Object) this;
        if (self.getClass().getName().startsWith("dev.isxander.yacl3")) {
            graphics.m_280509_(0, 0, self.f_96543_, self.f_96544_, 0x60101010);
            ci.cancel();
        }
    }
}
