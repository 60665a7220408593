/*
 * A three-step callback for reading text line by line: a start hook, one call per line with its
 * number, and an end hook.
 */
package hu.ixvirel.oai.server.base;

public interface LineProcessor {
	void init();
		
	void processLine(String line, int lineNum);
	
	void done();
}
