/*
 * Management control for a GatewayService that adds nothing to ServiceControl beyond reporting a
 * fixed type string.
 */
package flex.management.runtime.messaging.services;

import flex.management.BaseControl;
import flex.messaging.services.GatewayService;

public class GatewayServiceControl extends ServiceControl implements GatewayServiceControlMBean
{
    private static final String TYPE = "GatewayService"; // Derived controls should override

    public GatewayServiceControl(GatewayService service, BaseControl parent)
    {
        super(service, parent);
    }

    /**
     * Returns the same constant for every instance, whatever service it wraps.
     */
    @Override
    public String getType()
    {
        return TYPE;
    }

}
