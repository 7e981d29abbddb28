/*
 * Compares the byte length of each content document with the content length recorded in revision
 * 1.0 of its meta data descriptors and, in repair mode, writes the real length back.
 * checkAndRepair gets a map of meta data id to content uri from the session and reads each
 * content. It then looks up and reads the matching descriptors, and on a mismatch either records a
 * failure or replaces the revision descriptor and commits. Findings and a final summary go to the
 * shared logWriter.
 */
package com.zallador.xtools.xdav.util.repairer;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.IContent;
import com.zallador.xtools.xdav.common.IDescriptors;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.datastore.XUtilDbSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.content.NodeRevisionNumber;

/**
 * By test it will be checked if the meta data length of the content document is
 * the same as in the documents itself.
 */
public class ContentLengthTest extends AbstractWebDAVtest {

	private static final String LOGNAME = LoggerUtil.getThisClassName();
	private static Logger logger = LoggerFactory.getLogger(LOGNAME);

	/**
	 * Protected; CheckAndRepairHandler creates it in this package and passes in the store's shared
	 * session.
	 */
	protected ContentLengthTest(XUtilDbSession dbSession, String taminoCollection, String taminoStore) {
		super(dbSession, taminoCollection, taminoStore);
	}

	/**
	 * Check all content length and if parameter is false correct 
	 * the meta data document with the correct length.
	 */
	public boolean checkAndRepair(boolean checkOnly) {
		if (logger.isLoggable(Level.FINE)) {
			Object objects[] = {new Boolean(checkOnly)};
			logger.entering(LOGNAME, "checkAndRepair", objects);
		}

		logWriter.println(1, "Content length check ...");
		logWriter.println(2, "Test the correctness of the content length in meta data.");

		boolean isAccessGranted = true;
		// Used only to choose the wording of the final summary in repair mode.
		boolean commitNeeded = false;      // set when at least one content length was corrected

		Map mapOfEntriesToCheck = null;
		try {

			// key: id of the meta data document, value: uri of the content document
			mapOfEntriesToCheck = dbSession.getAllContentIds(taminoCollection);
			logWriter.println(3, "Number of content documents found: " + mapOfEntriesToCheck.size());
			if (logger.isLoggable(Level.INFO)) {
				logger.info(LOGNAME, "checkAndRepair", "" + mapOfEntriesToCheck.size() + " entries found");
			}
			Iterator iterator = mapOfEntriesToCheck.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();

				// the key is the ID of the meta data document
				String resourceId = (String) entry.getKey();
				
				// content uri for reading the document
				String contentUri = (String) entry.getValue();
				IContent xContent = null;
				// Entries whose content reads as null are skipped and do not count as a failure.
				xContent = dbSession.readContent(contentUri);

				if (xContent != null) {
					// real length of the content
					long realContentLength = xContent.getContent().getContentBytes().length;

					// get the meta data to compare
					String metaDataUri = dbSession.getUriOfMetaDataDocument(taminoCollection, resourceId);
					IDescriptors xDescriptors = dbSession.readDescriptors(metaDataUri);
					// Missing descriptors are reported as a failure and the entry is skipped.
					if (xDescriptors == null ) {
						logWriter.println(7, "Unable to create IDescriptor of uri \"{0}\".", metaDataUri);
						isAccessGranted = false;
						continue;
					}

					// by repair mode is writing of the descriptors to the tamino database needed, so it must be not read only.
					xDescriptors.setReadOnly(false);

					// Only revision 1.0 is compared; other revisions are never read.
					long metaDataContentLength = xDescriptors.getRevisionDescriptor(new NodeRevisionNumber(1, 0)).getContentLength();
					if (realContentLength != metaDataContentLength) {
						logWriter.println(7, "Documents content length ({0}) does not match with length in metaData ({1}) of uri \"{2}\".",
							new Object[] {new Long(realContentLength).toString(), new Long(metaDataContentLength).toString(), metaDataUri});
						if (! checkOnly) {
							// correct the discrepancy directly in tamino
							if (xDescriptors == null ) throw new Error("Unable to create IDescriptor");

							// by repair mode is writing of the descriptors to the tamino database needed, so it must be not read only.
							xDescriptors.setReadOnly(false);
							NodeRevisionDescriptor ndr = xDescriptors.getRevisionDescriptor(new NodeRevisionNumber(1, 0));
							ndr.setContentLength(realContentLength);
							// replace the revision descriptor with the corrected one
							xDescriptors.removeRevisionDescriptor(ndr);
							xDescriptors.setRevisionDescriptor(ndr);
							List processList = new ArrayList();
							processList.add(xDescriptors);
							// store the changed descriptors
							dbSession.processDescriptors(processList);
							// Commits after each corrected document, so corrections already made
							// stay stored if a later entry throws.
							dbSession.commit();
							commitNeeded = true;
							// In repair mode a mismatch never makes the result false; only an
							// XException does.
							isAccessGranted = true;
						} else {
							logWriter.println(7, "Content length check fails of uri \"{0}\".", metaDataUri);
							isAccessGranted = false;
						}
					}
				}
			}
		} catch (XException e) {
			logWriter.println(6, "Exception occurred: " + e);
			// Any XException stops the remaining entries and makes the result false.
			isAccessGranted = false;
		}

		if (isAccessGranted) {
			if (checkOnly) {
				logWriter.println(4, "All content length are correct.");
			} else {
				// Tells apart a run that corrected something from a run that found nothing to
				// correct.
				if (commitNeeded) {
					logWriter.println(4, "Content length corrected.");				
				} else {
					logWriter.println(4, "All content length are correct.");
				}
			}
		} else { 
			if (checkOnly) {
				logWriter.println(4, "Content length are not correct.");
			} else {
				logWriter.println(4, "Unable to repair the Repository!");
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(LOGNAME, "checkAndRepair");
		}
		return isAccessGranted;
	}
}
