package hu.ixvirel.oai.server.base;

import hu.ixvirel.misc.Guid;
import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.api.ResumptionToken;
import hu.ixvirel.oai.server.impl.ResumptionTokenImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Collects incoming API data, stores them 
 * and creates resumtion tokens.
 * 
 */
public class ResumeObject {
	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(ResumeObject.class);
	
	/** Separator between resumption token parts. */
	private final static String ID_SEPARATOR = "-";

	/** Unique identifier of this data extract. */
	private String identifier;

	/** Cache directory to janitor. */
	private File cacheDir;
	
	/** Number of data collected already. */
	private int dataReceived;
	
	/** Maximum lenght of a single sublist. */
	private int length;
	/** Number of next list to serialize in. */
	private int next;
	/** Class of the objects collected. */
	private Class elementClass;
	
	/** Buffer for the items collected before serializing. */
	private List sublist;
	/** Number of pages in the sublist, eg. position of current list. */
	private volatile int sublistCount;
	/** True if the sublist buffer contains any data. */
	private volatile boolean sublistHasData;

	/** Total number of items in the list. */
	private int completeListSize;
		
	/** True if the filling of data is completed. */
	private volatile boolean fillCompleted;

	/** Time to keep this cache file in miliseconds. */
	private int expireInterval;
	
	/** Current resumptionTokens to use. */
	private ResumptionToken tokenCurrent;
	/** Next resumptionTokens to use. */
	private ResumptionToken tokenNext;
	/** Token newly added by the last retrieval. */
	private ResumptionToken addToken;
	/** Token invalidated by the last retrieval. */
	private ResumptionToken deleteToken;
	/** True if this data is expired and completelly deleted from disk. */
	private boolean killed;
	
	/**
	 * Create a ResumeObject.
	 * 
	 * @param sublistLength  	The maximum length of a page of hits in this extract.
	 * @param expirationInterval   Duration in hours of this data to expire.
	 * @param cacheDirName  	Name of parent cache directory to this resume file.
	 */
	public ResumeObject(int sublistLength, double expirationInterval, String cacheDirName) {
		// set the expiration to milisec.
		expireInterval = (int) (expirationInterval * 60 * 60 * 1000);

		// create cache directory
		length = sublistLength;
		// Tokens take the form identifier-page, so "X-2" names cache file 2.ser in this object's
		// own directory.
		identifier = Guid.create().toString();
		next = 0;
		sublistCount = 0;
		sublist = new ArrayList(sublistLength);
		fillCompleted = false;
		killed = false;
		cacheDir = new File(cacheDirName, identifier);
		cacheDir.mkdirs();
		cacheDir.deleteOnExit();
		dataReceived = 0;
	}
	
	/**
	 * Sets the total length of the final list. Can be corrected later with
	 * addData and noMoreData functions.
	 * 
	 * @param size The known length of the record list.
	 */
	public void setListSize(int size) {
		completeListSize = size;
		if ((tokenCurrent != null) && (tokenCurrent instanceof ResumptionTokenImpl)) {
			((ResumptionTokenImpl)tokenCurrent).setCompleteListSize(size);
		}
		if ((tokenNext != null) && (tokenNext instanceof ResumptionTokenImpl)) {
			((ResumptionTokenImpl)tokenNext).setCompleteListSize(size);
		}
	}
	
	/**
	 * Tells ResumeObject that collecting data has been finished. If addData is 
	 * called after this, an IllegalStateException is raised.
	 */
	public void noMoreData() {
		if(sublist.size() > 0) {
			serializeOutSublist();
		}
		fillCompleted = true;
	}

	/**
	 * Adds data to collection. Data should be of the same class for all calls. The list size must
	 * be set through setListSize before calling this function.
	 * 
	 * @param data  The data to add.
	 * @return false if this object has already been released.
	 * 
	 * @throws IllegalStateException If noMoreData has been called already, or the
	 * sublist cannot be written to the cache. 
	 */
	public boolean addData(Object data) {
		if (killed) {
			return false;
		}

		// completeListSize is never set to -1 within this class, so this check only fires if
		// setListSize(-1) was called.
		if (completeListSize == -1) {
			throw new IllegalStateException("Error: setListSize() must be called before adding data to ResumeObject.");
		}
	
		if(fillCompleted) {
			throw new IllegalStateException("Error: noMoreData() has been called before adding new data to ResumeObject.");
		}
		
		Class clazz = data.getClass();
		if(elementClass == null) {
			elementClass = clazz;
		} else if(!clazz.equals(elementClass)) {
			throw new IllegalArgumentException("Error: class of data differs from " 
					+ "the class of the previous ones. " 
					+ clazz.getName() + " vs. " + elementClass.getName());
		}
		sublist.add(data);
		
		dataReceived++;
		// The list size grows with the data, so an estimate that was too low never ends up below
		// the real count.
		if (dataReceived > completeListSize) {
			completeListSize = dataReceived;
		}
		
		sublistHasData = true;
		// Each full page goes to disk at once, so readers can start serving it while filling goes
		// on.
		if(sublist.size() == length) {
			serializeOutSublist();
		}
		
		return true;
	}
	
	/**
	 * Serialize out incoming data to storage. 
	 */
	private void serializeOutSublist() {
		// Page files are numbered from 0 in the order they are written.
		File file = new File(cacheDir, Integer.toString(sublistCount) + ".ser");
		file.deleteOnExit();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
			try {
				oos.writeObject(sublist);
				oos.flush();
			} finally {
				oos.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Error: Cannot serialize out sublist no. " + sublistCount);
		}
		sublist.clear();
		sublistHasData = false;
		sublistCount++;
	}
	
	/**
	 * The resumption token, pointing to the next list. 
	 */
	public ResumptionToken getNextToken() {
		return tokenNext;
	}

	/** 
	 * The first list from the collected data.
	 * 
	 * @throws OaiServerException 
	 */
	public List getFirstList() throws OaiServerException {
		return getList(identifier + ID_SEPARATOR + '0');
	}
	
	/** 
	 * Gets the list matching the specified resumption token identifier.
	 * 
	 * @throws OaiServerException 
	 */
	public List getList(String token) throws OaiServerException {
		List current = null;
		addToken = null;
		deleteToken = null;
		
		// With no next token yet, only a page-0 token is accepted, which starts the harvest.
		if (((tokenNext != null) && token.equals(tokenNext.getIdentifier()))
				|| ((tokenNext == null) && token.endsWith(ID_SEPARATOR + '0'))) {
			
			// The next token is reached: read its list and step the tokens forward.
			int separatorPos = token.lastIndexOf(ID_SEPARATOR);
			String index = token.substring(separatorPos + 1);
			current = serializeInSublist(index);
			updateNextToken();
			
			// Page 0 is read once only, so its file is removed straight away.
			if (index.equals("0")) { 
				// Remove the first resume-file.
				File file = new File(cacheDir, "0.ser");
				file.delete();
				
				// If the list is a one-page list than delete it at once.
				if (tokenNext == null) {
					killed = true;
					cacheDir.delete();
				}
			}
		} else if ((tokenCurrent != null) && (token.equals(tokenCurrent.getIdentifier()))) {
			int separatorPos = token.lastIndexOf(ID_SEPARATOR);
			String index = token.substring(separatorPos + 1);
			current = serializeInSublist(index);
		} else {
			// An unknown token ends the whole extract before the error is raised.
			if (tokenCurrent != null) {
				releaseToken(tokenCurrent.getIdentifier());
			}
			throw new OaiServerException(OaiServerException.BAD_RESUMPTION_TOKEN, "Invalid resumption token.");
		}
		
		// Expire token by time.
		if (isExpired(tokenCurrent, new Date())) {
			if (tokenCurrent != null) {
				releaseToken(tokenCurrent.getIdentifier());
			}
			throw new OaiServerException(OaiServerException.BAD_RESUMPTION_TOKEN, "Resumption token expired.");
		}
		
		return current;
	}

	/**
	 * Serialize the requested sublist from file.
	 * @param indexStr
	 * @throws OaiServerException
	 */
	private List serializeInSublist(String indexStr) throws OaiServerException {
		int index = Integer.parseInt(indexStr);
		// Synchronization between the data's flush to hard disc and 
		// returning it.
		while ((index >= sublistCount) && !fillCompleted) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {}
		}
		// A page past the last one written after filling ends comes back empty, not as an error.
		if (index >= sublistCount) {
			return Collections.EMPTY_LIST;
		}

		List current;
		File file = new File(cacheDir, indexStr + ".ser");
		try {
			// A missing file, for example one already released, also gives an empty list.
			if (!file.exists()) {
				return Collections.EMPTY_LIST;
			}
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
			try {
				current = (List) ois.readObject();
			} finally {
				ois.close();
			}
		} catch (IOException e) {
			LOGGER.error("Cannot serialize in next resumption sublist. Read error. File: " + file.getAbsolutePath());
			throw new OaiServerException(OaiServerException.BAD_RESUMPTION_TOKEN, 
					"Invalid resumption token. Cannot continue list.");
		} catch (ClassNotFoundException e) {
			LOGGER.error("Cannot serialize in next resumption sublist. Invalid format. File: " + file.getAbsolutePath());
			throw new OaiServerException(OaiServerException.BAD_RESUMPTION_TOKEN, 
					"Invalid resumption token. Invalid list.");
		}
		return current;
	}
	
	/**
	 * The resumption token, which pointing to a list which will become invalid soon. This token must be 
	 * deleted by the caller. See in the addToken too!
	 */
	public ResumptionToken getDeleteToken() {
		return deleteToken;
	}
	
	/**
	 * Releases a resumption token to reap data connected to it.
	 * 
	 */
	public void releaseToken(String tokenIdentifier) {
		// If the resume object is already killed
		if (killed) {
			return;
		}
		
		int separatorPos = tokenIdentifier.lastIndexOf(ID_SEPARATOR);
		String indexStr = tokenIdentifier.substring(separatorPos + 1);
		File file = new File(cacheDir, indexStr + ".ser");
		file.delete();

		String nextIdentifier = null;
		if (tokenNext != null) {
			nextIdentifier = tokenNext.getIdentifier();
		}
		// Releasing the last page, or any token when no next token exists, removes the whole cache
		// directory.
		if ((tokenNext == null)
				|| ((tokenIdentifier == null) && (nextIdentifier == null))
				|| ((nextIdentifier != null) && nextIdentifier.equals(tokenIdentifier))) {
			killed = true;
			File[] files = cacheDir.listFiles(); 
			if(files != null) {
				for(int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
			cacheDir.delete();
		}
	}

	/**
	 * The resumption token, which pointing to a new list, which was not yet in 
	 * the last, just served list. This token must be added by the caller. 
	 * See in the deleteToken too!
	 */
	public ResumptionToken getAddToken() {
		return addToken;
	}

	/** 
	 * This function can be called after each retrieval is done, 
	 * returns with the token which was expired in meantime.
	 */
	public ResumptionToken getExpiredToken() {
		Date date = new Date();

		// Only one expired token is returned per call; call it again for the next one.
		if (isExpired(tokenCurrent, date)) {
			ResumptionToken ret = tokenCurrent;
			tokenCurrent = null;
			return ret;
		}
		
		if (isExpired(tokenNext, date)) {
			ResumptionToken ret = tokenNext;
			tokenNext = null;
			return ret;			
		}
		
		return null;
	}
	
	/**
	 * Says if the given token has expired.
	 * 
	 * @param token
	 * @param date
	 */
	private boolean isExpired(ResumptionToken token, Date date) {
		if ((token != null) && (token.getExpirationDate() != null)) {
			if (date.after(token.getExpirationDate())) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Set the next token identifier, expiration date and mark the previous
	 * for delete.
	 *
	 */
	private void updateNextToken() {
		Date date = null;
		// The cursor for the next token is the number of items already served, for example 3 pages
		// of 50 give 150.
		int currentSize = next * length;
		next++;
		
		String tokenIdentifier = null;

		// Synchronization between the data's flush to hard disc and 
		// returning it.
		while ((next == sublistCount) && !fillCompleted && !sublistHasData) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {}
		}
		
		// After calling this, the current token will have expired.
		deleteToken = tokenCurrent;
		tokenCurrent = tokenNext;
		
		// If there is no more data to retrieve, then do not add an expiration date.
		if ((next < sublistCount) || !fillCompleted) {
			tokenIdentifier = identifier + ID_SEPARATOR + next;
			date = new Date(new Date().getTime() + expireInterval);
		} else {
			// A list of one page or none gets no final token.
			if (sublistCount <= 1) {
				addToken = null;
				tokenNext = null;
				return;
			}
			// Otherwise a final token without identifier and expiration date is created.
		}
		
		// set tokenNext
		tokenNext = new ResumptionTokenImpl(date, completeListSize, currentSize, tokenIdentifier);
		
		// Add new creted token after the delete, resume and link to the previous tokenCurrent.
		addToken = tokenNext;
	}
	
	/**
	 * Tells the class of the items collected.
	 */
	public Class getElementClass() {
		return elementClass;
	}		
}
