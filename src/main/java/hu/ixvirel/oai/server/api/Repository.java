package hu.ixvirel.oai.server.api;

import hu.ixvirel.oai.server.servlets.IdentifierConverter;

import java.util.Date;

public interface
Repository
{
  Identification
  identify();


  /**
   * Both identifier and metadataPrefix come from the request; failures are reported as
   * OaiServerException error codes.
   */
  Record
  getRecord(String identifier, String metadataPrefix)
    throws OaiServerException;


  /**
   @return ListIdentifiers response as defined by the
   OAI-PMH (v2.0), section 3.5.
   @param  setSpec: or null
   */
  IdentifierList
  listIdentifiers( Date from
                 , Date until
                 , String metadataPrefix
                 , String setSpec
                 )
    throws OaiServerException;


  /**
   @return ListIdentifiers response as defined by the
   OAI-PMH (v2.0), section 3.5
   and 3.1.1 Flow Control.
   @see Repository#listIdentifiers(Date,Date,String,String)
   */
  IdentifierList
  listIdentifiers(String resumptionToken)
    throws OaiServerException;


  /**
   * Lists the formats for the given identifier, or the formats of the whole repository.
   */
  MetadataFormatList
  listMetadataFormats(String identifier)
    throws OaiServerException;

  /**
   @param  setSpec: or null
   */
  RecordList
  listRecords( Date from
             , Date until
             , String metadataPrefix
             , String setSpec
             )
    throws OaiServerException;


  /**
   @see Repository#listRecords(Date,Date,String,String)
   */
  RecordList
  listRecords(String resumptionToken)
    throws OaiServerException;


  /**
   * The first call has no token; later pages use the overload that takes a resumption token.
   */
  SetList
  listSets()
    throws OaiServerException;


  SetList
  listSets(String resumptionToken)
    throws OaiServerException;


  /**
   * Releases the repository; no other methods are expected to be called afterwards.
   */
  void shutdown();


	/**
	 * Checks whether the client address may access the repository.
	 */
	boolean isAllowedIp(String clientIP);


  IdentifierConverter
  getIdentifierConverter();

  void
  setIdentifierConverter(IdentifierConverter converter);
}
