/*
 * Merges one Word .docx file into another by editing their WordprocessingML as plain strings
 * through Apache POI. run opens both files, turns the key document's body and styles and the
 * appended document's body into XML text, and looks in the key body for keys marked off by "$$$".
 * For each key equal to keyToReplace it calls replaceXML, which uses getStyleValue to rewrite
 * numbering ids and splices the appended body in at the paragraph that holds the key. The edited
 * body and a longer style list are parsed back into the key document and written to outpath. Every
 * method finds elements by exact tag text such as "<w:p>" or "<w:p ", so tags spelled any other
 * way are not found.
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

public class MergeClause {
/**
 * Merges the appended document's body into the key document where keyToReplace occurs and writes
 * the result to outpath. InvalidFormatException, IOException and XmlException are logged and
 * passed on; every exception reaches the caller after the finally block.
 */
static public void run(String filewithkeys, String filetobeappended, String outpath, String keyToReplace, String sHeader)throws Exception{
		
		System.out.println("<===== Word File Merge Starts MergeClause =====>");
				
		File newFile = new File(outpath);
		List<File> srcfile = new ArrayList<File>();
		File file1 = new File(filewithkeys);
		File file2 = new File(filetobeappended);
		// The order matters: the appended file goes in at index 0 and the key file at index 1, and
		// the picks by index below rely on that.
		srcfile.add(file2);
		srcfile.add(file1);
		XWPFDocument srcDocument = null;
		XWPFDocument appendDocument = null;

		XWPFDocument document = null;
		OPCPackage open = null;
		
		OutputStream dest = null;
		FileInputStream in = null;

		// Merging
		try {

			System.out.println("Inside Try MergeClause");
					
			dest = new FileOutputStream(newFile);
			ArrayList<XWPFDocument> documentList = new ArrayList<XWPFDocument>();
			for (int i = 0; i < srcfile.size(); i++) {
				System.out.println("Path is : " + srcfile.get(i).getPath());
				in = new FileInputStream(srcfile.get(i).getPath());
				open = OPCPackage.open(in);
				document = new XWPFDocument(open);
				documentList.add(document);				
			}

			// Index 1 is the key file, which receives the merged content and is written out; index
			// 0 supplies the content to insert.
			srcDocument = documentList.get(1);
			appendDocument = documentList.get(0);
			
			appendDocument.getStyle();
						
			CTStyles srcStyles=srcDocument.getStyle();
			CTBody srcBody = srcDocument.getDocument().getBody();
			CTBody appendBody = appendDocument.getDocument().getBody();
						
			XmlOptions optionsOuter = new XmlOptions();
			optionsOuter.setSaveOuter();

			String srcStyle=srcStyles.toString();
			// setSaveOuter keeps the body element's own tags in srcString, so the substring at the
			// addPart line can drop everything up to the first '>' and from the last '<' on,
			// leaving only the body's children. appendString is saved without that option, so its
			// content arrives inside an xml-fragment element.
			String srcString=srcBody.xmlText(optionsOuter);
			String appendString = appendBody.xmlText();
			
			// Strip the xml-fragment wrapper from the appended body
			String tempSrc=appendString; //selective list
			// Removes the fragment's start tag through its first '>' and every closing fragment
			// tag, so "<xml-fragment ...><w:p>..</w:p></xml-fragment>" becomes "<w:p>..</w:p>";
			// with no wrapper, tempSrc keeps the whole text.
			int startIndex = tempSrc.indexOf("<xml-fragmen");
			if (startIndex >= 0) {
				int endIndex = tempSrc.indexOf(">", startIndex);
				tempSrc = tempSrc.substring(endIndex + 1);
				tempSrc = tempSrc.replace("</xml-fragment>", ""); //selective list				
			}

			String prefix = ""; // <w:body> ...selective list
			// prefix and sufix are the first start tag and the last end tag of appendString, and
			// they wrap the edited addPart so that the parse call below sees a single root
			// element.
			prefix = appendString.substring(0, appendString.indexOf(">") + 1);
			String sufix = appendString.substring(appendString.lastIndexOf("<")); // -- selective
																					// list
			String addPart = srcString.substring(srcString.indexOf(">") + 1, srcString.lastIndexOf("<"));

			String key = "", value = "", temp = "";
			// A key is the text from one "$$$" through the next one, both markers included: with
			// "$$$A$$$" at index 10, end_index is 14 and key is substring(10, 17). The next search
			// begins inside the closing marker, so that marker is not read as the start of another
			// key.
			int start_index = addPart.indexOf("$$$", 0);
			if (start_index >= 0) {
				int end_index = 0;
				// saftyCount caps the scan at 10001 passes even if the string keeps yielding
				// markers.
				int saftyCount = 0;
				do {
					saftyCount++;
					if (start_index >= 0) {
						end_index = addPart.indexOf("$$$", start_index + 1);
						if (end_index == -1)
							break;
						value = addPart.substring(start_index + 3, end_index);
						key = addPart.substring(start_index, end_index + 3);
						System.out.println("Key = " + key);
					}
					// Only keys equal to keyToReplace, ignoring case, are replaced; other "$$$"
					// keys stay in addPart as they are.
					if(key.equalsIgnoreCase(keyToReplace)) {
						// replaceXML returns a new string, so the next marker search runs on the
						// edited text.
						addPart = replaceXML(addPart, tempSrc, key, sHeader, srcStyle);
					}
					start_index = addPart.indexOf("$$$", end_index + 1);
				} while (start_index != -1 && addPart.contains("$$$") && saftyCount <= 10000);				
			}
			
			// The spliced text must be well-formed XML at this point; an XmlException from the
			// parse is logged and rethrown by the catch below.
			CTBody makeBody = CTBody.Factory.parse(prefix + addPart + sufix);
			// Removing the closing wrapper tag lets two extra paragraph style definitions be added
			// inside the fragment before it is closed again. Their ids and numbering values are
			// fixed literals.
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
					"  </w:style>"+
					
					
					 "  <w:style w:type=\"paragraph\" w:styleId=\"29\">\n" + 
					 "    <w:name w:val=\"List Paragraph\"/>\n" + 
					 "    <w:basedOn w:val=\"160\"/>\n" + 
					 "    <w:qFormat/>\n" + 
					 "    <w:uiPriority w:val=\"34\"/>\n" + 
					 "    <w:pPr>\n" + 
					 "      <w:contextualSpacing w:val=\"true\"/>\n" + 
					 "      <w:ind w:left=\"720\"/>\n" + 
					 "    </w:pPr>\n" + 
					 "  </w:style>" +					
					
					"</xml-fragment>";
			
			// The whole style list is replaced by the parsed copy, which holds the key document's
			// original styles plus the two added ones.
			CTStyles makeStyle=CTStyles.Factory.parse(tempStyle);
			srcDocument.getStyles().setStyles(makeStyle);
			
			// The key document's body is overwritten with the merged body before writing, so the
			// output holds the merged content in the key document's package.
			srcBody.set(makeBody);

			srcDocument.write(dest);

		} catch (InvalidFormatException | IOException | XmlException e) {
			System.err.println("Error Occurred : " + e);
			e.printStackTrace();
			throw e;
		}finally {
			
			// The finally block runs after success or failure, and each close is null-checked
			// because an exception can occur before any of these are assigned.
			if(open != null) {
				open.close();
			}
			if(document !=  null) {
				document.close();
			}
			if(srcDocument != null) {
				srcDocument.close();
			}
			if(appendDocument != null) {
				appendDocument.close();
			}
			if(dest != null) {
				dest.close();
			}
			if(in != null) {
				in.close();
			}
		}
	}

	/**
	 * Splits xml into run elements and uses the first run that contains key as the dividing point:
	 * runs before it are inserted ahead of target's first run, and runs after it are appended
	 * after target's last run. Any run that contains key is left out. When target has no run, or
	 * its first run starts at index 0, target comes back unchanged.
	 */
	private static String MergeRuns(String xml, String target,String key) {		
		int startIndex1 = xml.indexOf("<w:r>");
		int startIndex2 = xml.indexOf("<w:r ");
		ArrayList arr = new ArrayList();
		ArrayList arrRunsLeft = new ArrayList();
		ArrayList arrRunsContainingKey = new ArrayList();
		ArrayList arrRunsRight = new ArrayList();
		boolean left=true;
		int startIndex = 0;
		// Takes the earlier of "<w:r>" and "<w:r ", so runs with and without attributes are both
		// found. For example, "<w:r>" at 40 and "<w:r " at 12 gives 12; the result is -1 only when
		// neither occurs.
		if (startIndex1 == -1)
			startIndex = startIndex2;
		else if (startIndex2 == -1)
			startIndex = startIndex1;
		else if (startIndex1 > startIndex2)
			startIndex = startIndex2;
		else
			startIndex = startIndex1;
		if (startIndex >= 0) {
			try {
			while (true) {
				// Each piece runs from startIndex through the next "</w:r>" (+6 is that tag's
				// length), so any text between two runs ends up at the start of the following
				// piece.
				int endIndex = xml.indexOf("</w:r>", startIndex + 1);
				if (endIndex == -1)
					break;
				String temp = xml.substring(startIndex, endIndex + 6);
				startIndex = endIndex + 6;
				arr.add(temp);		
			}
			} catch (Exception e) {
				
			}
			
			for(int i=0;i<arr.size();i++) {
				if(arr.get(i).toString().contains(key))
					left=false;
				else if(left==true)
					arrRunsLeft.add(arr.get(i));
				else if(left==false)
					arrRunsRight.add(arr.get(i));
			}
			
			System.out.println(arrRunsLeft);
			System.out.println(arrRunsRight);
						
			startIndex1 = target.indexOf("<w:r>");
			startIndex2 = target.indexOf("<w:r ");
			
			startIndex=0;
			if (startIndex1 == -1)
				startIndex = startIndex2;
			else if (startIndex2 == -1)
				startIndex = startIndex1;
			else if (startIndex1 > startIndex2)
				startIndex = startIndex2;
			else
				startIndex = startIndex1;
			
			if(startIndex>0) {
				String temp=target.substring(0, startIndex);
				String sReplace= temp;
				for(int i=0;i<arrRunsLeft.size();i++) {
					sReplace=sReplace+arrRunsLeft.get(i).toString();
				}
				target=target.replace(temp, sReplace);
				
				sReplace="";
				startIndex=0;
				startIndex = target.lastIndexOf("</w:r>");
				temp = target.substring(startIndex+6, target.length());
				for(int i=0;i<arrRunsRight.size();i++) {
					sReplace=sReplace+arrRunsRight.get(i).toString();
				}			
				sReplace=sReplace+temp;
				target=target.replace(temp, sReplace);
			}						
		}		
		return target;
	}
		
	/**
	 * Finds the paragraph that holds key and builds newPart from the whole appended body, giving
	 * its first paragraph the key paragraph's style and numbering section. The key paragraph is
	 * then replaced by newPart alone when sHeader is empty, or by the key paragraph followed by
	 * newPart, with the key swapped for the escaped sHeader. An exception in the second block is
	 * printed, and addPart is returned with whatever edits were made before it.
	 */
	private static String replaceXML(String addPart, String tempSrc, String key, String sHeader, String srcStyle) throws FileNotFoundException, IOException 
	{		
		String ret = "";
		int prevIndex = 0;
		
		int iClauseCounter=1;
		// i is the position of the first occurrence of key; the loop below measures paragraph
		// starts against it.
		int i = addPart.indexOf(key);
		
		// Find the start of the paragraph that contains the key
		int saftyCount = 0;
		try {	
			// Steps forward through paragraph start tags and keeps the last one that comes before
			// i, so prevIndex ends at the key's paragraph, or stays 0 when no paragraph start
			// comes before the key.
			do {
					saftyCount++;
					int index = addPart.indexOf("<w:p>", prevIndex + 1);
					int index2 = addPart.indexOf("<w:p ", prevIndex + 1);
					if(index == -1 || (index2 != -1 && index2 < index)) {
						index = index2;
					}
					if (index != -1 && index < i)
						prevIndex = index;
					else
						break;
			} while (saftyCount <= 10000);
		} catch (Exception e) {
			
		}
				
		try {
		
		// The paragraph runs from that start tag through the first "</w:p>" after it (+6 is that
		// tag's length).
		int end1 = addPart.indexOf("</w:p>",prevIndex);
		String paragraph = addPart.substring(prevIndex, end1 + 6);
		
		int start1 = paragraph.indexOf("<w:pStyle");
		end1 = paragraph.indexOf("</w:numPr>");
		// Offsets are tag lengths: +6 "</w:p>", +7 "<w:pPr>", +8 "</w:pPr>", +10 "</w:numPr>".
		// styleSection spans from the paragraph's <w:pStyle through its </w:numPr>, and is empty
		// when the paragraph lacks either.
		String styleSection = (start1 == -1 || end1 == -1) ? "" : paragraph.substring(start1, end1 + 10);
		
		start1 = tempSrc.indexOf("<w:pPr>");
		end1 = tempSrc.indexOf("</w:pPr>");
		String headPart = "";
		String tailPart = "";
		String pPrPart = "";
		
		// The first paragraph of tempSrc is split into headPart up to and including <w:pPr>,
		// pPrPart with both pPr tags, and tailPart from </w:pPr> to the last </w:p>. When the first
		// paragraph has no <w:pPr>, an empty one is opened after its start tag.
		if(start1 == -1 || start1 > tempSrc.indexOf("</w:p>")){
			int paraStart = tempSrc.indexOf("<w:p>");
			int attrStart = tempSrc.indexOf("<w:p ");
			if(paraStart == -1 || (attrStart != -1 && attrStart < paraStart))
				paraStart = attrStart;
			int tagEnd = tempSrc.indexOf(">", paraStart);
			headPart = tempSrc.substring(0, tagEnd + 1) + "<w:pPr>";
			tailPart = "</w:pPr>" + tempSrc.substring(tagEnd + 1, tempSrc.lastIndexOf("</w:p>") + 6);
		} else{
			int end2 = tempSrc.lastIndexOf("</w:p>");
			headPart = tempSrc.substring(0, start1+7);
			tailPart = tempSrc.substring(end1, end2+6);
			pPrPart = tempSrc.substring(start1, end1+8);
		}
		
		// value is the numId found in the style named "List Number", or "" when no such style has
		// one. It replaces the numId in styleSection and in the key paragraph.
		String value=getStyleValue(srcStyle, "List Number");
		System.out.println(value);
		if (styleSection.contains("<w:numId w:val=")) {
			int j = styleSection.indexOf("<w:numId w:val=");
			// +16 is the length of the text <w:numId w:val=" so style is the quoted id; for
			// example, <w:numId w:val="5"/> yields "5".
			String style = styleSection.substring(j + 16, styleSection.indexOf("\"", j + 16));
			if(!"".equals(value)) {
				styleSection = styleSection.replace("<w:numId w:val=\"" + style + "\"", "<w:numId w:val=\"" + value + "\"");
			}
		}
		// +15 is the length of the text <w:ilvl w:val=" and the level is always rewritten to "1".
		if (styleSection.contains("<w:ilvl w:val=")) {
			int j = styleSection.indexOf("<w:ilvl w:val=");
			String style = styleSection.substring(j + 15, styleSection.indexOf("\"", j + 15));
			styleSection = styleSection.replace("<w:ilvl w:val=\"" + style + "\"", "<w:ilvl w:val=\"1\"");
		}
		
		String valueBullet=getStyleValue(srcStyle, "Body Bullet");
		if("".equals(valueBullet)) {
			valueBullet=getStyleValue(srcStyle, "List Bullet");
		}
		
		valueBullet="39";
		
		// String.replace changes every occurrence of that exact numId or ilvl text in tailPart,
		// which covers all the appended paragraphs after the first, not only the first match. When
		// an ilvl is present, a left indent is added after the numId tag: 0 when valueBullet is
		// non-empty, 720 otherwise.
		if (tailPart.contains("<w:numId w:val=")) {
			int j = tailPart.indexOf("<w:numId w:val=");
			String style = tailPart.substring(j + 16, tailPart.indexOf("\"", j + 16));
			if(!"".equals(valueBullet)) {
				tailPart = tailPart.replace("<w:numId w:val=\"" + style + "\"", "<w:numId w:val=\"" + valueBullet + "\"");
			}
		}
		if (tailPart.contains("<w:ilvl w:val=")) {
			int j = tailPart.indexOf("<w:ilvl w:val=");
			String style = tailPart.substring(j + 15, tailPart.indexOf("\"", j + 15));
			tailPart = tailPart.replace("<w:ilvl w:val=\"" + style + "\"", "<w:ilvl w:val=\"1\"");
			
			if(!"".equals(valueBullet)) {
				tailPart = tailPart.replace("<w:numId w:val=\"" + valueBullet + "\"/>", "<w:numId w:val=\"" + valueBullet + "\"/><w:ind w:left=\"0\"/>");	
			}
			else {
				tailPart = tailPart.replace("<w:numId w:val=\"" + style + "\"/>", "<w:numId w:val=\"" + style + "\"/><w:ind w:left=\"720\"/>");
			}
		}
		
		
		if (pPrPart.contains("<w:numId w:val=")) {
			int j = pPrPart.indexOf("<w:numId w:val=");
			String style = pPrPart.substring(j + 16, pPrPart.indexOf("\"", j + 16));
			if (!"".equals(valueBullet)) {
				pPrPart = pPrPart.replace("<w:numId w:val=\"" + style + "\"", "<w:numId w:val=\"" + valueBullet + "\"");
			}
		}
		if (pPrPart.contains("<w:ilvl w:val=")) {
			int j = pPrPart.indexOf("<w:ilvl w:val=");
			String style = pPrPart.substring(j + 15, pPrPart.indexOf("\"", j + 15));
			
			pPrPart = pPrPart.replace("<w:ilvl w:val=\"" + style + "\"", "<w:ilvl w:val=\"1\"");
			
			if(!"".equals(valueBullet)) {
				pPrPart = pPrPart.replace("<w:numId w:val=\"" + valueBullet + "\"/>", "<w:numId w:val=\"" + valueBullet + "\"/><w:ind w:left=\"0\"/>");	
			}
			else {
				pPrPart = pPrPart.replace("<w:numId w:val=\"" + style + "\"/>","<w:numId w:val=\"" + style + "\"/><w:ind w:left=\"720\"/>");
			}
		}
		
		String newPart = "";
		// styleSection takes the place of the first paragraph's own properties, so pPrPart is left
		// out; when it carries no indent, a zero left indent follows it.
		if (styleSection.contains("<w:ind w:left=")) {
			newPart = headPart + styleSection + tailPart;
		} else {
			newPart = headPart + styleSection + "<w:ind w:left=\"0\"/>" + tailPart;
		}
		
		int startNextPara = tempSrc.indexOf("</w:p>");
		String rest = tempSrc.substring(startNextPara+6);
		String replace2 = "";
		System.out.println(newPart);
		
		// paragraph is updated together with addPart so that the final replace can still find the
		// paragraph's text after the numId change.
		if(paragraph.contains("<w:numId w:val=")) {
			int j = paragraph.indexOf("<w:numId w:val=");
			String style = paragraph.substring(j + 16, paragraph.indexOf("\"", j + 16));
			if(!"".equals(value)) {
				String replace1 = paragraph.replace("<w:numId w:val=\"" + style + "\"", "<w:numId w:val=\"" + value + "\"");							
				addPart = addPart.replace(paragraph, replace1);
				paragraph = replace1;
			}
		}
		String replacement="";
		// An empty sHeader drops the key paragraph; otherwise it stays in front of the inserted
		// content.
		if("".equals(sHeader)) {
			replacement = newPart;
		}
		else {
			replacement = paragraph + newPart;
		}
		
		// The "&" is escaped first so that the "&" in the "&lt;" and "&gt;" added afterwards is
		// not escaped a second time; for example, "A<B" becomes "A&lt;B".
		replacement=replacement.replace(key, sHeader.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		// The replacement is applied to every identical copy of the paragraph text in addPart.
		addPart = addPart.replace(paragraph, replacement);
		}catch(Exception e) {
			System.out.println("Error in replaceXML in Clause : " + e);
		}
		return addPart;
	}
	
	 /**
	  * Counts "<w:t>" and "<w:t " text elements, using the same earliest-start choice as the run
	  * search, and returns 0 when xml has neither.
	  */
	 private static int CountRuns(String xml) {				
		 int startIndex1 = xml.indexOf("<w:t>");
		 int startIndex2 = xml.indexOf("<w:t ");
			ArrayList arr = new ArrayList();

			int startIndex = 0;
			if (startIndex1 == -1)
				startIndex = startIndex2;
			else if (startIndex2 == -1)
				startIndex = startIndex1;
			else if (startIndex1 > startIndex2)
				startIndex = startIndex2;
			else
				startIndex = startIndex1;
			if (startIndex >= 0) {
				int endIndex = 0;
				int saftyCount = 0;
				try {
				do {
					// Stops at the first start position that has no "</w:t>" after it; the count
					// is the number of pieces collected up to then.
					endIndex = xml.indexOf("</w:t>", startIndex + 1);
					if (endIndex == -1)
						break;
					String temp = xml.substring(startIndex, endIndex + 6);
					startIndex = endIndex + 6;
					arr.add(temp);
				} while (saftyCount <= 10000);
				} catch (Exception e) {
					
				}
				return arr.size();
			}
			return 0;
	 }
	 
	 /**
	  * Joins the inner text of the text elements in document order; each piece runs from the first
	  * '>' after the start tag to "</w:t>", so the tag's attributes are left out.
	  */
	 private static String getTextFromRuns(String xml) {
		 String ret = "";
		 int startIndex = 0;

		 int saftyCount = 0;
		 try {
		 do {
			 int startIndex1 = xml.indexOf("<w:t>", startIndex + 1);
			 int startIndex2 = xml.indexOf("<w:t ", startIndex + 1);
			 
			 if (startIndex1 == -1)
					startIndex = startIndex2;
				else if (startIndex2 == -1)
					startIndex = startIndex1;
				else if (startIndex1 > startIndex2)
					startIndex = startIndex2;
				else
					startIndex = startIndex1;
				if (startIndex == -1)
					break;
				
				int endIndex = xml.indexOf("</w:t>", startIndex + 1);
				if (endIndex == -1)
					break;
				
				String temp = xml.substring(xml.indexOf(">", startIndex) + 1, endIndex);
				System.out.println(temp);
				ret = ret + temp;
		 } while (saftyCount <= 10000);
		 } catch (Exception e) {
			
		 }
		 return ret;
	 }
	
	 /**
	  * Walks the w:style elements of styleXML and returns the numId of the first one whose content
	  * holds styleKey in quotes (for "List Number", the text "List Number" in quotes) and that
	  * also has a numId. Returns "" when no such style is found or the text ends first.
	  */
	 private static String getStyleValue(String styleXML, String styleKey) {
		 String ret = "";
		 int startIndex = 0;

		 int saftyCount = 0;
		 try {
		 do {
			 int startIndex1 = styleXML.indexOf("<w:style ", startIndex + 1);
			 int startIndex2 = styleXML.indexOf("<w:style>", startIndex + 1);
			 
			 if (startIndex1 == -1)
					startIndex = startIndex2;
				else if (startIndex2 == -1)
					startIndex = startIndex1;
				else if (startIndex1 > startIndex2)
					startIndex = startIndex2;
				else
					startIndex = startIndex1;
				if (startIndex == -1)
					break;
				
				int endIndex = styleXML.indexOf("</w:style>", startIndex + 1);
				if (endIndex == -1)
					break;
				
				// temp starts after the style's start tag, so the match on the style name comes
				// from the child elements, such as w:name, and not from the start tag's own
				// attributes.
				String temp = styleXML.substring(styleXML.indexOf(">", startIndex) + 1, endIndex);
				if(temp.contains("\"" + styleKey + "\"")) {
					if(temp.contains("<w:numId w:val=")) {
						int j = temp.indexOf("<w:numId w:val=");
						String styleId = temp.substring(j + 16, temp.indexOf("\"", j + 16));
						return styleId;						
					}
				}				
		 } while (saftyCount <= 10000);
		 } catch (Exception e) {
			
		 }
		 return ret;
	 }
	 
	// Main Method Testing
	public static void main(String[] args) throws Exception {

		// The paths are built under the process's working directory, in a folder named Test3,
		// using the platform's file separator.
		String filewithkeys = System.getProperty("user.dir") + File.separator + "Test3"
				+ File.separator + "Template(8).docx";
		String filetobeappended = System.getProperty("user.dir") + File.separator + "Test3" + File.separator
				+ "2.3 C_Standard_New Policy_26_11_2021.docx";
		String filetobeappended2 = System.getProperty("user.dir") + File.separator + "Test3" + File.separator
				+ "2.2_Standard_Renewal Policy_24_10_2021.docx";

		String outpath = System.getProperty("user.dir") + File.separator + "Test3" + File.separator
				+ "Result.docx";
		String outpath2 = System.getProperty("user.dir") + File.separator + "Test3" + File.separator
				+ "out.docx";
		String keyToReplace = "$$$Clause_2.2_Standard_New Policy_24_10_2021$$$";
		String sHeader = "This is Header";
		
		run(filewithkeys, filetobeappended, outpath, keyToReplace, sHeader);
	}
}
