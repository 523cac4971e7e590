// Stand-in for xUtils 2, written for this app from its callers.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.IntFunction;

/** Fills @ViewInject fields and wires @OnClick methods by reflection. */
public final class ViewUtils {
    private ViewUtils() {
    }

    /** Injects an activity; views are looked up in the activity. */
    public static void inject(Activity activity) {
        inject(activity, activity::findViewById);
    }

    /** Injects any object (e.g. a fragment); views are looked up in {@code view}. */
    public static void inject(Object handler, View view) {
        inject(handler, view::findViewById);
    }

    private static void inject(Object target, IntFunction<View> finder) {
        // the target's class and its superclasses up to the first framework (android.*) one
        for (Class<?> c = target.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) continue;
                View view = finder.apply(inject.value());
                if (view == null) continue; // the layout lacks this id
                try {
                    field.setAccessible(true);
                    field.set(target, view);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new RuntimeException("cannot inject view into " + field, e);
                }
            }
            for (Method method : c.getDeclaredMethods()) {
                OnClick onClick = method.getAnnotation(OnClick.class);
                if (onClick == null) continue;
                method.setAccessible(true);
                for (int id : onClick.value()) {
                    View view = finder.apply(id);
                    if (view != null) view.setOnClickListener(v -> invoke(method, target, v));
                }
            }
        }
    }

    /** Calls the handler method with the clicked view (or with no argument if it takes none). */
    private static void invoke(Method method, Object target, View clicked) {
        try {
            if (method.getParameterTypes().length == 0) method.invoke(target);
            else method.invoke(target, clicked);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
