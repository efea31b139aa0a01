import java.lang.reflect.Field;

// reads and sets the screens' private fields
public class Fields
{
    public static Object get(Object target, String name) throws Exception
    {
        return field(target, name).get(target);
    }

    public static int num(Object target, String name) throws Exception
    {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) throws Exception
    {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws Exception
    {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
