package flex.messaging.services.cluster;

import flex.messaging.MessageBroker;
import flex.messaging.cluster.Cluster;
import flex.messaging.cluster.ClusterException;
import flex.messaging.cluster.ClusterManager;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;

/**
 * A cluster of message brokers that hands its group membership and messaging to JGroups. Named in
 * services-config.xml as <code>&lt;cluster id properties class&gt;</code>: the file named by
 * <code>properties</code> (read by the ClusterManager from WEB-INF/flex) is the JGroups stack, and
 * the cluster's id is the group name. A broker joins when a destination names the cluster.
 * An operation a peer sends (endpoint or service type id, destination or operation name,
 * parameters) is invoked on this broker's endpoint or service of that id, with the sender's
 * address as a last argument where the method takes one.
 */
public class GroupCluster extends Cluster
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs the cluster of the given ClusterManager's broker.
     *
     * @param clusterManager The cluster manager that creates this cluster.
     */
    public GroupCluster(ClusterManager clusterManager)
    {
        this.clusterManager = clusterManager;
    }

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    private final ClusterManager clusterManager;
    private JChannel channel;
    /**
     * The list is replaced whole, never changed in place, so readers see either the old view or
     * the new one. It is empty until the first view arrives.
     */
    private volatile List<Address> members = Collections.emptyList();

    /** This broker's clustered channel endpoint urls by "serviceType:destination" and channel id. */
    private final HashMap<String, HashMap<String, String>> localEndpoints = new HashMap<String, HashMap<String, String>>();

    /** The peers' endpoint urls, as they announced them. */
    private final Map<Address, Map<String, HashMap<String, String>>> peerEndpoints =
        new ConcurrentHashMap<Address, Map<String, HashMap<String, String>>>();

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Builds the JGroups channel from the cluster's properties file and joins the group named id.
     */
    public void initialize(String id, ConfigMap properties)
    {
        try
        {
            ByteArrayOutputStream stack = new ByteArrayOutputStream();
            // The properties file's DOM is turned back into XML bytes because JChannel here reads
            // its stack from a stream.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(clusterPropertiesFile()), new StreamResult(stack));
            channel = new JChannel(new ByteArrayInputStream(stack.toByteArray()));
            // Broadcasts are not delivered back to the sender, so a broker does not dispatch its
            // own operations.
            channel.setDiscardOwnMessages(true);
            channel.setReceiver(new ReceiverAdapter()
            {
                public void receive(Message message)
                {
                    // The payload is the two-element array built in send: operation name first,
                    // then params. Classes are resolved through this class's loader.
                    Object[] call = message.getObject(GroupCluster.class.getClassLoader());
                    dispatch((String)call[0], (Object[])call[1], message.getSrc());
                }

                public void viewAccepted(View view)
                {
                    memberChange(view);
                }
            });
            // connect comes last, so the receiver is in place before the first view or message
            // arrives.
            channel.connect(id);
        }
        catch (Exception e)
        {
            // Any failure while building or joining is rethrown as ClusterException. channel may
            // then be set but not connected.
            throw clusterException("Cluster '" + id + "' could not join its group.", e);
        }
    }

    /**
     * Leaves the group.
     */
    public void destroy()
    {
        // Calling destroy before initialize does nothing.
        if (channel != null)
            channel.close();
    }

    /**
     * Returns the JGroups addresses of the members, this broker's too.
     */
    public List getMemberAddresses()
    {
        // Callers get a copy, so later views do not change a list they hold.
        return new ArrayList<Address>(members);
    }

    /**
     * Returns this broker's JGroups address.
     */
    public Object getLocalAddress()
    {
        // This is null until initialize has built the channel.
        return channel != null ? channel.getAddress() : null;
    }

    /**
     * Sends the operation to every peer.
     */
    public void broadcastServiceOperation(String operationName, Object[] params)
    {
        // A null target makes JGroups send to the whole group.
        send(null, operationName, params);
    }

    /**
     * Sends the operation to the peer at the given address.
     */
    public void sendPointToPointServiceOperation(String operationName, Object[] params, Object targetAddress)
    {
        // targetAddress must be a JGroups Address, or this throws ClassCastException.
        send((Address)targetAddress, operationName, params);
    }

    /**
     * Records a clustered destination's channel endpoint url and announces it to the peers.
     */
    public void addLocalEndpointForChannel(String serviceType, String destName, String channelId, String endpointUrl, int endpointPort)
    {
        synchronized (localEndpoints)
        {
            // Keys look like "messaging-service:chat". A later url for the same channel id
            // replaces the earlier one.
            HashMap<String, String> channels = localEndpoints.get(serviceType + ':' + destName);
            if (channels == null)
                localEndpoints.put(serviceType + ':' + destName, channels = new HashMap<String, String>());
            channels.put(channelId, endpointUrl);
        }
        // The whole table is sent again on every addition. Each peer replaces its earlier copy for
        // this broker.
        announceEndpoints(null);
    }

    /**
     * Returns a map of channel id to endpoint url for each member that serves the destination.
     */
    public List getAllEndpoints(String serviceType, String destName)
    {
        String key = serviceType + ':' + destName;
        List<Map<String, String>> all = new ArrayList<Map<String, String>>();
        synchronized (localEndpoints)
        {
            if (localEndpoints.containsKey(key))
                all.add(new HashMap<String, String>(localEndpoints.get(key)));
        }
        for (Map<String, HashMap<String, String>> peer : peerEndpoints.values())
        {
            if (peer.containsKey(key))
                all.add(peer.get(key));
        }
        return all;
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    private void send(Address target, String operationName, Object[] params)
    {
        try
        {
            channel.send(target, new Object[] {operationName, params});
        }
        catch (Exception e)
        {
            throw clusterException("Cluster operation '" + operationName + "' could not be sent.", e);
        }
    }

    private static ClusterException clusterException(String message, Exception cause)
    {
        ClusterException ce = new ClusterException();
        ce.setMessage(message);
        ce.setRootCause(cause);
        return ce;
    }

    private void announceEndpoints(Address target)
    {
        synchronized (localEndpoints)
        {
            // Nothing is sent until an endpoint is recorded. The outer map is copied under the
            // lock, but the inner maps are shared.
            if (!localEndpoints.isEmpty())
                send(target, ClusterManager.OPERATION_ADD_ENDPOINT_FOR_CHANNEL, new Object[] {new HashMap<String, HashMap<String, String>>(localEndpoints)});
        }
    }

    /**
     * Invokes a peer's operation: params holds the endpoint id or service type, the operation
     * or destination name, then the operation's arguments.
     */
    @SuppressWarnings("unchecked")
    private void dispatch(String operationName, Object[] params, Address sender)
    {
        if (ClusterManager.OPERATION_ADD_ENDPOINT_FOR_CHANNEL.equals(operationName))
        {
            // A peer's announcement replaces everything stored earlier for that sender.
            peerEndpoints.put(sender, (Map<String, HashMap<String, String>>)params[0]);
            return;
        }
        MessageBroker broker = clusterManager.getMessageBroker();
        // The endpoint id is tried before the service type, so an endpoint wins when both match.
        Object target = broker.getEndpoint((String)params[0]);
        if (target == null)
            target = broker.getServiceByType((String)params[0]);
        // This drops the first two params and adds one slot for the sender. For example, params
        // {id, name, a, b} give args {a, b, sender}.
        Object[] args = Arrays.copyOfRange(params, 2, params.length + 1);
        args[args.length - 1] = sender;
        try
        {
            for (Method method : target != null ? target.getClass().getMethods() : new Method[0])
            {
                int count = method.getParameterTypes().length;
                // Methods match on name and parameter count only, not on types. The first public
                // method taking all args, or all but the sender, is invoked. Among overloads of
                // equal count, getMethods order decides, and that order is unspecified.
                if (method.getName().equals(operationName) && (count == args.length || count == args.length - 1))
                {
                    // When the method takes one fewer parameter, the trailing sender is cut off.
                    method.invoke(target, count == args.length ? args : Arrays.copyOf(args, count));
                    return;
                }
            }
            // An id matching neither an endpoint nor a service also ends here.
            Log.getLogger(LOG_CATEGORY).warn("Cluster operation '" + operationName + "' for '" + params[0] + "' has no receiver here.");
        }
        catch (Exception e)
        {
            // Failures are logged, not thrown, so the receive callback returns normally. An
            // exception thrown by the invoked method arrives wrapped in InvocationTargetException.
            Log.getLogger(LOG_CATEGORY).error("Cluster operation '" + operationName + "' from " + sender + " failed.", e);
        }
    }

    /**
     * Tells the remove-node listeners of members that left and announces this broker's endpoints
     * to members that joined.
     */
    private void memberChange(View view)
    {
        // The old list is kept to work out which members left and which joined.
        List<Address> before = members;
        members = view.getMembers();
        for (Address member : before)
        {
            if (!view.containsMember(member))
            {
                // A departed peer's endpoints are forgotten before the remove-node listeners run.
                peerEndpoints.remove(member);
                sendRemoveNodeListener(member);
            }
        }
        for (Address member : members)
        {
            // This broker's own address is excluded. New members get the endpoints point to point
            // because they missed the earlier broadcasts.
            if (!before.contains(member) && !member.equals(channel.getAddress()))
                announceEndpoints(member);
        }
    }
}
