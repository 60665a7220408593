/*
 * Exposes a token's identifier, cursor, complete list size and expiration date.
 */
package hu.ixvirel.oai.server.api;

import java.util.Date;

public interface
ResumptionToken
{
  Date    getExpirationDate();
  int     getCompleteListSize();
  int     getCursor();
  String  getIdentifier();
}
