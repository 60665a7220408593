/*
 * Adapts LineProcessor so a subclass only writes processLine(String); the two-argument form stores
 * the line number first, so getLineNumber is current during that call.
 */
package hu.ixvirel.oai.server.base;

public abstract class
AbstractLineProcessor implements LineProcessor
{
  /**
   * No-op hooks a subclass may override.
   */
  public void
  init()
  {
  }

  public void
  processLine(String line, int lineNum)
  {
    this.lineNum = lineNum;
    processLine(line);
  }

  public int
  getLineNumber()
  {
    return this.lineNum;
  }

  public abstract void
  processLine(String line);

  public void
  done()
  {
  }

  int lineNum;
}
