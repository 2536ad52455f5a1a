/*
 * Maps TLS hash and signature ids to a HashAndSign pair. It looks first in the supported list,
 * whose entries carry an ObjectId, and otherwise assembles a pair from the Hash and SignAlgorithm
 * enums.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

public abstract class SignatureAlgorithms {
	
	/**
	 * Each entry pairs a hash with a signature algorithm and an ObjectId; findAlgorithm scans this
	 * list first.
	 */
	public static final List supported = LiveTranslatorUtils.listOf(
			new HashAndSign[]{
			new HashAndSign(Hash.SHA384, SignAlgorithm.ECDSA, ObjectId.OID_B),
			new HashAndSign(Hash.SHA256, SignAlgorithm.ECDSA, ObjectId.OID_C),
			new HashAndSign(Hash.SHA512, SignAlgorithm.RSA, ObjectId.OID_D),
			new HashAndSign(Hash.SHA384, SignAlgorithm.RSA, ObjectId.OID_E),
			new HashAndSign(Hash.SHA256, SignAlgorithm.RSA, ObjectId.OID_F),
			new HashAndSign(Hash.SHA1, SignAlgorithm.RSA, ObjectId.OID_G)
			});
	 
	/*
	 * Looks up a known hash/signature pair; an unlisted pair is built from the enums,
	 * an unknown signature id gives null and an unknown hash id throws.
	 */
	public static final HashAndSign findAlgorithm(byte hash, byte sign) throws TlsException {
		HashAndSign result = null;
		// A sign id of 0 goes to failIllegalState instead of any lookup.
		if (sign != 0) {
			Iterator iterator = supported.iterator();
			Object value;
			do {
				// When the list runs out, value is left null, so null below means no listed pair
				// matched.
				if (!iterator.hasNext()) { value = null; break; }
				value = iterator.next();
				HashAndSign hashAndSign = (HashAndSign)value;
				if (hashAndSign.hash.id == hash && hashAndSign.sign.id == sign) { break; }
			} while(true);
			HashAndSign newResult = (HashAndSign)value;
			if (newResult != null) {
				// For example, the ids of SHA256 and ECDSA return the listed instance that carries
				// OID_C.
				result = newResult; return result;
			} else {
				EnumList values = Hash.ALL;
				values.getClass();
				// The fallback scans Hash.ALL for a value whose id equals the hash byte.
				EntryIterator iterator2 = new EntryIterator(0, values);
				Object value2;
				do {
					if (!iterator2.hasNext()) { value2 = null; break; }
					value2 = iterator2.next();
					if (((Hash)value2).id == hash) { break; }
				} while(true);
				Hash hashAlgorithm = (Hash)value2;
				if (hashAlgorithm != null) {
					EnumList values2 = SignAlgorithm.ALL;
					values2.getClass();
					EntryIterator iterator3 = new EntryIterator(0, values2);
					Object value3;
					do {
						if (!iterator3.hasNext()) { value3 = null; break; }
						value3 = iterator3.next();
						if (((SignAlgorithm)value3).id == sign) { break; }
					} while(true);
					SignAlgorithm signAlgorithm = (SignAlgorithm)value3;
					// Pairs built here carry a null ObjectId, unlike the listed ones.
					HashAndSign hashAndSign = (signAlgorithm != null) ? new HashAndSign(hashAlgorithm, signAlgorithm, null) : null;
					result = hashAndSign;
				} else {
					// The message joins the unmatched hash id with the text through
					// concatIntAndString.
					throw new TlsException(AppUtil.concatIntAndString(hash, "Unknown hash algorithm: "), null);
				}
			}
		} else {
		    RequestHandler2.failIllegalState("Anonymous signature not allowed.");
		}
		return result;
	}
}
