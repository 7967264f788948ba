/*
 * Looks up resource ids by name through reflection on the app's generated R inner classes.
 * getInstance creates the singleton and loads each R$ class once, after which each getter reads a
 * public static field by name. An unknown name gives -1, or an empty array for styleables. If an
 * R$ class failed to load, any lookup against it throws IllegalArgumentException.
 */
package com.ixmerel.tools.utils;

import android.content.Context;

import java.lang.reflect.Field;

public class ResourceUtils {
    private static ResourceUtils instance = null;
    /**
     * Replaced on every getInstance call and used only to build error messages.
     */
    private static Context mContext;

    private static Class<?> CDrawable = null;
    private static Class<?> CLayout = null;
    private static Class<?> CId = null;
    private static Class<?> CAnim = null;
    private static Class<?> CStyle = null;
    private static Class<?> CString = null;
    private static Class<?> CArray = null;
    private static Class<?> CAttrs = null;
    private static Class<?> CStyleable = null;

    /**
     * Double-checked singleton: the context from the first call decides which package's R classes
     * are loaded, and later contexts only update mContext.
     */
    public static ResourceUtils getInstance(Context context) {
        mContext = context;
        if (instance == null) {
            synchronized (ResourceUtils.class) {
                if (instance == null) {
                    instance = new ResourceUtils();
                    init(context);
                }
            }
        }
        return instance;
    }

    /**
     * Loads the classes in a fixed order inside a single try, so a missing class leaves it and
     * every later one null. For example, with no R$anim, CAnim through CStyleable stay null while
     * drawable, layout and id lookups still work.
     */
    private static void init(Context context) {
        try {
            CDrawable = Class.forName(context.getPackageName() + ".R$drawable");
            CLayout = Class.forName(context.getPackageName() + ".R$layout");
            CId = Class.forName(context.getPackageName() + ".R$id");
            CAnim = Class.forName(context.getPackageName() + ".R$anim");
            CStyle = Class.forName(context.getPackageName() + ".R$style");
            CString = Class.forName(context.getPackageName() + ".R$string");
            CArray = Class.forName(context.getPackageName() + ".R$array");
            CAttrs = Class.forName(context.getPackageName() + ".R$attr");
            CStyleable = Class.forName(context.getPackageName() + ".R$styleable");
        } catch (ClassNotFoundException e) {
            LogUtils.e(e.getMessage(), e);
        }
    }

    public int getDrawableId(String name) {
        return getResId(CDrawable, name);
    }

    public int getLayoutId(String name) {
        return getResId(CLayout, name);
    }

    public int getIdId(String name) {
        return getResId(CId, name);
    }

    public int getAnimId(String name) {
        return getResId(CAnim, name);
    }

    public int getStyleId(String name) {
        return getResId(CStyle, name);
    }

    public int getStringId(String name) {
        return getResId(CString, name);
    }

    public int getArrayId(String name) {
        return getResId(CArray, name);
    }

    public int getAttrsId(String name) {
        return getResId(CAttrs, name);
    }

    /**
     * Styleable entries are int arrays, which is why this uses the separate array lookup.
     */
    public int[] getCStyleableId(String name) {
        return getAttrsId(CStyleable, name);
    }

    /**
     * A null class means init could not load it, and this throws instead of returning -1, unlike a
     * missing field.
     */
    private int getResId(Class<?> obj, String field) {
        if (obj == null) {
            LogUtils.e("getRes(null," + field + ")");
            throw new IllegalArgumentException(
                    "ResClass is not initialized. Please make sure you have "
                            + "added neccessary resources. Also make sure you have "
                            + mContext.getPackageName() + ".R$* configured in obfuscation. field="
                            + field);
        }
        try {
            Field f = obj.getField(field);
            // The field is static, so the object passed to getInt is ignored.
            return f.getInt(field);
        } catch (Exception e) {
            LogUtils.e("getRes(" + obj.getName() + ", " + field + ")");
            LogUtils.e(
                    "Error getting resource. Make sure you have copied all resources "
                            + "(res/) from SDK to your project. ");
            LogUtils.e(e.getMessage(), e);
            // Any reflection failure, such as an unknown name or a field that is not an int,
            // returns -1.
            return -1;
        }
    }

    private int[] getAttrsId(Class<?> obj, String field) {
        if (obj == null) {
            LogUtils.e("getRes(null," + field + ")");
            throw new IllegalArgumentException(
                    "ResClass is not initialized. Please make sure you have "
                            + "added neccessary resources. Also make sure you have "
                            + mContext.getPackageName() + ".R$* configured in obfuscation. field="
                            + field);
        }
        try {
            Field f = obj.getField(field);
            // Reads the static field the same way as getResId but casts it to int[], and on
            // failure returns an empty array instead of -1.
            return (int[]) f.get(field);
        } catch (Exception e) {
            LogUtils.e("getRes(" + obj.getName() + ", " + field + ")");
            LogUtils.e(
                    "Error getting resource. Make sure you have copied all resources "
                            + "(res/) from SDK to your project. ");
            LogUtils.e(e.getMessage(), e);
            return new int[0];
        }
    }
}
