/*
 * Four constants: present and absent, each with an optional variant.
 */
package unnamed;

public enum Presence {
	PRESENT,
	ABSENT,
	PRESENT_OPTIONAL,
	ABSENT_OPTIONAL
}
