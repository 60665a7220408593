package hu.ixvirel.oai.server.api.dc;

import java.util.List;

/**
 Provides dublin core information to create a DCMetadata instance.
 @see DcMetadata
 */
public interface DcInfoProvider // getters return lists of strings
{
  /**
   * Null or empty lists add no elements to DcMetadata.
   */
  List  getTitles();
  List  getCreators();
  List  getSubjects();
  List  getDescriptions();
  List  getPublishers();
  List  getContributors();
  List  getDates();
  List  getTypes();
  List  getFormats();
  List  getIdentifiers();
  List  getSources();
  List  getLanguages();
  List  getRelations();
  List  getCoverages();
  List  getRights();
}
