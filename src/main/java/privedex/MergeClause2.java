/*
 * Merges one Word document into another by editing their XML as text. run opens a template holding
 * $$$-delimited keys and a document to insert, and serialises both bodies with XmlBeans. When it
 * finds the requested key in the template body string, it hands that string to replaceXML, which
 * finds the paragraph holding the key, rewrites numbering ids and levels in the inserted body, and
 * splices the result in. getStyleValue supplies those numbering ids from the template's styles.
 * run then reparses the edited string as a CTBody, appends two paragraph styles to the template's
 * styles, and writes the template document to the output path. MergeRuns, CountRuns and
 * getTextFromRuns scan raw XML for run and text elements with the same earliest-of-two-tags
 * search.
 */
package privedex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyles;

/**
 * Holds only static methods and no fields, so each call works on its own strings and documents.
 */
public class MergeClause2 {


  /**
   * filewithkeys is the template: its body receives the content and it is the document written
   * out. filetobeappended only supplies body XML. keyToReplace is compared case-insensitively with
   * the full key including its $$$ markers, and sHeader becomes the text put in place of the key.
   */
  public static void run(String filewithkeys, String filetobeappended, String outpath,String keyToReplace,String sHeader)
      throws Exception {
    System.out.println("<===== Word File Merge Starts MergeClause =====>");
    File newFile = new File(outpath);
    List<File> srcfile = new ArrayList<File>();

    File file1 = new File(filewithkeys);
    File file2 = new File(filetobeappended);
    // The order matters: documentList index 0 is filetobeappended and index 1 is filewithkeys,
    // which is how appendDocument and srcDocument are read back after the loop.
    srcfile.add(file2);
    srcfile.add(file1);

    /* Read The Files to be Merged  */

    XWPFDocument srcDocument = null;
    XWPFDocument appendDocument = null;
    XWPFDocument document = null;
    OPCPackage open = null;
    OutputStream dest = null;
    FileInputStream in = null;

    try {
      System.out.println("Inside Try MergeClause");
      // The output file is created or truncated before any input is read, so a failure while
      // reading still leaves an empty file at outpath.
      dest = new FileOutputStream(newFile);

      ArrayList<XWPFDocument> documentList = new ArrayList<>();

      for (int i = 0; i < srcfile.size(); i++) {
        System.out.println("Path is : " + srcfile.get(i).getPath());

        in = new FileInputStream(srcfile.get(i).getPath());
        open = OPCPackage.open(in);
        document = new XWPFDocument(open);
        documentList.add(document);
      }

      srcDocument = documentList.get(1);
      appendDocument = documentList.get(0);

      appendDocument.getStyle();

      
      // The template's styles are serialised to text so that getStyleValue can search them by name
      // and the extra style definitions can be appended below.
      CTStyles srcStyles = srcDocument.getStyle();
      System.out.println( srcStyles);

      // Get the document's body
      CTBody srcBody = srcDocument.getDocument().getBody();
      CTBody appendBody = appendDocument.getDocument().getBody();
      
      // With save-outer, the template body string starts with the body start tag and ends with its
      // end tag, which the substring for addPart strips off.
      XmlOptions optionsOuter = new XmlOptions();
      optionsOuter.setSaveOuter();
      
      
      String srcStyle=srcStyles.toString();
      String srcString = srcBody.xmlText(optionsOuter);
      String appendString = appendBody.xmlText();
      
      String tempSrc=appendString;
      
      // Strip the xml-fragment wrapper from the appended body
      int startIndex=tempSrc.indexOf("<xml-fragmen");
      // If no wrapper start tag is found, tempSrc keeps the appended body text unchanged.
      if(startIndex>=0)
      {
    	  int endIndex=tempSrc.indexOf(">",startIndex);    	  
    	  tempSrc=tempSrc.substring(endIndex+1);      
    	  tempSrc= tempSrc.replace("</xml-fragment>", "");
    	  
      }
     
      
      // The code treats the appended body string as wrapped in an xml-fragment element. Its start
      // tag becomes prefix and its end tag becomes sufix, so the later parse gets its namespace
      // declarations from this wrapper.
      String prefix = appendString.substring(0, appendString.indexOf(">")+1);
      String sufix =appendString.substring(appendString.lastIndexOf("<"));
      

      // addPart is the template body's inner XML, from just after the first '>' to just before the
      // last '<'. If the body serialises as one self-closing tag, the end index falls before the
      // start and substring throws.
      String addPart = srcString.substring(srcString.indexOf(">")+1,srcString.lastIndexOf("<"));


      // Look for $$$...$$$ keys and replace the matching one with the appended content
      int start_index=addPart.indexOf("$$$",0)  ;
      if(start_index>=0)
      {
    	  // saftyCount caps the scan at 10,001 passes.
    	  int end_index=0,saftyCount=0;
    	  String key="";
    	  String value="";
    	  String temp="";
	      do {
	    	  saftyCount++;
	        if (start_index >= 0) {
	          // Example: for addPart "x$$$A$$$y", start_index is 1 and end_index is 5, so value is
	          // "A" and key is "$$$A$$$".
	          end_index = addPart.indexOf("$$$", start_index + 1);
	          // An opening marker with no closing marker after it ends the scan.
	          if (end_index == -1)
	            break;
	          value = addPart.substring(start_index + 3, end_index);
	          key = addPart.substring(start_index, end_index + 3);
	          System.out.println("Key = " + key);
	        }
	        // Only the requested key triggers a replacement. Other keys are printed and passed
	        // over.
	        if(key.equalsIgnoreCase(keyToReplace))
	        {
	        	addPart = replaceXML(addPart,tempSrc,key,sHeader,srcStyle);
	        }
	        
	        
	        // The search resumes past the current key's closing marker, so that marker is not
	        // taken as the opening of the next key.
	        start_index = addPart.indexOf("$$$", end_index + 1);        
	        
	      } while (start_index != -1 && addPart.contains("$$$") && saftyCount<=10000);
	      
      }

      // The parse throws XmlException if the string edits left unbalanced tags. The catch below
      // then prints it and passes it on, and no document is written to dest.
      CTBody makeBody = CTBody.Factory.parse(prefix+addPart+sufix);

      
      
      // The wrapper end tag is stripped, two paragraph styles are appended, and the end tag is
      // written back at the end of the literal. The Body Bullet style uses numId 39, the same
      // value replaceXML gives the inserted bullet paragraphs.
      String tempStyle=srcStyle.replace("</xml-fragment>", "");
      tempStyle=tempStyle+"    <w:style w:type=\"paragraph\" w:styleId=\"298\" w:customStyle=\"1\">\n" + 
      		"    <w:name w:val=\"Body Bullet\"/>\n" + 
      		"    <w:basedOn w:val=\"260\"/>\n" + 
      		"    <w:qFormat/>\n" + 
      		"    <w:uiPriority w:val=\"6\"/>\n" + 
      		"    <w:pPr>\n" + 
      		"      <w:numPr>\n" + 
      		"        <w:numId w:val=\"39\"/>\n" + 
      		"      </w:numPr>\n" + 
      		"    </w:pPr>\n" + 
      		"  </w:style>"+"  <w:style w:type=\"paragraph\" w:styleId=\"29\">\n" + 
      		"    <w:name w:val=\"List Paragraph\"/>\n" + 
      		"    <w:basedOn w:val=\"160\"/>\n" + 
      		"    <w:qFormat/>\n" + 
      		"    <w:uiPriority w:val=\"34\"/>\n" + 
      		"    <w:pPr>\n" + 
      		"      <w:contextualSpacing w:val=\"true\"/>\n" + 
      		"      <w:ind w:left=\"720\"/>\n" + 
      		"    </w:pPr>\n" + 
      		"  </w:style></xml-fragment>"
      		;
      
      // Both parses run before anything is set on srcDocument, so a failure in either leaves the
      // template document unchanged in memory.
      CTStyles makeStyle = CTStyles.Factory.parse(tempStyle);

      
      srcDocument.getStyles().setStyles(makeStyle);
      // set copies the parsed body into the template's existing body element, so writing
      // srcDocument outputs the merged content.
      srcBody.set(makeBody);
      // Save the resulting document
      srcDocument.write(dest);
    } catch (InvalidFormatException | IOException | XmlException e) {
      System.err.println("Error Occurred : " + e);
      e.printStackTrace();
      throw e;
    } finally {
      // dest is closed here, after the write, which completes the output file.
      if (open != null)
        open.close();
      if (document != null)
        document.close();
      if (srcDocument != null)
        srcDocument.close();
      if (appendDocument != null)
        appendDocument.close();
      if (dest != null)
        dest.close();
      if (in != null)
        in.close();

    }
  }
  
  /**
   * Moves the runs of xml that surround key into target. Runs before the first run containing key
   * go in front of target's first run, and runs after it go after target's last run end tag. Runs
   * containing key are dropped. target comes back unchanged when xml has no run start tag, or when
   * target's first run is missing or starts at index 0.
   */
  private static String MergeRuns(String xml,String target,String key)
  {
	  int startIndex1=xml.indexOf("<w:r>");
	  int startIndex2=xml.indexOf("<w:r ");
	  ArrayList arr= new ArrayList();
	  ArrayList arrRunsLeft= new ArrayList();
	  ArrayList arrRunsMiddle= new ArrayList();
	  ArrayList arrRunsRight= new ArrayList();
	  boolean left=true;
	  int startIndex=0;
	  // startIndex becomes the earlier of the two run start-tag forms, or -1 when neither occurs.
	  if(startIndex1==-1)
	  {
		  startIndex=startIndex2;
	  }
	  else if(startIndex2==-1)
	  {
		  startIndex=startIndex1;
	  }
	  else {
	  if(startIndex1>startIndex2) startIndex=startIndex2;
	  else
		  startIndex=startIndex1;
	  
	  }

		if(startIndex>=0)
		{
			try {
					do {
						int endIndex=xml.indexOf("</w:r>",startIndex+1);
						if(endIndex==-1) break;
						
						// After the first piece, each captured piece runs from the previous
						// '</w:r>' to the next one, so any markup between runs travels with the
						// following run.
						String temp=xml.substring(startIndex,endIndex+6);
						startIndex=endIndex+6;
						arr.add(temp);
					}while(true );
				
			}
			catch (Exception e) {
			}
		// Split the runs into those before and after the run holding the key
		for(int i=0;i<arr.size();i++)
		{
			// Once a run containing key is seen, every later run goes to the right list, including
			// runs after a second key run.
			if(arr.get(i).toString().contains(key))
			{
				left=false;
			}
			else
			{
				if(left)
				{
					arrRunsLeft.add(arr.get(i));
				}
				else
				{
					arrRunsRight.add(arr.get(i));
				}
			}
		}
		
		System.out.println(arrRunsLeft);
		System.out.println(arrRunsRight);
	
		  startIndex1=target.indexOf("<w:r>");
		  startIndex2=target.indexOf("<w:r ");
		  startIndex=0;
		  if(startIndex1==-1)
		  {
			  startIndex=startIndex2;
		  }
		  else if(startIndex2==-1)
		  {
			  startIndex=startIndex1;
		  }
			  else {
			  if(startIndex1>startIndex2) startIndex=startIndex2;
			  else
				  startIndex=startIndex1;
			  
			  }
		  if(startIndex>0)
		  {
				// temp is everything in target before its first run. String.replace substitutes
				// every occurrence of temp, not only the leading one.
				String temp=target.substring(0,startIndex);
				
				String sReplace=temp;
				for(int i=0;i<arrRunsLeft.size();i++)
				{
					sReplace=sReplace+arrRunsLeft.get(i).toString();
					
				}
				
				 target=target.replace(temp, sReplace);
				
				 
				
				 sReplace="";
				 startIndex=0;
					startIndex=target.lastIndexOf("</w:r>");
					// temp is the text after target's last run end tag, and the right-hand runs
					// are inserted in front of it.
					temp=target.substring(startIndex+6,target.length());
				
				
				for(int i=0;i<arrRunsRight.size();i++)
				{
					sReplace=sReplace+arrRunsRight.get(i).toString();
					
				}
				
				sReplace=sReplace+temp;
				target=target.replace(temp, sReplace);
				
		  }
		}
	  
	  return target;
	  
  }

  /**
   * Returns addPart with the paragraph holding key replaced by the appended body tempSrc. When
   * sHeader is not empty, the key paragraph is kept in front of it with the key text changed.
   * srcStyle supplies numbering ids looked up by style name. Any exception after the paragraph
   * search is printed, and addPart is returned as edited so far.
   */
  private static String replaceXML(String addPart,String tempSrc,String key,String sHeader,String srcStyle) throws FileNotFoundException, IOException {
    String ret = "";
    
    
    int prevIndex=0,iClauseCounter=1;
    // The loop leaves prevIndex at the last paragraph start tag before the key. If none precedes
    // it, prevIndex stays 0 and the paragraph is taken from the start of addPart.
    int i=addPart.indexOf(key);
    int saftyCount=0;
    // Find the start of the paragraph that contains the key
    try {
    do {
    	saftyCount ++;
    	int index=addPart.indexOf("<w:p>",prevIndex+1);
    	int index2=addPart.indexOf("<w:p ",prevIndex+1);
    	// index takes whichever of the two paragraph start forms comes first, or -1 if neither is
    	// found.
    	if(index==-1 || (index2!=-1 && index2<index))
    	{
    		index=index2;
    		
    	}
    
    if(index==-1 ||index >= i) break;
    else prevIndex=index;
    }while(saftyCount<=10000);
    }
    catch (Exception e) {
	}
    try {
    int end=addPart.indexOf("</w:p>",prevIndex);
    // paragraph is the whole paragraph containing the key; the 6 covers "</w:p>".
    String paragraph=addPart.substring(prevIndex,end+6);
    
    
    int start=paragraph.indexOf("<w:pStyle");
    end=paragraph.indexOf("</w:numPr>");
    // styleSection runs from the paragraph's style reference through the end of its numbering
    // properties. It is empty if either tag is missing.
    String styleSection=(start==-1 || end==-1) ? "" : paragraph.substring(start, end+ "</w:numPr>".length());
    
    
    /* preparing headPart and tailPart padded strings */
    start=-1;
    end = tempSrc.indexOf("</w:pPr>");
    String tailPart="";
    String headPart="";
    String pPrPart="";
    if(start==-1)
    {
    	// headPart keeps everything up to and including the first "<w:p>" (5 chars), and
    	// tailPart keeps the rest.
    	start=tempSrc.indexOf("<w:p>");
        if(start!=-1)
        {
        	tailPart=tempSrc.substring(start+5);
        	headPart=tempSrc.substring(0, start+5);
        }
        else
        {
        	start=tempSrc.indexOf("<w:p ");
        	if(start!=-1)
        	{
        		end=tempSrc.indexOf(">", start);
        		if(end!=-1)
        		{
        			headPart=tempSrc.substring(0, end+1);
        			tailPart=tempSrc.substring(end+1);
        		}
        	}
        	
        }
    }
    else
    {
		int end2=tempSrc.lastIndexOf("</w:p>");
    	tailPart=tempSrc.substring(0,start+7);
    	headPart=tempSrc.substring(end,end2+6);	
    	pPrPart=tempSrc.substring(start,end+8);
    	
    }
    
    
    // value is the numId of the template's List Number style, or empty if there is none.
    String value=getStyleValue(srcStyle,"List Number");
    System.out.println(value);
    String style;
    // Example: if styleSection holds numId 7 and ilvl 0 and the template's List Number numId is 4,
    // numId 7 becomes 4 and ilvl 0 becomes 1.
    if(styleSection.contains("<w:numId w:val="))
    {
    	int j=styleSection.indexOf("<w:numId w:val=");
    	// j+16 skips the 15-character '<w:numId w:val=' and the opening quote, so style is the
    	// attribute value up to the closing quote.
    	style= styleSection.substring(j+16,  styleSection.indexOf("\"", j+16) );
    	 // With no List Number numbering in the template, the numId is left as it is, but the
    	 // level is still set to 1.
    	 if(!"".equals(value))
    	styleSection=styleSection.replace("<w:numId w:val=\""+style+"\"", "<w:numId w:val=\""+value+"\"");
    	
    }
    if(styleSection.contains("<w:ilvl w:val="))
    {
    	int j=styleSection.indexOf("<w:ilvl w:val=");
    	// j+15 likewise skips the 14-character '<w:ilvl w:val=' and its quote.
    	style= styleSection.substring(j+15,  styleSection.indexOf("\"", j+15) );
    	
    	styleSection=styleSection.replace("<w:ilvl w:val=\""+style+"\"", "<w:ilvl w:val=\"1\"");
    	
    }
    
    
    String valueBullet=getStyleValue(srcStyle,"Body Bullet");
    if("".equals(valueBullet))
    {
    	valueBullet=getStyleValue(srcStyle,"List Bullet");
    }
    
    // valueBullet ends up as 39 whichever lookup ran, matching the numId of the Body Bullet style
    // that run adds.
    valueBullet="39";
    // Only occurrences of the first numId found in tailPart change to 39. Paragraphs with another
    // numId keep theirs.
    if(tailPart.contains("<w:numId w:val="))
    {
    	int j=tailPart.indexOf("<w:numId w:val=");
    	style= tailPart.substring(j+16,  tailPart.indexOf("\"", j+16) );
    	 if(!"".equals(valueBullet))
    	tailPart=tailPart.replace("<w:numId w:val=\""+style+"\"", "<w:numId w:val=\""+valueBullet+"\"");
    	
    }
    // Every ilvl equal to the first one found becomes level 2, and then an indent of 1440 twips is
    // added after each numId 39. The indent is added only when tailPart contains an ilvl.
    if(tailPart.contains("<w:ilvl w:val="))
    {
    	int j=tailPart.indexOf("<w:ilvl w:val=");
    	style= tailPart.substring(j+15,  tailPart.indexOf("\"", j+15) );
    	
    	tailPart=tailPart.replace("<w:ilvl w:val=\""+style+"\"", "<w:ilvl w:val=\"2\"");
    	
    	 if(!"".equals(valueBullet))
    	tailPart=tailPart.replace("<w:numId w:val=\""+valueBullet+"\"/>", "<w:numId w:val=\""+valueBullet+"\"/><w:ind w:left=\"1440\"/>");	
    	 else
    		 tailPart=tailPart.replace("<w:numId w:val=\""+style+"\"/>", "<w:numId w:val=\""+style+"\"/><w:ind w:left=\"1440\"/>");	 
    }
    
    if(pPrPart.contains("<w:numId w:val="))
    {
    	int j=pPrPart.indexOf("<w:numId w:val=");
    	style= pPrPart.substring(j+16,  pPrPart.indexOf("\"", j+16) );
    	 if(!"".equals(valueBullet))
    	pPrPart=pPrPart.replace("<w:numId w:val=\""+style+"\"", "<w:numId w:val=\""+valueBullet+"\"");
    	
    }
    if(pPrPart.contains("<w:ilvl w:val="))
    {
    	int j=pPrPart.indexOf("<w:ilvl w:val=");
    	style= pPrPart.substring(j+15,  pPrPart.indexOf("\"", j+15) );
    	
    	pPrPart=pPrPart.replace("<w:ilvl w:val=\""+style+"\"", "<w:ilvl w:val=\"1\"");
    	
    	 if(!"".equals(valueBullet))
    	pPrPart=pPrPart.replace("<w:numId w:val=\""+valueBullet+"\"/>", "<w:numId w:val=\""+valueBullet+"\"/><w:ind w:left=\"1440\"/>");	
    	 else
    		 pPrPart=pPrPart.replace("<w:numId w:val=\""+style+"\"/>", "<w:numId w:val=\""+style+"\"/><w:ind w:left=\"1440\"/>");	 
    }
    
    
  
    
    String newPart="";
    // If styleSection already carries an indent, it is placed between headPart and tailPart.
    // Otherwise an indent of 720 twips is inserted after headPart.
    if(styleSection.contains("<w:ind w:left="))
    {
    	newPart=headPart+styleSection+tailPart;
    }
    else
    {
    	newPart=headPart+"<w:ind w:left=\"720\"/>"+styleSection+tailPart;
    }
    
    
    start=tempSrc.indexOf("</w:p>");
    String rest=tempSrc.substring(start+6);
    String replace2="";
    
    
    System.out.println(newPart);
    
    // The key paragraph's own numId is re-pointed at the "List Number" numbering. That edit is
    // applied to addPart before paragraph is used as the search text below.
    if(paragraph.contains("<w:numId w:val="))
    {
    	int j=paragraph.indexOf("<w:numId w:val=");
    	style= paragraph.substring(j+16,  paragraph.indexOf("\"", j+16) );
    	 if(!"".equals(value))
    	{
    		String replace1 =paragraph.replace("<w:numId w:val=\""+style+"\"", "<w:numId w:val=\""+value+"\"");    		
    		addPart=addPart.replace(paragraph, replace1);
    		paragraph=replace1;
    	}
    	
    }
    

    String replacement="";
    // With an empty sHeader, the key paragraph is dropped and only newPart goes in. Otherwise the
    // key paragraph stays, with its key text turned into sHeader, and newPart follows it.
    if("".equals(sHeader))
    {
    	replacement=newPart;
    }
    else
    	replacement=paragraph+newPart;
    
    
    // sHeader is XML-escaped with '&' first, so the entities added for '<' and '>' are not escaped
    // again; "A & <B>" becomes "A &amp; &lt;B&gt;". With an empty sHeader, the key is removed from
    // any place it appears in newPart.
    replacement=replacement.replace(key,sHeader.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    // String.replace changes every copy of the paragraph text in addPart, so an identical
    // paragraph elsewhere is replaced too.
    addPart=addPart.replace(paragraph, replacement);
    
    }
 catch (Exception e) {
		 System.out.println("Error in replaceXML in Clause : "+e);
		}
   
    return addPart;
  }

  /**
   * Returns how many '</w:t>' end tags follow the first text element start, which is one per text
   * element in ordinary run XML. It returns 0 when xml has no '<w:t>' or '<w:t ' tag. The loop
   * ends at the first failed search.
   */
  private static int CountRuns(String xml) {
    int startIndex1=xml.indexOf("<w:t>");
    int startIndex2=xml.indexOf("<w:t ");
    ArrayList arr= new ArrayList();
    int startIndex=0;
    if(startIndex1==-1)
    {
    	startIndex=startIndex2;
    }
    else if(startIndex2==-1)
    {
    	startIndex=startIndex1;
    }
    else {
    if(startIndex1>startIndex2) startIndex=startIndex2;
    else
    	startIndex=startIndex1;
    
    }

  		if(startIndex>=0)
  		{
  			try {
  				int saftyCount=0;
  				do {
  					int endIndex=xml.indexOf("</w:t>",startIndex+1);
  					if(endIndex==-1) break;
  					String temp=xml.substring(startIndex,endIndex+6);
  					startIndex=endIndex+6;
  					arr.add(temp);
  				}while(saftyCount<=10000 );
  			}
  			catch (Exception e) {
  			}
  		}
  		
  		return arr.size();
  }

  /**
   * Concatenates the raw contents of each text element, from the end of its start tag to its
   * '</w:t>', without unescaping entities. For "<w:r><w:t>Ab</w:t></w:r><w:r><w:t
   * xml:space="preserve"> c</w:t></w:r>" it returns "Ab c".
   */
  private static String getTextFromRuns(String xml) {
    String ret = "";
    int startIndex = 0;
    int saftyCount=0;
    try {
    	do {
    		int startIndex1=xml.indexOf("<w:t>",startIndex+1);
    		int startIndex2=xml.indexOf("<w:t ",startIndex+1);
    		if(startIndex1==-1)
    		{
    			startIndex=startIndex2;
    		}
    		else if(startIndex2==-1)
    		{
    			startIndex=startIndex1;
    		}
    		else {
    		if(startIndex1>startIndex2) startIndex=startIndex2;
    		else
    			startIndex=startIndex1;
    		
    		}
    		
    		
    		
    		// The loop exits only through these returns or an exception, returning the text
    		// collected so far.
    		if(startIndex==-1) return ret;
    		int endIndex=xml.indexOf("</w:t>",startIndex+1);
    		if(endIndex==-1) return ret;
    		String temp=xml.substring( xml.indexOf(">",startIndex)+1,endIndex);
    		System.out.println(temp);
    		ret=ret+temp;
    		
    	}while(saftyCount<=10000);
    }
    catch (Exception e) {
	}
  
    return ret;
  }


  /**
   * Returns the numId of the first style, in document order, whose body contains styleKey as an
   * exact quoted value and also has a numId. For a style body with '<w:name w:val="List Number"/>'
   * and '<w:numId w:val="12"/>', a styleKey of List Number gives "12". It returns "" when no style
   * matches.
   */
  private static String getStyleValue(String styleXML,String styleKey) {
	    String ret = "";
	    int startIndex = 0;
	    int saftyCount=0;
	    try {
	    	do {
	    		int startIndex1=styleXML.indexOf("<w:style ",startIndex+1);
	    		int startIndex2=styleXML.indexOf("<w:style>",startIndex+1);
	    		
	    		
	    		if(startIndex1==-1)
	    		{
	    			startIndex=startIndex2;
	    		}
	    		else if(startIndex2==-1)
	    		{
	    			startIndex=startIndex1;
	    		}
	    		else {
	    		if(startIndex1>startIndex2) startIndex=startIndex2;
	    		else
	    			startIndex=startIndex1;
	    		
	    		}
	    		
	    		
	    		
	    		if(startIndex==-1) return ret;
	    		int endIndex=styleXML.indexOf("</w:style>",startIndex+1);
	    		if(endIndex==-1) return ret;
	    		// temp starts after the style's start tag, so attributes there such as w:styleId
	    		// are not searched, while child elements such as w:name are.
	    		String temp=styleXML.substring( styleXML.indexOf(">",startIndex)+1,endIndex);
	    		// Return the numbering id of the style with the given name
	    		if(temp.contains("\""+styleKey+"\"") && temp.contains("<w:numId w:val="))
	    		{
	    			int j=temp.indexOf("<w:numId w:val=");
	    			String style= temp.substring(j+16,  temp.indexOf("\"", j+16) );
	    			
	    			return style;
	    		}
	    	}while(saftyCount<=10000);
	    }
	    catch (Exception e) {
	    	
		}
	  
	    return ret;
	  }


  /**
   * Merges a template and one document from a Test3 folder under the working directory into
   * Result.docx in the same folder, writing sHeader in place of the given key.
   */
  public static void main(String[] args) throws Exception {
    String filewithkeys = System.getProperty("user.dir") + File.separator + "Test3" + File.separator + "Template.docx";
    String filetobeappended = System.getProperty("user.dir") + File.separator + "Test3" + File.separator
    		+ "2.1_Standard_New Policy_27_10_2021.docx";
    String filetobeappended2 = System.getProperty("user.dir") + File.separator + "Test3" + File.separator
    		+ "2.2_Standard_Renewal Policy_24_10_2021.docx";
    
    String outpath = System.getProperty("user.dir") + File.separator + "Test3" + File.separator + "Result.docx";
    String outpath2 = System.getProperty("user.dir") + File.separator + "Test3" + File.separator +"out.docx";
    String keyToReplace = "$$$Clause_2.2_Standard_New Policy_24_10_2021$$$";
    String sHeader="This is Header";
    run(filewithkeys,filetobeappended2,outpath,keyToReplace,sHeader);
  }
}
