/*
 * Merges the body of one Word document into another at a placeholder key written between "$$$"
 * delimiters, working on the bodies' XML as strings rather than through the POI object model. run
 * loads both files with Apache POI, serialises each body, finds keys in the key document's body
 * that match keyToReplace and hands each match to replaceXML. replaceXML splices the appended
 * paragraphs into the key's paragraph after rewriting their indents, paragraph tags and list
 * numbering ids. The numbering id swaps are kept in the bulletAdded and newBullets fields, so
 * every replaceXML call on one instance shares them, and run then passes each pair to
 * ZipOperations.updateNumberingXML. main drives one merge per key and copies each result back over
 * a working copy, so later keys merge into the cumulative document.
 */
package privedex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;

public class MergeClauseNew extends Thread {

    /**
     * Numbering ids from the appended body that already have a replacement id; checked by
     * replaceXML so each old id is mapped only once per instance.
     */
    List<String> bulletAdded = new ArrayList<>();
    /**
     * Entries of the form "oldId~newId" added by replaceXML and split on "~" in run's finally
     * block; they are never cleared, so one instance reused across run calls keeps earlier
     * mappings.
     */
    List<String> newBullets = new ArrayList<>();
    
    /**
     * This overload is not Thread.run(), so start() does not call it and the merge runs on the
     * caller's thread. It merges the appended body into the key document at keyToReplace and
     * writes outpath; it returns false when the appended document has no text, and throws when a
     * document cannot be read, parsed or written.
     */
    public boolean run(String filewithkeys,String filetobeappended,String outpath,String keyToReplace) throws Exception {
        System.out.println("<===== Word File MergeClauseNew Starts for key : "+keyToReplace+" =====>");
        // Builds the intermediate file in the output's directory, e.g. outpath "/out/Result.docx"
        // with separator "/" gives "/out/tempZipOperationFile.docx"; an outpath without a
        // separator makes lastIndexOf return -1 and substring throw.
        String tempOutPath = outpath.substring(0,outpath.lastIndexOf(File.separator))+ File.separator + "tempZipOperationFile.docx";
        File newFile = new File(tempOutPath);
        
        List<File> srcfile = new ArrayList<File>();
        File file1 = new File(filewithkeys);
        File file2 = new File(filetobeappended);
        // The appended file is added first and the key file second, which is why index 1 becomes
        // srcDocument and index 0 appendDocument below.
        srcfile.add(file2);
        srcfile.add(file1);
        XWPFDocument srcDocument = null;
        XWPFDocument appendDocument = null;
        XWPFDocument document = null;
        OPCPackage open = null;
        OutputStream dest = null;
        FileInputStream in = null;
        boolean blankFile=false;
        try {
        	System.out.println("Inside Try");
	        ArrayList<XWPFDocument> documentList = new ArrayList<XWPFDocument>();
	        for (int i = 0; i < srcfile.size(); i++) {
	        	System.out.println("Path is : "+srcfile.get(i).getPath());
	            in = new FileInputStream(srcfile.get(i).getPath());
	            open = OPCPackage.open(in);
	            document = new XWPFDocument(open);
	            documentList.add(document);
	        }
	
	        srcDocument = documentList.get(1);
	        appendDocument = documentList.get(0);
	        CTBody srcBody = srcDocument.getDocument().getBody();
	
	        CTBody appendBody = appendDocument.getDocument().getBody();
	        XmlOptions optionsOuter = new XmlOptions();
	        // With save-outer the source body text keeps its own <w:body> element, so the first
	        // ">" and last "<" below bound exactly its inner content.
	        optionsOuter.setSaveOuter();
	        String srcString = srcBody.xmlText(optionsOuter);
	        // Serialised without save-outer, the appended body comes wrapped in an xml-fragment
	        // element that carries the namespace declarations; that wrapper is reused as prefix
	        // and suffix further down.
	        String appendString = appendBody.xmlText();
	        String tempSrc = appendString;
	        // Strips the wrapper's opening tag and closing tag so tempSrc holds only the body's
	        // children, e.g. "<xml-fragment ...><w:p>..</w:p></xml-fragment>" becomes
	        // "<w:p>..</w:p>".
	        int startIndex = tempSrc.indexOf("<xml-fragmen");
	        if(startIndex >= 0) {
	        	int endIndex = tempSrc.indexOf(">",startIndex);
	        	tempSrc = tempSrc.substring(endIndex+1);
	        	tempSrc = tempSrc.replace("</xml-fragment>", "");
	        }
	        // An appended body with no closing text element is treated as empty: the method
	        // returns false, and because blankFile is set, the finally block only closes resources
	        // and writes no output.
	        if (!tempSrc.contains("</w:t>")) {
				blankFile=true;
				return false;
			}
	        // The temporary file is opened only after the blank check, so an empty appended
	        // document never creates or truncates it.
	        dest = new FileOutputStream(newFile);
	        // prefix is the fragment's opening tag with its namespaces and sufix its closing tag;
	        // wrapping the edited source content in them gives the parser the prefixes it needs
	        // for the w: elements.
	        String prefix = appendString.substring(0, appendString.indexOf(">") + 1);
	        String sufix = appendString.substring(appendString.lastIndexOf("<"));
	
	        String addPart = srcString.substring(srcString.indexOf(">") + 1, srcString.lastIndexOf("<"));
	        int start_index, end_index;
	
	        // Walks pairs of "$$$" markers. For addPart "x$$$K$$$y": start 1, end 5, value "K",
	        // key "$$$K$$$"; the next search starts at 6 and finds nothing, so the loop ends.
	        start_index = addPart.indexOf("$$$", 0);
	        if(start_index>=0) {
		        end_index = 0;
		        String key="",value="";
		        int saftyCount = 0;
		        do 
		        {
		        	saftyCount ++;
		        	if (start_index >= 0) 
		            {
		                end_index = addPart.indexOf("$$$", start_index + 1);
		                if(end_index == -1) {
		                	break;
		                }
		                // The substring calls are guarded so a bad slice leaves key empty, which
		                // cannot match and skips replacement for that pair.
		                try {
		                	value = addPart.substring(start_index + 3, end_index);
			                key = addPart.substring(start_index, end_index+3);
		                }
		                catch (Exception e) {
		                	key = "";
						}
		            }
		        	// Matching ignores case, so "$$$clause_a$$$" matches a keyToReplace of
		        	// "$$$Clause_A$$$".
		        	if(key.equalsIgnoreCase(keyToReplace))
		        	{
		        		// replaceXML returns a rewritten addPart, and the next search continues
		        		// from end_index in that new string; saftyCount caps the loop at about
		        		// 10001 passes in case rewrites keep producing markers.
		        		addPart = replaceXML(addPart,tempSrc,key,filetobeappended);
		        	}
		        	start_index = addPart.indexOf("$$$", end_index + 1);
		        }
		        while (start_index != -1 && addPart.contains("$$$") && saftyCount<=10000);
	        }
	        System.out.println(bulletAdded);
	        System.out.println(newBullets);
	        // Re-parses the edited content inside the appended fragment's wrapper and sets it as
	        // the source body, so the key document keeps its other parts and only its body XML
	        // changes.
	        CTBody makeBody = CTBody.Factory.parse(prefix + addPart + sufix);
	        srcBody.set(makeBody);
	        srcDocument.write(dest);
        }
        catch (InvalidFormatException | IOException | XmlException e) {
            System.err.println("Error Occurred : " + e);
            e.printStackTrace();
            // As for a blank file, the numbering and copy steps in finally are skipped.
            blankFile=true;
            throw e;
        }
        
        finally 
        {
        	if (open != null) 
    		{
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
            if (dest != null) {
                dest.close();
            }
            if(in != null) {
            	in.close();
            }
            // Runs only after a successful write: each recorded id pair is passed to
            // updateNumberingXML together with the temporary file, the appended file and the
            // output path.
            if(!blankFile)
            {
            	boolean blnChanged = false;
                ZipOperations zip = new ZipOperations();
        		for(String bullet : newBullets)
        		{
        			
        			// Each entry splits on "~" into old id (index 0) and new id (index 1), as
        			// built by replaceXML.
        			boolean isChanged = zip.updateNumberingXML(tempOutPath,filetobeappended,outpath,bullet.split("~")[0],bullet.split("~")[1]);
        			System.out.println(isChanged);
        			if(isChanged)
        			{
        				blnChanged = true;
        				// After a reported change the output file is copied back over the
        				// temporary file, so the next pair's update starts from the already
        				// updated document.
        				try (InputStream input = new FileInputStream(outpath); OutputStream output = new FileOutputStream(tempOutPath)) 
                		{
                		    byte[] buffer = new byte[1024];
                		    int bytesRead;
                		    while ((bytesRead = input.read(buffer)) != -1) {
                		    	output.write(buffer, 0, bytesRead);
                		    }
                		    output.flush();
                		    output.close();
                		    input.close();
                		} catch (Exception e) {
                			System.out.println("exception occurred in create demo "+e);
                			throw e;
                		}	
        			}
        		}	
        		// When no pair reported a change, including when newBullets is empty, the
        		// temporary file itself is copied to outpath as the result.
        		if(!blnChanged)
        		{
    				try (InputStream input = new FileInputStream(tempOutPath); OutputStream output = new FileOutputStream(outpath)) 
            		{
            		    byte[] buffer = new byte[1024];
            		    int bytesRead;
            		    while ((bytesRead = input.read(buffer)) != -1) {
            		    	output.write(buffer, 0, bytesRead);
            		    }
            		    output.flush();
            		    output.close();
            		    input.close();
            		} catch (Exception e) {
            			System.out.println("exception occurred in create demo "+e);
            			throw e;
            		}	
        		}      		
            }	
        }
        return true;
    }

    /**
     * Splits source into its <w:r> runs, keeps the runs before and after the run containing key,
     * and inserts them into target: left runs just before target's first run, right runs after its
     * last closing run tag.
     */
    private String MergeRuns(String source,String target,String key)
    {
    	int startIndex1 = source.indexOf("<w:r>");
    	int startIndex2 = source.indexOf("<w:r ");
    	int startIndex = 0;
    	ArrayList arr = new ArrayList();
    	ArrayList arrRunsLeft = new ArrayList();
    	ArrayList arrRunsKey = new ArrayList();
    	ArrayList arrRunsRight = new ArrayList();
    	boolean left = true;
    	 // Picks the earlier of the bare "<w:r>" and attributed "<w:r " openings; -1 only when
    	 // neither occurs.
    	 if(startIndex1 == -1) 
         {
         	startIndex = startIndex2;
         }
         else if(startIndex2 == -1)
         {
         	startIndex = startIndex1;
         }
         else if(startIndex1 > startIndex2)
         {
         	startIndex = startIndex2;
         }
         else 
         {
         	startIndex = startIndex1;
         }
         if(startIndex >= 0) 
         {
       	  	try 
       	  	{
	         	do
	         	{
	         		int endIndex = source.indexOf("</w:r>",startIndex + 1);
	        	    if(endIndex == -1) {
	        	    	break;
	        	    }
	        	    // Each slice spans one run from its opening tag through "</w:r>", and the scan
	        	    // resumes just after that closing tag.
	        	    String temp = source.substring(startIndex, endIndex + "</w:r>".length());
	        	    startIndex = endIndex + "</w:r>".length();
	    	        arr.add(temp);
	         	}
	         	while(true);
       	  	} catch(Exception e) {
       	  		
       	  	}
       	  	// split the runs into those before and after the run holding the key
        	for(int i=0;i<arr.size();i++)
        	{
        		if(arr.get(i).toString().contains(key))
        		{
        			// The run containing the key goes to neither list; it only flips the split so
        			// later runs count as right-hand runs.
        			left = false;
        		}
        		else if(left)
        		{
        			arrRunsLeft.add(arr.get(i));
        		}
        		else 
        		{
        			arrRunsRight.add(arr.get(i));
        		}
        	}
        	System.out.println(arrRunsLeft);
        	System.out.println(arrRunsRight);
        	startIndex1 = target.indexOf("<w:r>");
	    	startIndex2 = target.indexOf("<w:r ");
	    	startIndex = 0;
	    	if(startIndex1 == -1) 
            {
            	startIndex = startIndex2;
            }
            else if(startIndex2 == -1)
            {
            	startIndex = startIndex1;
            }
            else if(startIndex1 > startIndex2)
            {
            	startIndex = startIndex2;
            }
            else 
            {
            	startIndex = startIndex1;
            }
            // Only a target with text before its first run is changed; target.replace swaps every
            // occurrence of that leading text, not just the first.
            if(startIndex>0) 
            {
            	String temp = target.substring(0, startIndex);
            	String sReplace = temp;
            	for(int i=0;i<arrRunsLeft.size();i++) 
            	{
            		sReplace += arrRunsLeft.get(i).toString();
            	}
            	target = target.replace(temp, sReplace);
            	
            	//check for right
            	sReplace = "";
            	startIndex = 0;
            	// temp is everything after the last closing run tag, and the right-hand runs are
            	// placed in front of it.
            	startIndex = target.lastIndexOf("</w:r>");
            	temp = target.substring(startIndex + "</w:r>".length(), target.length());
            	for(int i=0;i<arrRunsRight.size();i++) 
            	{
            		sReplace += arrRunsRight.get(i).toString();
            	}sReplace += temp;
            	target = target.replace(temp, sReplace);
            }
        }
        
    	return target;
    }
    /**
     * Replaces the paragraph holding key in addPart with the body text of the appended document,
     * whose paragraphs are first re-indented, given the key paragraph's opening tag and
     * renumbered; returns the new addPart, or the input unchanged if an exception is caught.
     */
    private String replaceXML(String addPart,String tempSrc,String key,String filetobeappended) throws FileNotFoundException, IOException {
    	
    	String ret = "",temp = "";
    	int prevIndex = 0;
    	int keyIndex = addPart.indexOf(key);
    	int startIndex1 = 0;
    	int startIndex2 = 0;
    	int index = 0,saftyCount = 0;
    	try {
	    	do
	    	{
	    		saftyCount++;
	    		// Finds the start of the last paragraph that begins before the key, taking the
	    		// nearer of "<w:p>" and "<w:p ". prevIndex stays 0 when no paragraph start precedes
	    		// the key.
	    		index = addPart.indexOf("<w:p>",prevIndex + 1);
	    		int index2 = addPart.indexOf("<w:p ",prevIndex + 1);
	    		// Takes the nearer of the two opening forms, e.g. "<w:p>" at 40 and "<w:p " at 10
	    		// gives 10; if either is missing the other is used.
	    		if(index == -1 || (index2 != -1 && index2 < index))
	    		{
	    			index = index2;
	    		}
	    		if(index != -1 && index < keyIndex)
	    		{
	    			prevIndex = index;
	    		}
	    		else
	    		{
	    			break;
	    		}
	    	}
	    	while(saftyCount<=10000);
    	}catch (Exception e) {
    		
		}
    	try {
    		// t is the whole paragraph that starts at prevIndex and ends at its first closing
    		// paragraph tag, which is the paragraph holding the key when the key lies in a
    		// paragraph.
    		int end_index = addPart.indexOf("</w:p>",prevIndex);
	    	String t = addPart.substring(prevIndex, end_index + "</w:p>".length());
	    	String style = "";
	    	String WPofT = "";
	    	boolean flag1 = false;
	    	boolean flag2 = false;
	    	startIndex1 = t.indexOf("<w:p>");
    		startIndex2 = t.indexOf("<w:p ");
    		int start_index = -1;
    		if(startIndex1 > startIndex2)
    		{
    			start_index = startIndex2;
    		}
    		else if(startIndex2 > startIndex1)
    		{
    			start_index = startIndex1;
    		}
    		if(startIndex1 == -1)
    		{
    			start_index = startIndex2;
    		}
    		else if(startIndex2 == -1)
    		{
    			start_index = startIndex1;
    		}
    		// WPofT keeps the key paragraph's own opening tag with any attributes; it stays empty
    		// if t has no paragraph opening.
    		if(start_index != -1)
    		{
	    		int t_end_index = t.indexOf(">",start_index);
	    		WPofT = t.substring(0, t_end_index+1);
    		}
    		start_index = 0;
    		int saftyCount2 = 0;
    		while(true)
	    	{
    			saftyCount2 ++;
    			try 
    			{
	    			// Visits each appended paragraph in turn; start_index moves 5 characters past
	    			// the last one found so the same opening is not matched again, and saftyCount2
	    			// stops the loop after 1000 passes.
	    			startIndex1 = tempSrc.indexOf("<w:p>",start_index);
	        		startIndex2 = tempSrc.indexOf("<w:p ",start_index);
	        		if(startIndex1 > startIndex2)
	        		{
	        			start_index = startIndex2;
	        		}
	        		else if(startIndex2 > startIndex1)
	        		{
	        			start_index = startIndex1;
	        		}
	        		if(startIndex1 == -1)
	        		{
	        			start_index = startIndex2;
	        		}
	        		else if(startIndex2 == -1)
	        		{
	        			start_index = startIndex1;
	        		}
		    		if(start_index != -1)
		    		{
		    			int t_end = tempSrc.indexOf(">",start_index);
		    			String tempWP = tempSrc.substring(start_index, t_end +1);
			    		int para_end = tempSrc.indexOf("</w:p>",start_index);
			    		if(para_end != -1 ) 
			    		{
			    			String checkNum = tempSrc.substring(start_index, para_end);
		    				// A paragraph carrying a numbering id loses any existing left and
		    				// right indent elements and gets a fixed left indent of 900 at the
		    				// start of its properties.
		    				if(checkNum.contains("<w:numId w:val="))
			    			{
		    					if(checkNum.contains("<w:ind w:left="))
		    					{
		    						int s = checkNum.indexOf("<w:ind w:left=");
		    						// tempCheck runs from "<w:ind w:left=" through the next ">",
		    						// so the whole indent element is removed; tempSrc.replace
		    						// swaps every copy of the old paragraph text.
		    						String tempCheck = checkNum.substring(s,checkNum.indexOf(">", s)+1);
		    						String checkNum2 = checkNum.replace(tempCheck, "");
		    						tempSrc = tempSrc.replace(checkNum, checkNum2);
		    						checkNum = checkNum2;
		    					}
		    					if(checkNum.contains("<w:ind w:right="))
		    					{
		    						int s = checkNum.indexOf("<w:ind w:right=");
		    						String tempCheck = checkNum.substring(s,checkNum.indexOf(">", s)+1);
		    						String checkNum2 = checkNum.replace(tempCheck, "");
		    						tempSrc = tempSrc.replace(checkNum, checkNum2);
		    						checkNum = checkNum2;
		    					}
		    					
		    					String NewCheckNum = checkNum.replace("<w:pPr>", "<w:pPr><w:ind w:left=\"900\"/>");
			    				tempSrc = tempSrc.replace(checkNum,NewCheckNum);
			    			}
			    			else 
			    			{
			    				String leftIndent = "";
			    				if(t.contains("<w:ind w:left="))
			    				{
			    					int s = t.indexOf("<w:ind w:left=");
			    					String tempCheck = t.substring(s,t.indexOf(">", s)+1);
			    					int s1 = tempCheck.indexOf("left=\"");
			    					// Reads the quoted number after left=, e.g. from <w:ind
			    					// w:left="720" w:hanging="360"/> it yields "720"; without an
			    					// indent on the key paragraph 400 is used below.
			    					leftIndent = tempCheck.substring(tempCheck.indexOf("\"", s1)+1,tempCheck.indexOf("\"", s1+"left=\"".length()));
			    					System.out.println(leftIndent);
			    				}
			    				if("".equals(leftIndent))
			    				{
			    					leftIndent = "400";
			    				}
			    				// A non-numbered paragraph gets the key paragraph's indent in one
			    				// of three ways: added to existing properties, or as a new
			    				// properties element after its own opening tag, or after an
			    				// opening tag equal to WPofT.
			    				if(checkNum.contains("<w:pPr>"))
			    				{
			    					if(checkNum.contains("<w:ind w:left="))
			    					{
			    						int s = checkNum.indexOf("<w:ind w:left=");
			    						String tempCheck = checkNum.substring(s,checkNum.indexOf(">", s)+1);
			    						String checkNum2 = checkNum.replace(tempCheck, "");
			    						tempSrc = tempSrc.replace(checkNum, checkNum2);
			    						checkNum = checkNum2;
			    					}
			    					String NewCheckNum = checkNum.replace("<w:pPr>", "<w:pPr><w:ind w:left=\""+leftIndent+"\"/>");
			    					tempSrc = tempSrc.replace(checkNum,NewCheckNum);
			    				}
			    				else if(checkNum.contains(tempWP)) 
			    				{
			    					if(checkNum.contains("<w:ind w:left="))
			    					{
			    						int s = checkNum.indexOf("<w:ind w:left=");
			    						String tempCheck = checkNum.substring(s,checkNum.indexOf(">", s)+1);
			    						String checkNum2 = checkNum.replace(tempCheck, "");
			    						tempSrc = tempSrc.replace(checkNum, checkNum2);
			    						checkNum = checkNum2;
			    					}
			    					String NewCheckNum = checkNum.replace(tempWP, tempWP+"<w:pPr><w:ind w:left=\""+leftIndent+"\"/></w:pPr>");
			    					tempSrc = tempSrc.replace(checkNum,NewCheckNum);
			    				}
			    				else if(checkNum.contains(WPofT))
			    				{
			    					if(checkNum.contains("<w:ind w:left="))
			    					{
			    						int s = checkNum.indexOf("<w:ind w:left=");
			    						String tempCheck = checkNum.substring(s,checkNum.indexOf(">", s)+1);
			    						String checkNum2 = checkNum.replace(tempCheck, "");
			    						tempSrc = tempSrc.replace(checkNum, checkNum2);
			    						checkNum = checkNum2;
			    					}
			    					String NewCheckNum = checkNum.replace(WPofT, WPofT+"<w:pPr><w:ind w:left=\""+leftIndent+"\"/></w:pPr>");
			    					tempSrc = tempSrc.replace(checkNum,NewCheckNum);
			    				}
			    			}
			    		}
			    		// Every copy of this paragraph's opening tag in tempSrc is replaced by the
			    		// key paragraph's opening tag, so appended paragraphs carry the key
			    		// paragraph's attributes.
			    		tempSrc = tempSrc.replace(tempWP,WPofT);
		    			start_index +=5;
		    			if(saftyCount2 > 1000)
		    			{
		    				break;
		    			}
		    		}
		    		else 
		    		{
		    			break;
		    		}
    			}
    			catch (Exception e) {
    				break;
				}
	    	}
    		
    		if(tempSrc.contains("<w:numId w:val=")) 
    		{
    	    	int new_start_index = tempSrc.indexOf("<w:numId w:val=");
    			 // Reads the value inside the quotes, e.g. <w:numId w:val="5"/> gives "5".
    			 String oldBullet = tempSrc.substring(new_start_index + "<w:numId w:val=".length()+1, tempSrc.indexOf("\"",new_start_index + "<w:numId w:val=".length()+1));
    	    	int start_index3 = 0;
    	    	int safty = 0;
    	    	while(true) 
	        	{
    	    		try {
    	    			safty ++;
		    	    	new_start_index = tempSrc.indexOf("<w:numId w:val=",start_index3);
		    	        if(new_start_index!=-1 && safty <= 100) 
		    	        {
		    	        	start_index3 = new_start_index + "<w:numId w:val=".length();
		    	        	 oldBullet = tempSrc.substring(new_start_index + "<w:numId w:val=".length()+1, tempSrc.indexOf("\"",new_start_index + "<w:numId w:val=".length()+1));
		    	        	if(!bulletAdded.contains(oldBullet)) 
		    	        	{
		    	        		String newBullet = getRandomNumber();
		    	        		// A random id with a leading zero loses that one digit, e.g.
		    	        		// "0123" becomes "123".
		    	        		if("0".equals(newBullet.substring(0, 1)))
		    	        		{
		    	        			newBullet = newBullet.substring(1);
		    	        		}
		    	        		newBullets.add(oldBullet+"~"+newBullet);
		    	        		bulletAdded.add(oldBullet);
		    	        	}    	        	
		    	        }
		    	        else 
		    	        {
		    	        	break;
		    	        }
    	    		} catch (Exception e) {
					}
	        	}
    			// Rewrites the numbering ids in tempSrc using every mapping held by this instance,
    			// including those from earlier calls.
    			for(String bullet : newBullets) 
    			{
    				tempSrc = tempSrc.replace("<w:numId w:val=\""+bullet.split("~")[0]+"\"", "<w:numId w:val=\""+bullet.split("~")[1]+"\"");
    			}
	        	
	        }	
    		
    		int count = 1;  //Overall option into this function
    		
    		if(count == 1) 
    		{
    			if(tempSrc.contains("w:color")&&tempSrc.contains("w:themeColor")) 
    			{
    				// Theme colour attributes are removed whenever the text has both an explicit
    				// colour and a theme colour, so the explicit w:color value is what remains.
    				tempSrc = tempSrc.replaceAll("w:themeColor=\"[a-zA-Z0-9]*\"", "");
    			}
    			
	    		int j = tempSrc.lastIndexOf("</w:p>");
	    		startIndex1 = tempSrc.indexOf("<w:r>");
	    		startIndex2 = tempSrc.indexOf("<w:r ");
	    		start_index = -1;
	    		if(startIndex1 > startIndex2)
	    		{
	    			start_index = startIndex2;
	    		}
	    		else if(startIndex2 > startIndex1)
	    		{
	    			start_index = startIndex1;
	    		}
	    		if(startIndex1 == -1)
	    		{
	    			start_index = startIndex2;
	    		}
	    		else if(startIndex2 == -1)
	    		{
	    			start_index = startIndex1;
	    		}
	    		String tempSrc2 = "";
	    		// The same cut is applied to the key paragraph t below, and addPart changes only
	    		// if both cuts succeed; the key paragraph's first run opening tag stays in place,
	    		// followed by the appended content taken from inside its first run.
	    		if(start_index != -1 && j!=-1)
	    		{
	    			// Both slices start just after the first run's opening tag and end at the last
	    			// paragraph close, "</w:p>" included; for j = 100 the slice ends at index 106.
	    			tempSrc = tempSrc.substring(tempSrc.indexOf(">",start_index)+1, j+"</w:p>".length());
	    			flag1 = true;
	    		}
	    		j = t.lastIndexOf("</w:p>");
	    		startIndex1 = t.indexOf("<w:r>");
	    		startIndex2 = t.indexOf("<w:r ");
	    		start_index = -1;
	    		if(startIndex1 > startIndex2)
	    		{
	    			start_index = startIndex2;
	    		}
	    		else if(startIndex2 > startIndex1)
	    		{
	    			start_index = startIndex1;
	    		}
	    		if(startIndex1 == -1)
	    		{
	    			start_index = startIndex2;
	    		}
	    		else if(startIndex2 == -1)
	    		{
	    			start_index = startIndex1;
	    		}
	    		if(start_index != -1 && j!=-1)
	    		{
	    			t = t.substring(t.indexOf(">",start_index)+1, j+"</w:p>".length());
	    			flag2 = true;
	    		}
	    		
	    		if(flag1 && flag2) 
	    		{
	    			addPart = addPart.replace(t, tempSrc);
	    		}
		    		
	    		return addPart;
    		}
    		
    		// replace the key with the plain text of the appended runs
    		temp = getTextFromRuns(tempSrc);
    		System.out.println(temp);
    		addPart = addPart.replace(key, temp);
    	}
    	catch (Exception e) { 
    		System.out.println("Exception in replaceXML : "+e);
		}
    	return addPart;
    }
    
    /**
     * Counts the <w:t> elements in source by slicing from each opening tag through its closing
     * tag; the loop ends when no later "</w:t>" is found, and returns 0 when no text element
     * opens.
     */
    private int CountRuns(String source)
    {
    	int startIndex1 = source.indexOf("<w:t>");
    	int startIndex2 = source.indexOf("<w:t ");
    	int startIndex = 0;
    	ArrayList arr = new ArrayList();
    	
    	 if(startIndex1 == -1) 
         {
         	startIndex = startIndex2;
         }
         else if(startIndex2 == -1)
         {
         	startIndex = startIndex1;
         }
         else if(startIndex1 > startIndex2)
         {
         	startIndex = startIndex2;
         }
         else 
         {
         	startIndex = startIndex1;
         }
         
         if(startIndex >= 0) 
         {
         	int saftyCount = 0;
         	try 
         	{
	         	do
	         	{
	         		int endIndex = source.indexOf("</w:t>",startIndex + 1);
	        	    if(endIndex == -1) {
	        	    	break;
	        	    }
	        	    String temp = source.substring(startIndex, endIndex + "</w:t>".length());
	        	    startIndex = endIndex + "</w:t>".length();
	    	        arr.add(temp);
	         	}
	         	while(saftyCount<=10000);
         	} catch(Exception e) {
         		
         	}
         	 return arr.size();
         }
    	return 0;
    }
    
    /**
     * Concatenates the inner text of the <w:t> elements found from index 1 onward, e.g. <w:t
     * xml:space="preserve">Hi </w:t> contributes "Hi "; it returns what it has when no further
     * opening or closing tag is found.
     */
    private String getTextFromRuns(String source) 
    {
    	String ret = "";
    	int startIndex = 0;
    	int saftyCount = 0;
    	try 
    	{
    		do
	    	{
	    		int startIndex1 = source.indexOf("<w:t>",startIndex + 1);
				int startIndex2 = source.indexOf("<w:t ",startIndex + 1);
				
				if(startIndex1 == -1) 
		        {
		        	startIndex = startIndex2;
		        }
		        else if(startIndex2 == -1)
		        {
		        	startIndex = startIndex1;
		        }
		        else if(startIndex1 > startIndex2)
		        {
		        	startIndex = startIndex2;
		        }
		        else 
		        {
		        	startIndex = startIndex1;
		        }
				if(startIndex != -1) 
				{
		    		int endIndex = source.indexOf("</w:t>",startIndex + 1);
		    		if(endIndex != -1) 
		    		{
		    			String temp = source.substring(source.indexOf(">", startIndex)+1, endIndex);
		    			System.out.println(temp);
		    			ret += temp;
		    		}
		    		else 
		    		{
		    			return ret;
		    		}
				}
				else 
				{
					return ret;
				}
	    	}
	    	while(saftyCount<=10000);
    	}catch (Exception e) {
		}
    	return ret;
    }
    /**
     * Scans the <w:style> elements in styleXML and returns the numbering id of the first one whose
     * content contains the quoted styleKey and a numbering id; returns "" when the list of styles
     * runs out.
     */
    private String getStyleValue(String styleXML,String styleKey) 
    {
    	String ret = "";
    	int startIndex = 0;
    	int saftyCount = 0;
    	try 
    	{
    		do
	    	{
	    		int startIndex1 = styleXML.indexOf("<w:style ",startIndex + 1);
				int startIndex2 = styleXML.indexOf("<w:style>",startIndex + 1);
				
				if(startIndex1 == -1) 
		        {
		        	startIndex = startIndex2;
		        }
		        else if(startIndex2 == -1)
		        {
		        	startIndex = startIndex1;
		        }
		        else if(startIndex1 > startIndex2)
		        {
		        	startIndex = startIndex2;
		        }
		        else 
		        {
		        	startIndex = startIndex1;
		        }
				if(startIndex != -1) 
				{
		    		int endIndex = styleXML.indexOf("</w:style>",startIndex + 1);
		    		if(endIndex != -1) 
		    		{
		    			String temp = styleXML.substring(styleXML.indexOf(">", startIndex)+1, endIndex);
		    			if(temp.contains("\""+styleKey+"\"") && temp.contains("<w:numId w:val=")) 
		    			{
		    				int j = temp.indexOf("<w:numId w:val=");
		    				// The value starts after the opening quote and ends at the next quote,
		    				// e.g. ...w:val="7"/> gives "7".
		    				String style = temp.substring(j + "<w:numId w:val=\"".length(), temp.indexOf("\"", j + "<w:numId w:val=\"".length()));
		    				return style;
		    			}
		    		}
		    		else 
		    		{
		    			return ret;
		    		}
				}
				else 
				{
					return ret;
				}
	    	}
	    	while(saftyCount<=10000);
    	}catch (Exception e) {
		}
    	return ret;
    }
    
    /**
     * Builds a four-character string of digits, each from nextInt(9) and so in 0 to 8; if the
     * SHA1PRNG algorithm is unavailable the error is printed and an empty string is returned.
     */
    public String getRandomNumber() throws Exception
    {
    	StringBuilder generatedToken = new StringBuilder();
	    try {
	        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
	        for (int i = 0; i < 4; ++i)
	            generatedToken.append(random.nextInt(9));
	    } catch (NoSuchAlgorithmException e) {
	    	System.out.println("Error in generating newBulletID : "+e);
	    }
	    return generatedToken.toString();
    }
    
    /**
     * Runs merges for every key pair whose first element contains "Clause", passing the second
     * element as the key to replace.
     */
    public static void main(String[] args) throws Exception {
    	String filewithkeys = System.getProperty("user.dir")+File.separator+"Test"+File.separator+"Template (1).docx";
        String filetobeappended = System.getProperty("user.dir")+File.separator+"Test"+File.separator+"2.12 T_Standard_New Policy_27_01_2022.docx";
        String outpath = System.getProperty("user.dir")+File.separator+"Test"+File.separator+"Result.docx";
        String outpath2 = System.getProperty("user.dir")+File.separator+"Test"+File.separator+"out.docx";
        String keyToReplace="$$$Clause_A1_Standard_New Policy_19_01_2022$$$";
        GetListOfKeys key = new GetListOfKeys();
        List<List<String>> keys = key.getKeys(filewithkeys);
        
        String sTempDir = "";
    	String sTempFilePath = "";
        sTempDir = System.getProperty("user.dir")+File.separator+"Test"+File.separator+"Temp";
    	// The key file is copied to Temp.docx under Test/Temp, and each merge reads from that copy
    	// rather than the original.
    	sTempFilePath = sTempDir + File.separator +"Temp.docx";
    	File sTempFile = null;
    	sTempFile = new File(sTempFilePath);
    	InputStream in = null;
    	in = new FileInputStream(filewithkeys);
		try (OutputStream output = new FileOutputStream(sTempFile)) 
		{
		    byte[] buffer = new byte[1024];
		    int length = 0;
		    while ((length = in.read(buffer)) != -1) {
		    	output.write(buffer, 0, length);
		    }
		    output.flush();
		    output.close();
		    in.close();
		} catch (Exception e) {
		}
        System.out.println(keys);
    	for(List<String> k : keys) 
    	{
    		String sKey1 = k.get(0);
    		String sKey2 = k.get(1);
    		if(sKey1.contains("Clause"))
            {
                // A new instance per key starts with empty numbering maps, so id mappings are not
                // shared between keys.
                MergeClauseNew merge = new MergeClauseNew();
                merge.run(sTempFilePath,filetobeappended,outpath, sKey2);
                in = new FileInputStream(outpath);
        		try (OutputStream output = new FileOutputStream(sTempFile)) 
        		{
        		    byte[] buffer = new byte[1024];
        		    int bytesRead;
        		    while ((bytesRead = in.read(buffer)) != -1) {
        		    	output.write(buffer, 0, bytesRead);
        		    }
        		    output.flush();
        		    output.close();
        		    in.close();
        		} catch (Exception e) {
        		}
            }
    	}
        
    }

}
