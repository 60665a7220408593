/*
 * Carries one or more OAI-PMH error entries, each pairing a fixed ErrorCode with an optional
 * message. Each constructor seeds the list with one entry and addErrorEntry appends more, so a new
 * exception always starts with exactly one entry. Every constructor and add method rejects a null
 * code or a null entry with IllegalArgumentException before touching the list.
 */
package hu.ixvirel.oai.server.api;

import java.util.LinkedList;
import java.util.List;

public class
OaiServerException extends Exception
{
  public final static ErrorCode
  BAD_ARGUMENT = new ErrorCode("badArgument");

  public final static ErrorCode
  BAD_RESUMPTION_TOKEN = new ErrorCode("badResumptionToken");

  public final static ErrorCode
  BAD_VERB = new ErrorCode("badVerb");

  public final static ErrorCode
  CANNOT_DISSEMINATE_FORMAT = new ErrorCode("cannotDisseminateFormat");

  public final static ErrorCode
  ID_DOES_NOT_EXIST = new ErrorCode("idDoesNotExist");

  public final static ErrorCode
  NO_RECORDS_MATCH = new ErrorCode("noRecordsMatch");

  public final static ErrorCode
  NO_METADATA_FORMATS = new ErrorCode("noMetadataFormats");

  public final static ErrorCode
  NO_SET_HIERARCHY = new ErrorCode("noSetHierarchy");

  /**
   * Its constructor is private, so the eight constants above are the only instances in this code
   * and can be compared by reference; toString gives the protocol error string.
   */
  public static class
  ErrorCode
  {
    @Override
    public String
    toString()
    {
      return this.error;
    }

    private ErrorCode(String error)
    {
      this.error = error;
    }

    private String error;
  };


  /**
   Constructor.
   @param  code  Must not be null.
   */
  public
  OaiServerException(ErrorCode code, String message)
  {
    super();
    if (code == null) throw new IllegalArgumentException();
    // A LinkedList keeps entries in insertion order, so the constructor's entry is always first.
    this.errors = new LinkedList();
    this.errors.add(new ErrorEntry(code, message));
  }


  /**
   Constructor.
   @param  error  Must not be null.
   */
  public
  OaiServerException(ErrorEntry error)
  {
    super();
    if (error == null) throw new IllegalArgumentException();
    this.errors = new LinkedList();
    this.errors.add(error);
  }


  /**
   @param  code  must not be null.
   */
  public void
  addErrorEntry(ErrorCode code, String message)
  {
    if (code == null) throw new IllegalArgumentException();
    // Appends after any existing entries; duplicate codes are allowed and kept.
    this.errors.add(new ErrorEntry(code, message));
  }


  /**
   Adds an ErrorEntry.
   @param  error  Must not be null.
   */
  public void
  addErrorEntry(ErrorEntry error)
  {
    if (error == null) throw new IllegalArgumentException();
    this.errors.add(error);
  }


  /**
   * Returns the live internal list of ErrorEntry objects, not a copy, so a caller's changes alter
   * this exception's entries.
   */
  public List
  getErrorEntries()
  {
    return this.errors;
  }


  /**
   * Only the code is checked for null; the message may be null and is stored as given.
   */
  public static class
  ErrorEntry
  {
    /**
     Constructor.
     @param  code  Must not be null.
     */
    public
    ErrorEntry(ErrorCode code, String message)
    {
      if (code == null) throw new IllegalArgumentException();
      this.errorCode = code;
      this.message = message;
    }

    public ErrorCode
    getErrorCode()
    {
      return this.errorCode;
    }

    public String
    getMessage()
    {
      return this.message;
    }

    private ErrorCode errorCode;
    private String message;
  };


  /**
   * ErrorEntry objects in the order they were added.
   */
  private List errors;
}
