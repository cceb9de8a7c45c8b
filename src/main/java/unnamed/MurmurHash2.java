package unnamed;

/**
 * The hash that keys Attribute's property and keyword tables. Those tables hold the values of
 * the string hash of the platform (s[0]*31^(n-1) + ... + s[n-1]): hash("color") is 94842723.
 * Murmur2 itself (Commons Codec's hash32 included) gives other values, so it cannot be used.
 */
public final class MurmurHash2
{
	public static int hash(String s)
	{
		// This must stay String.hashCode, or it stops matching the hash values stored in
		// Attribute's tables.
		return s.hashCode();
	}
}
