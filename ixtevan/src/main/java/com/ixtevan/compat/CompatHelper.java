/*
 * Resolves method handles once, at class load, for setting and reading the current screen, so the
 * same calls work across game versions with different screen APIs. Each handle first tries a Gui
 * object reached through Minecraft's gui field; otherwise it falls back to Minecraft's own
 * setScreen method or screen field. If neither form resolves, class initialization throws a
 * RuntimeException.
 */
package com.ixtevan.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * 跨版本兼容辅助类
 * 优先使用 gui.setScreen(Screen)，不存在时回退到 Minecraft.setScreen(Screen)
 * 使用 MethodHandle 实现版本无关调用
 */
public class CompatHelper {
    private static final MethodHandle SET_SCREEN;
    private static final MethodHandle GET_SCREEN;

    static {
        MethodHandle setScreen = null;
        MethodHandle getScreen = null;
        // publicLookup only finds public members, so a non-public gui field or method falls
        // through to the fallback, or to the error.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();

        // 尝试 gui.setScreen 结构
        try {
            Class<?> guiClass = Class.forName("net.minecraft.client.gui.Gui");
            setScreen = lookup.findVirtual(guiClass, "setScreen", MethodType.methodType(void.class, Screen.class));
            MethodHandle getGui = lookup.findGetter(Minecraft.class, "gui", guiClass);
            // filterArguments runs argument 0 through the gui getter, so in both branches
            // SET_SCREEN takes a Minecraft and a Screen.
            setScreen = MethodHandles.filterArguments(setScreen, 0, getGui);
        } catch (Exception e) {
            // 回退到 Minecraft.setScreen
            try {
                setScreen = lookup.findVirtual(Minecraft.class, "setScreen", MethodType.methodType(void.class, Screen.class));
            } catch (Exception e2) {
                throw new RuntimeException("Failed to find setScreen method", e2);
            }
        }

        // 当前屏幕获取
        try {
            Class<?> guiClass = Class.forName("net.minecraft.client.gui.Gui");
            // Here screen is a no-argument method on Gui, while the fallback reads a field named
            // screen on Minecraft.
            getScreen = lookup.findVirtual(guiClass, "screen", MethodType.methodType(Screen.class));
            MethodHandle getGui = lookup.findGetter(Minecraft.class, "gui", guiClass);
            getScreen = MethodHandles.filterArguments(getScreen, 0, getGui);
        } catch (Exception e) {
            try {
                getScreen = lookup.findGetter(Minecraft.class, "screen", Screen.class);
            } catch (Exception e2) {
                throw new RuntimeException("Failed to find screen accessor", e2);
            }
        }

        SET_SCREEN = setScreen;
        GET_SCREEN = getScreen;
    }

    /**
     * 设置当前屏幕
     */
    public static void setScreen(Minecraft mc, Screen screen) {
        try {
            // Any Throwable from the target, checked or not, is rethrown wrapped in a
            // RuntimeException.
            SET_SCREEN.invoke(mc, screen);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * 获取当前屏幕
     */
    public static Screen getCurrentScreen(Minecraft mc) {
        try {
            // The cast is needed because invoke's result is typed as Object at this call site.
            return (Screen) GET_SCREEN.invoke(mc);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
