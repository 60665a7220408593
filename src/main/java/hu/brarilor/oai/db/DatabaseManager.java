package hu.brarilor.oai.db;

import hu.brarilor.oai.view.ManRecord;
import hu.brarilor.oai.view.ManSchemaData;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.dom4j.DocumentException;

/**
 * Storage access for ManRecords; initialize must be called with a handler before other calls, and
 * close ends use.
 */
public interface DatabaseManager {
    /**
     * ManRecord filter class. Each field was optional meaning that
     * the corresponding filter is not set if the field is null or 
     * less than zero. Limiting pairs like creationStart and creationEnd
     * form a limit. If neither deletion limit is set, only records
     * that are not deleted are returned.
     *
     */
    public static class ManRecordFilter{
        
        /**
         * Types of root_names to exclude from query.
         * The match is an exact match. 
         */
        public String[] excludeTypes = null;
        /**
         * Limit query to records with identifier 
         * greater than or equal to the given string 
         */
        public String identifierStart = null;
        /**
         * Limit query to records with identifier 
         * lesser than the given string 
         */
        public String identifierEnd = null;
        
        /**
         * Limit query to records created on or after
         * this date.
         */
        public Date creationStart = null;
        /**
         * Limit query to records created before
         * this date.
         */
        public Date creationEnd = null;
        
        /**
         * Limit query to records modified on or after
         * this date.
         */
        public Date modificationStart = null;
        /**
         * Limit query to records modified before
         * this date.
         */
        public Date modificationEnd = null;
        
        /**
         * Limit query to records deleted on or after
         * this date.
         */
        public Date deletionStart = null;
        /**
         * Limit query to records deleted before
         * this date.
         */
        public Date deletionEnd = null;
        
        /**
         * Start returning results from this row.
         * This is zero index, so to start from the very first row give zero.
         */
        public int rowsStart = -1;
        /**
         * Stop returning results after this row.
         * This is zero index, so to stop after 10 rows give ten.
         */
        public int rowsEnd = -1;
    }
    
    
    /**
     * Implementations may refuse a second initialize while already open.
     */
    public void initialize(ConnectionHandler conn) throws IOException;
    
    /**
     * Fills the given object in place with counts and date ranges for its namespace and returns
     * it.
     */
    public ManSchemaData readManSchemaData(ManSchemaData msd);
    
    /**
     * Reads the ManRecords from DB. It is possible to apply restrictions stored in 
     * a ManRecordFilter object.  
     * 
     * @param filter An object containing filters to apply. Filters
     * are logically combined together with <code>and</code>, and
     * if some fields are not set (that means they are <code>null</code>
     * or less than zero) then the filter of that field is not applied
     * at all (it is equivalent to logical <code>true</code>).  
     * @throws DocumentException
     */
    public List readManRecords(ManRecordFilter filter) throws DocumentException;

    /**
     * Counts the ManRecords from DB with the application of filters. The limiting fields
     * of the filter object (rowsStart, rowsEnd) are ignored.
     * 
     * @param filter An object containing filters to apply. Filters
     * are logically combined together with <code>and</code>, and
     * if some fields are not set (that means they are <code>null</code>
     * or less than zero) then the filter of that field is not applied
     * at all (it is equivalent to logical <code>true</code>).  
     */
    public int countManRecords(ManRecordFilter filter);

    /**
     * Returns the new identifier, or -1 when no key was produced.
     */
    public int insertManRecord (ManRecord record);
    
    /**
     * When external is true the record's external identifier is also written.
     */
    public void updateManRecord(ManRecord record, boolean external);
    
    /**
     * Marks the record deleted by its deletion date; the row stays and appears only to filters
     * that set a deletion limit.
     */
    public void virtualDeleteManRecord(ManRecord record);
    
    /**
     * Physically deletes all data belonging to this record. Use this with caution.
     * In general virtualDeleteManRecord is always preferred. 
     */
    public void deleteManRecord(ManRecord record);
    
    public void close() throws IOException;

}
