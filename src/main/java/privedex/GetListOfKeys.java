/*
 * Finds placeholder keys written between pairs of "$$$" markers in a Word document's body XML,
 * where one key may be split across several runs. getKeys and getKeysFromXML scan the XML text
 * from left to right, pairing each marker with the next one. removeSeperateRunsForKeys rejoins the
 * text pieces of a split key. removeAllRunsFromDocument uses the same scan to strip the tags
 * inside each key, parses the edited XML back into the body and saves the document to a new path.
 * The methods share no state, and each call opens its own document.
 */
package privedex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;

public class GetListOfKeys {

	/**
	 * Returns one two-element list per key, in document order: the tag-free key first, then the
	 * raw XML span. A read or parse failure is printed rather than thrown, and whatever was
	 * collected before it is returned.
	 */
	public List getKeys(String filewithkeys) throws IOException{

		List<List<String>>keys = new ArrayList();
		Set<String> set1 = new HashSet();

		System.out.println("<===== Get Keys Starts =====>");
		List<File> srcfile = new ArrayList<File>();
		File file1 = new File(filewithkeys);
		srcfile.add(file1);

		XWPFDocument srcDocument = null, appendDocument = null;    //Merge (Sub) Document
		XWPFDocument document = null;        //A document for Read Operation
		OPCPackage open=null;
		try {
			System.out.println("Inside Try");
			List<XWPFDocument> documentList = new ArrayList<XWPFDocument>();

			for (int i = 0; i < srcfile.size(); i++) 
			{
				System.out.println("Path is : "+(srcfile.get(i).getPath()));
				FileInputStream in = new FileInputStream(srcfile.get(i).getPath());
				open=OPCPackage.open(in);
				document = new XWPFDocument(open);
				documentList.add(document);
			}

			srcDocument = documentList.get(0);
			appendDocument = srcDocument ;

			CTBody srcDocument1 = srcDocument.getDocument().getBody();
			CTBody appendDocument1 = appendDocument.getDocument().getBody();

			XmlOptions optionsOuter = new XmlOptions();
			optionsOuter.setSaveOuter();
			String appendString = appendDocument1.xmlText(optionsOuter);
			String srcString = srcDocument1.xmlText();

			//Removing XML Fragments :START
			String tempSrc = srcString;
			int startIndex = tempSrc.indexOf("<xml-fragmen");
			if(startIndex >= 0){
				int endIndex = tempSrc.indexOf(">",startIndex);
				tempSrc = tempSrc.substring(endIndex+1);
				tempSrc = tempSrc.replace("</xml-fragment>","");
			}
			String addPart = appendString.substring(appendString.indexOf(">")+1, appendString.lastIndexOf("<"));

			//removing key within tags
			int start_index = addPart.indexOf("$$$",0);

			if(start_index >= 0){
				int end_index = 0;
				String key = "";
				String value = "";
				String temp = "";
				// Caps the scan at 10001 passes so a long or malformed body cannot keep it
				// looping.
				int saftyCount = 0;

				do{
					List<String> k=new ArrayList<String>();
					saftyCount++;
					if(start_index >= 0){
						// Searching from start_index + 1 finds the closing marker. For
						// "$$$Name$$$" at index 0 this gives end_index 7, value "Name" and key
						// "$$$Name$$$" (indices 0 to 10).
						end_index = addPart.indexOf("$$$",start_index + 1);
						try{
							value = addPart.substring(start_index + 3,end_index);
							key = addPart.substring(start_index,end_index + 3);
						}catch(Exception e){
							key = "";
						}
						// "$$$S$$$" in any letter case is not reported. Otherwise the key with
						// every tag removed is stored beside the raw span, so
						// "$$$Na</w:t></w:r><w:r><w:t>me$$$" yields "$$$Name$$$" plus that span.
						if((!"".equals(key))&&(!"$$$S$$$".equalsIgnoreCase(key)))
						{							
							String newKey = key.replaceAll("\\<.*?>","");
							k.add(newKey);
							k.add(key);
							keys.add(k);
						}
					}                
					if(end_index == -1){
						break;
					}
					// Starting one past the closing marker's first "$" keeps that marker from
					// being read as the next opening one, unless four or more "$" stand together.
					start_index = addPart.indexOf("$$$",end_index+1);      
				}while((start_index != -1) && addPart.contains("$$$") && saftyCount <= 10000); 
			}         
		}
		catch(Exception e) {
			System.out.println("Error in getting keys = " + e);
		} finally {
			// open, document, srcDocument and appendDocument all come from the one package read
			// above.
			if(open!=null){
				open.close();
			}
			if (document != null) {
				document.close();
			}
			if (srcDocument != null) {
				srcDocument.close();
			}
			if (appendDocument != null) {
				appendDocument.close();
			}
		}
		
		return keys;
	}

	/**
	 * Collects every "$$$...$$$" span in the given XML text, passing each through
	 * removeSeperateRunsForKeys, in order and with duplicates kept. Any exception is printed, and
	 * the keys found before it are returned.
	 */
	public List getKeysFromXML(String addPart){

		List<String> keySet = new ArrayList<String>();
		try{
		//removing key within tags
		int start_index = addPart.indexOf("$$$",0);

		if(start_index >= 0){
			int end_index = 0;
			String key = "";
			String value = "";
			String temp = "";
			int saftyCount = 0;

			do{
				saftyCount++;
				if(start_index >= 0){
					end_index = addPart.indexOf("$$$",start_index + 1);
					// An opening marker with no partner stops the scan here, before substring
					// could throw.
					if(end_index == -1){
						break;
					}
					value = addPart.substring(start_index + 3,end_index);
					key = addPart.substring(start_index,end_index + 3);
					key = removeSeperateRunsForKeys(key);
													
					keySet.add(key);
				}                
				start_index = addPart.indexOf("$$$",end_index+1);      
			}while((start_index != -1) && addPart.contains("$$$") && saftyCount <= 10000); 
		}
		} catch(Exception e){
			System.out.println("Exception = " + e);
		}
		return keySet;
	}

	/**
	 * Joins the text of every "<w:t>...</w:t>" inside the key, with the key's text before its first
	 * tag and after its last tag. Only the exact opening tag "<w:t>" is matched. A key with no
	 * complete pair is returned unchanged. For example, "$$$</w:t><w:t>Na</w:t><w:t>me</w:t><w:t>$$$"
	 * and "$$$N</w:t><w:t>am</w:t><w:t>e$$$" both become "$$$Name$$$".
	 */
	public String removeSeperateRunsForKeys(String key){                
		int startIndex = key.indexOf("<w:t>");            
		int saftyCount = 0; 
		int end_index = 0;
		List<String> TempKeys = new ArrayList<String>();
		if(startIndex != -1){
			do{
				// Searching from startIndex + 1 finds the "</w:t>" that closes the current
				// "<w:t>". A "<w:t>" with no closing tag after it ends the collection.
				end_index = key.indexOf("</w:t>",startIndex+1); 
				if(end_index == -1){
					break; 
				}
				// Adding 5 skips the five characters of "<w:t>", so only the element's text is
				// kept.
				String temp = key.substring(startIndex+5,end_index);
				TempKeys.add(temp);
				startIndex = key.indexOf("<w:t>",end_index+1);
			}while(startIndex!=-1 && saftyCount <= 10000);                                
		}
		if((TempKeys != null) && (!TempKeys.isEmpty())){
			String sTemp="";
			for(String temp : TempKeys){
				sTemp+=temp;
			}
			// Anything between the first "<" and the last ">" that is not inside a "<w:t>"
			// element, such as run properties, is dropped along with the tags.
			key = key.substring(0, key.indexOf("<")) + sTemp + key.substring(key.lastIndexOf(">") + 1);
		}
		return key;
	}

	public String removeRunsForKeys_NotUsed(String key){                
		int saftyCount = 0;
		int end = -1;
		int start = -1;
		int s=0;
		List<String> TempKeys = new ArrayList<String>();
		do{
			int startIndex=key.indexOf("<w:t>", start);
			int endIndex=key.indexOf("</w:t>", start);     
			if (startIndex == -1) {
				end = endIndex;
			} else if (endIndex == -1) {
				start = startIndex;   
				end = -1;
			} else if(startIndex > endIndex){
				end = endIndex;
				start = -1;
			} else if (endIndex > startIndex) {
				start = startIndex;  
			}   
			if (startIndex == -1 &&  endIndex == -1) {
				break;
			}            
			String temp="";
			if (start >= 0) {                        
				temp = key.substring(start+5);
			} else {
				temp = key.substring(s, end);
				start = end;
			}
			end = end+6;
			key = key.substring(end);
			TempKeys.add(temp);
			s = end;

		}while(saftyCount <= 10000);

		if((TempKeys != null) && (!TempKeys.isEmpty())){
			String sTemp="";
			for(String temp : TempKeys){
				sTemp+=temp;
			}
			key = sTemp;
		}
		return key;
	}

	/**
	 * Writes a copy of the document to outPath in which the tags inside every $$$ span are
	 * removed, so each key becomes plain text. Spans containing "Clause" are printed and left as
	 * they are. A failure is thrown as an IOException.
	 */
	public void removeAllRunsFromDocument(String filewithkeys,String outPath) throws IOException{
		File newFile=new File(outPath);
		List<File> srcfile = new ArrayList<File>();
		File file1 = new File(filewithkeys);
		srcfile.add(file1);
		OutputStream dest=null;         //Main Document
		XWPFDocument srcDocument = null, appendDocument = null;    //Merge (Sub) Document
		XWPFDocument document = null;        //A document for Read Operation
		OPCPackage open=null;
		FileInputStream in=null;
		String key = "";
		try {
			// The output file is opened before the source is read, so it is created or emptied
			// even when a later step fails.
			dest = new FileOutputStream(newFile);
			List<XWPFDocument> documentList = new ArrayList<XWPFDocument>();
			for (int i = 0; i < srcfile.size(); i++) 
			{
				System.out.println("Path is : "+(srcfile.get(i).getPath()));
				in = new FileInputStream(srcfile.get(i).getPath());
				open=OPCPackage.open(in);
				document = new XWPFDocument(open);
				documentList.add(document);
			}

			srcDocument = documentList.get(0);
			appendDocument = srcDocument ;

			CTBody srcDocument1 = srcDocument.getDocument().getBody();
			CTBody appendDocument1 = appendDocument.getDocument().getBody();

			XmlOptions optionsOuter = new XmlOptions();
			optionsOuter.setSaveOuter();
			String srcString = srcDocument1.xmlText(optionsOuter);
			String appendString = appendDocument1.xmlText();

			//Removing XML Fragments :START
			String tempSrc = appendString;
			int startIndex = tempSrc.indexOf("<xml-fragmen");
			if(startIndex >= 0){
				int endIndex = tempSrc.indexOf(">",startIndex);
				tempSrc = tempSrc.substring(endIndex+1);
				tempSrc = tempSrc.replace("</xml-fragment>","");
			}
			// prefix and sufix are the wrapper's start and end tags, so the edited inner XML is
			// parsed back inside the same wrapper that xmlText produced.
			String prefix = appendString.substring(0, appendString.indexOf(">") + 1);
			String sufix = appendString.substring(appendString.lastIndexOf("<"));
			String addPart = srcString.substring(srcString.indexOf(">")+1, srcString.lastIndexOf("<"));

			//removing key within tags
			int start_index = addPart.indexOf("$$$",0);

			if(start_index >= 0){
				int end_index = 0;
				String value = "";
				String temp = "";
				int saftyCount = 0;
				do{
					saftyCount++;
					if(start_index >= 0){
						end_index = addPart.indexOf("$$$",start_index + 1);
						try{
							value = addPart.substring(start_index + 3,end_index);
							key = addPart.substring(start_index,end_index + 3);
						}catch(Exception e){
							key = "";
						}

						if(!"".equals(key)){
							// removeSeperateRunsForKeys joins the "<w:t>" texts, and the regex
							// then strips any tags still left. In
							// "<w:t>$$$Na</w:t></w:r><w:r><w:t>me$$$</w:t>" the span becomes
							// "$$$Name$$$", leaving "<w:t>$$$Name$$$</w:t>", which stays well
							// formed because the removed tags close one run and open the next.
							String tempKey = removeSeperateRunsForKeys(key);
							//start : for key having 'Clause' keyword
							if(!key.contains("Clause")){
								String newKey = tempKey.replaceAll("\\<.*?>","");
								// String.replace changes every occurrence of this exact span in
								// addPart, so identical keys elsewhere are shortened in the same
								// pass.
								addPart = addPart.replace(key, newKey);
								// The next search starts after the shortened key's closing marker.
								end_index = start_index + newKey.length() - 3;
							}else{
								// A span containing "Clause" keeps its tags, and the scan
								// continues from its original closing marker.
								System.out.println(key);
							}
							//end : for key having 'Clause' keyword

						}
					}                
					start_index = addPart.indexOf("$$$",end_index+1);      
				}while((start_index != -1) && addPart.contains("$$$") && saftyCount <= 10000); 
			}         
			// If tag removal inside a span left unbalanced tags, this parse fails and the method
			// ends through the IOException path.
			CTBody makeBody = CTBody.Factory.parse(prefix + addPart + sufix);
			srcDocument1.set(makeBody);
			srcDocument.write(dest);			
		} catch(Exception e) {
			System.out.println("Error in removing runs from document : " + e + "; keys = " + key);
			// The exception is wrapped so callers see one checked type. The last key scanned is
			// printed to help locate the failing span.
			throw new IOException(e);
		} finally {
			// Each close is tried on its own, so one failure is logged and the remaining resources
			// are still closed.
			if(open!=null){
				try {
					open.close();
				} catch (IOException ex) {
					Logger.getLogger(GetListOfKeys.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			if (document != null) {
				try {
					document.close();
				} catch (IOException ex) {
					Logger.getLogger(GetListOfKeys.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			if (srcDocument != null) {
				try {
					srcDocument.close();
				} catch (IOException ex) {
					Logger.getLogger(GetListOfKeys.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			if (appendDocument != null) {
				try {
					appendDocument.close();
				} catch (IOException ex) {
					Logger.getLogger(GetListOfKeys.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			if (dest != null) {
				try {
					dest.close();
				} catch (IOException ex) {
					Logger.getLogger(GetListOfKeys.class.getName()).log(Level.SEVERE, null, ex);
				}
			}

		}
	}

	/**
	 * Reads "Test/c.docx" under the working directory and prints the list that getKeys returns.
	 */
	public static void main(String[] args) throws IOException {
		String filewithkeys=System.getProperty("user.dir")+File.separator + "Test"+
						File.separator + "c.docx";
		String outPath=System.getProperty("user.dir")+File.separator + "Test"+
						File.separator + "Result.docx";
		GetListOfKeys obj=new GetListOfKeys();
		List<String> keys=obj.getKeys(filewithkeys);
		System.out.println(keys);
	}
}
