// Stand-in for Mojang Brigadier's CommandContext: the source and the line being run.
package com.mojang.brigadier.context;

public record CommandContext<S>(S getSource, String getInput) {
}
