/*
 * Common base for list results that can expose a resumption token.
 */
package hu.ixvirel.oai.server.api;

public interface
ResumableList
{
  ResumptionToken getResumptionToken();
}
