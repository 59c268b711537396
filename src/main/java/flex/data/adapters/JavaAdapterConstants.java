package flex.data.adapters;

/**
 * Marker for the classes that share the settings of the Java adapter.
 */
public interface JavaAdapterConstants
{
}
