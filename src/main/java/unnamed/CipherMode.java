/*
 * Names the two cipher modes a value can select, GCM and CBC.
 */
package unnamed;

public enum CipherMode {
	GCM,
	CBC;
	
	private CipherMode() { }
}
