package flex.data.config;

import flex.data.DataServiceException;
import flex.messaging.FlexContext;
import flex.messaging.config.ConfigurationException;
import flex.messaging.util.ClassUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores server/service-wide metadata configuration.
 *
 */
public class MetadataSettings
{
    private static final int DUPLICATE_ASSOCIATION_PROPERTY = 10539;

    private static final int IDENTITY_CLASS_TYPE_NOT_FOUND = 10548;
    private static final int IDENTITY_CLASS_HAS_NO_EQUALS = 11204;
    private static final int IDENTITY_CLASS_HAS_NO_HASHCODE = 11205;
    
    private static final int MULTIPLE_IDENTITY_PROPERTY = 10159;

    /**
     * Keys are identity property names in no fixed order; a value is null when a name was added
     * without a type or with an unrecognised primitive name.
     */
    private Map<String,Class> identityPropertyTypes;
    /**
     * Created on first use, so it is null until an undefined value is recorded.
     */
    private Map<String,String> identityUndefinedValues;
    private List<AssociationSetting> associationSettings;
    
    public MetadataSettings()
    {
        identityPropertyTypes = new HashMap<String,Class>();
        associationSettings = new ArrayList<AssociationSetting>();
    }
    /**
     * Get a list of identity property names.
     *    
     * @return a list of identity property names
     */
    public List<String> getIdentityPropertyNames()
    {
        // Copies the keys so callers can change the returned list without touching the map.
        Set<String> nameSet = identityPropertyTypes.keySet();
        List<String> names = new ArrayList<String>(nameSet.size());
        names.addAll(nameSet);
        return names;
    }
    
    /**
     * Checks if the property name is a defined identity property.
     * 
     * @param propName
     * @return boolean
     */
    public boolean isIdentityProperty(String propName)
    {
        return identityPropertyTypes.keySet().contains(propName);
    }
   
    /**
     * Gets the Class type of a defined identity property.
     * 
     * @param propName
     * @return The class type of propName.  Returns null if there is no identity property mapping.
     */
    public Class getIdentityPropertyType(String propName)
    {
    	return identityPropertyTypes.get(propName);
    }
    
    /**
    *  
    * @return The identity property types map.
    */
   public Map<String, Class> getIdentityPropertyTypeMap(){
       // Returns the live map, so changes made by the caller change these settings.
       return identityPropertyTypes;
   }
   
    /**
     * Get a list of identity property types.
     *    
     * @return a list of identity property types
     */
    public List<Class> getIdentityPropertyTypes()
    {
        Collection<Class> typeSet = identityPropertyTypes.values();
        List<Class> types = new ArrayList<Class>(typeSet.size());
        types.addAll(typeSet);
        return types;
    }
        
    /**
     * Add identity property name.
     *    
     * @param propName
     */
    public void addIdentityPropertyName(String propName)
    {
        // Each call takes one name; a comma means several names were given at once, which is
        // rejected.
        if (propName.indexOf(",") != -1)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(MULTIPLE_IDENTITY_PROPERTY, new Object[]{propName});
            throw dse;
        }
        // Records the name with no type yet; a later typed add or setIdentityPropertyClass
        // replaces the null.
        identityPropertyTypes.put(propName,null);    
    }

    /**
     * Add identity property name and type.
     *    
     * @param propName
     * @param propType
     */
    public void addIdentityPropertyNameAndType(String propName, String propType)
    {
        // Prefers the message broker's class loader when one is running, so configured types are
        // found beside the application's classes; without a broker, this class's own loader is
        // used.
        ClassLoader cl = FlexContext.getMessageBroker() == null ? 
                         this.getClass().getClassLoader() : 
                         FlexContext.getMessageBroker().getClassLoader();
        addIdentityPropertyNameAndType(propName, propType, cl);
    }
    
    /**
     * Add identity property name and type.
     *    
     * @param propName
     * @param propType
     */
    public void addIdentityPropertyNameAndType(String propName, String propType, ClassLoader classLoader)
    {
        // The name is checked and recorded before the type is resolved, so if the type fails the
        // name stays with a null type.
        addIdentityPropertyName(propName);
        
        Class c = null;

        // A name without a dot is taken as a primitive; only long, int, double and float are
        // known, and any other such name leaves the type null.
        if (propType.indexOf('.') == -1)
        {
            if (propType.equals("long"))
            {
                c = Long.TYPE;
            }
            else if (propType.equals("int"))
            {
                c = Integer.TYPE;
            }
            else if (propType.equals("double"))
            {
                c = Double.TYPE;
            }
            else if (propType.equals("float"))
            {
                c = Float.TYPE;
            }
        }
        else
        {
            try {
                c = ClassUtil.createClass(propType, classLoader);
            } catch (Exception e) {
                ConfigurationException ex = new ConfigurationException();
                ex.setMessage(IDENTITY_CLASS_TYPE_NOT_FOUND, new Object[]{propType, propName});
                ex.setRootCause(e);
                throw ex;                        
            }

            // The wrapper types and String already compare by value; any other class must declare
            // its own equals and hashCode, since Object's versions compare by reference and would
            // make equal identities look different.
            if (!(c == Long.class || c == Integer.class || c == Double.class || c == Float.class || c == String.class))
            {
                // valid defined identity prop is one with long, int, double, float, or String
                // - or - a non-Object Class type with overrides for equals and hashCode
                try
                {
                    Method m = c.getMethod("equals", new Class[]{Object.class});
                    // getMethod also finds inherited public methods, so a declaring class of
                    // Object means equals was never overridden.
                    if (m == null || m.getDeclaringClass() == Object.class)
                    {
                        ConfigurationException ex = new ConfigurationException();
                        ex.setMessage(IDENTITY_CLASS_HAS_NO_EQUALS, new Object[]{propType, propName});
                        throw ex;   
                    }
                }
                catch (NoSuchMethodException e)
                {
                    ConfigurationException ex = new ConfigurationException();
                    ex.setMessage(IDENTITY_CLASS_HAS_NO_EQUALS, new Object[]{propType, propName});
                    throw ex;    
                }
                
                try
                {
                    // A null parameter array is treated as no parameters, so this looks up
                    // hashCode().
                    Method m = c.getMethod("hashCode", (Class []) null);
                    if (m == null || m.getDeclaringClass() == Object.class)
                    {
                        ConfigurationException ex = new ConfigurationException();
                        ex.setMessage(IDENTITY_CLASS_HAS_NO_HASHCODE, new Object[]{propType, propName});
                        throw ex;   
                    }
                }
                catch (NoSuchMethodException e)
                {
                    ConfigurationException ex = new ConfigurationException();
                    ex.setMessage(IDENTITY_CLASS_HAS_NO_HASHCODE, new Object[]{propType, propName});
                    throw ex;    
                } 
            }   
        }

        identityPropertyTypes.put(propName, c);
    }
    
    /**
     * Record the Class of the given property
     * @param propName
     */
    public void setIdentityPropertyClass(String propName, Class cls)
    {
        identityPropertyTypes.put(propName, cls);
    }
    
    /**
     * Record the undefined value for the identity property.
     * @param propName
     */
    public void setIdentityUndefinedValue(String propName, String undefVal)
    {
        // The map is made only when a value is first recorded.
        if (identityUndefinedValues == null)
        {
            identityUndefinedValues = new HashMap<String,String>();
        }
        identityUndefinedValues.put(propName, undefVal);
    }
    
    /**
     * Obtain the undefined value for the identity property.
     * @param propName
     * @return the undefined value for the identity property, or null if none was recorded.
     */
    public String getIdentityUndefinedValue(String propName)
    {
        if (identityUndefinedValues == null)
        {
            return null;
        }
        return identityUndefinedValues.get(propName);
    }
         
    /**
     * Get the list of association (AssociationSetting) information for a given service. 
     *
     * @return the list of nested item (AssociationSetting) information for a given service
     */
    public List<AssociationSetting> getAssociationSettings()
    {
        return associationSettings;
    }

    /**
     * Add the association (AssociationSetting) information for a given service.
     *
     * @param setting
     */
    public void addAssociationSetting(AssociationSetting setting)
    {
        // contains uses AssociationSetting.equals, so a second setting for the same property is
        // rejected even when its destination differs.
        if (!associationSettings.contains(setting))
        {
            associationSettings.add(setting);
        }
        else
        {
            ConfigurationException ex = new ConfigurationException();
            ex.setMessage(DUPLICATE_ASSOCIATION_PROPERTY, new Object[]{setting.getDestination(),setting.getProperty()});
            throw ex;               
        }        
    }
    
    /**
     * For debugging.
     */
    public String toString()
    {   
        StringBuffer sb = new StringBuffer("MetadataSettings[");
        // Lists names only; the identity types are not printed.
        for (String identityPropertyName  : identityPropertyTypes.keySet())
        {
            sb.append("identityPropertyName=");
            sb.append(identityPropertyName);
            sb.append(",");            
        }                           
        for (AssociationSetting s : associationSettings)
        {
            sb.append("nestedItemName=");
            sb.append(s.getProperty());
            sb.append(" nestedItemDestination=");
            sb.append(s.getDestination());
            sb.append(",");
        }
        sb.append("]");        
        return sb.toString();
    }
}
