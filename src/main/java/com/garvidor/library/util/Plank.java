package com.garvidor.library.util;

import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's logger. Nothing is logged until a {@link Tree} is planted; every planted tree
 * gets each line with its priority, the calling class as tag, the formatted message and the
 * throwable, if any.
 */
public final class Plank {

    public abstract static class Tree {
        public abstract void log(int priority, String tag, String message, Throwable t);
    }

    private static final List<Tree> trees = new CopyOnWriteArrayList<>();

    private Plank() {
    }

    public static void plant(Tree tree) {
        trees.add(tree);
    }

    public static void uproot(Tree tree) {
        trees.remove(tree);
    }

    public static List<Tree> forest() {
        return Collections.unmodifiableList(trees);
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    public static void d(Throwable t, String message, Object... args) {
        log(Log.DEBUG, t, message, args);
    }

    public static void i(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    public static void w(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    public static void w(Throwable t, String message, Object... args) {
        log(Log.WARN, t, message, args);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    public static void e(Throwable t, String message, Object... args) {
        log(Log.ERROR, t, message, args);
    }

    private static void log(int priority, Throwable t, String message, Object... args) {
        if (trees.isEmpty()) {
            return;
        }
        String text = message == null ? "" : message;
        if (args != null && args.length > 0) {
            text = String.format(text, args);
        }
        String tag = callerTag();
        for (Tree tree : trees) {
            tree.log(priority, tag, text, t);
        }
    }

    private static String callerTag() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String className = element.getClassName();
            if (!className.equals(Plank.class.getName())) {
                String simple = className.substring(className.lastIndexOf('.') + 1);
                int inner = simple.indexOf('$');
                return inner > 0 ? simple.substring(0, inner) : simple;
            }
        }
        return "Plank";
    }
}
