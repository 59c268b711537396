package flex.data;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One range of an update collection message: items inserted at or deleted
 * from a position of a collection. The public fields go on the wire as they
 * are, under this class name; a cluster carries it to the peers.
 */
public class UpdateCollectionRange implements Serializable
{
    /**
     * 0 insert, 1 delete; the other types are markers without identities.
     */
    public int updateType;

    /**
     * The position in the collection where the range starts.
     */
    public int position;

    /**
     * The identities of the items in the range: identity maps, or message ids
     * of creates whose items have no identity yet.
     */
    public Object[] identities;

    /**
     * Returns the range in a readable form, for logging.
     *
     * @return a description of the range
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // Types other than 0 and 1 print as "type N", for example "type 3".
        sb.append(updateType == 0 ? "insert" : updateType == 1 ? "delete" : "type " + updateType);
        sb.append(" at ").append(position).append(": ");
        // Each identity prints through its own toString. A null array prints as "null", and an
        // empty one as "[]".
        sb.append(identities == null ? "null" : Arrays.asList(identities).toString());
        return sb.toString();
    }
}
