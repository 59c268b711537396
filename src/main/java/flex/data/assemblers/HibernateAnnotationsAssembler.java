package flex.data.assemblers;

import flex.messaging.FlexContext;
import flex.messaging.config.ConfigMap;
import flex.messaging.util.ClassUtil;

import java.util.List;

import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;

/**
 * A specialized version of the hibernate assembler that uses a Hibernate AnnotationConfiguration
 * and registers the configured annotated classes with it.
 */
public class HibernateAnnotationsAssembler extends HibernateAssembler
{
    //--------------------------------------------------------------------------
    //
    // Public Constants
    //
    //--------------------------------------------------------------------------

    //Configuration Property Names
    /**
     * Name of the server setting that lists the annotated classes for this destination.
     */
    public static final String ANNOTATED_CLASS = "annotated-class";
    
        
    //--------------------------------------------------------------------------
    //
    // Protected Variables
    //
    //--------------------------------------------------------------------------
    
    /**
     * Names of the annotated classes to add to the hibernate configuration.
     */
    protected List<String> annotatedClasses;    
    
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------    
    
    /**
     * Constructs the assembler.
     */
    public HibernateAnnotationsAssembler()
    {
        // Configuration is done in initialize, not in the constructor.
        super();  
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------    
    
    /**
     * Reads configured annotated-class entries from the server settings.
     */
    public void initialize(String id, ConfigMap properties)
    {
        // The annotated-class list is read from the "server" section. With no section,
        // annotatedClasses stays null and no classes are added.
        ConfigMap serverSettings = properties.getPropertyAsMap("server", null);
        if (serverSettings != null)
        {            
            // This must run before super.initialize, because that call can lead to
            // createHibernateConfiguration, which reads this list.
            annotatedClasses = serverSettings.getPropertyAsList(ANNOTATED_CLASS, null); 
        }
        // Called last so annotatedClasses is already set when the parent builds the configuration.
        super.initialize(id, properties);
    }
    
    
    /**
     * Creates a new Hibernate AnnotationConfiguration. 
     */
    @SuppressWarnings("unchecked")
    protected Configuration createHibernateConfiguration(String hibernateConfigFile)
    {
        // First load the hibernate configuration file into an annotation configuration.
        Configuration hibernateConfig = new AnnotationConfiguration();         
        // loadConfig may return a different instance, so its result replaces the local variable.
        // The cast below assumes it is still an AnnotationConfiguration.
        hibernateConfig = loadConfig(hibernateConfigFile, hibernateConfig);
        
        // Then, add the annotated classes if any were found.
        if (annotatedClasses != null)
        {              
            // Classes are added in the order they are configured. A duplicate name is passed to
            // Hibernate again.
            for(String annotatedClassName : annotatedClasses)
            {
                // The message broker's class loader is used when a broker exists. Otherwise null
                // is passed, leaving the choice of loader to ClassUtil.
                Class annotatedClass = 
                    ClassUtil.createClass(
                        annotatedClassName, FlexContext.getMessageBroker() == null ? null : FlexContext.getMessageBroker().getClassLoader());
                
                ((AnnotationConfiguration)hibernateConfig).addAnnotatedClass(annotatedClass);
            }
        }
        
        // Returned before any session factory is built, so every annotated class is registered in
        // time.
        return hibernateConfig;
    }
}
