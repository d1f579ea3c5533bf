/*
 * A language's display name and code, both empty strings until set.
 */
package unnamed;

public final class Language {
	public String name = "";

	public String code = "";
}
