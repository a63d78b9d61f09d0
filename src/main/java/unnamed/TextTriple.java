/*
 * Three strings; the constructor takes name, summary and code in that order.
 */
package unnamed;

public class TextTriple {

	public String summary;

	public String name;
	public String code;

	public TextTriple(String name, String summary, String code)
	{
		this.name = name;
		this.summary = summary;
		this.code = code;
	}
}
