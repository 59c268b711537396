/*
 * Configures and serves one data-management destination. initialize reads a ConfigMap into paging
 * settings, the item class, identity properties and associations. start then validates that
 * metadata: it resolves the one super-destination, inherits its identity properties and
 * associations, renumbers proxy indexes and registers this destination as a subtype. At run time
 * the class routes each instance to the most specific destination for its class. It also wraps
 * outgoing items in property proxies whose serialization descriptors leave out lazy or unrequested
 * associations, and it builds maps of referenced identities for associated items. Lazy association
 * lists, read-only properties, descriptors and excluded-property lists are computed on demand and
 * cached behind "Set" flags, which invalidateAssociations clears when associations change.
 */
package flex.data;

import flex.data.adapters.AdapterException;
import flex.data.config.AssociationSetting;
import flex.data.config.DataNetworkSettings;
import flex.data.config.MetadataSettings;
import flex.data.messages.DataMessage;
import flex.management.runtime.data.DataDestinationControl;
import flex.messaging.FactoryInstance;
import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.MessageDestination;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.NetworkSettings;
import flex.messaging.io.BeanProxy;
import flex.messaging.io.ClassAliasRegistry;
import flex.messaging.io.PropertyProxy;
import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.io.SerializationDescriptor;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.io.TypeMarshallingContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.log.Log;
import flex.messaging.services.Service;
import flex.messaging.util.ClassUtil;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A message broker destination used to specify data services
 * for the messages sent to and from the client application.
 *
 * @exclude
 */
public class DataDestination extends MessageDestination
{
    /**
     * Service id that both static getDataDestination overloads look up on a broker; if the broker
     * has no service under this id, they throw NO_DATA_SERVICE.
     */
    private static final String DATA_SERVICE_SERVICE_NAME = "data-service";
    static final long serialVersionUID = 8372464577453530045L;

    /**
     * Category used for error logging in this class and returned by getLogCategory; debug tracing
     * of property fetches logs to a separate category instead.
     */
    public static final String LOG_CATEGORY = "Service.Data.General";

    /**
     * ConfigMap property for tag {@code auto-sync-enabled} of file
     * data-management-config.xml.
     * Indicates if server property auto-sync-enabled is enabled.
     */
    public static final String AUTO_SYNC_ENABLED = "auto-sync-enabled";

    /**
     * ConfigMap property for tag {@code cache-items} of file
     * data-management-config.xml.
     * Indicates if server caches items.
     */
    public static final String CACHE_ITEMS = "cache-items";

    /**
     * ConfigMap property for tag {@code item-class} of file
     * data-management-config.xml.
     * Names the class of the items of this destination.
     */
    public static final String ITEM_CLASS = "item-class";

    /**
     * ConfigMap property for tag {@code use-transactions} of file
     * data-management-config.xml. Indicates if server property use  transactions is enabled.
     */
    public static final String USE_TRANSACTIONS = "use-transactions";

    /**
     * Keys read from the metadata section by configureMetadata and configureAssociation, and
     * written back under the same names by describeDestination.
     */
    public static final String METADATA = "metadata";
    public static final String EXTENDS = "extends";
    public static final String IDENTITY = "identity";
    public static final String PROPERTY = "property";
    public static final String UNDEFINED_VALUE = "undefined-value";
    public static final String TYPE = "type";

    /**
     * One to many association.
     */
    public static final String ONE_TO_MANY = "one-to-many";

    /**
     * Many to many association.
     */
    public static final String MANY_TO_MANY = "many-to-many";

    /**
     * One to one association.
     */
    public static final String ONE_TO_ONE = "one-to-one";

    /**
     * Many to one association.
     */
    public static final String MANY_TO_ONE = "many-to-one";

    /**
     * Per-association keys read in configureAssociation; LAZY, PROPERTY, DESTINATION and the
     * optional flags are also emitted by describeDestination.
     */
    public static final String DESTINATION = "destination";
    public static final String LAZY = "lazy";
    public static final String SEQUENCED = "sequenced";
    public static final String READ_ONLY = "read-only";
    public static final String CACHE_REFERENCED_ITEMS = "cache-referenced-items";
    public static final String LOAD_ON_DEMAND = "load-on-demand";
    public static final String HIERARCHICAL_EVENTS = "hierarchical-events";
    public static final String PAGED_UPDATES = "paged-updates";
    public static final String PAGED_COLLECTION = "paged-collection";
    public static final String PAGE_SIZE = "page-size";
    public static final String ORDERED = "ordered";
    public static final String CASCADE = "cascade";
    public static final String PUSH_CHANGES_ONLY = "push-changes-only";

    /**
     * The factory configuration/instance tag.
     * @exclude
     */
    public static final String FACTORY = "factory";

    /**
     * Page size that configurePaging uses when paging is enabled but neither "page-size" nor
     * "pageSize" is configured.
     */
    private static final int DESTINATION_PAGE_SIZE_DEFAULT = 20;
    /**
     * A page size of 0 means the association is not paged. In configureAssociation, a non-zero
     * value forces load-on-demand and, by default, paged updates. validateMetadataSettings rejects
     * a non-zero value on single-valued associations.
     */
    private static final int ASSOC_PAGE_SIZE_DEFAULT = 0;

    /**
     * Message codes passed to DataServiceException.setMessage; each constant is named for the
     * check that raises it.
     */
    private static final int NO_IDENTITY_PROPERTY = 10157;
    private static final int NO_MESSAGE_BROKER = 10163;
    private static final int NO_DATA_SERVICE = 10164;
    private static final int PARTIAL_IDENTITY_TYPES = 10167;
    private static final int NO_MESSAGE_BROKER_TO_RETURN = 10168;
    private static final int ITEM_CLASS_MISMATCH = 10171;
    private static final int EXTENDS_DEST_NOT_FOUND = 10173;
    private static final int CLASS_HIERARCHY_HAS_ID_PROP_MISMATCH = 10174;
    private static final int MISSING_ITEM_CLASS_WITH_EXTENDS = 10175;
    private static final int INVALID_EXTENDS_VALUE = 10176;
    private static final int WRONG_TYPE_FOR_DESTINATION = 10177;
    private static final int SUB_TYPES_MUST_NOT_INHERIT_FROM_EACH_OTHER_WITHOUT_EXTENDS = 10178;
    private static final int CYCLE_IN_EXTENDS = 10179;
    private static final int INVALID_DESTINATION_FOR_ASSOCIATION = 10180;
    private static final int SINGLE_INHERITANCE_ONLY = 10185;
    private static final int NO_PAGING_OF_SINGLE_VALUED_ASSOCIATIONS = 10186;

    /**
     * Defaults for these flags are set in the constructor and may be overridden by initialize,
     * which reads each boolean with the current value as its fallback.
     */
    private boolean autoSyncEnabled;
    private boolean pushChangesOnly = false;
    /**
     * cacheItems can come from configuration; cacheItemsForUpdates is only reachable through its
     * getter and setter here.
     */
    private boolean cacheItems = true;
    private boolean cacheItemsForUpdates = true;
    private Class itemClass;
    private String itemClassName;
    private MetadataSettings metadataSettings;
    private boolean useTransactions; // wrap update massage in a transaction if true
    private SequenceManager sequenceManager;

    /**
     * Cache for the serialization descriptor in default include mode. The flag records that it was
     * computed, and the descriptor may still be null when computation found nothing to exclude.
     */
    private boolean serializationDescriptorSet = false;
    private SerializationDescriptor serializationDescriptor;

    /**
     * Filled by getLazyAssociations: the lazy associations (null when none) and the count of
     * non-lazy ones.
     */
    private boolean lazyAssociationsSet = false;
    private List lazyAssociations;
    private int numNonLazyAssociations;

    private boolean readOnlyPropertiesSet = false;
    private List readOnlyProperties;

    /**
     * allProperties comes from a proxy over a sample item. excludedPropertiesCache maps each
     * non-default specifier to its excluded names. invalidateAssociations clears both.
     */
    private boolean allPropertiesSet = false;
    private List<String> allProperties;
    private Map<PropertySpecifier, List<String>> excludedPropertiesCache =
            new ConcurrentHashMap<PropertySpecifier, List<String>>();

    /**
     * Running counts kept up to date by addAssociation, setMetadataSettings and the inheritance
     * step of validation. numSequencedAssociations also serves as the next proxy index for a
     * sequenced association.
     */
    private int numSequencedAssociations;
    private int numLoadOnDemandAssociations;
    /**
     * Package-visible; spreadNeedsReferenceIdsFlag sets it to true and nothing in this class sets
     * it back to false.
     */
    boolean needsReferencedIds;
    private boolean hasSelfAssociations;
    private DataDestinationControl controller;
    /**
     * extendsNames holds only explicitly configured names. internalExtendsNames also records a
     * destination inferred from the item class's superclass and feeds describeDestination.
     * extendsDestinations holds the resolved destinations.
     */
    private String[] extendsNames = null;
    private String[] internalExtendsNames = null;
    private DataDestination[] extendsDestinations = null;
    /**
     * metadataValidated makes validation run once. metadataValidationPending is true only while
     * validation is running, so a re-entrant call is recognised.
     */
    private boolean metadataValidated = false;
    private boolean metadataValidationPending = false;
    /**
     * classToSubDest memoises class to most specific destination, including classes that resolve
     * to this destination itself. subTypes and subDests receive the same destinations in the same
     * order from addSubType.
     */
    private Map classToSubDest = null;
    private ArrayList subTypes = null;
    private List<DataDestination> subDests = null;
    private boolean hasSequencedAssociations;
    private boolean hasSequencedAssociationsSet = false;
    
    /**
     * Built together by getLazyAssociations and consumed by getExcludedProperties for the default,
     * all and default-plus-list include modes.
     */
    private List defaultExcludePropertyNames;
    private List lazyPropertyNames;
    private List onDemandPropertyNames;

    /**
     * Shared specifiers handed out by the getters below and by getPropertySpecifier for a null or
     * "*" include spec.
     */
    private PropertySpecifier includeAllSpecifier;
    private PropertySpecifier includeDefaultSpecifier;
    private PropertySpecifier includeDefaultUpdateSpecifier;
    private boolean buildExtendsFromItemClass = false;
    /**
     * @exclude
     */
    private boolean factoryDefined = false;

    /**
     * Constructor.
     */
    public DataDestination()
    {
        // Delegates with management disabled.
        this(false);
    }

    /**
     * Constructor.
     */
    public DataDestination(boolean enableManagement)
    {
        super(enableManagement);
        cacheItems = true;
        // Replaced with DataNetworkSettings so that configurePaging and describeDestination can
        // cast networkSettings to that type.
        networkSettings = new DataNetworkSettings();
        metadataSettings = new MetadataSettings();
        sequenceManager = new SequenceManager(enableManagement, this);
        useTransactions = true;
        autoSyncEnabled = true;
        // The default specifier keeps the constructor's include mode; the all and default-update
        // specifiers are switched to modes 1 and 4.
        includeAllSpecifier = new PropertySpecifier(this);
        includeAllSpecifier.setIncludeMode(1);
        includeDefaultSpecifier = new PropertySpecifier(this);
        includeDefaultUpdateSpecifier = new PropertySpecifier(this);
        includeDefaultUpdateSpecifier.setIncludeMode(4);
    }

    /**
     * Finds the destination identified by the destination name parameter
     * associated with the server specified by the server id parameter.
     * @param destinationName the name of the destination
     * @param serverId the id of server
     * @return the data destination
     */
    public static DataDestination getDataDestination(String serverId, String destinationName)
    {
        // Looks up the broker registered under serverId; if there is none, throws
        // NO_MESSAGE_BROKER with serverId as the argument.
        MessageBroker broker = MessageBroker.getMessageBroker(serverId);
        if (broker == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(NO_MESSAGE_BROKER, new Object[] {serverId});
            throw dse;
        }
        // The cast requires the service registered under "data-service" to be a DataService; a
        // service of another type raises ClassCastException.
        DataService ds = (DataService) broker.getService(DATA_SERVICE_SERVICE_NAME);
        if (ds == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(NO_DATA_SERVICE, new Object[] {serverId});
            throw dse;
        }
        // Whatever the service returns for the name is cast to DataDestination, so a destination
        // of another type raises ClassCastException.
        return (DataDestination) ds.getDestination(destinationName);
    }

    /**
     * Finds the destination identified by the <code>destinationName</code> parameter
     * associated with the current server, ie. the server intialized in the current FlexContext.
     * @param destinationName the name of the destination
     * @return the data destination
     */
    public static DataDestination getDataDestination(String destinationName)
    {
        // Uses the broker bound to the current FlexContext instead of one looked up by id; the
        // error message reports the server as "(current)".
        MessageBroker broker = FlexContext.getMessageBroker();
        if (broker == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(NO_MESSAGE_BROKER_TO_RETURN);
            throw dse;
        }
        DataService ds = (DataService) broker.getService(DATA_SERVICE_SERVICE_NAME);
        if (ds == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(NO_DATA_SERVICE, new Object[] {"(current)"});
            throw dse;
        }
        return (DataDestination) ds.getDestination(destinationName);
    }

    /**
     * {@inheritDoc}
     */
    public void initialize(String id, ConfigMap properties)
    {
        // Super configuration is always applied first, even when the property map is empty.
        super.initialize(id, properties);
        // A null or empty map keeps every constructor default, including factoryDefined, and
        // leaves the validation flags untouched.
        if (properties == null || properties.size() == 0)
        {
            return;
        }

        configurePaging(properties);
        configureItemClass(properties); // must set up before metadata
        configureMetadata(properties);
        configurePropertySettings(properties);
        // Each flag falls back to its current value, so a value set earlier through a setter
        // survives when the tag is absent.
        useTransactions = properties.getPropertyAsBoolean(USE_TRANSACTIONS, useTransactions);
        autoSyncEnabled = properties.getPropertyAsBoolean(AUTO_SYNC_ENABLED, autoSyncEnabled);
        pushChangesOnly = properties.getPropertyAsBoolean(PUSH_CHANGES_ONLY, pushChangesOnly);
        // Clearing both flags makes the next start validate the reconfigured metadata again.
        metadataValidated = false;
        metadataValidationPending = false;
        // Once a factory or source has been seen, a later initialize without one does not reset
        // the flag.
        if (!factoryDefined)
        {
            factoryDefined = properties.getPropertyAsString(FACTORY, null) != null ||
                properties.getPropertyAsString("source", null) != null;
        }
    }

    @Override
    public FactoryInstance getFactoryInstance()
    {
        /* If this guy extends from another destination which has a factory defined then return that instance. */
        if (!factoryDefined && extendsDestinations != null)
        {
            // Only the first super-destination is consulted; parseExtends permits at most one
            // configured name.
            return extendsDestinations[0].getFactoryInstance();
        }
        else
        {
            return super.getFactoryInstance();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void start()
    {
        // Validation runs after the base start, so a metadata error is thrown from a destination
        // already started by the superclass. The sequence manager is then registered with the
        // service's cache cleaner, and stop unregisters it.
        super.start();
        validateMetadataSettings();
        ((DataService)super.getService()).getSmItemCacheCleaner().registerSMForCleaning(sequenceManager);
    }

    /**
     * {@inheritDoc}
     */
    public void stop()
    {
        ((DataService)super.getService()).getSmItemCacheCleaner().unregisterSMForCleaning(sequenceManager);
        // Drops this class's entry from the shared static map, so findExtendsDestination stops
        // resolving the class.
        if (itemClass != null)
        {
            itemClassToDestination.remove(itemClass);
        }
        super.stop();
        // Management controls of the sequence manager are removed after the base stop completes.
        sequenceManager.unregisterControl();
    }

    /**
     * Returns at once when already validated. On success it leaves resolved super-destinations,
     * inherited identity properties and a final association list with proxy indexes. Any failure
     * throws DataServiceException and leaves metadataValidated false.
     */
    private void validateMetadataSettings()
    {
        if (metadataValidated)
            return;

        // A call that arrives while this destination's own validation is still running was reached
        // back through the extends chain, and it is reported as a cycle.
        if (metadataValidationPending)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(CYCLE_IN_EXTENDS, new Object[]{getId(), Arrays.asList(extendsNames)});
            throw dse;
        }

        // Cleared in the finally block, so a failed validation can be retried without being
        // mistaken for a cycle.
        metadataValidationPending = true;

        try {
            if (metadataSettings == null)
            {
                metadataSettings = new MetadataSettings();
            }

            // Without explicit extends, a super-destination is inferred only when
            // build-extends-from-item-class is on and an item class is loaded.
            if (extendsNames == null || extendsNames.length <= 0)
            {
                if (buildExtendsFromItemClass && itemClass != null)
                {
                    /* Find super class of itemClass */
                    DataDestination extendsDest = findExtendsDestination(itemClass);

                    if (extendsDest != null)
                    {
                        /* Set extends */
                        extendsDestinations = new DataDestination[1];
                        // The inferred name goes only into internalExtendsNames. extendsNames
                        // stays null, so getExtendsNames and the item-class check below treat it
                        // as not explicit.
                        extendsDestinations[0] = extendsDest;
                        internalExtendsNames = new String[1];
                        internalExtendsNames[0] = extendsDest.getId();
                    }
                }
            }
            else // We have specified extends
            {
                // Each name is resolved through the owning service; the first name that does not
                // resolve throws EXTENDS_DEST_NOT_FOUND.
                DataDestination[] extendsDests = new DataDestination[extendsNames.length];
                for (int i=0; i < extendsNames.length; i++)
                {
                    extendsDests[i] = getDestination(extendsNames[i]);
                    if (extendsDests[i] == null)
                    {
                        DataServiceException dse = new DataServiceException();
                        dse.setMessage(EXTENDS_DEST_NOT_FOUND, new Object[]{getId(), extendsNames[i]});
                        throw dse;
                    }
                }
                extendsDestinations = extendsDests;
            }

            // A destination with no identity properties passes here only when it has a
            // super-destination, because identities are inherited below; the check is repeated
            // after inheritance.
            if (metadataSettings.getIdentityPropertyNames().size() < 1 && extendsDestinations == null)
            {
                DataServiceException dse = new DataServiceException();
                dse.setMessage(NO_IDENTITY_PROPERTY, new Object[]{getId()});
                throw dse;
            }

            // Every association must refer to an existing destination.
            List associations = getMetadataSettings().getAssociationSettings();
            // Checks that every association, own or later inherited, names a destination the
            // service knows.
            for (int i = 0; i < associations.size(); i++)
            {
                AssociationSetting assoc = (AssociationSetting) associations.get(i);
                DataDestination nestedDest = getDestination(assoc.getDestination());
                if (nestedDest == null)
                {
                    DataServiceException dse = new DataServiceException();
                    dse.setMessage(INVALID_DESTINATION_FOR_ASSOCIATION, new Object[]{getId(), assoc.getProperty(), assoc.getDestination()});
                    throw dse;
                }
            }

            // Explicit extends requires an item-class name. Only the configured name is tested,
            // not whether the class loaded.
            if (extendsNames != null && itemClassName == null)
            {
                DataServiceException dse = new DataServiceException();
                dse.setMessage(MISSING_ITEM_CLASS_WITH_EXTENDS, new Object[]{getId()});
                throw dse;
            }

            if (extendsDestinations != null)
            {
                // Each super-destination is started before this one registers with it, so its own
                // inheritance and validation are complete. addSubType may throw if sibling
                // subtypes' classes overlap without extends.
                for (int i = 0; i < extendsDestinations.length; i++)
                {
                    // Ensure that super-type is started:
                    if (!extendsDestinations[i].isStarted())
                    {
                        extendsDestinations[i].start();
                    }
                    extendsDestinations[i].addSubType(this);
                }

                // When we extend types, we use their identity properties
                // If we don't correctly specify them on ourselves they will
                // be inherited:
                List idProperties = extendsDestinations[0].metadataSettings.getIdentityPropertyNames();
                // When none are declared, identity names are copied from the first
                // super-destination together with any declared type and undefined value.
                List curIdProps = metadataSettings.getIdentityPropertyNames();
                if (curIdProps == null || curIdProps.size() == 0)
                {
                    for (int i = 0; i < idProperties.size(); i++)
                    {
                        String idName = (String) idProperties.get(i);
                        metadataSettings.addIdentityPropertyName(idName);
                        Class type = extendsDestinations[0].metadataSettings.getIdentityPropertyType(idName);
                        if (type != null)
                        {
                            metadataSettings.setIdentityPropertyClass(idName, type);
                        }
                        String undefValue = extendsDestinations[0].metadataSettings.getIdentityUndefinedValue(idName);
                        if (undefValue != null)
                        {
                            metadataSettings.setIdentityUndefinedValue(idName, undefValue);
                        }
                    }
                }
                else if (!curIdProps.equals(idProperties))
                {
                    // Declared identities must equal the inherited list exactly, order included,
                    // because List.equals is used; for example [id] against [id, version] is
                    // rejected.
                    DataServiceException dse = new DataServiceException();
                    dse.setMessage(CLASS_HIERARCHY_HAS_ID_PROP_MISMATCH, new Object[]{getId(), idProperties, curIdProps});
                    throw dse;
                }

                // Starts at index 1 because index 0 is the reference list; each further
                // super-destination must have identical identity properties.
                for (int i = 1; i < extendsDestinations.length; i++)
                {
                    List otherIdProps = extendsDestinations[i].metadataSettings.getIdentityPropertyNames();
                    if (!otherIdProps.equals(idProperties))
                    {
                        DataServiceException dse = new DataServiceException();
                        dse.setMessage(CLASS_HIERARCHY_HAS_ID_PROP_MISMATCH, new Object[]{getId(), idProperties, otherIdProps});
                        throw dse;
                    }
                }

                // When we extend types we need to "inherit" some of their associations.
                // Only do this if we haven't explicitly set our own associations of
                // the same name. Note that we don't explicitly recurse here (ie if we go
                // one level up, we automatically get all the levels above that one).
                List toInsert = null;
                // allInherited collects each distinct inherited association, compared with
                // AssociationSetting's equals. Its size later becomes the base for numbering this
                // destination's own proxy indexes.
                List allInherited = new ArrayList();
                for (int j=0; j < extendsDestinations.length; j++)
                {
                    List superAssocs = extendsDestinations[j].metadataSettings.getAssociationSettings();
                    for (int i = 0; i < superAssocs.size(); i++)
                    {
                        AssociationSetting assoc = (AssociationSetting) superAssocs.get(i);
                        // An own association with the same property name overrides the inherited
                        // one and keeps its own settings.
                        AssociationSetting override = getAssociation(assoc.getProperty());
                        int inheritedIndex = allInherited.indexOf(assoc);
                        AssociationSetting inheritedAssoc = (inheritedIndex == -1) ? null : (AssociationSetting) allInherited.get(inheritedIndex);

                        // The first time an overridden association is inherited, the override
                        // takes the inherited proxy index, so both use the same slot.
                        if (override != null && inheritedAssoc == null)
                        {
                            // We override the association and it is the first time it is inherited
                            override.setProxyIndex(assoc.getProxyIndex());
                        }

                        // An inherited association not overridden is queued once for insertion, in
                        // the order the super-destinations list it.
                        if (override == null && (toInsert == null || !toInsert.contains(assoc)))
                        {
                            if (toInsert == null)
                                toInsert = new ArrayList();
                            toInsert.add(assoc);
                        }

                        // If the same association arrives through two super-destinations, the
                        // first occurrence is kept; differing proxy indexes are only logged.
                        if (inheritedAssoc == null)
                        {
                            allInherited.add(assoc);
                        }
                        else
                        {
                            if (assoc.getProxyIndex() != inheritedAssoc.getProxyIndex())
                            {
                                // Hopefully this happens rarely... if you are seeing this
                                // consider the number of associations and their properties
                                // on the types you are extending... better to push them
                                // down into a mixin which can be extended.
                                if (Log.isError())
                                {
                                    Log.getLogger(LOG_CATEGORY).error(
                                        "Inherited same property from two types with different proxy indexes: " +
                                        assoc.getProperty() + ": " + assoc.getProxyIndex() +
                                        " != " + inheritedAssoc.getProxyIndex());
                                }
                            }
                        }
                    }
                }

                // Now reset proxy indices for our associations to be greater than any inherited:
                int maxProxyIndex = allInherited.size();
                // Own associations not found in allInherited get consecutive indexes after the
                // inherited ones. For example, with 3 inherited and own associations x and y, x
                // gets 3 and y gets 4.
                int ct = 0;
                for (int i = 0; i < metadataSettings.getAssociationSettings().size(); i++)
                {
                    AssociationSetting assoc = metadataSettings.getAssociationSettings().get(i);
                    if (!allInherited.contains(assoc))
                    {
                        assoc.setProxyIndex(ct++ + maxProxyIndex);
                    }
                }

                if (toInsert != null)
                {
                    // Cached derived lists are dropped before the association list changes, so
                    // they are rebuilt with the inherited entries.
                    invalidateAssociations();

                    for (int i = 0; i < toInsert.size(); i++)
                    {
                        AssociationSetting assoc = (AssociationSetting) toInsert.get(i);
                        // Inherited associations go first so they must get added to the
                        // beginning of this list:
                        getMetadataSettings().getAssociationSettings().add(i, assoc);
                        // Inherited associations keep their inherited proxy index; only the
                        // sequenced and load-on-demand counts are increased here.
                        if (assoc.getSequenced())
                        {
                            numSequencedAssociations++;
                        }
                        if (assoc.isLoadOnDemand())
                        {
                            numLoadOnDemandAssociations++;
                        }
                    }
                }
            }

            // Repeated after inheritance, so a hierarchy with no identity anywhere is rejected.
            if (metadataSettings.getIdentityPropertyNames().size() < 1)
            {
                DataServiceException dse = new DataServiceException();
                dse.setMessage(NO_IDENTITY_PROPERTY, new Object[]{getId()});
                throw dse;
            }

            associations = getMetadataSettings().getAssociationSettings();
            // Paging is allowed only on multi-valued associations; any single-valued association
            // with a non-zero page size is rejected.
            for (int i = 0; i < associations.size(); i++)
            {
                AssociationSetting assoc = (AssociationSetting) associations.get(i);
                if (!assoc.isMulti() && assoc.getPageSize() != ASSOC_PAGE_SIZE_DEFAULT)
                {
                    DataServiceException dse = new DataServiceException();
                    dse.setMessage(NO_PAGING_OF_SINGLE_VALUED_ASSOCIATIONS, new Object[]{getId(), assoc.getProperty()});
                    throw dse;
                }
            }
        }
        finally
        {
            // Reset even when an exception escapes, so a retry is not mistaken for a cycle.
            metadataValidationPending = false;
        }

        // Set only when every check passed.
        metadataValidated = true;
    }

    /**
     * Walks up the superclass chain and returns the first destination registered for an ancestor
     * class, or null once Object's superclass (null) is reached. For example, with Beagle extends
     * Dog extends Animal and only Animal registered, it returns Animal's destination.
     */
    private DataDestination findExtendsDestination(Class itemClass)
    {
        DataDestination result = null;
        Class superClass = itemClass.getSuperclass();
        if (superClass != null)
        {
            result = (DataDestination) itemClassToDestination.get(superClass);
            if (result == null)
            {
                result = findExtendsDestination(superClass);
            }
        }
        return result;
    }

    /**
     * Records newDest as a direct subtype of this destination and maps its item class to it.
     */
    private void addSubType(DataDestination newDest)
    {
        // The first subtype is added without the overlap check, since there is nothing to compare
        // it with.
        if (subTypes == null)
        {
            subTypes = new ArrayList();
        }
        else
        {
            // Ensure that our new DataDestination isn't a subtype of another
            Class newClass = newDest.itemClass;
            if (newClass != null)
            {
                for (int i=0; i < subTypes.size(); i++)
                {
                    DataDestination prevDest = (DataDestination) subTypes.get(i);
                    Class prevClass = prevDest.itemClass;
                    if ((prevClass.isAssignableFrom(newClass) &&
                            !newDest.extendsDestination(prevDest)) ||
                        (newClass.isAssignableFrom(prevClass) &&
                          !prevDest.extendsDestination(newDest)))
                    {
                        DataServiceException dse = new DataServiceException();
                        dse.setMessage(SUB_TYPES_MUST_NOT_INHERIT_FROM_EACH_OTHER_WITHOUT_EXTENDS,
                                new Object[] { getId(), prevDest.getId(), prevClass.getName(),
                                newDest.getId(), newClass.getName() });
                        throw dse;
                    }
                }
            }
        }
        // Appended after the check passes, so a rejected destination is never registered.
        subTypes.add(newDest);
        if (classToSubDest == null)
        {
            classToSubDest = new ConcurrentHashMap();
        }
        // Only subtypes with a loaded item class enter the class map; others are still in subTypes
        // and subDests.
        if (newDest.itemClass != null)
        {
            classToSubDest.put(newDest.itemClass, newDest);
        }

        // Holds the same destinations as subTypes with a typed list; getHasSequencedAssociations
        // walks it.
        if (subDests == null)
        {
            subDests = new ArrayList<DataDestination>();
        }
        subDests.add(newDest);
    }

    /**
     * Returns the live list, or null before any subtype has registered.
     */
    public List getSubTypes()
    {
        return subTypes;
    }

    public DataDestination getItemDestination(Object inst)
    {
        // A null instance has no class to route by, so it maps to this destination.
        if (inst == null)
        {
            return this; // Safe
        }
        return getClassDestination(inst.getClass());
    }

    /**
     * Returns the data destination, within this type hierarchy, associated with
     * the given class. The class provided must be identical to or a subtype of
     * the item-class associated with this data destination. Otherwise a
     * DataServiceException is thrown
     *
     * @param aClass the class to look up
     * @return the destination for the class
     */
    public DataDestination getClassDestination(Class aClass)
    {
        // With no registered subtypes or no item class there is nothing to narrow, so this
        // destination is returned for any class.
        if (classToSubDest == null || itemClass == null)
        {
            return this; // Safe
        }

        // The class must be the item class or a subclass of it; otherwise
        // WRONG_TYPE_FOR_DESTINATION is thrown.
        if (!itemClass.isAssignableFrom(aClass))
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(WRONG_TYPE_FOR_DESTINATION,
                    new Object[]{getId(), aClass.getName(), itemClass.getName()});
            throw dse;
        }

        DataDestination subType;
        // Exact or memoised match: a subtype's own class or a class resolved on an earlier call.
        if ((subType = (DataDestination) classToSubDest.get(aClass)) != null)
        {
            return subType;
        }

        // The first subtype whose class is assignable from aClass wins, and the search recurses
        // into that subtype's own subtypes. For example, Animal→Dog with aClass Beagle resolves
        // through Dog's destination, and the result is cached for Beagle.
        for (int i = 0; i < subTypes.size(); i++)
        {
            DataDestination subDest = (DataDestination) subTypes.get(i);
            Class cl = subDest.itemClass;
            if (cl.isAssignableFrom(aClass))
            {
                DataDestination subSubDest = subDest.getClassDestination(aClass);
                classToSubDest.put(aClass, subSubDest);
                return subSubDest;
            }
        }
        // No subtype matched, so aClass is cached as belonging to this destination and later
        // lookups skip the loop.
        classToSubDest.put(aClass, this);

        return this;
    }

    /**
     * Returns the auto-sync-enabled property.
     * @return true if auto-sync is enabled
     */
    public boolean isAutoSyncEnabled()
    {
        return autoSyncEnabled;
    }

    /**
     * Sets the auto-sync-enabled property.
     * @param autoSyncEnabled the boolean value to set
     */
    public void setAutoSyncEnabled(boolean autoSyncEnabled)
    {
        this.autoSyncEnabled = autoSyncEnabled;
    }

    /**
     * Returns the cache-items property.
     * @return true if items are cached
     */
    public boolean getCacheItems()
    {
        return cacheItems;
    }

    /**
     * Sets the cache-items property.
     * @param cacheItems true if items are to be cached
     */
    public void setCacheItems(boolean cacheItems)
    {
        this.cacheItems = cacheItems;
    }

    /**
     * Not read from configuration here; defaults to true.
     */
    public boolean getCacheItemsForUpdates()
    {
        return cacheItemsForUpdates;
    }

    public void setCacheItemsForUpdates(boolean ci)
    {
        this.cacheItemsForUpdates = ci;
    }


    /**
     * Returns the item-class property
     *
     * @return the class of items that this destination returns
     */
    public Class getItemClass()
    {
        return itemClass;
    }

    /**
     * The class name of item returned
     * @param itemClassName the class name of items
     */
    public void setItemClass(String itemClassName)
    {
        setItemClass(itemClassName, null);
    }

    /**
     * Sets the item-class property using the specified class name and the
     * class loader passed in.
     *
     * @param itemClassName the class name of items
     * @param classLoader the class loader to load the class with, or null for the default
     * @exclude
     */
    public void setItemClass(String itemClassName, ClassLoader classLoader)
    {
        try
        {
            // Without an explicit loader, the broker's class loader from FlexContext is used,
            // falling back to the loader of this class when no broker is bound.
            if (classLoader == null)
            {
                if (FlexContext.getMessageBroker() == null)
                    classLoader = this.getClass().getClassLoader();
                else
                    classLoader = FlexContext.getMessageBroker().getClassLoader();
            }

            // The name is stored before loading, so it is kept even if loading fails.
            this.itemClassName = itemClassName;
            // A null name leaves itemClass as it was.
            if (itemClassName != null)
            {
                itemClass = ClassUtil.createClass(itemClassName, classLoader);
            }

            // Registers whichever class is current in the shared map, so findExtendsDestination in
            // other destinations can resolve it.
            if (itemClass != null)
            {
                itemClassToDestination.put(itemClass, this);
            }
        }
        catch (RuntimeException exc)
        {
            // A load failure is only logged; itemClass keeps its previous value and the
            // destination continues to start.
            if (Log.isError())
            {
                Log.getLogger(LOG_CATEGORY).error(
                    "Unable to find item-class: " + itemClassName + " for destination: " + getId());
            }
        }
    }

    /**
     * Shared by every DataDestination: maps an item class to the destination that loaded it.
     * setItemClass fills it, findExtendsDestination reads it and stop removes entries.
     */
    static Map itemClassToDestination = new HashMap();

    /**
     * When true, wrapOutgoingMessage restricts pushed updates to the changed properties and sends
     * their list in the DSincludeSpec header.
     */
    public void setPushChangesOnly(boolean val)
    {
        pushChangesOnly = val;
    }

    public boolean getPushChangesOnly()
    {
        return pushChangesOnly;
    }

    /**
     * Sets the "build-extends-from-item-class" property.
     * Indicates extends is to be build from item class.
     * @param at the boolean value of the property
     * @exclude
     */
    public void setBuildExtendsFromItemClass(boolean at)
    {
        buildExtendsFromItemClass = at;
    }

    /**
     * Returns the "build-extends-from-item-class" property.
     * @return the boolean value of the property.
     * @exclude
     */
    public boolean getBuildExtendsFromItemClass()
    {
        return buildExtendsFromItemClass;
    }

    /**
     * Returns the {@code <metadata>} section properties of the
     * data-management-config.xml file.
     *
     * @return the metadata section properties of the data-management-config.xml file.
     */
    public MetadataSettings getMetadataSettings()
    {
        return metadataSettings;
    }

    /**
     * Sets the metadata-settings property.
     * @param metadataSettings a metadata-settings to be set.
     * @exclude
     */
    public void setMetadataSettings(MetadataSettings metadataSettings)
    {
        // Validation reruns only if the destination is started and was not already validated,
        // because validateMetadataSettings returns at once once metadataValidated is set.
        this.metadataSettings = metadataSettings;
        // rerun the check of configuration that might have been impossible
        // while metadataSettings were not injected yet
        if (isStarted())
            validateMetadataSettings();

        // Counts continue from their current values, so sequenced associations get indexes after
        // existing ones. For example, with a count of 2 and two new sequenced associations, they
        // get 2 and 3 and the count becomes 4.
        if (metadataSettings != null && metadataSettings.getAssociationSettings().size() != 0)
        {
            for (int i = 0; i < metadataSettings.getAssociationSettings().size(); i++)
            {
                AssociationSetting assoc = metadataSettings.getAssociationSettings().get(i);
                if (assoc.getSequenced())
                {
                    assoc.setProxyIndex(numSequencedAssociations);
                    numSequencedAssociations++;
                }
                if (assoc.isLoadOnDemand())
                {
                    numLoadOnDemandAssociations++;
                }
            }
        }
    }

    /**
     * @exclude
     */
    public void setNetworkSettings(NetworkSettings networkSettings)
    {
        // The cast rejects any NetworkSettings that is not DataNetworkSettings with
        // ClassCastException before the value is stored.
        DataNetworkSettings dns = (DataNetworkSettings) networkSettings; // Invocation Error check
        super.setNetworkSettings(dns);
    }

    /**
     * @exclude
     */
    public void setService(Service service) // Invocation Error check
    {
        // The cast rejects any service that is not a DataService with ClassCastException before it
        // is attached.
        DataService dataService = (DataService)service;
        super.setService(dataService);
    }

    /**
     * Returns the use-transactions property.
     * @return true if transactions are used
     */
    public boolean isUseTransactions()
    {
        return useTransactions;
    }

    /**
     * Sets the use-transactions property.
     * @param useTransactions true to enable transactions.
     */
    public void setUseTransactions(boolean useTransactions)
    {
        this.useTransactions = useTransactions;
    }

    /**
     * @exclude
     */
    public AssociationSetting getAssociation(String propertyName)
    {
        // Linear, case-sensitive search by property name; the first match wins, and null means the
        // property is not an association.
        List associations = getMetadataSettings().getAssociationSettings();
        for (int i = 0; i < associations.size(); i++)
        {
            AssociationSetting assoc = (AssociationSetting) associations.get(i);
            if (assoc.getProperty().equals(propertyName))
            {
                return assoc;
            }
        }
        return null;
    }

    /**
     * @exclude
     */
    public List<AssociationSetting> getAssociations()
    {
        // Returns the live list, so validation's insertion of inherited associations is visible to
        // callers.
        return getMetadataSettings().getAssociationSettings();
    }

    /**
     * @exclude
     */
    boolean getHasSequencedAssociations()
    {
        // Computed once: true if this destination has sequenced associations or any subdestination
        // has them, checked recursively. invalidateAssociations does not reset this cache.
        if (!hasSequencedAssociationsSet)
        {
            hasSequencedAssociations = (getNumSequencedAssociations() > 0);
            if (!hasSequencedAssociations && subDests != null)
            {
                for (int i=0; i < subDests.size(); i++)
                {
                    if (subDests.get(i).getHasSequencedAssociations())
                    {
                        hasSequencedAssociations = true;
                        break;
                    }
                }
            }
            hasSequencedAssociationsSet = true;
        }
        return hasSequencedAssociations;
    }

    private void invalidateAssociations()
    {
        // Resets only when something was computed. Clearing the needs-referenced-ids flag on the
        // DataService makes the next getNeedsReferencedIds recompute for every destination of that
        // service.
        if (serializationDescriptorSet ||
            lazyAssociationsSet ||
            readOnlyPropertiesSet ||
            getNeedsReferencedIdsSet() ||
            allPropertiesSet)
        {
            allPropertiesSet = false;
            readOnlyPropertiesSet = false;
            lazyAssociationsSet = false;
            serializationDescriptorSet = false;
            setNeedsReferencedIdsSet(false);
            excludedPropertiesCache.clear();
        }
    }

    public void addAssociation(AssociationSetting setting)
    {
        // Invalidation comes first so cached lists never miss the new association.
        invalidateAssociations();

        getMetadataSettings().addAssociationSetting(setting);
        // A sequenced association gets the count before increment as its proxy index, so the first
        // gets 0 and the second 1; non-sequenced ones get no index here.
        if (setting.getSequenced())
        {
            setting.setProxyIndex(numSequencedAssociations);
            numSequencedAssociations++;
        }
        if (setting.isLoadOnDemand())
        {
            numLoadOnDemandAssociations++;
        }
    }

    /**
     * @exclude
     */
    public List getLazyAssociations()
    {
        if (!lazyAssociationsSet)
        {
            // One pass builds the lazy list, the default-exclude names, the lazy names and the
            // on-demand names; lazyAssocs stays null when no association is lazy.
            List lazyAssocs = null;
            List associations = getMetadataSettings().getAssociationSettings();
            int nonlazy = 0;

            defaultExcludePropertyNames = new ArrayList();
            onDemandPropertyNames = new ArrayList();
            lazyPropertyNames = new ArrayList();

            for (int i = 0; i < associations.size(); i++)
            {
                AssociationSetting assoc = (AssociationSetting) associations.get(i);
                String propName = assoc.getProperty();
                // Lazy properties are excluded by default and also listed separately for the
                // include-all mode.
                if (assoc.getLazy())
                {
                    if (lazyAssocs == null)
                    {
                        lazyAssocs = new ArrayList();
                    }
                    lazyAssocs.add(assoc);
                    lazyPropertyNames.add(propName);
                    defaultExcludePropertyNames.add(propName);
                }
                else
                {
                    nonlazy++;
                }

                // Load-on-demand properties join the default excludes too. A property that is both
                // lazy and load-on-demand appears twice in defaultExcludePropertyNames.
                if (assoc.isLoadOnDemand())
                {
                    defaultExcludePropertyNames.add(propName);
                    onDemandPropertyNames.add(propName);
                }

                // Self-association means the association's destination id equals this
                // destination's id; the flag is only ever set to true.
                if (assoc.getDestination().equals(getId()))
                {
                    hasSelfAssociations = true;
                }
            }
            // The flag is set last, after all lists are assigned.
            lazyAssociations = lazyAssocs;
            lazyAssociationsSet = true;
            numNonLazyAssociations = nonlazy;
        }
        return lazyAssociations;
    }

    /**
     * @exclude
     */
    public int getNumSequencedAssociations()
    {
        return numSequencedAssociations;
    }

    public int getNumLoadOnDemandAssociations()
    {
        return numLoadOnDemandAssociations;
    }

    /**
     * @exclude
     */
    public int getNumNonLazyAssociations()
    {
        // Ensures the count has been derived before it is read.
        if (!lazyAssociationsSet)
        {
            getLazyAssociations();
        }
        return numNonLazyAssociations;
    }

    public boolean isDefaultProperty(String propName)
    {
        // A property that is not an association is always default; an association is default
        // unless it is load-on-demand.
        AssociationSetting assoc;
        if ((assoc = getAssociation(propName)) == null)
        {
            return true;
        }
        return !assoc.isLoadOnDemand();
    }

    public boolean isDefaultUpdateProperty(String propName)
    {
        // For updates, paged-update associations are also left out of the defaults.
        AssociationSetting assoc;
        if ((assoc = getAssociation(propName)) == null)
        {
            return true;
        }
        return !assoc.isLoadOnDemand() && !assoc.isPagedUpdates();
    }

    /**
     * @exclude
     */
    public List getReadOnlyProperties()
    {
        if (!readOnlyPropertiesSet)
        {
            // Cached; null when no association is read-only.
            List readOnlyProps = null;
            List associations = getMetadataSettings().getAssociationSettings();
            for (int i = 0; i < associations.size(); i++)
            {
                AssociationSetting assoc = (AssociationSetting) associations.get(i);
                if (assoc.getReadOnly())
                {
                    if (readOnlyProps == null)
                    {
                        readOnlyProps = new ArrayList();
                    }
                    readOnlyProps.add(assoc.getProperty());
                }
            }
            readOnlyProperties = readOnlyProps;
            readOnlyPropertiesSet = true;
        }
        return readOnlyProperties;
    }

    /**
     * @exclude
     */
    public List<String> getAllProperties(Object item)
    {
        // With an item class, the names come from the first non-null item and are kept. Without
        // one, they are recomputed from each item. A null item without a cached result returns
        // whatever list was last computed, or null.
        if (!allPropertiesSet || itemClass == null)
        {
            allPropertiesSet = false;
            if (item != null)
            {
                PropertyProxy itemProxy = PropertyProxyRegistry.getProxy(item);
                allProperties = itemProxy.getPropertyNames();
                allPropertiesSet = true;
            }
        }
        return allProperties;
    }

    /**
     * Returns a flag indicating if an instance of this destination needs
     * to fetch its own associations.
     *
     * @return true if this destination contains an association to itself.
     */
    public boolean hasSelfAssociations()
    {
        // The flag is derived as a side effect of building the lazy lists.
        if (!lazyAssociationsSet)
        {
            // This call sets the flag
            getLazyAssociations();
        }
        return hasSelfAssociations;
    }

    /**
     * @exclude
     */
    @Override
    public ConfigMap describeDestination(boolean onlyReliable)
    {
        // The base description is always requested with false, whatever onlyReliable is.
        ConfigMap destinationConfig = super.describeDestination(false /* full description */);
        ConfigMap properties = destinationConfig.getPropertyAsMap("properties", null);
        // Tracks whether properties was newly created, so it is attached at the end only in that
        // case and only if it is non-empty.
        boolean addProperties = false;
        if (properties == null)
        {
            properties = new ConfigMap();
            addProperties = true;
        }
        // metadata
        if (metadataSettings != null)
        {
            ConfigMap metadata = new ConfigMap();

            // Each identity property becomes one IDENTITY entry holding its name and undefined
            // value.
            List identities = metadataSettings.getIdentityPropertyNames();
            Iterator<String> iter = identities.iterator();

            while (iter.hasNext())
            {
                String property = iter.next();
                ConfigMap identity = new ConfigMap();
                identity.addProperty(PROPERTY, property);

                String undefinedValue = metadataSettings.getIdentityUndefinedValue(property);
                identity.addProperty(UNDEFINED_VALUE, undefinedValue);

                metadata.addProperty(IDENTITY, identity);

                // The extends names, explicit or inferred, are joined with commas; with the single
                // name Base the value is "Base".
                if (internalExtendsNames != null)
                {
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < internalExtendsNames.length; i++)
                    {
                        if (i != 0)
                            sb.append(",");
                        sb.append(internalExtendsNames[i]);
                    }
                    metadata.addProperty(EXTENDS, sb.toString());
                }
            }

            List assocs = metadataSettings.getAssociationSettings();
            Iterator<AssociationSetting> iter1 = assocs.iterator();

            while (iter1.hasNext())
            {
                AssociationSetting assoc =  iter1.next();
                // Null entries are skipped. lazy is always written, while read-only,
                // load-on-demand, hierarchical-events, paged-updates and a non-zero page size
                // appear only when set.
                if (assoc != null)
                {
                    ConfigMap someAssoc = new ConfigMap();
                    someAssoc.addProperty(LAZY, String.valueOf(assoc.getLazy()));
                    someAssoc.addProperty(PROPERTY, assoc.getProperty());
                    someAssoc.addProperty(DESTINATION, assoc.getDestination());
                    if (assoc.getReadOnly())
                        someAssoc.addProperty(READ_ONLY, "true");
                    if (assoc.isLoadOnDemand())
                        someAssoc.addProperty(LOAD_ON_DEMAND, "true");
                    if (assoc.getHierarchicalEvents())
                        someAssoc.addProperty(HIERARCHICAL_EVENTS, "true");
                    if (assoc.isPagedUpdates())
                        someAssoc.addProperty(PAGED_UPDATES, "true");
                    if (assoc.getPageSize() != ASSOC_PAGE_SIZE_DEFAULT)
                        someAssoc.addProperty(PAGE_SIZE, String.valueOf(assoc.getPageSize()));
                    // Each association is filed under its relation string, such as one-to-many.
                    metadata.addProperty(assoc.getRelationString(), someAssoc);
                }
            }
            properties.addProperty(METADATA, metadata);
        }
        // item-class
        if (itemClassName != null)
        {
            // If a client alias is registered for the item class name, the alias is reported
            // instead of the Java class name.
            ClassAliasRegistry registry = ClassAliasRegistry.getRegistry();
            String aliasedClass = registry.getClassName(itemClassName);
            if (aliasedClass == null)
                properties.addProperty(ITEM_CLASS, itemClassName);
            else
                properties.addProperty(ITEM_CLASS, aliasedClass);
        }
        // Handle the network settings specific to the DataService
        if (getNetworkSettings() != null)
        {
            // The cast holds because the constructor installs DataNetworkSettings and
            // setNetworkSettings only accepts that type.
            DataNetworkSettings dns = (DataNetworkSettings)getNetworkSettings();
            ConfigMap network = properties.getPropertyAsMap("network", null);
            boolean addNetwork = false;
            if (network == null)
            {
                network = new ConfigMap();
                addNetwork = true;
            }

            ConfigMap pagingInfo = new ConfigMap();
            // Paging is always described, including enabled=false and the stored page size.
            String enabled = String.valueOf(dns.isPagingEnabled());

            // NOTE: Both 'pageSize' and 'page-size' style properties are exposed.
            String size = String.valueOf(dns.getPageSize());
            pagingInfo.addProperty("enabled", enabled);
            pagingInfo.addProperty("pageSize", size);
            pagingInfo.addProperty("page-size", size);
            network.addProperty("paging", pagingInfo);

            ConfigMap reconnectInfo = new ConfigMap();
            String fetchOption = dns.getReconnectFetch();
            // The reconnect fetch option is reported in upper case.
            reconnectInfo.addProperty("fetch", fetchOption.toUpperCase());
            network.addProperty("reconnect", reconnectInfo);

            if (dns.getClusterId() != null)
            {
                ConfigMap clusterInfo = new ConfigMap();
                clusterInfo.addProperty("ref", dns.getClusterId());
                network.addProperty("cluster", clusterInfo);
            }

            if (addNetwork)
            {
                properties.addProperty("network", network);
            }
        }

        // use-transactions is always written as a nested map whose empty-string key holds the
        // value.
        ConfigMap useTransactions = new ConfigMap();
        useTransactions.addProperty("", String.valueOf(isUseTransactions()));
        properties.addProperty(USE_TRANSACTIONS, useTransactions);

        // auto-sync-enabled is written only when false, the non-default value.
        if (!isAutoSyncEnabled())
        {
            ConfigMap autoSyncEnabled = new ConfigMap();
            autoSyncEnabled.addProperty("", "false");
            properties.addProperty(AUTO_SYNC_ENABLED, autoSyncEnabled);
        }
        // A properties map taken from the base description is already attached and is updated in
        // place.
        if (properties.size() > 0 && addProperties)
        {
            destinationConfig.addProperty("properties", properties);
        }
        return destinationConfig;
    }

    /**
     * Uses the DataAdapter associated with this destination to retrieve the item
     * with the given identity
     *
     * @param identity the identity of the item
     * @param ps the property specifier
     * @return the retrieved item
     * @exclude
     */
    public Object getItemFromAdapter(Map identity, PropertySpecifier ps)
    {
        DataServiceTransaction dtx = null;
        // A transaction is opened only if none is current on this thread, and only that
        // transaction is committed in the finally block, even when the send throws.
        if (DataServiceTransaction.getCurrentDataServiceTransaction() == null)
        {
            dtx = new DataServiceTransaction((DataService) getService());
        }

        DataMessage dmsg = new DataMessage();
        dmsg.setDestination(this.getId());
        dmsg.setOperation(2); // get operation
        dmsg.setIdentity(identity);
        // The specifier's string is sent in DSincludeSpec only when its include mode is not 0.
        if (ps.getIncludeMode() != 0)
            dmsg.setHeader("DSincludeSpec", ps.getIncludeSpecifierString());
        try
        {
            return ((DataService) getService()).sendMessageToAdapter(dmsg);
        }
        finally
        {
            // Committed only when this method created the transaction; an existing caller's
            // transaction is left alone.
            if (dtx != null)
                dtx.commit();
        }
    }

    /**
     * Returns the item, converted to the item class if one is specified and
     * the item is an untyped ASObject.
     *
     * @param item the item
     * @param marshaller the marshaller used for the conversion
     * @return item
     */
    public Object getTypedItem(Object item, TypeMarshaller marshaller)
    {
        // A PropertyProxy wrapper is removed first. Only an ASObject is converted when an item
        // class exists; any other item is returned as it is.
        item = unwrapItem(item);
        if (itemClass != null && item != null && (item instanceof ASObject))
        {
            ((ASObject) item).setType(itemClass.getName());

            // The thread's marshalling context loader is switched to the item class's loader for
            // the conversion and restored in finally, even if convert throws.
            TypeMarshallingContext context = TypeMarshallingContext.getTypeMarshallingContext();
            ClassLoader save = context.getClassLoader();
            try
            {
                context.setClassLoader(itemClass.getClassLoader());
                item = marshaller.convert(item, itemClass);
            }
            finally
            {
                context.setClassLoader(save);
            }
        }
        return item;
    }

    /**
     * @exclude
     */
    public boolean equalItemIdentities(Object item1, Object item2)
    {
        // The same reference, including both null, counts as equal; exactly one null does not.
        // Otherwise ItemIdentity values computed with this destination are compared.
        if (item1 == item2)
            return true;

        if (item1 == null || item2 == null)
            return false;

        ItemIdentity id1 = ItemIdentity.getIdentityFor(item1, this);
        ItemIdentity id2 = ItemIdentity.getIdentityFor(item2, this);
        return id1.equals(id2);
    }

    /**
     * Returns the names of the data destinations this destination extends.
     *
     * @return the names of the data destinations this destination extends.
     * @exclude
     */
    public String[] getExtendsNames()
    {
        return extendsNames;
    }

    /**
     * Sets the destinations which are extended by this destination
     *
     * @param en the destination names
     * @exclude
     */
    public void setExtendsNames(String[] en)
    {
        // Sets both arrays and replaces any inferred name. The single-inheritance check in
        // parseExtends is not applied here.
        extendsNames = en;
        internalExtendsNames = en;
    }

    public DataDestination[] getExtendsDestinations()
    {
        return extendsDestinations;
    }

    boolean extendsDestination(DataDestination dest)
    {
        // Checks only direct super-destinations by reference; ancestors further up are not
        // searched.
        if (extendsDestinations == null)
        {
            return false;
        }
        else
        {
            for (int i = 0; i < extendsDestinations.length; i++)
            {
                if (extendsDestinations[i] == dest)
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns property of given name from given item.
     *
     * @param item the item
     * @param propName the item's property name
     * @return the item's property
     * @exclude
     */
    public Object getProperty(Object item, String propName)
    {
        // Reads through DataService's client-object accessor, as the association and copy code
        // does.
        return DataService.getPropertyOnClientObject(item, propName);
    }

    /**
     * Sets property of given item.
     *
     * @param item the item
     * @param propName the item's property name
     * @param value the value of the property for the item
     * @exclude
     */
    public void setProperty(Object item, String propName, Object value)
    {
        DataService.setPropertyOnClientObject(item, propName, value);
    }

    /**
     * Returns the instance unwrapped if it is a PropertyProxy.
     *
     * @param item the possibly wrapped item
     * @return the unwrapped item or null if the passed in item is null
     * @exclude
     */
    public static Object unwrapItem(Object item)
    {
        // Any PropertyProxy is replaced by its default instance; null and plain objects are
        // returned unchanged.
        if (item instanceof PropertyProxy)
        {
            item = ((PropertyProxy) item).getDefaultInstance();
        }
        return item;
    }

    /**
     * Wraps given item.
     *
     * @param item the item to be wrapped
     * @param ps the property specifier
     * @return the wrapped item
     * @exclude
     */
    public Object wrapItem(Object item, PropertySpecifier ps)
    {
        if (item == null)
        {
            return null;
        }

        item = unwrapItem(item);

        // The descriptor comes from the most specific destination for the item's class, so a
        // subtype's associations decide what is excluded.
        SerializationDescriptor desc = getItemDestination(item).getSerializationDescriptor(item, ps);
        // With no descriptor, the unwrapped item is returned and serialized normally.
        if (desc != null)
        {
            PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(item);
            // always the next call make sure that the proxy is shallow cloned otherwise every
            // instance of a given class is wrapped in this class instance hence problems in
            // multi-threaded environment start to happen
            proxy = (PropertyProxy) proxy.clone();
            // The clone carries this item and the descriptor, so concurrent wraps of the same
            // class do not share state.
            proxy.setDefaultInstance(item);
            proxy.setDescriptor(desc);
            return proxy;
        }
        else
        {
            return item;
        }
    }

    /**
     * Creates a copy of the object using the PropertyProxy for the instance.
     * Only the properties included by the property specifier are copied.
     *
     * @param src the item tobe copied
     * @param ps the PropertySpecifier
     * @return copied item
     * @exclude
     */
    public static Object copyItem(Object src, PropertySpecifier ps)
    {
        // src must be non-null. The copy needs a no-arg constructor reachable by newInstance, and
        // values are copied by reference, so nested objects are shared with the source.
        Class srcClass = src.getClass();
        try
        {
            Object dst = srcClass.newInstance();

            PropertyProxy instProxy = PropertyProxyRegistry.getProxy(src);
            List properties = instProxy.getPropertyNames(src);
            for (int i = 0; i < properties.size(); i++)
            {
                String propName = (String) properties.get(i);
                if (ps.includeProperty(propName))
                {
                    Object propValue = DataService.getPropertyOnClientObject(src, propName);
                    DataService.setPropertyOnClientObject(dst, propName, propValue);
                }
            }
            return dst;
        }
        catch (Exception ie)
        {
            // Any exception during creation or copying is logged with the source's structure, and
            // null is returned instead of a partial copy.
            if (Log.isError())
            {
                Log.getLogger(LOG_CATEGORY).error(
                    "Error copying item: " +
                    DataDestination.itemToString(src, ps.getDestination(), 0) +
                    " exception: " + ExceptionUtil.toString(ie));
            }
            return null;
        }
    }

    /**
     * Returns true if this destination needs referenced ids, computing the
     * flags through the data service first if needed.
     *
     * @return true if destination needs referenced ids
     * @exclude
     */
    public boolean getNeedsReferencedIds()
    {
        // When the DataService reports the flag as not computed, it is asked to compute it before
        // the field is read.
        if (!getNeedsReferencedIdsSet())
            ((DataService)getService()).computeNeedsReferenceIds();
        return needsReferencedIds;
    }

    /**
     * Returns true if this destination needs referenced ids or has
     * load-on-demand associations.
     *
     * @return true if destination needs serialization descriptor
     * @exclude
     */
    public boolean getNeedsSerializationDescriptor()
    {
        // A descriptor is needed for referenced ids or to exclude load-on-demand associations.
        return getNeedsReferencedIds() || numLoadOnDemandAssociations > 0;
    }

    /**
     * Returns a map of identities of other items this item depends on.
     *
     * @return map of referenced ids
     * @exclude
     */
    public Map getReferencedIds(Object item, PropertySpecifier ps)
    {
        // Starts a fresh visited map for one top-level item.
        return getReferencedIds(item, ps, new HashMap(13));
    }

    /**
     * @exclude
     */
    public List getAssociations(Object item)
    {
        // Uses the associations of the subdestination that matches the item's class.
        DataDestination dest = getItemDestination(item);
        return dest.getAssociations();
    }

    /**
     * Returns a map of identities of other items this item depends on.
     * @param item the item for which identities are collected
     * @param ps the property specifier
     * @param pendingReferencedIds a map from the items already visited to their referenced ids
     * @return map of all referenced ids
     * @exclude
     */
    public Map getReferencedIds(Object item, PropertySpecifier ps, Map pendingReferencedIds)
    {
        // Each call returns a map from association property to referenced identities, or for
        // non-lazy associations to nested maps. It is a TreeMap, so its keys are sorted by
        // property name.
        List assocs = getAssociations(item);
        if (assocs == null)
        {
            return null;
        }

        // Keys compare item identities through the sequence manager, so two instances with the
        // same ids share one result.
        ReferencedIdsKey key = new ReferencedIdsKey(this, item);
        Map result = (Map) pendingReferencedIds.get(key);
        if (result != null)
        {
            // we've already done this item before, so return the results
            // that were calculated
            return result;
        }

        result = new TreeMap();
        // stick in an empty map so that we don't get into recursion problems
        pendingReferencedIds.put(key, result);

        // Properties outside the specifier are skipped entirely.
        for (int i = 0; i < assocs.size(); i++)
        {
            AssociationSetting assoc = (AssociationSetting) assocs.get(i);
            String propName = assoc.getProperty();
            Object propValue = DataService.getPropertyOnClientObject(item, propName);
            DataDestination nestedDest = getDestination(assoc.getDestination());

            if (ps.includeProperty(propName))
            {
                // Lazy associations record only the identities of the referenced items, taken from
                // the nested destination's sequence manager.
                if (assoc.getLazy())
                {
                    //  if we are a collection we want to store null as a cookie
                    //  otherwise if it is not null then store it's identity.
                    if (assoc.isMulti())
                    {
                        // A null collection becomes an empty id array. Null elements keep null
                        // slots, so positions match the collection; for example two orders give a
                        // two-element array.
                        if (propValue == null)
                        {
                            propValue = new ArrayList();
                        }

                        Collection c = (Collection) propValue;
                        Object[] ids = new Object[c.size()];
                        int j = 0;

                        for (Iterator it = c.iterator(); it.hasNext();)
                        {
                            Object nestedValue = it.next();
                            if (nestedValue != null)
                            {
                                ids[j] = nestedDest.getSequenceManager().getIdentityForInstance(nestedValue);
                            }
                            else
                            {
                                ids[j] = null;
                            }
                            j++;
                        }
                        result.put(assoc.getProperty(), ids);
                    }
                    else
                    {
                        // A null single-valued lazy reference adds no key at all.
                        if (propValue != null)
                            result.put(assoc.getProperty(), nestedDest.getSequenceManager().getIdentityForInstance(propValue));
                    }
                }
                else if (nestedDest.getNeedsReferencedIds())
                {
                    // A non-lazy association is descended into only when the nested destination
                    // itself needs referenced ids; each element contributes its own nested map.
                    if (assoc.isMulti())
                    {
                        if (propValue == null)
                        {
                            propValue = new ArrayList();
                        }

                        Collection c = (Collection) propValue;
                        Object[] subRefIds = new Object[c.size()];
                        int j = 0;
                        for (Iterator it = c.iterator(); it.hasNext();)
                        {
                            Object celem = it.next();
                            // A null element is logged and stored as null, so the array stays
                            // aligned with the collection.
                            if (celem == null)
                            {
                                if (Log.isError())
                                {
                                    Log.getLogger(LOG_CATEGORY).error(
                                        "Found null element in collection for property: " +
                                        assoc.getProperty() + " on item: " + item);
                                }
                                subRefIds[j] = null;
                            }
                            else
                            {
                                // The recursion shares the visited map and uses the sub-specifier
                                // for this property.
                                subRefIds[j] = nestedDest.getReferencedIds(celem,
                                        ps.getSubPropertySpecifier(item, propName),
                                        pendingReferencedIds);
                            }
                            j++;
                        }
                        result.put(assoc.getProperty(), subRefIds);
                    }
                    else if (propValue != null)
                    {
                        result.put(assoc.getProperty(),
                                nestedDest.getReferencedIds(propValue, ps.getSubPropertySpecifier(item, propName),
                                pendingReferencedIds));
                    }
                }
            }
        }
        // Returned maps may still be filling in if the same item is reached again during
        // recursion.
        return result;
    }

    /**
     * Returns the SequenceManager instance for this DataDestination
     *
     * @return SequenceManager
     * @exclude
     */
    public SequenceManager getSequenceManager()
    {
        return sequenceManager;
    }

    public PropertySpecifier getDefaultPropertySpecifier()
    {
        return includeDefaultSpecifier;
    }

    public PropertySpecifier getAllPropertySpecifier()
    {
        return includeAllSpecifier;
    }

    public PropertySpecifier getDefaultUpdatePropertySpecifier()
    {
        return includeDefaultUpdateSpecifier;
    }

    public PropertySpecifier getIncomingPropertySpecifier(DataMessage inMessage)
    {
        // The include spec comes from the message's DSincludeSpec header; a missing header gives
        // the default specifier.
        return getPropertySpecifier((String) inMessage.getHeader("DSincludeSpec"));
    }

    PropertySpecifier getUpdatePropertySpecifier(List changes)
    {
        PropertySpecifier ps;

        // Without a change list the shared default-update specifier is used; otherwise a specifier
        // is built from the changed property names.
        if (changes == null)
        {
            ps = getDefaultUpdatePropertySpecifier();
        }
        else
        {
            // The changes restrict the scope
            ps = new PropertySpecifier(this, changes, true, true);
        }
        return ps;
    }

    PropertySpecifier getPropertySpecifier(String includeSpec)
    {
        // null gives the default specifier and "*" the include-all specifier.
        if (includeSpec == null)
        {
            return includeDefaultSpecifier;
        }
        else if (includeSpec.equals("*"))
        {
            return includeAllSpecifier;
        }

        else if (includeSpec.charAt(0) == '+')
        {
            // A leading "+" is stripped from the first name and the list is passed with true. For
            // example "+orders,items" gives [orders, items]. Arrays.asList is fixed-size, so set
            // works but add would not.
            List props = Arrays.asList(includeSpec.split(",", 0));
            props.set(0, ((String) props.get(0)).substring(1));
            return PropertySpecifier.getPropertySpecifier(this, props, true);
        }
        else
        {
            // Without "+", the comma-separated names are passed with false.
            List props = Arrays.asList(includeSpec.split(",", 0));
            return PropertySpecifier.getPropertySpecifier(this, props, false);
        }
    }

    public PropertySpecifier getOperationPropertySpecifier(DataMessage msg)
    {
        PropertySpecifier ps;
        // A create uses the include-all specifier, a delete (4) the default one, and an update (3)
        // follows the same rule as getUpdatePropertySpecifier; every other operation uses the
        // default.
        if (msg.isCreate())
        {
            ps = getAllPropertySpecifier();
        }
        else if (msg.getOperation() == 4) // delete
        {
            ps = getDefaultPropertySpecifier();
        }
        else if (msg.getOperation() == 3) // update
        {
            // The update's change list decides whether a narrowed specifier is built.
            List changes = DataService.getUpdateChanges(msg);
            if (changes == null)
            {
                ps = getDefaultUpdatePropertySpecifier();
            }
            else
            {
                ps = new PropertySpecifier(this, changes, true, true);
            }
        }
        else
        {
            ps = getDefaultPropertySpecifier();
        }
        return ps;
    }

    private List getServerReturnProperties()
    {
        return null;
    }

    boolean wrapOutgoingMessage(DataMessage message, boolean pushToClients)
    {
        boolean needsRewrap = false;
        // A create's body is unwrapped and wrapped again for its specifier, and referenced ids are
        // attached when needed. The return value tells the caller whether a further rewrap is
        // needed.
        if (message.isCreate())
        {
            Object item = message.unwrapBody();
            PropertySpecifier ps;

            if (getServerReturnProperties() != null && !pushToClients)
            {
                if (getServerReturnProperties().size() == 0 && !pushToClients)
                {
                    item = null; // don't return anything
                    ps = null;
                }
                else
                {
                    ps = PropertySpecifier.getPropertySpecifier(this, getServerReturnProperties(), false);
                    String includeSpec = ps.getIncludeSpecifierString();
                    if (includeSpec != null)
                    {
                        message.setHeader("DSincludeSpec", includeSpec);
                    }
                }
            }
            else
            {
                // Normal path: the default specifier; needsRewrap follows whether server-return
                // properties exist.
                ps = getDefaultPropertySpecifier();
                needsRewrap = (getServerReturnProperties() != null);
            }

            if (item == null)
                message.setBody(null);
            else
                message.setBody(wrapItem(item, ps));

            // Referenced ids go in a header, built with the same specifier used for wrapping.
            if (getNeedsReferencedIds() && item != null)
            {
                message.setHeader("referencedIds", getReferencedIds(item, ps));
            }
        }
        else if (message.getOperation() == 4) // delete
        {
            /* Don't need referenced ids. Do need to use default PS. */
            PropertySpecifier ps = getDefaultPropertySpecifier();
            // A delete's body is wrapped with the default specifier and gets no referenced-id
            // header.
            Object item = message.unwrapBody();
            message.setBody(wrapItem(item, ps));
        }
        else if (message.getOperation() == 3) // update
        {
            // For an update, body 2 holds the new item and body 1 the previous one, as read by
            // DataService.getUpdateBody.
            List changes = DataService.getUpdateChanges(message);

            Object newItem = DataService.getUpdateBody(message, 2);
            Object prevItem = DataService.getUpdateBody(message, 1);

            PropertySpecifier ps;

            // With no change list, the sequence manager's include-all specifier is used.
            if (changes == null)
            {
                ps = getSequenceManager().getIncludeAllSpecifier();
            }
            else
            {
                // The third argument is true unless push-changes-only is on. With that option, the
                // header tells the receiver which properties the update carries.
                ps = new PropertySpecifier(this, changes, !getPushChangesOnly());
                if (getPushChangesOnly())
                {
                    message.setHeader("DSincludeSpec", ps.getIncludeSpecifierString());
                }
            }

            // The new and previous items are wrapped with the same specifier, so both serialize
            // the same properties.
            DataService.setUpdateBody(message, 2, wrapItem(newItem, ps));
            DataService.setUpdateBody(message, 1, wrapItem(prevItem, ps));
            // The new item's ids are always attached; the previous item's ids only when it exists.
            if (getNeedsReferencedIds())
            {
                message.setHeader("newReferencedIds", getReferencedIds(newItem, ps));
                if (prevItem != null)
                {
                    message.setHeader("prevReferencedIds", getReferencedIds(prevItem, ps));
                }
            }
        }
        return needsRewrap;
    }

    /**
     * Validates the type of each non-null item of a collection and fetches
     * the properties specified.
     * @param coll the items
     * @param ps the property specifier
     */
    public void fetchCollectionProperties(Collection coll, PropertySpecifier ps)
    {
        // A null collection is ignored.
        if (coll == null)
            return;

        // Each non-null element is type-checked before fetching, so a mismatch throws
        // AdapterException partway through and later elements are not fetched. Each element gets
        // its own visited set.
        for (Iterator it = coll.iterator(); it.hasNext();)
        {
            Object elem = it.next();
            if (elem != null)
            {
                validateItemType(elem);
                fetchObjectProperties(elem, ps);
            }
        }
    }

    /**
     * Iterates through all of the properties of an object and descends
     * into the values of the included properties, skipping associations
     * that don't have cacheReferencedItems set.
     * @param dest the destination of the instance, may be null
     * @param inst the instance
     * @param ps the property specifier
     * @param visitedInstances the instances already visited
     * @param indent the indentation level for logging
     */
    private static void fetchObjectProperties(DataDestination dest, Object inst,
            PropertySpecifier ps, Set visitedInstances, int indent)
    {
        // The visited set is a HashSet, so instances are matched by equals and hashCode. It stops
        // cycles and repeat visits.
        if (inst == null || visitedInstances.contains(inst))
            return;
        // The instance is marked before any descent, so cyclic references return at once.
        visitedInstances.add(inst);

        StringBuffer indentStr = new StringBuffer();
        if (Log.isDebug())
        {
            indent(indentStr, indent);
            if (dest != null)
            {
                Log.getLogger("ServiceDetail.Data.General").debug(indentStr +
                    "fetching properties for: (" + inst.getClass().getName() + ") " + dest.itemToIdString(inst) +
                    " destination: " + dest.getId());
            }
            else
            {
                Log.getLogger("ServiceDetail.Data.General").debug(indentStr +
                    "fetching properties for: (" + inst.getClass().getName() + ") " + System.identityHashCode(inst));
            }
        }

        // Properties are read through a BeanProxy over the instance.
        BeanProxy instProxy = new BeanProxy(inst);
        List properties = instProxy.getPropertyNames(inst);
        for (int i = 0; i < properties.size(); i++)
        {
            AssociationSetting assoc = null;

            String propName = (String) properties.get(i);

            // Only properties the specifier includes are touched.
            if (ps.includeProperty(propName))
            {
                if (dest != null)
                {
                    assoc = dest.getAssociation(propName);
                    // A single-valued association without cache-referenced-items is skipped before
                    // its value is read. A multi-valued one is read but its elements are not
                    // descended into.
                    if (assoc != null && !assoc.isMulti() && !assoc.getCacheReferencedItems())
                    {
                        if (Log.isDebug())
                        {
                            Log.getLogger("ServiceDetail.Data.General").debug(indentStr +
                                " skipping fetch of lazy association: " + propName);
                        }
                        continue;
                    }
                }
                try
                {

                    Object propValue = instProxy.getValue(propName);

                    if (propValue != null)
                    {
                        Collection values;
                        // Collections, arrays and map values are expanded; Number, String and Date
                        // values end the descent; any other object is treated as a single element.
                        if (propValue instanceof Collection)
                        {
                            values = (Collection) propValue;
                        }
                        else if (propValue instanceof Object[])
                        {
                            values = Arrays.asList((Object[]) propValue);
                        }
                        else if (propValue instanceof Map)
                        {
                            values = ((Map) propValue).values();
                        }
                        else if (propValue instanceof Number ||
                                 propValue instanceof String ||
                                 propValue instanceof Date)
                        {
                            // Simple values have nothing to fetch
                            continue;
                        }
                        else
                        {
                            // A single nested object is wrapped as a one-element list so the loop
                            // below handles it.
                            values = Collections.singletonList(propValue);
                        }

                        // Only association properties get a nested destination, resolved through
                        // the current FlexContext's broker; other values are descended with no
                        // destination.
                        DataDestination assocDest = null;
                        if (assoc != null)
                        {
                            assocDest = getDataDestination(assoc.getDestination());
                        }
                        for (Iterator itr = values.iterator(); itr.hasNext();)
                        {
                            Object nestedInst = itr.next();
                            // Elements of an association without cache-referenced-items are not
                            // descended into.
                            if (assoc != null)
                            {
                                if (!assoc.getCacheReferencedItems())
                                {
                                    continue;
                                }
                            }
                            // Recursion narrows to the element's subdestination and uses this
                            // property's sub-specifier.
                            fetchObjectProperties(assocDest == null ? null :
                                assocDest.getItemDestination(nestedInst),
                                nestedInst, ps.getSubPropertySpecifier(inst, propName),
                                visitedInstances, indent + 1);
                        }
                    }
                    else
                    {
                        // Null values are only traced at debug level.
                        if (Log.isDebug())
                        {
                            Log.getLogger("ServiceDetail.Data.General").debug(indentStr +
                                " null value for property: " + propName);
                        }
                    }
                }
                catch (RuntimeException exc)
                {
                    // Hibernate may trigger an exception rather than properly
                    // deal with failure to load the given element when
                    // attempting to fetch it; log it and go on.
                    if (Log.isError())
                    {
                        Log.getLogger(LOG_CATEGORY).error(indentStr +
                                " Runtime exception while trying to fetch a property from hibernate: " +
                                ExceptionUtil.toString(exc) + " trying to fetch property: " + propName + " for item: " +
                                (dest == null ? String.valueOf(System.identityHashCode(inst)) : dest.itemToIdString(inst)));
                    }
                }
            }
        }
    }

    public void fetchObjectProperties(Object inst, PropertySpecifier ps)
    {
        // A null instance is ignored. Otherwise the destination matching the instance's class is
        // used, with a fresh visited set.
        if (inst == null)
            return;
        // The destination is narrowed to the instance's class, so subtype associations apply
        // during the fetch.
        DataDestination dest = getItemDestination(inst);
        fetchObjectProperties(dest, inst, ps, new HashSet(), 0);
    }

    public void fetchObjectProperties(Object inst)
    {
        fetchObjectProperties(inst, getDefaultPropertySpecifier());
    }

    public void validateItemType(Object item)
    {
        // Without an item class, any item is accepted.
        if(getItemClass() == null)
        {
        	return;
        }
        // The item must be an instance of the item class or a subclass; otherwise AdapterException
        // 11200 is thrown with the actual and expected class names.
        if (!getItemClass().isAssignableFrom(item.getClass()))
        {
            AdapterException aex = new AdapterException();
            aex.setMessage(11200,
                new Object[] { item.getClass().getName(), getItemClass().getName() });
            throw aex;
        }
    }

    /**
     * Generates string representation.
     */
    @Override
    public String toString()
    {
        // Concatenates the metadata settings, the network settings and the base description.
        StringBuffer sb = new StringBuffer("DataDestination: ");
        sb.append(metadataSettings.toString());
        sb.append(networkSettings.toString());
        sb.append(super.toString());
        return sb.toString();
    }

    /**
     * Produces a string representation of the structure of an object or graph of objects rooted
     * at a particular instance.
     * @param item the instance to be stringified
     * @param dest the DataDestination for the item if any, may be null;
     * @param indent the level of indentation at this object
     * @return the string representation
     * @exclude
     */
    public static String itemToString(Object item, DataDestination dest, int indent)
    {
        // With a destination, output is limited to the include-all specifier; without one, the
        // specifier is null and every property is printed. The IdentityHashMap stops cycles by
        // reference.
        return internalItemToString(item, dest, indent, new IdentityHashMap(),
            (dest == null) ? null : dest.getAllPropertySpecifier());
    }

    /**
     * Produces a string representation of the structure of an object or graph of objects rooted
     * at a particular instance.
     * @param item the instance to be stringified
     * @param dest the DataDestination for the item if any, may be null;
     * @param indent the level of indentation at this object
     * @param ps the specifier for the properties to be stringified
     * @return the string representation
     * @exclude
     */
    public static String itemToString(Object item, DataDestination dest, int indent, PropertySpecifier ps)
    {
        return internalItemToString(item, dest, indent, new IdentityHashMap(), ps);
    }

    /**
     * Produces a string representation of the structure of an object or graph of objects rooted
     * at a particular instance.
     * @param coll the collection to be stringified
     * @param dest the DataDestination for the item if any, may be null;
     * @param indent the level of indentation at this object
     * @return the string representation
     * @exclude
     */
    public static String collectionToString(Collection coll, DataDestination dest, int indent)
    {
        // No specifier, so every property of the elements is printed.
        return internalCollectionToString(coll, dest, indent, new IdentityHashMap(), null);
    }

    /**
     * Produces a string representation of the structure of an object or graph of objects rooted
     * at a particular instance.
     * @param coll the collection to be stringified
     * @param dest the DataDestination for the item if any, may be null;
     * @param indent the level of indentation at this object
     * @param ps the specifier for the properties to be stringified
     * @return the string representation
     * @exclude
     */
    public static String collectionToString(Collection coll, DataDestination dest, int indent, PropertySpecifier ps)
    {
        return internalCollectionToString(coll, dest, indent, new IdentityHashMap(), ps);
    }

    /**
     * Elements are put on separate lines once an element's string is longer
     * than 16 characters or contains a newline.
     */
    private static String internalCollectionToString(Collection coll, DataDestination dest,
        int indent, Map visited, PropertySpecifier ps)
    {
        // Output looks like "[x,y] (class: java.util.ArrayList)" for a list of two short strings.
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        // Once an element's text is longer than 16 characters or contains a newline, that element
        // and every later one start on a new indented line; earlier elements stay on the first
        // line.
        boolean newlines = false;
        boolean first = true;
        for (Iterator it = coll.iterator(); it.hasNext();)
        {
            Object collVal = it.next();

            // Elements are rendered one level deeper, with the shared visited map.
            String sval = internalItemToString(collVal, dest, indent + 1, visited, ps);
            if (!newlines && sval != null && (sval.length() > 16 || sval.indexOf('\n') != -1))
            {
                newlines = true;
            }
            if (!first)
            {
                sb.append(",");
            }
            else
            {
                first = false;
            }
            if (newlines)
            {
                sb.append(StringUtils.NEWLINE);
                indent(sb, indent);
            }
            sb.append(sval);
        }
        sb.append("]");
        sb.append(" (class: " + coll.getClass().getName() + ")");
        return sb.toString();
    }

    private static String internalItemToString(Object item, DataDestination dest, int indent,
            Map visited, PropertySpecifier ps)
    {
        // null is printed as "null" without indentation.
        if (item == null)
            return "null";

        StringBuffer sb = new StringBuffer();

        indent(sb, indent);

        // Arrays are printed the same way as lists.
        if (item instanceof Object[])
        {
            item = Arrays.asList((Object[]) item);
        }

        // Collections are delegated with no destination, so their elements print without
        // association handling.
        if (item instanceof Collection)
        {
            return internalCollectionToString((Collection) item, null, indent, visited, ps);
        }

        // Other objects get a "(class name) " prefix, which maps omit.
        if (!(item instanceof Map)) // Maps don't get the class name
        {
            sb.append("(");
            sb.append(item.getClass().getName());
            sb.append(")");
            sb.append(" ");
        }
        // With a destination, the identity string is appended and the destination is narrowed to
        // the item's subtype. Without one, strings, numbers and dates return their plain toString
        // with no prefix or indentation.
        if (dest != null)
        {
            sb.append(dest.itemToIdString(item));
            dest = dest.getItemDestination(item);
        }
        else if (item instanceof String ||
                 item instanceof Number ||
                 item instanceof Date)
        {
            return item.toString();
        }


        // An item already printed gets only its header, with no property block, which ends cycles.
        if (visited.get(item) != null)
        {
            return sb.toString();
        }
        visited.put(item, Boolean.TRUE);
        sb.append(" {");
        // Properties are enumerated through the registered PropertyProxy, so map entries appear as
        // properties too.
        PropertyProxy instProxy = PropertyProxyRegistry.getProxy(item);
        List properties = instProxy.getPropertyNames(item);
        for (int i = 0; i < properties.size(); i++)
        {
            AssociationSetting assoc = null;

            String propName = (String) properties.get(i);

            Object propValue = instProxy.getValue(propName);

            sb.append(StringUtils.NEWLINE);
            indent(sb, indent + 1);
            sb.append(propName);
            sb.append(" = ");
            // Precedence for each property: not included by the specifier, then names the logger
            // suppresses, then null, then association handling, then plain toString.
            if (ps != null && !ps.includeProperty(propName))
            {
                sb.append("[not included]");
            }
            else if (Log.isExcludedProperty(propName))
            {
                sb.append("** [Value Suppressed] **");
            }
            else if (propValue == null)
            {
                sb.append("null");
            }
            else if (dest != null)
            {
                assoc = dest.getAssociation(propName);
                if (assoc != null)
                {
                    // Lazy associations print only identities, so referenced items are not
                    // expanded.
                    if (assoc.getLazy())
                    {
                        DataDestination nestedDest = dest.getDestination(assoc.getDestination());
                        if (assoc.isMulti())
                        {
                            sb.append(nestedDest.collectionToIdString((Collection) propValue));
                        }
                        else
                        {
                            sb.append(nestedDest.itemToIdString(propValue));
                        }
                    }
                    else
                    {
                        // Non-lazy associations are expanded recursively with this property's
                        // sub-specifier.
                        DataDestination nestedDest = dest.getDestination(assoc.getDestination());
                        if (assoc.isMulti())
                        {
                            sb.append(internalCollectionToString((Collection) propValue, nestedDest,
                                    indent + 1, visited, ps == null ? null : ps.getSubPropertySpecifier(item, propName)));
                        }
                        else
                        {
                            sb.append(internalItemToString(propValue, nestedDest,
                                    indent + 1, visited, ps == null ? null : ps.getSubPropertySpecifier(item, propName)));
                        }
                    }
                }
                else
                {
                    // A non-association property prints its value's toString.
                    sb.append(propValue.toString());
                }
            }
            else
            {
                sb.append(propValue.toString());
            }
        }
        sb.append(StringUtils.NEWLINE);
        indent(sb, indent);
        sb.append("}");
        return sb.toString();
    }

    private String collectionToIdString(Collection col)
    {
        // Separated by ", " and followed by the collection's class; null elements print as "null".
        boolean first = true;

        StringBuffer sb = new StringBuffer();
        sb.append("[");
        Iterator it = col.iterator();
        while (it.hasNext())
        {
            if (!first)
            {
                sb.append(", ");
            }
            first = false;

            Object val = it.next();
            if (val == null)
            {
                sb.append("null");
            }
            else
            {
                sb.append(itemToIdString(val));
            }
        }
        sb.append("]");
        sb.append(" (class: " + col.getClass().getName() + ")");
        return sb.toString();
    }

    /**
     * Returns the identity of the item followed by its identity hash code
     * in parentheses.
     *
     * @param item the item
     * @return string representation of the item identity
     * @exclude
     */
    public String itemToIdString(Object item)
    {
        // null prints as "null". Otherwise the item's identity string is followed by its identity
        // hash code in parentheses, which tells apart distinct instances with equal ids.
        if (item == null)
            return "null";

        StringBuffer sb = new StringBuffer();
        sb.append(ItemIdentity.getIdentityFor(item, this).toString());
        sb.append(" (");
        sb.append(System.identityHashCode(item));
        sb.append(")");
        return sb.toString();
    }

    private static void indent(StringBuffer sb, int indent)
    {
        // Four spaces per level, so level 2 gives eight spaces.
        for (int i = 0; i < indent; i++)
        {
            sb.append("    ");
        }
    }

    /**
     * Configures the data destination.
     * @param properties the config summary information.
     */
    protected void configurePaging(ConfigMap properties)
    {
        // Only a "paging" map inside "network" changes anything; without one, the network settings
        // are left untouched.
        ConfigMap network = properties.getPropertyAsMap("network", null);
        if (network != null)
        {
            ConfigMap paging = network.getPropertyAsMap("paging", null);
            if (paging != null)
            {
                DataNetworkSettings dataNetworkSettings = (DataNetworkSettings) networkSettings;
                // Paging is off unless "enabled" is true.
                boolean pagingEnabled = paging.getPropertyAsBoolean("enabled", false);
                dataNetworkSettings.setPagingEnabled(pagingEnabled);
                if (pagingEnabled)
                {
                    // "page-size" takes precedence over "pageSize", with 20 used when neither is
                    // set.
                    int pageSize = paging.getPropertyAsInt("page-size",
                            paging.getPropertyAsInt("pageSize",
                             DESTINATION_PAGE_SIZE_DEFAULT));
                    dataNetworkSettings.setPageSize(pageSize);
                    // The sequence manager gets a PagingManager for that size only when paging is
                    // enabled.
                    sequenceManager.pagingManager = new PagingManager(sequenceManager, pageSize);
                    boolean customPagedFills = paging.getPropertyAsBoolean("custom", false);
                    dataNetworkSettings.setCustomPagedFills(customPagedFills);
                }
                else
                {
                    // With paging off, these keys are marked as allowed although they are not
                    // read.
                    paging.allowProperty("page-size");
                    paging.allowProperty("pageSize");
                    paging.allowProperty("custom");
                }
                // Stored again through the overridden setter, which enforces the
                // DataNetworkSettings type.
                setNetworkSettings(dataNetworkSettings);
            }
        }
    }

    private String[] parseExtends(String extendsStr)
    {
        // A null string means no extends and yields null.
        if (extendsStr == null)
            return null;

        // An input of only commas, such as ",", splits into an empty array and is rejected as
        // invalid.
        String[] extNames = extendsStr.split(",");
        if (extNames == null || extNames.length == 0)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(INVALID_EXTENDS_VALUE, new Object[]{getId(), extendsStr});
            throw dse;
        }

        // trim leading and trailing spaces:
        for (int i=0; i < extNames.length; i++)
        {
            // Whitespace around each name is trimmed, so " Base " becomes "Base".
            extNames[i] = extNames[i].trim();
        }

        // More than one name, such as "A, B", is rejected.
        if (extNames.length > 1)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(SINGLE_INHERITANCE_ONLY, new Object[]{getId(), extendsStr});
            throw dse;
        }

        return extNames;
    }

    /**
     * Configures the metadata section of a data destination in the data
     * management configuration.
     * @param properties the metadata summary information.
     */
    protected void configureMetadata(ConfigMap properties)
    {
        // With no metadata map, nothing is configured here; validation later still requires
        // identity properties unless a super-destination supplies them.
        ConfigMap metadata = properties.getPropertyAsMap(METADATA, null);
        if (metadata != null)
        {
            // The parsed name goes into both arrays, marking the extends as explicit.
            String extendsStr = metadata.getPropertyAsString(EXTENDS, null);
            if (extendsStr != null)
            {
                internalExtendsNames = extendsNames = parseExtends(extendsStr);
            }

            // Identity entries may be bare names or maps with property, type and undefined-value.
            List identities = metadata.getPropertyAsList(IDENTITY, null);
            if (identities != null)
            {
                Iterator it = identities.iterator();
                while (it.hasNext())
                {
                    Object o = it.next();

                    String identityName = null;
                    String identityType = null;
                    String undefinedValue = null;

                    // Entries of any other type leave the name null and are skipped.
                    if (o instanceof String)
                    {
                        identityName = (String) o;
                    }
                    else if (o instanceof ConfigMap)
                    {
                        identityName = ((ConfigMap) o).getPropertyAsString(PROPERTY, null);
                        identityType = ((ConfigMap) o).getPropertyAsString(TYPE, null);
                        undefinedValue = ((ConfigMap) o).getPropertyAsString(UNDEFINED_VALUE, null);
                    }

                    // A declared type is registered together with the name; the undefined value is
                    // set only when present.
                    if (identityName != null)
                    {
                        if (identityType == null) {
                            metadataSettings.addIdentityPropertyName(identityName);
                        }
                        else {
                            metadataSettings.addIdentityPropertyNameAndType(identityName, identityType);
                        }

                        if (undefinedValue != null) {
                            metadataSettings.setIdentityUndefinedValue(identityName, undefinedValue);
                        }
                    }
                }
            }

            // Relations are read in this fixed order, which sets the order of the association list
            // and the numbering of sequenced proxy indexes.
            configureAssociation(metadata, ONE_TO_MANY);
            configureAssociation(metadata, MANY_TO_MANY);
            configureAssociation(metadata, ONE_TO_ONE);
            configureAssociation(metadata, MANY_TO_ONE);
        }
    }

    /**
     * Configures the cache-items property of a data destination in
     * the data management configuration.
     *
     * @param properties the destination properties.
     */
    protected void configurePropertySettings(ConfigMap properties)
    {
        // An absent value keeps the current setting.
        String cacheItemsStr = properties.getPropertyAsString(CACHE_ITEMS, null);
        if (cacheItemsStr != null)
        {
            // Any value other than "true", ignoring case, turns caching off.
            setCacheItems(cacheItemsStr.equalsIgnoreCase("true"));
        }
    }

    /**
     * Configures the item-class properties of a data destination in the data management configuration.
     * @param properties the ConfigMap containing the item-class properties.
     */
    protected void configureItemClass(ConfigMap properties)
    {
        // An absent tag passes null, which leaves the item class unchanged but clears the stored
        // name.
        String itemClassName = properties.getProperty(ITEM_CLASS);
        setItemClass(itemClassName);
    }

    /**
     * Configures the association properties of a data destination in the data management configuration.
     *
     * @param metadata the metadata for an association
     * @param relationType the relation type(one-to-many, etc.)
     */
    protected void configureAssociation(ConfigMap metadata, String relationType)
    {
        // Each entry in the list for this relation becomes one AssociationSetting; entries that
        // are not maps are ignored.
        List references = metadata.getPropertyAsList(relationType, null);
        if (references != null)
        {
            Iterator it = references.iterator();
            while (it.hasNext())
            {
                Object ref = it.next();
                if (ref instanceof ConfigMap)
                {
                    ConfigMap refMap = (ConfigMap) ref;
                    String name = refMap.getPropertyAsString(PROPERTY, null);
                    String assocDest = refMap.getPropertyAsString(DESTINATION, null);
                    // Defaults: not lazy, sequenced, writable, ordered, not load-on-demand and
                    // without hierarchical events.
                    boolean lazy = refMap.getPropertyAsBoolean(LAZY, false);
                    boolean sequenced = refMap.getPropertyAsBoolean(SEQUENCED, true);
                    boolean readOnly = refMap.getPropertyAsBoolean(READ_ONLY, false);
                    // cache-referenced-items defaults to the opposite of lazy.
                    boolean cacheReferencedItems = refMap.getPropertyAsBoolean(CACHE_REFERENCED_ITEMS, !lazy);
                    boolean loadOnDemand = refMap.getPropertyAsBoolean(LOAD_ON_DEMAND, false);
                    boolean hierarchicalEvents = refMap.getPropertyAsBoolean(HIERARCHICAL_EVENTS, false);
                    boolean pagedUpdates = refMap.getPropertyAsBoolean(PAGED_UPDATES, false);
                    String pagedUpdatesSet = refMap.getPropertyAsString(PAGED_UPDATES, null);
                    boolean pagedCollection = refMap.getPropertyAsBoolean(PAGED_COLLECTION, false);
                    boolean ordered = refMap.getPropertyAsBoolean(ORDERED, true);
                    refMap.getPropertyAsString(CASCADE, null);

                    // "page-size" takes precedence over "pageSize", and both default to 0, meaning
                    // not paged.
                    int pageSize = refMap.getPropertyAsInt(PAGE_SIZE, refMap.getPropertyAsInt("pageSize", 0));

                    AssociationSetting as = new AssociationSetting(relationType,
                            name,
                            assocDest,
                            lazy,
                            sequenced,
                            readOnly,
                            cacheReferencedItems);

                    // A non-zero page size forces load-on-demand even when load-on-demand is
                    // false.
                    as.setLoadOnDemand(loadOnDemand || pageSize != ASSOC_PAGE_SIZE_DEFAULT);
                    as.setHierarchicalEvents(hierarchicalEvents);
                    as.setOrdered(ordered);
                    // An explicit paged-updates value wins; otherwise it follows the page size.
                    // For example page-size 10 alone gives paged updates on.
                    if (pagedUpdatesSet != null)
                        as.setPagedUpdates(pagedUpdates);
                    else
                        as.setPagedUpdates(pageSize != ASSOC_PAGE_SIZE_DEFAULT);
                    as.setPageSize(pageSize);
                    as.setPagedCollection(pagedCollection);

                    // addAssociation assigns the sequenced proxy index and updates the counts.
                    addAssociation(as);
                }
            }
        }
    }

    public DataDestination getDestination(String destName)
    {
        // Resolved through the owning DataService; the cast requires the result to be a
        // DataDestination.
        return (DataDestination) ((DataService) getService()).getDestination(
                destName);
    }

    private SerializationDescriptor getSerializationDescriptor(Object item, PropertySpecifier ps)
    {
        // Each top-level request starts a fresh map of descriptors under construction.
        return getSerializationDescriptor(item, ps, new HashMap());
    }

    private SerializationDescriptor getSerializationDescriptor(Object item, PropertySpecifier ps, Map pending)
    {
        // Only the default include mode is cached on the destination; other modes are rebuilt on
        // each call.
        boolean isDefault = (ps.getIncludeMode() == PropertySpecifier.INCLUDE_DEFAULT);

        // A cached default result may be null, meaning nothing needs excluding.
        if (isDefault && serializationDescriptorSet)
        {
            return serializationDescriptor;
        }

        boolean hasExcludes = false; /* Meaning exclude properties in the PropertySpecifier. */

        /*
         * Descriptors under construction are keyed by the specifier id so that
         * recursive associations reuse them instead of recursing endlessly.
         */
        Object hashKey = ps.getId();
        SerializationDescriptor pdesc;
        // A descriptor already under construction for this specifier id is returned as it is, so
        // recursive associations share it and it is completed by the outer call.
        if ((pdesc = (SerializationDescriptor) pending.get(hashKey)) != null)
        {
            return pdesc;
        }

        // The specifier is stored so getExcludesForInstance can resolve excludes for each
        // serialized instance.
        DataServiceSerializationDescriptor desc = new DataServiceSerializationDescriptor();
        desc.specifier = ps;
        pending.put(hashKey, desc);

        // Uses this destination's associations, not those of the item's subtype.
        List associations = getMetadataSettings().getAssociationSettings();
        List excludes = new ArrayList();

        for (int i = 0; i < associations.size(); i++)
        {
            AssociationSetting assoc = (AssociationSetting) associations.get(i);
            // Lazy or non-included associations are excluded by name.
            if (assoc.getLazy() || !ps.includeProperty(assoc.getProperty()))
            {
                hasExcludes = true;
                excludes.add(assoc.getProperty());
            }
            else
            {
                String nestedDestName = assoc.getDestination();
                // The property value is read only when an item exists; the nested destination is
                // not narrowed to the value's subtype.
                Object propValue = item == null ? null : DataService.getPropertyOnClientObject(item, assoc.getProperty());
                DataDestination nestedDestination = getDestination(nestedDestName);
                // The nested descriptor uses this property's sub-specifier and shares the pending
                // map.
                SerializationDescriptor nestedDesc =
                    nestedDestination.getSerializationDescriptor(propValue,
                            ps.getSubPropertySpecifier(null, assoc.getProperty()), pending);
                // A nested descriptor makes this descriptor necessary even without direct
                // excludes.
                if (nestedDesc != null)
                {
                    hasExcludes = true;
                    desc.put(assoc.getProperty(), nestedDesc);
                }
            }
        }

        // The descriptor is kept only when it excludes something or holds a nested descriptor.
        if (hasExcludes)
        {
            desc.setExcludes(excludes);
            if (isDefault)
            {
                serializationDescriptor = desc; // Now that we're computed
                                                // cache the value
            }
        }

        // Non-default modes return the descriptor even when it is empty.
        if (!isDefault)
        {
            return desc; // Pass it back directly
        }

        // For the default mode, a computation that found nothing leaves the cached value null and
        // still marks it computed.
        serializationDescriptorSet = true;
        return serializationDescriptor;
    }

    protected String getLogCategory()
    {
        return LOG_CATEGORY;
    }

    protected void setupDestinationControl(Service service)
    {
        // Registers a management control for this destination, then hooks up the throttle manager
        // and sequence manager controls.
        controller = new DataDestinationControl(this, service.getControl());
        controller.register();
        setControl(controller);
        setupThrottleManagerControl(controller);
        sequenceManager.setupControl();
    }

    static class DataServiceSerializationDescriptor extends SerializationDescriptor
    {
        /**
         * Being transient, the specifier is lost when the descriptor is serialized.
         */
        transient PropertySpecifier specifier; // not serialized

        public List getExcludesForInstance(Object instance)
        {
            // With no specifier, PropertySpecifier.DEFAULT is used.
            if (specifier == null)
                specifier = PropertySpecifier.DEFAULT;
            // Excludes are resolved by the destination matching the actual instance's class, so
            // subtypes apply their own associations.
            DataDestination dest = specifier.getDestination().getItemDestination(instance);
            return dest.getExcludedProperties(specifier, instance);
        }
    }

    List getExcludedProperties(PropertySpecifier ps, Object instance)
    {
        /* Drives the serialization of data objects: root objects and 
         * subordinate objects would both go thru this method.
         */
        
        if (!lazyAssociationsSet)
        {
            // setup these data structures lazily
            getLazyAssociations();
        }
        // Default mode excludes lazy and load-on-demand properties.
        if (ps.getIncludeMode() == PropertySpecifier.INCLUDE_DEFAULT)
        {
            return defaultExcludePropertyNames;
        }
        else if (ps.getIncludeMode() == PropertySpecifier.INCLUDE_ALL)
        {
            // Include-all still excludes lazy properties.
            return lazyPropertyNames;
        }
        else if (ps.getIncludeMode() == PropertySpecifier.INCLUDE_DEFAULT_PLUS_LIST)
        {
            // Default-plus-list keeps the requested on-demand properties. For example on-demand
            // [orders, notes], lazy [owner] and extras [orders] give [notes, owner], cached per
            // specifier.
            List<String> excluded = excludedPropertiesCache.get(ps);
            if (excluded == null)
            {
                excluded = new ArrayList<String>(onDemandPropertyNames);
                excluded.removeAll(ps.getExtraProperties());
                excluded.addAll(lazyPropertyNames);
                excludedPropertiesCache.put(ps, excluded);
            }
            return excluded;
        }
        else
        {
            // The cached list is reused only when an item class fixes the property set.
            List<String> excluded = excludedPropertiesCache.get(ps);
            if (excluded != null && itemClass != null)
                return excluded;

            /* Without an item class the property list is recomputed from the instance. */
            getAllProperties(instance);
            excluded = new ArrayList<String>();
            List extra = ps.getExtraProperties();
            // A property is excluded unless it is an identity, or it is requested and not a lazy
            // association. For example properties [id, name, orders], identity [id] and extras
            // [name] give [orders].
            for (String propName : allProperties)
            {
                AssociationSetting assoc = getAssociation(propName);
                if (!metadataSettings.getIdentityPropertyNames().contains(propName) &&
                    ((assoc != null && assoc.getLazy()) || !extra.contains(propName)))
                {
                    excluded.add(propName);
                }
            }
            excludedPropertiesCache.put(ps, excluded);
            return excluded;
        }
    }

    String[] getChangedProperties(Object oldInst, Object newInst, PropertySpecifier ps)
    {
        // Property names come from the old instance only; properties present only on the new one
        // are not compared.
        PropertyProxy oldProxy = PropertyProxyRegistry.getProxy(oldInst);
        List properties = oldProxy.getPropertyNames(oldInst);

        PropertyProxy newProxy = PropertyProxyRegistry.getProxy(newInst);
        // changes stays null until the first difference is found.
        List changes = null;

        for (int i = 0; i < properties.size(); i++)
        {
            String propName = (String) properties.get(i);

            if (ps.includeProperty(propName))
            {
                Object oldValue = oldProxy.getValue(propName);
                Object newValue = newProxy.getValue(propName);

                // Identical references, including two nulls, are unchanged.
                if (oldValue != newValue)
                {
                    AssociationSetting assoc = getAssociation(propName);

                    // Associations compare referenced item identities through the nested
                    // destination, so a different instance with the same ids is not a change.
                    if (assoc != null)
                    {
                        DataDestination nestedDest = getDestination(assoc.getDestination());
                        if (!nestedDest.equalAssociations(assoc.isMulti(), oldValue, newValue))
                        {
                            if (changes == null)
                                changes = new ArrayList();
                            changes.add(propName);
                        }
                    }
                    else
                    {
                        // Other properties compare by equals; a null on either side counts as
                        // changed.
                        if (oldValue == null || newValue == null || !oldValue.equals(newValue))
                        {
                            if (changes == null)
                                changes = new ArrayList();
                            changes.add(propName);
                        }
                    }
                }
            }
        }
        // Returns null instead of an empty array when nothing changed; for example name "a"→"b"
        // gives ["name"].
        if (changes == null)
            return null;
        else
            return (String[]) changes.toArray(new String[changes.size()]);
    }

    boolean equalAssociations(boolean multi, Object oldValue, Object newValue)
    {
        if (multi)
        {
            Collection oldColl = (Collection) oldValue;
            Collection newColl = (Collection) newValue;

            // For collections: the same reference is equal, and a null or a size difference is
            // not.
            if (newColl == oldColl)
                return true;
            if (newColl == null || oldColl == null || newColl.size() != oldColl.size())
                return false;

            // Elements are compared pairwise in iteration order, so [A, B] against [B, A] is not
            // equal.
            for (Iterator oit = oldColl.iterator(), nit = newColl.iterator();
                  nit.hasNext();)
            {
                if (!oit.hasNext())
                    return false;

                Object oldInst = oit.next();
                Object newInst = nit.next();

                if (!equalItemIdentities(oldInst, newInst))
                {
                    return false;
                }
            }
        }
        else
        {
            // Single values compare by item identity.
            return equalItemIdentities(oldValue, newValue);
        }
        return true;
    }

    static class ReferencedIdsKey
    {
        Object item;
        DataDestination dest;

        /**
         * Map key pairing an item with its destination for getReferencedIds' visited map.
         */
        ReferencedIdsKey(DataDestination dest, Object item)
        {
            this.item = item;
            this.dest = dest;
        }

        public boolean equals(Object other)
        {
            if (!(other instanceof ReferencedIdsKey))
            {
                return false;
            }
            ReferencedIdsKey otherKey = (ReferencedIdsKey) other;
            // Equal when the sequence manager finds the same ids in both items and the destination
            // is the same instance.
            return dest.getSequenceManager().compareIdsInItems(otherKey.item, item) && otherKey.dest == dest;
        }

        public int hashCode()
        {
            // Built from the id hash and the destination hash, so keys that are equal by ids get
            // equal hash codes.
            return dest.getSequenceManager().idHashCode(item) * 13 + dest.hashCode();
        }
    }

    /**
     * Not synchronized, Not threadsafe
     * 
     * @param reverseAssociationsGraph destination ids mapped to the destinations that refer to them
     */
    void spreadNeedsReferenceIdsFlag(Map<String, LinkedHashSet<DataDestination>> reverseAssociationsGraph)
    {
        // Returning when already set ends recursion on cyclic graphs.
        if (needsReferencedIds)
        {
            return;
        }
        
        // Set before recursing, so a cycle back to this destination stops at the check above.
        needsReferencedIds = true;
        
        // The reverse graph is keyed by destination id and lists the destinations that refer to
        // this one; each of them also needs ids. For example, if B refers to A and C refers to B,
        // marking A marks B and then C.
        Set<DataDestination> reachableDestinations = reverseAssociationsGraph.get(this.getId());
        if (reachableDestinations != null)
        {
            for (DataDestination reachableDestination : reachableDestinations)
            {
                reachableDestination.spreadNeedsReferenceIdsFlag(reverseAssociationsGraph);
            }
        }

        // Super-destinations are marked too.
        DataDestination[] extDsts = getExtendsDestinations();
        if (extDsts != null)
        {
            for (int i = 0; i < extDsts.length; i++)
            {
                extDsts[i].spreadNeedsReferenceIdsFlag(reverseAssociationsGraph);
            }
        }
    }

    boolean getNeedsReferencedIdsSet()
    {
        // The computed flag lives on the DataService, so it is shared by every destination of that
        // service.
        return ((DataService)getService()).getNeedsReferenceIdsComputed();
    }

    /**
     * Writes the service-wide flag; invalidateAssociations uses it to force recomputation for all
     * destinations of the service.
     */
    void setNeedsReferencedIdsSet(boolean value)
    {
        ((DataService)getService()).setNeedsReferenceIdsComputed(value);
    }
}
