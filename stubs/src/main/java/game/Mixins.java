// Stand-in for the Mixin runtime, applied the plain way: the mod's mixin classes listed in
// ixtevan.mixins.json are read once; where a stand-in method that a mixin targets returns, it
// calls each matching @Inject handler with the method's arguments and a
// CallbackInfo(Returnable), and returns the handler's value.
package game;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class Mixins {
    private record Handler(Object mixin, Method method, String target, String at, Class<?> targetClass) {
    }

    private static List<Handler> handlers;

    private Mixins() {
    }

    private static synchronized List<Handler> handlers() {
        if (handlers != null) return handlers;
        handlers = new ArrayList<>();
        var in = Mixins.class.getClassLoader().getResourceAsStream("ixtevan.mixins.json");
        if (in == null) return handlers;
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        String pkg = json.get("package").getAsString();
        List<JsonElement> names = new ArrayList<>();
        for (String side : new String[] {"mixins", "client"}) {
            if (json.has(side)) json.getAsJsonArray(side).forEach(names::add);
        }
        for (JsonElement name : names) {
            try {
                Class<?> cls = Class.forName(pkg + "." + name.getAsString());
                // Handlers run on a separate mixin instance, not merged into the target as in
                // Mixin, so this in a handler is not the targeted object.
                Object mixin = cls.getDeclaredConstructor().newInstance();
                for (Class<?> target : targets(cls)) {
                    for (Method m : cls.getDeclaredMethods()) {
                        Inject inject = m.getAnnotation(Inject.class);
                        if (inject == null) continue;
                        m.setAccessible(true);
                        for (String method : inject.method()) {
                            for (var at : inject.at()) handlers.add(new Handler(mixin, m, method, at.value(), target));
                        }
                    }
                }
            } catch (ReflectiveOperationException | java.io.IOException e) {
                throw new IllegalStateException("mixin " + name + " cannot be applied", e);
            }
        }
        return handlers;
    }

    /** The classes a mixin's @Mixin names; the annotation is kept in the class file only, so it is read from there. */
    private static List<Class<?>> targets(Class<?> cls) throws ReflectiveOperationException, java.io.IOException {
        ClassNode node = new ClassNode();
        try (var in = cls.getClassLoader().getResourceAsStream(cls.getName().replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<Class<?>> targets = new ArrayList<>();
        for (AnnotationNode a : node.invisibleAnnotations) {
            if (!a.desc.equals(Type.getDescriptor(Mixin.class))) continue;
            for (int i = 0; i < a.values.size(); i += 2) {
                if (!a.values.get(i).equals("value")) continue;
                for (Object t : (List<?>) a.values.get(i + 1)) targets.add(Class.forName(((Type) t).getClassName()));
            }
        }
        return targets;
    }

    /** The targeted method is returning {@code value}; the handlers may replace it. */
    @SuppressWarnings("unchecked")
    public static <R> R onReturn(Object self, String method, R value, Object... args) {
        for (Handler h : handlers()) {
            // Only RETURN points count here, and the selector must equal the method name exactly;
            // Mixin also supports other points and descriptor selectors.
            if (!h.at.equals("RETURN") || !h.target.equals(method) || !h.targetClass.isInstance(self)) continue;
            // Always cancellable here, so setReturnValue works even without cancellable = true,
            // which Mixin rejects.
            CallbackInfoReturnable<R> cir = new CallbackInfoReturnable<>(method, true, value);
            invoke(h, cir, args);
            value = cir.getReturnValue();
        }
        return value;
    }

    /** The targeted void method is returning. */
    public static void onReturnVoid(Object self, String method, Object... args) {
        for (Handler h : handlers()) {
            if (h.at.equals("RETURN") && h.target.equals(method) && h.targetClass.isInstance(self)) {
                invoke(h, new CallbackInfo(method, false), args);
            }
        }
    }

    private static void invoke(Handler h, CallbackInfo ci, Object[] args) {
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = ci;
        try {
            h.method.invoke(h.mixin, all);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("mixin handler " + h.method, e);
        }
    }
}
