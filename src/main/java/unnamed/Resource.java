/*
 * Plain data holder with index bounds, title, url, typed value, record array, ttl and a next link
 * for chaining.
 */
package unnamed;

public final class Resource {
    public short startIndex = -1;
    public short endIndex = -1;
    public Resource next = null;
    public String title = null;
    public String url = null;
    public byte valueType = -1;
    public byte type = -1;
    public Object value = null;
    public Object[] record = null;
    public int ttl = 0;
    public boolean compressed = true;
}
