/*
 * Builds an HTML page whose body submits itself on load, posting the collected form values and
 * cached-content descriptors to the submission URL. generateForm makes three passes. The first
 * reads the "CacheDescriptor_array" strings to learn each upload's stream id by position. The
 * second writes every form value as a field and numbers the "uploadFileName" values in the order
 * they are met. The third places each CachedContentDescriptor in that upload order, matched by
 * stream id when file names repeat and by file name otherwise. It then writes them as hidden
 * fields.
 */
package wt.workflow.notebook;

import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fv.uploadtocache.CachedContentDescriptor;
import wt.fv.uploadtocache.FormGeneratorDelegate;
import wt.httpgw.HTTPResponse;
import wt.log4j.LogR;
import wt.util.EncodingConverter;
import wt.util.HTMLEncoder;
import wt.util.WTException;

public class CollaborationFormDelagate implements FormGeneratorDelegate {

	/**
	 * A failure to get the logger becomes an ExceptionInInitializerError, so the class does not
	 * load at all.
	 */
	private static final Logger logger;
    static {
        try {
            logger = LogR.getLogger(CollaborationFormDelagate.class.getName());
        }
        catch(Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

	public void generateForm(HTTPResponse response, Hashtable formValues, Hashtable hiddenValues) throws WTException {
		try{
			logger.info("generateForm IN");
			response.setHeader("Content-Type", "text/html;charset=UTF-8"); 
			OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), "UTF8");
			writer.write("<HTML>");
			writer.write("<BODY onLoad=\"document.contentReturnForm.submit();\">");
			String action = "";
			// The URL is removed so the copy loop below does not echo it as a text field. Only its
			// first element is used, and a missing or empty vector leaves the form action empty.
			Vector submitURLVec = (Vector)formValues.remove("SubmissionURL");
			if ( submitURLVec != null && submitURLVec.size() > 0 ){
				action = HTMLEncoder.encodeURIForHTMLAttribute((String)submitURLVec.get(0));
			}	
			writer.write("<FORM name=\"contentReturnForm\" " + "method=\"POST\" action=\"" + action + "\">");

			Enumeration keys1 = formValues.keys();
			HashMap streamIdFileNameMap =new HashMap();

			// Starts with room for 20 stream ids and grows when a descriptor string has more
			// entries.
			String[] streamIds = new String[20];
			HashMap streamIdFilePositionMap = new HashMap();
			boolean duplicateUploadFileNames = false;
			
			// The first pass only fills streamIdFileNameMap and streamIds. Nothing is written to
			// the response here.
			while(keys1.hasMoreElements()){
				String key = (String)keys1.nextElement();
				if("CacheDescriptor_array".equals(key)){
					Vector vec = (Vector)formValues.get(key);
					for( int a=0; a<vec.size(); a++ ) {
						String data = (String)vec.get(a);
						if( null != data && !data.isEmpty()) {
							if(logger.isDebugEnabled()) {logger.debug("CacheDescriptor_array value = "+ data);}
							// Each descriptor string holds entries separated by ";", and each
							// entry holds three ":"-separated fields. The first field is the
							// stream id and the third is the file name. For example,
							// "101:x:a.txt;102:x:b.txt" gives streamIds[0]=101 and
							// streamIds[1]=102.
							String[] array_CacheDescriptor = data.split( ";" );
							int i = array_CacheDescriptor.length;
							if(logger.isDebugEnabled()) {logger.debug("array_CacheDescriptor length = "+array_CacheDescriptor.length);}
							for (int fileDescCount = 0; fileDescCount < array_CacheDescriptor.length; fileDescCount++) {
								if(logger.isDebugEnabled()) {logger.debug(" array_CacheDescriptor[fileDescCount] = "+ array_CacheDescriptor[fileDescCount]);}
								String[] streamIdArray = array_CacheDescriptor[fileDescCount].split( ":" );
								if(logger.isDebugEnabled()) {logger.debug(" streamIdArray size = "+ streamIdArray.length );}
								if( streamIdArray.length == 3 ) {//length is 3 because 3 set of values then only we get actual uploaded file
									streamIdFileNameMap.put(streamIdArray[0], streamIdArray[2]);
									// The array is grown to the entry count of the current string,
									// so indexes up to that count minus one fit.
									if (fileDescCount >= streamIds.length) {
										streamIds = Arrays.copyOf(streamIds, array_CacheDescriptor.length);
									}
									// The index is the entry's position within its own descriptor
									// string, so a later string overwrites the slots of an earlier
									// one.
									streamIds[fileDescCount] = streamIdArray[0];
									/*Map is used to know if the duplicate upload file name exists in the Workflow and to update,
									 * the stream ID value of hidden element "CachedContentDescriptor" with fileName position and
									 * required fileUpload field of List Collaborator task UI */
									if(logger.isDebugEnabled()) {logger.debug(" streamIdFileNameMap = "+ streamIdFileNameMap);}
									if(logger.isDebugEnabled()) {logger.debug(" streamIds[ " + fileDescCount + " ] = " + streamIdArray[0]);}

								}
							}
						}
					}
				} 
			}
			
			
			// uploadFileCount ends as the number of "uploadFileName" values. It sizes
			// fileNamesArray in the third pass.
			Enumeration keys = formValues.keys();
			HashMap filePositionMap = new HashMap();
			int uploadFileCount = 0;
			logger.debug("copying form elements :-");
			while(keys.hasMoreElements()){

				String key = (String)keys.nextElement();
				Vector vec = (Vector)formValues.get(key);
				for( int i=0; i<vec.size(); i++ ) {
					String value = (String)vec.get(i);					
					if("uploadFileName".equals(key)) {
						/*Form elements might not contain the text characters which is not part of 
						 * ANSI character set.  Encode these characters before sending to browser.*/
						value = value.replace(";", "*");
						String unicodeToAsciiConvValue =   EncodingConverter.unicodeToAscii(value);
						String encodedJSUnicodeToAsciiConvValue = HTMLEncoder.encodeForJavascript(unicodeToAsciiConvValue);
						// Both the ASCII form and its JavaScript-encoded form are keys. A second
						// upload named "a.txt" therefore finds the first one's key, and from then
						// on descriptors are placed by stream id, because a file name no longer
						// picks out a single position.
						if( filePositionMap.containsKey(unicodeToAsciiConvValue) || filePositionMap.containsKey(encodedJSUnicodeToAsciiConvValue)) {
							duplicateUploadFileNames = true;
							if(logger.isDebugEnabled()) {logger.debug(" duplicateUploadFileNames = "+ duplicateUploadFileNames);}
						}
						filePositionMap.put(unicodeToAsciiConvValue, uploadFileCount);
						filePositionMap.put(encodedJSUnicodeToAsciiConvValue, uploadFileCount);
						// The n-th upload file name is paired with the n-th stream id from the
						// first pass, which relies on both lists sharing one order.
						streamIdFilePositionMap.put(streamIds[uploadFileCount], uploadFileCount);
						if(logger.isDebugEnabled()) {logger.debug(" filePositionMap = "+ filePositionMap);}
						if(logger.isDebugEnabled()) {logger.debug(" streamIdFilePositionMap = "+ streamIdFilePositionMap);}
						uploadFileCount++;						
					}

					String encodedKey = HTMLEncoder.encodeForHTMLContent(key);
					if (value != null) {
						value =   HTMLEncoder.encodeForHTMLContent(value); 
						if(logger.isDebugEnabled()) {System.out.println("name : " + key + " , value :" + value);}
						// A key ending in "textarea" becomes a TEXTAREA, and any other key becomes
						// a single-line text INPUT. Key and value are both HTML-encoded first.
						if (key.endsWith("textarea")){
							writer.write("<TEXTAREA name=\"" + encodedKey + "\" >" + value  + "</TEXTAREA>");
						}else{
							writer.write("<INPUT type=\"text\" name=\"" + encodedKey + "\" value=\"" + value + "\">");
						}						
					} else {
						writer.write("<INPUT type=\"text\" " +"name=\"" + encodedKey + "\" value=\"" + "" + "\">");						
					}
				}
			} 
			logger.debug("copying form hidden elements :-");
			keys = null;
			keys = hiddenValues.keys();

			// Each upload has one slot, so the hidden descriptors come out in upload order and not
			// in hashtable order.
			String[] fileNamesArray =new String[uploadFileCount];
			int filePosition = 0;
			while(keys.hasMoreElements()){

				String key = (String)keys.nextElement();
				String value = "";

				if (hiddenValues.get(key) != null) {
					Object obj = (Object)hiddenValues.get(key);
					if (obj instanceof wt.fv.uploadtocache.CachedContentDescriptor) {
						CachedContentDescriptor ccd = (CachedContentDescriptor)obj;

						String encodedCCD = ccd.getEncodedCCD();
						if(duplicateUploadFileNames) {
							// If the stream id or file name is missing from the map, unboxing
							// throws NullPointerException, which the catch at the end passes
							// on to the caller.
							filePosition = (int)streamIdFilePositionMap.get(String.valueOf(ccd.getStreamId()));
							if(logger.isDebugEnabled()) {logger.debug(" ccd.getStreamId() = "+ ccd.getStreamId() + " \t filePosition =  " +filePosition);}
						} else {
							// Without duplicate names, the descriptor's content identity is taken
							// to equal one of the converted file names keyed in the second pass.
							filePosition = (int)filePositionMap.get(ccd.getContentIdentity());
						}
						fileNamesArray[filePosition] = encodedCCD;
						if(logger.isDebugEnabled()) {logger.debug("  fileNames[ " + filePosition + " ] = " + encodedCCD);}
					} else {
						value = hiddenValues.get(key).toString(); 
					}					
				}
			}
			// Slots that no descriptor filled stay null and are skipped, so fewer hidden fields
			// than uploads can be written.
			for(String fileName:fileNamesArray) {
				String key ="CachedContentDescriptor";
				if(logger.isDebugEnabled()) {System.out.println("name : " + key + " , value :" + fileName);}
				if (fileName!=null) {
					writer.write("<INPUT type=\"hidden\" " +"name=\"" + key + "\" value=\"" + fileName + "\">");
				}
			}

			writer.write("<BR>");
			writer.write("</FORM>");
			writer.write("</BODY>");
			writer.write("</HTML>");
			// The response is flushed and closed only when every pass succeeds.
			writer.flush();	
			writer.close();
		
			logger.info("generateForm OUT");
		}catch(Exception e) {
			
			// Errors are printed and passed on to the caller; the response may already be partly
			// written.
			e.printStackTrace();
			throw new WTException(e);
		}
	}

}
