/*
 * Passes the config and parent straight to YACLScreen and overrides m_280039_ without calling
 * super; its package is com.ixtevan.screen, so YACLScreenMixin's name-prefix check does not match
 * it.
 */
package com.ixtevan.screen;

import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.gui.YACLScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public class YaclConfigScreen extends YACLScreen {

    public YaclConfigScreen(YetAnotherConfigLib yacl, Screen parent) {
        super(yacl, parent);
    }

    @Override
    public void m_280039_(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x45000000);
    }
}
