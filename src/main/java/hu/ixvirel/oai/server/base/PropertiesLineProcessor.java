/*
 * Fills the given Properties object from lines of the form key=value.
 */
package hu.ixvirel.oai.server.base;

import java.util.Properties;

public class PropertiesLineProcessor extends AbstractLineProcessor  {
	private Properties props;
	
	public PropertiesLineProcessor(Properties props) {
		// A null target is rejected when the object is built.
		if(props == null)
			throw new IllegalArgumentException();
		this.props = props;
	}

	public void processLine(String line) {
		String[] st = BaseUtilities.split(line, "=", 2);
		// A line is skipped unless the split yields both a key and a value.
		if(st[0] != null && st[1] != null) {
			props.setProperty(st[0], st[1]);
		}
	}
}
