package cn.jiguang.logconfig;

import android.content.Context;
import android.content.SharedPreferences;

/** The old SDK's prefs file, read during migration and cleared after it. */
final class LegacySp {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cn.jiguang.sdk.user.profile", Context.MODE_PRIVATE);
    }

    /** Gives the key's default when the value is missing or of another type. */
    @SuppressWarnings("unchecked")
    static <T> T readValue(Context context, PrefKey<T> key) {
        Object value = prefs(context).getAll().get(key.name);
        return value != null && key.value != null && value.getClass() == key.value.getClass() ? (T) value : key.value;
    }

    static void clearValues(Context context, PrefKey<?>... keys) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (PrefKey<?> key : keys) {
            editor.remove(key.name);
        }
        editor.commit();
    }
}
