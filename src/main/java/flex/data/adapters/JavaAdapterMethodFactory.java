package flex.data.adapters;

import flex.messaging.config.ConfigMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the count, fill, get and sync methods of a <code>JavaAdapter</code>
 * from its server settings. A method is looked up among the public methods of
 * the assembler class by its name and its number of parameters, and each
 * parameter must accept the type configured for it.
 * <p>
 * The <code>params</code> setting of a count or fill method is a comma
 * separated list of class names (or primitive type names); without it the
 * method has no parameters. A get method takes the identity map, a sync method
 * the list of changes, and a fill-contains method the fill parameters as an
 * array and the item.
 */
public class JavaAdapterMethodFactory
{
    /**
     * Two configured methods with the same argument types.
     */
    private static final int MULTIPLE_METHOD_SAME_ARGS = 10514;

    /**
     * A configured method that the assembler class lacks.
     */
    private static final int METHOD_NOT_FOUND = 10515;

    /**
     * A parameter class of a configured method that cannot be loaded.
     */
    private static final int PARAM_CLASS_NOT_FOUND = 10516;

    private static final String NAME = "name";
    private static final String PARAMS = "params";
    private static final String AUTO_REFRESH = "auto-refresh";
    private static final String ORDERED = "ordered";
    private static final String FILL_CONTAINS_METHOD = "fill-contains-method";

    private final JavaAdapter adapter;
    /**
     * Null until set. Lookups then find nothing, so required methods throw 10515 and paged fills
     * get no Java method.
     */
    private Class assemblerClass;

    /**
     * Constructs a factory for the methods of an adapter.
     *
     * @param adapter the adapter the methods belong to
     */
    public JavaAdapterMethodFactory(JavaAdapter adapter)
    {
        this.adapter = adapter;
    }

    /**
     * Returns the class in which the methods are looked up.
     *
     * @return the assembler class
     */
    public Class getAssemblerClass()
    {
        return assemblerClass;
    }

    /**
     * Sets the class in which the methods are looked up.
     *
     * @param assemblerClass the assembler class
     */
    public void setAssemblerClass(Class assemblerClass)
    {
        this.assemblerClass = assemblerClass;
    }

    //--------------------------------------------------------------------------
    //
    // Single methods
    //
    //--------------------------------------------------------------------------

    /**
     * Builds a count method.
     *
     * @param name the method name
     * @param params the comma separated parameter classes, or null for none
     * @return the count method
     * @throws AdapterException 10515 if the assembler has no such method, 10516 for an unknown class
     */
    public JavaAdapter.QueryMethod generateCountMethod(String name, String params)
    {
        List argTypes = parseParams("count", name, params);
        JavaAdapter.QueryMethod countMethod = adapter.new QueryMethod();
        countMethod.setName(name);
        countMethod.setArgTypes(argTypes);
        // The same types are kept on the method, where checkDistinctArgs compares them.
        countMethod.setMethod(findMethod("count", name, (Class[])argTypes.toArray(new Class[argTypes.size()]), true));
        return countMethod;
    }

    /**
     * Builds a fill method.
     *
     * @param name the method name
     * @param params the comma separated parameter classes, or null for none
     * @param autoRefresh whether the fill is refreshed automatically after changes
     * @param ordered whether the fill is executed again to keep its order
     * @param fillContains the name of the fill-contains method, or null
     * @return the fill method
     * @throws AdapterException 10515 if the assembler has no such method, 10516 for an unknown class
     */
    public JavaAdapter.FillMethod generateFillMethod(String name, String params, boolean autoRefresh, boolean ordered,
                                                     String fillContains)
    {
        List argTypes = parseParams("fill", name, params);
        JavaAdapter.FillMethod fillMethod = adapter.new FillMethod();
        fillMethod.setName(name);
        fillMethod.setArgTypes(argTypes);
        fillMethod.setMethod(findMethod("fill", name, (Class[])argTypes.toArray(new Class[argTypes.size()]), true));
        fillMethod.setAutoRefresh(autoRefresh);
        fillMethod.setOrdered(ordered);
        if (fillContains != null)
        {
            // Called with the fill parameters as one array and the item to test.
            fillMethod.setFillContains(findMethod("fill-contains", fillContains, new Class[] {Object[].class, null}, true));
        }
        return fillMethod;
    }

    /**
     * Builds a get method, which takes the identity map of the item.
     *
     * @param name the method name
     * @return the get method
     * @throws AdapterException 10515 if the assembler has no such method
     */
    public JavaAdapter.GetMethod generateGetMethod(String name)
    {
        JavaAdapter.GetMethod getMethod = adapter.new GetMethod();
        getMethod.setName(name);
        List argTypes = new ArrayList(1);
        argTypes.add(Map.class);
        getMethod.setArgTypes(argTypes);
        // The declared parameter must accept a Map: Map or Object qualifies, while HashMap does
        // not.
        getMethod.setMethod(findMethod("get", name, new Class[] {Map.class}, true));
        return getMethod;
    }

    /**
     * Builds the get method named in the <code>get-method</code> setting.
     *
     * @param server the server settings
     * @return the get method, or null if none is configured
     */
    public JavaAdapter.GetMethod generateGetMethod(ConfigMap server)
    {
        String name = methodName(server, "get-method");
        return name == null ? null : generateGetMethod(name);
    }

    /**
     * Looks up a sync method, which takes the list of changes.
     *
     * @param name the method name
     * @return the sync method
     * @throws AdapterException 10515 if the assembler has no such method
     */
    public Method generateSyncMethod(String name)
    {
        // The declared parameter must accept a ChangeObjectList, for example List, Collection or
        // Object.
        return findMethod("sync", name, new Class[] {ChangeObjectList.class}, true);
    }

    /**
     * Looks up the sync method named in the <code>sync-method</code> setting.
     *
     * @param server the server settings
     * @return the sync method, or null if none is configured
     */
    public Method generateSyncMethod(ConfigMap server)
    {
        String name = methodName(server, "sync-method");
        return name == null ? null : generateSyncMethod(name);
    }

    //--------------------------------------------------------------------------
    //
    // Method lists
    //
    //--------------------------------------------------------------------------

    /**
     * Builds the count methods of the <code>count-method</code> settings.
     *
     * @param server the server settings
     * @return the count methods, an empty list if none is configured
     * @throws AdapterException 10514 if two count methods have the same argument types
     */
    public List generateCountMethods(ConfigMap server)
    {
        List countMethods = new ArrayList();
        for (Iterator iter = methodSettings(server, "count-method").iterator(); iter.hasNext();)
        {
            ConfigMap settings = (ConfigMap)iter.next();
            JavaAdapter.QueryMethod countMethod = generateCountMethod(settings.getPropertyAsString(NAME, null),
                                                                       settings.getPropertyAsString(PARAMS, null));
            // Only the argument types are compared, so two fills named byName and byCity, both
            // with params "java.lang.String", throw 10514.
            checkDistinctArgs("count", countMethods, countMethod);
            countMethods.add(countMethod);
        }
        return countMethods;
    }

    /**
     * Builds the fill methods of the <code>fill-method</code> settings.
     *
     * @param server the server settings
     * @return the fill methods, an empty list if none is configured
     * @throws AdapterException 10514 if two fill methods have the same argument types
     */
    public List generateFillMethods(ConfigMap server)
    {
        List fillMethods = new ArrayList();
        for (Iterator iter = methodSettings(server, "fill-method").iterator(); iter.hasNext();)
        {
            ConfigMap settings = (ConfigMap)iter.next();
            // The fill-contains setting may be a map with a name or a bare name.
            String fillContains = methodName(settings, FILL_CONTAINS_METHOD);
            // auto-refresh and ordered default to true when they are not set.
            JavaAdapter.FillMethod fillMethod = generateFillMethod(settings.getPropertyAsString(NAME, null),
                                                                   settings.getPropertyAsString(PARAMS, null),
                                                                   settings.getPropertyAsBoolean(AUTO_REFRESH, true),
                                                                   settings.getPropertyAsBoolean(ORDERED, true),
                                                                   fillContains);
            checkDistinctArgs("fill", fillMethods, fillMethod);
            fillMethods.add(fillMethod);
        }
        return fillMethods;
    }

    /**
     * Builds the paged forms of the fill methods of the <code>fill-method</code>
     * settings: the same name and parameters followed by the index of the first
     * record and the number of records (two ints). A fill method whose paged
     * form the assembler lacks gets a paged method without a Java method, and
     * the adapter then uses the plain fill.
     *
     * @param server the server settings
     * @return the paged fill methods, an empty list if none is configured
     */
    public List generatePagedFillMethods(ConfigMap server)
    {
        List pagedFillMethods = new ArrayList();
        for (Iterator iter = methodSettings(server, "fill-method").iterator(); iter.hasNext();)
        {
            ConfigMap settings = (ConfigMap)iter.next();
            String name = settings.getPropertyAsString(NAME, null);
            // parseParams returns a new list, so appending the ints leaves the plain fill's types
            // untouched. For example, params "java.lang.String" gives (String, int, int).
            List argTypes = parseParams("fill", name, settings.getPropertyAsString(PARAMS, null));
            argTypes.add(int.class);
            argTypes.add(int.class);

            JavaAdapter.FillMethod fillMethod = adapter.new FillMethod();
            fillMethod.setName(name);
            fillMethod.setArgTypes(argTypes);
            // This lookup is not required, so an absent paged form gives a null Java method
            // instead of an exception.
            fillMethod.setMethod(findMethod("fill", name, (Class[])argTypes.toArray(new Class[argTypes.size()]), false));
            fillMethod.setAutoRefresh(settings.getPropertyAsBoolean(AUTO_REFRESH, true));
            fillMethod.setOrdered(settings.getPropertyAsBoolean(ORDERED, true));
            // The paged forms get no duplicate check of their own.
            pagedFillMethods.add(fillMethod);
        }
        return pagedFillMethods;
    }

    //--------------------------------------------------------------------------
    //
    // Private methods
    //
    //--------------------------------------------------------------------------

    private List methodSettings(ConfigMap server, String key)
    {
        // An absent setting gives an empty list.
        List settings = server.getPropertyAsList(key, null);
        if (settings == null)
            return new ArrayList();

        List maps = new ArrayList(settings.size());
        for (Iterator iter = settings.iterator(); iter.hasNext();)
        {
            Object setting = iter.next();
            // Null entries are skipped.
            if (setting instanceof ConfigMap)
            {
                maps.add(setting);
            }
            else if (setting != null)
            {
                // A bare method name.
                ConfigMap nameOnly = new ConfigMap();
                nameOnly.addProperty(NAME, setting.toString());
                maps.add(nameOnly);
            }
        }
        return maps;
    }

    /**
     * Returns the method name of a setting that is either a map with a name or
     * the bare name, or null if the setting is absent.
     */
    private String methodName(ConfigMap parent, String key)
    {
        Object setting = parent.get(key);
        if (setting instanceof ConfigMap)
            return ((ConfigMap)setting).getPropertyAsString(NAME, null);
        // Any other value is taken as the name through toString.
        return setting == null ? null : setting.toString();
    }

    private void checkDistinctArgs(String kind, List methods, JavaAdapter.QueryMethod method)
    {
        for (int i = 0; i < methods.size(); i++)
        {
            // The lists compare element by element in order, so the same types in a different
            // order count as distinct.
            if (((JavaAdapter.QueryMethod)methods.get(i)).getArgTypes().equals(method.getArgTypes()))
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(MULTIPLE_METHOD_SAME_ARGS, new Object[] {kind, getDestinationId()});
                throw aex;
            }
        }
    }

    /**
     * Parses the comma separated parameter classes of a method.
     */
    private List parseParams(String kind, String name, String params)
    {
        List argTypes = new ArrayList();
        if (params == null)
            return argTypes;

        // Empty items, as in "a,,b" or after a trailing comma, are skipped. A blank string gives
        // no parameters.
        String[] classNames = params.split(",");
        for (int i = 0; i < classNames.length; i++)
        {
            String className = classNames[i].trim();
            if (className.length() == 0)
                continue;

            // Primitive names are resolved first, because Class.forName cannot load "int".
            Class type = primitiveType(className);
            if (type == null)
            {
                try
                {
                    // Classes resolve through the assembler's loader. A class with no loader of
                    // its own falls back to the thread's context loader.
                    ClassLoader loader = assemblerClass != null && assemblerClass.getClassLoader() != null
                        ? assemblerClass.getClassLoader() : Thread.currentThread().getContextClassLoader();
                    // false: looking up the class does not run its static initializers.
                    type = Class.forName(className, false, loader);
                }
                catch (ClassNotFoundException e)
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(PARAM_CLASS_NOT_FOUND, new Object[] {className, kind, name, getDestinationId()});
                    aex.setRootCause(e);
                    throw aex;
                }
            }
            argTypes.add(type);
        }
        return argTypes;
    }

    /**
     * Finds the public method of the assembler class with the given name whose
     * parameters accept the given types (a null type accepts anything). A
     * method whose parameter types equal the given ones is preferred.
     */
    private Method findMethod(String kind, String name, Class[] argTypes, boolean required)
    {
        Method found = null;
        if (name != null && assemblerClass != null)
        {
            Method[] methods = assemblerClass.getMethods();
            for (int i = 0; i < methods.length; i++)
            {
                Method method = methods[i];
                if (!method.getName().equals(name) || method.getParameterTypes().length != argTypes.length)
                    continue;

                // An exact match wins at once, even over a compatible method found earlier.
                if (Arrays.equals(method.getParameterTypes(), argTypes))
                {
                    found = method;
                    break;
                }
                // Otherwise the first compatible method is kept. getMethods returns methods in no
                // particular order, so among several compatible overloads the choice is not fixed.
                if (found == null && accepts(method.getParameterTypes(), argTypes))
                    found = method;
            }
        }

        // An optional lookup returns null instead of throwing.
        if (found == null && required)
        {
            AdapterException aex = new AdapterException();
            aex.setMessage(METHOD_NOT_FOUND, new Object[] {kind, name, typeNames(argTypes), getDestinationId(),
                assemblerClass == null ? null : assemblerClass.getName()});
            throw aex;
        }
        return found;
    }

    private static boolean accepts(Class[] declared, Class[] argTypes)
    {
        for (int i = 0; i < declared.length; i++)
        {
            Class arg = argTypes[i];
            // A null type accepts anything, and a declared supertype such as Object accepts a
            // subclass.
            if (arg == null || declared[i].isAssignableFrom(arg))
                continue;
            // A declared int accepts a configured java.lang.Integer.
            if (declared[i].isPrimitive() && boxedType(declared[i]) == arg)
                continue;
            // A configured int accepts a declared Integer, Number or Object.
            if (arg.isPrimitive() && declared[i].isAssignableFrom(boxedType(arg)))
                continue;
            return false;
        }
        return true;
    }

    private static String typeNames(Class[] types)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < types.length; i++)
        {
            if (i > 0)
                sb.append(", ");
            // "*" marks a parameter that accepts any type.
            sb.append(types[i] == null ? "*" : types[i].getName());
        }
        return sb.toString();
    }

    private String getDestinationId()
    {
        return adapter.getDestination() == null ? null : adapter.getDestination().getId();
    }

    private static Class primitiveType(String name)
    {
        // These are the eight type names the params setting may use besides class names.
        Class[] primitives = {int.class, long.class, short.class, byte.class, char.class, boolean.class, float.class, double.class};
        for (int i = 0; i < primitives.length; i++)
        {
            if (primitives[i].getName().equals(name))
                return primitives[i];
        }
        return null;
    }

    private static Class boxedType(Class primitive)
    {
        if (primitive == int.class)
            return Integer.class;
        if (primitive == long.class)
            return Long.class;
        if (primitive == short.class)
            return Short.class;
        if (primitive == byte.class)
            return Byte.class;
        if (primitive == char.class)
            return Character.class;
        if (primitive == boolean.class)
            return Boolean.class;
        if (primitive == float.class)
            return Float.class;
        // Callers pass only the eight primitive types, so only double reaches this line.
        return Double.class;
    }
}
