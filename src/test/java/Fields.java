/*
 * Reflection helpers that let tests read, write and call the screens' private members. Lookups use
 * getDeclaredField and getDeclaredMethods on the object's own class, so inherited members are not
 * found, and setAccessible lifts the private check.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

// reads and sets the screens' private fields, and calls their private methods
public class Fields
{
    public static Object get(Object target, String name) throws Exception
    {
        return field(target, name).get(target);
    }

    public static int num(Object target, String name) throws Exception
    {
        // Byte, short and int fields all come back boxed as a Number, so one helper widens any of
        // them to int.
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) throws Exception
    {
        // The value must box to the field's exact type, which is why callers pass a (short) cast
        // for short fields.
        field(target, name).set(target, value);
    }

    public static Object call(Object target, String name, Object... args) throws Exception
    {
        // Methods match by name and argument count only, so arguments must already have the
        // parameter types, such as (byte) casts for byte parameters.
        for (Method m : target.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception
    {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
