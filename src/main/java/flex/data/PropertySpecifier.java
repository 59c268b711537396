/*
 * Decides which properties of an item an operation includes, from one of six include modes, the
 * item's destination and an optional list of extra property names. includeProperty answers the
 * question for a single name, and getId and getIncludeSpecifierString give the same choice as a
 * string. getSubTypeSpecifier and getSubPropertySpecifier carry the mode over to a subtype's
 * destination or to an associated destination. getNeededSpecifier, hasAllProperties and
 * addProperty compare and widen specifiers. Throughout, the code treats the default-update
 * property set as contained in the default set.
 */
package flex.data;

import flex.data.config.AssociationSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * The PropertySpecifier holds information about which properties an operation is supposed to include. 
 * There are different includeModes, given by the INCLUDE_ constants.
 */
public class PropertySpecifier
{
    public static final int INCLUDE_DEFAULT = 0;
    
    public static final int INCLUDE_ALL = 1;
    
    public static final int INCLUDE_DEFAULT_PLUS_LIST = 2;
    
    public static final int INCLUDE_LIST = 3;
    
    public static final int INCLUDE_DEFAULT_UPDATE = 4;

    public static final int INCLUDE_DEFAULT_UPDATE_PLUS_LIST = 5;

    public static final PropertySpecifier DEFAULT = new PropertySpecifier();

    public static final PropertySpecifier DEFAULT_UPDATE = new PropertySpecifier();

    public static final PropertySpecifier ALL = new PropertySpecifier();
    
    /**
     * DEFAULT needs no setup because a new instance already starts in INCLUDE_DEFAULT. These three
     * shared instances have no destination, so their includeProperty returns true for every name.
     */
    static
    {
        DEFAULT_UPDATE.setIncludeMode(INCLUDE_DEFAULT_UPDATE);
        ALL.setIncludeMode(INCLUDE_ALL);
    }
    
    PropertySpecifier()
    {
    }

    PropertySpecifier(DataDestination dest)
    {
        this.destination = dest;
    }

    PropertySpecifier(DataDestination dest, List extra, boolean includeDefault,
        boolean isUpdate)
    {
        this.destination = dest;
        // When includeDefault is false, isUpdate is ignored and the mode is always INCLUDE_LIST.
        this.includeMode = includeDefault ? (isUpdate ? INCLUDE_DEFAULT_UPDATE_PLUS_LIST :
                INCLUDE_DEFAULT_PLUS_LIST) : INCLUDE_LIST;
        this.extraProperties = extra;
    }

    PropertySpecifier(DataDestination dest, List extra, boolean includeDefault)
    {
        this(dest, extra, includeDefault, false);
    }

    public static PropertySpecifier getPropertySpecifier(DataDestination dest,
        List properties, boolean includeDefault)
    {
        return new PropertySpecifier(dest, properties, includeDefault);
    }

    public static PropertySpecifier getPropertySpecifier(DataDestination dest,
        List properties, boolean includeDefault, boolean isUpdate)
    {
        return new PropertySpecifier(dest, properties, includeDefault, isUpdate);
    }

    public int getIncludeMode()
    {
        return includeMode;
    }

    public void setIncludeMode(int mode)
    {
        includeMode = mode;
    }

    public boolean includeProperty(String propName)
    {
        // With no destination there is nothing to look defaults up in, so every property is
        // included whatever the mode.
        if (destination == null)
        {
            return true;
        }

        if (includeMode == INCLUDE_ALL)
        {
            return true;
        }
        else if (includeMode == INCLUDE_DEFAULT)
        {
            return destination.isDefaultProperty(propName);
        }
        else if (includeMode == INCLUDE_DEFAULT_UPDATE)
        {
            return destination.isDefaultUpdateProperty(propName);
        }
        else if (includeMode == INCLUDE_DEFAULT_PLUS_LIST)
        {
            if (destination.isDefaultProperty(propName))
            {
                return true;
            }

            // The list modes require extraProperties to be non-null, because contains is called on
            // it directly.
            if (extraProperties.contains(propName))
            {
                return true;
            }
        }
        else if (includeMode == INCLUDE_DEFAULT_UPDATE_PLUS_LIST)
        {
            if (destination.isDefaultUpdateProperty(propName))
            {
                return true;
            }

            if (extraProperties.contains(propName))
            {
                return true;
            }
        }
        else if (includeMode == INCLUDE_LIST)
        {
            if (extraProperties.contains(propName))
            {
                return true;
            }
        }
        // This is also reached by a list mode whose name is in neither the defaults nor the list,
        // and by any mode value outside the six constants.
        return false;
    }

    public PropertySpecifier getSubTypeSpecifier(Object item)
    {
        if(destination == null) 
        {
            return this;
        }
        DataDestination itemDest = destination.getItemDestination(item);
        // The item's own destination is the one this specifier already uses, so the specifier
        // applies unchanged.
        if (itemDest == destination)
            return this;

        if (includeMode == INCLUDE_ALL)
        {
            return itemDest.getAllPropertySpecifier();
        }
        else if (includeMode == INCLUDE_DEFAULT)
        {
            return itemDest.getDefaultPropertySpecifier();
        }
        else if (includeMode == INCLUDE_DEFAULT_UPDATE)
        {
            return itemDest.getDefaultUpdatePropertySpecifier();
        }
        else if (includeMode == INCLUDE_DEFAULT_UPDATE_PLUS_LIST)
        {
            return getPropertySpecifier(itemDest, extraProperties, true, true);
        }
        else
        {
            // Covers INCLUDE_DEFAULT_PLUS_LIST and INCLUDE_LIST, and any other mode, which becomes
            // INCLUDE_LIST. The extra list is passed on as the same object, not a copy.
            return getPropertySpecifier(itemDest, extraProperties, (includeMode ==
                    INCLUDE_DEFAULT_PLUS_LIST));
        }
    }

    public PropertySpecifier getSubPropertySpecifier(Object item, String propName)
    {
        if (destination == null)
        {
            return DEFAULT;
        }
        DataDestination itemDest = destination.getItemDestination(item);
        // The association is looked up on the item's own destination, so a subtype can add
        // associations that the declared type lacks.
        AssociationSetting assoc = itemDest.getAssociation(propName);
        if (assoc == null)
            return DEFAULT;
        
        DataDestination subDest = (DataDestination)(destination.getService().
            getDestination(assoc.getDestination()));
        // List modes drop their extra names here: the associated destination gets its plain
        // default specifier, or its update default specifier when the mode is an update mode.
        if(includeMode == INCLUDE_ALL)
            return subDest.getSequenceManager().includeAllSpecifier;
        else if(includeMode == INCLUDE_DEFAULT_UPDATE || includeMode == INCLUDE_DEFAULT_UPDATE_PLUS_LIST)
            return subDest.getDefaultUpdatePropertySpecifier();
        else
            return subDest.getSequenceManager().includeDefaultSpecifier;
    }

    public List getExtraProperties()
    {
        return extraProperties;
    }

    public String getIncludeSpecifierString()
    {
        if (includeMode == INCLUDE_ALL)
        {
            return "*";
        }
        else if (includeMode == INCLUDE_DEFAULT || includeMode == INCLUDE_DEFAULT_UPDATE)
        {
            return null;
        }
        else
        {
            StringBuffer sb = new StringBuffer();
            // For example, INCLUDE_DEFAULT_PLUS_LIST with [a, b] gives "+a,b" and INCLUDE_LIST
            // with [a, b] gives "a,b". The update-plus-list mode also gets only "+", so getId adds
            // "::u" to tell it apart.
            if (includeMode == INCLUDE_DEFAULT_PLUS_LIST || includeMode == INCLUDE_DEFAULT_UPDATE_PLUS_LIST)
            {
                sb.append("+");
            }
            if (extraProperties != null)
            {
                for (int i = 0; i < extraProperties.size(); ++i)
                {
                    if (i != 0)
                    {
                        sb.append(",");
                    }
                    sb.append(extraProperties.get(i));
                }
            }
            return sb.toString();
        }
    }

    /**
     * Returns a PropertySpecifier describing which properties from ps are not
     * included in this modifier.
     */
    PropertySpecifier getNeededSpecifier(PropertySpecifier ps)
    {
        // A null result means this specifier already covers everything ps asks for.
        if (includeMode == INCLUDE_ALL)
            return null;
        else if (ps.includeMode == INCLUDE_ALL)
            return ps;
        else if (includeMode == INCLUDE_DEFAULT)
        {
            if (ps.includeMode == INCLUDE_DEFAULT_UPDATE)
                return null;
            else
                return ps;
        }
        else if(includeMode == INCLUDE_DEFAULT_UPDATE)
            return ps;
        else if (ps.includeMode == INCLUDE_DEFAULT || ps.includeMode == INCLUDE_DEFAULT_UPDATE)
        {
            // This specifier carries a list here. A default-plus-list covers either default set,
            // while an update-plus-list covers only the update set and a plain list covers
            // neither.
            if (includeMode == INCLUDE_DEFAULT_PLUS_LIST || (includeMode ==
                    INCLUDE_DEFAULT_UPDATE_PLUS_LIST && ps.includeMode == INCLUDE_DEFAULT_UPDATE))
                return null;
            else
                return ps;
        }
        else
        {
            // Both specifiers carry lists here, and changes collects the names in ps that are
            // missing from this list. For example, this [a] and ps [a, b] give changes [b].
            List changes = new ArrayList();
            for (int i = 0; i < ps.extraProperties.size(); ++i)
            {
                String toAdd = (String)ps.extraProperties.get(i);
                if (!extraProperties.contains(toAdd))
                    changes.add(toAdd);
            }
            // Either ps needs no defaults, or this already has them, so only the missing names
            // need fetching, as a plain list.
            if (ps.includeMode == includeMode ||  ps.includeMode == INCLUDE_LIST ||
                    (ps.includeMode == INCLUDE_DEFAULT_UPDATE_PLUS_LIST && includeMode ==
                            INCLUDE_DEFAULT_PLUS_LIST))
            {
                if (changes.size() == 0)
                    return null;
                return getPropertySpecifier(destination, changes, false);
            }
            else
            {
                // ps also needs defaults that this lacks. With no missing names, the destination's
                // default specifier (or update default specifier) is enough; otherwise the
                // defaults plus the missing names are returned.
                if (changes.size() == 0)
                    return ps.includeMode == INCLUDE_DEFAULT_UPDATE_PLUS_LIST ? 
                        getDefaultUpdateSpecifier(destination) : getDefaultSpecifier(destination);
                else
                    return getPropertySpecifier(destination, changes, true, (ps.includeMode == INCLUDE_DEFAULT_UPDATE_PLUS_LIST));
            }
        }
    }

    PropertySpecifier getDefaultSpecifier(DataDestination dest)
    {
        if (dest == null)
        {
            return DEFAULT;
        }
        return dest.getDefaultPropertySpecifier();
    }

    PropertySpecifier getDefaultUpdateSpecifier(DataDestination dest)
    {
        if (dest == null)
        {
            return DEFAULT_UPDATE;
        }
        return dest.getDefaultUpdatePropertySpecifier();
    }

    /**
     * Returns a new PropertySpecifier if needed which includes all currently
     * included properties plus the given prop.
     */
    PropertySpecifier addProperty(String propName)
    {
        // Default modes have no list to grow, so a new default-plus-list specifier with just this
        // name is built and this one is left unchanged.
        if (includeMode == INCLUDE_DEFAULT || includeMode == INCLUDE_DEFAULT_UPDATE)
        {
            ArrayList props = new ArrayList();  
            props.add(propName);
            return getPropertySpecifier(destination, props, true, 
                (includeMode == INCLUDE_DEFAULT_UPDATE));
        }
        else
        {
            if(includeMode != INCLUDE_ALL)
            {
                // The list is copied before adding, so other holders of the old list are not
                // changed, such as specifiers from getSubTypeSpecifier that share it. Duplicate
                // names are not checked, and INCLUDE_ALL returns itself unchanged.
                extraProperties = new ArrayList(extraProperties);
                extraProperties.add(propName);
            }

            return this;
        }
    }

    /**
     * Returns true if all the properties included in the ps are included in
     * this.
     */
    boolean hasAllProperties(PropertySpecifier ps)
    {
        if (includeMode == INCLUDE_ALL)
            return true;
        if (ps.includeMode == INCLUDE_ALL)
            return false;
        if (includeMode == INCLUDE_DEFAULT)
        {
            if (ps.includeMode == INCLUDE_DEFAULT ||
                ps.includeMode == INCLUDE_DEFAULT_UPDATE)
                return true;
            return false;
        }
        if (includeMode == INCLUDE_DEFAULT_UPDATE)
        {
            if (ps.includeMode == INCLUDE_DEFAULT_UPDATE)
                return true;
            return false;
        }
        if (ps.includeMode == INCLUDE_DEFAULT || ps.includeMode == INCLUDE_DEFAULT_UPDATE)
        {
            // An update-plus-list does not cover plain DEFAULT, because its defaults are the
            // smaller update set.
            if (includeMode == INCLUDE_LIST || (includeMode == INCLUDE_DEFAULT_UPDATE_PLUS_LIST &&
                    ps.includeMode == INCLUDE_DEFAULT))
                return false;
            else
                return true;
        }
        // The mode checks only rule out specifiers that lack the defaults ps needs. Every
        // remaining case still has to cover each extra name of ps, checked below.
        if (ps.includeMode == INCLUDE_DEFAULT_PLUS_LIST)
        {
            if (includeMode == INCLUDE_LIST)
                return false;
            if (includeMode == INCLUDE_DEFAULT_UPDATE_PLUS_LIST)
                return false;
        }
        if(ps.includeMode == INCLUDE_DEFAULT_UPDATE_PLUS_LIST)
        {
            if(includeMode == INCLUDE_LIST)
                return false;
        }
        // For example, this in INCLUDE_DEFAULT_PLUS_LIST with [a, b] and ps in INCLUDE_LIST with
        // [b] gives true, while ps with [c] gives false.
        for (int i = 0; i < ps.extraProperties.size(); ++i)
        {
            Object prop = ps.extraProperties.get(i);
            if (!extraProperties.contains(prop))
                return false;
        }
        return true;
    }

    public String toString()
    {
        if (includeMode == INCLUDE_DEFAULT)
        {
            return "(include default)";
        }
        else if (includeMode == INCLUDE_DEFAULT_UPDATE)
        {
            return "(include default for update)";
        }
        else if (includeMode == INCLUDE_ALL)
        {
            return "(include all)";
        }
        else if (includeMode == INCLUDE_LIST)
        {
            return "include properties " + extraProperties;
        }
        else if (includeMode == INCLUDE_DEFAULT_UPDATE_PLUS_LIST)
        {
            return "include default for update and properties " + extraProperties;
        }
        else
        {
            // Covers INCLUDE_DEFAULT_PLUS_LIST and any mode value outside the constants.
            return "include default and properties " + extraProperties;
        }
    }

    String getId()
    {
        if (destination == null)
        {
            // Without a destination, the default modes give null as their include string, and this
            // turns it into "".
            String id = getIncludeSpecifierString();
            if(id == null)
                id= "";
            return id;
        }
        else if (includeMode == PropertySpecifier.INCLUDE_DEFAULT)
        {
            return destination.getId();
        }
        else if (includeMode == PropertySpecifier.INCLUDE_DEFAULT_UPDATE)
        {
            return destination.getId() + "::u";
        }
        else if (includeMode == PropertySpecifier.INCLUDE_ALL)
        {
            return destination.getId() + "::*";
        }
        else if(includeMode == INCLUDE_DEFAULT_UPDATE_PLUS_LIST)
        {
            // For destination id "x" and list [a], this gives "x::u+a". The same list in
            // INCLUDE_DEFAULT_PLUS_LIST gives "x::+a" and in INCLUDE_LIST gives "x::a", while
            // INCLUDE_ALL gives "x::*".
            return destination.getId() + "::u" + getIncludeSpecifierString();
        }
        return destination.getId() + "::" + getIncludeSpecifierString();
    }

    DataDestination getDestination()
    {
        return destination;
    }

    private int includeMode = INCLUDE_DEFAULT;

    /**
     * Stays null unless a list constructor sets it. INCLUDE_DEFAULT, INCLUDE_DEFAULT_UPDATE and
     * INCLUDE_ALL never read it.
     */
    private List extraProperties = null;

    /**
     * A null destination makes includeProperty accept every property and makes the sub-specifier
     * methods return this or DEFAULT.
     */
    private DataDestination destination;
}
