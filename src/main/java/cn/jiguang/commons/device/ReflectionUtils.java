package cn.jiguang.commons.device;

import java.lang.reflect.Method;

/**
 * Calls a public method by name, for platform methods that the compile SDK hides.
 */
final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * Null args and types mean a method with no parameters. Failures reach the caller.
     */
    static Object invoke(Object target, String name, Object[] args, Class<?>[] types) throws Exception {
        Method method = target.getClass().getMethod(name, types == null ? new Class<?>[0] : types);
        return method.invoke(target, args == null ? new Object[0] : args);
    }
}
