/**
 * A name/value pair sent with a request.
 */
public class LinkParam {
	/** The name of the parameter. */
	final String name;

	/** The value of the parameter. */
	final String value;

	/**
	 * Creates a parameter.
	 *
	 * @param name The name.
	 * @param value The value.
	 */
	public LinkParam(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
