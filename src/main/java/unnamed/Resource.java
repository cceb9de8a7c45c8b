package unnamed;

/**
 * A value of -1 in the index, flags and type fields means not yet set.
 */
public final class Resource {
    public short startIndex = -1;
    public short endIndex = -1;
    public Resource next = null;
    public String title = null;
    public String url = null;
    public byte flags = -1;
    public byte type = -1;
    public Object data = null;
    public Object[] extras = null;
    public int hits = 0;
    public boolean visible = true;
}
