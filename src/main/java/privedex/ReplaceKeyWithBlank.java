/*
 * Blanks out $$$-delimited keys in a Word document by editing its body as raw XML text. run
 * serialises the body and scans it for each $$$...$$$ span. For spans the caller lists, it finds
 * the enclosing table or paragraph by string search and rewrites it. It then parses the edited
 * text back into the body and writes the document. The private helpers locate paragraph, table and
 * row boundaries by searching for tags; getDataFromPayLoad, addImage, replaceBlank and getBase64
 * are not called from run.
 */
package privedex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;

public class ReplaceKeyWithBlank
{
	
	/**
	 * Reads filewithkeys and writes the result to outpath. Only keys listed in keyToReplace are
	 * touched, and they must be written with their $$$ delimiters. The output file is opened
	 * before the input is read, so a failure still leaves a file at outpath, and is thrown.
	 */
	public static void run(String filewithkeys,String outpath,List keyToReplace) throws Exception
	{
		System.out.println("<===== Word File ReplaceKeyWithBlank Starts  =====>");
		File newFile=new File(outpath);
		List<File> srcfile = new ArrayList<File>();
		File  file1 = new File(filewithkeys);
		srcfile.add(file1);
		XWPFDocument srcDocument=null,appendDocument=null,document=null;
		OPCPackage open=null;
		OutputStream dest=null;
		FileInputStream in=null;
		String values="";
		try
		{
			dest = new FileOutputStream(newFile);
			ArrayList<XWPFDocument> documentList = new ArrayList<XWPFDocument>();
			// srcfile holds only the input file, so exactly one document is loaded, and
			// srcDocument, appendDocument and document all refer to it.
			for (int i = 0; i < srcfile.size(); i++) {
				System.out.println("Path is : "+srcfile.get(i).getPath());
				in = new FileInputStream(srcfile.get(i).getPath());
				open = OPCPackage.open(in);
				document = new XWPFDocument(open);
				documentList.add(document);
			}
			srcDocument = documentList.get(0);
			appendDocument=srcDocument;
			CTBody srcBody = srcDocument.getDocument().getBody();
			CTBody appendBody = appendDocument.getDocument().getBody();
			
			XmlOptions optionsOuter = new XmlOptions();
			optionsOuter.setSaveOuter();

			// The body is serialised twice: with its outer element, for the content, and without
			// it, for the wrapper start and end tags (prefix, sufix) that surround the edited
			// content when it is parsed back below.
			String srcString = srcBody.xmlText(optionsOuter);
			String appendString = appendBody.xmlText();

			String prefix = appendString.substring(0, appendString.indexOf(">") + 1);
			String sufix = appendString.substring(appendString.lastIndexOf("<"));
			

			// addPart is the inner XML of the body, with the outer start and end tags cut off at
			// the first '>' and the last '<'.
			String addPart = srcString.substring(srcString.indexOf(">") + 1, srcString.lastIndexOf("<"));
		
			
			// Delimiter positions are always found in the unchanged addPart while edits go to
			// tempAddPArt, so positions stay valid as the copy changes; the copy replaces addPart
			// once the scan ends.
			int start_index = addPart.indexOf("$$$", 0),end_index=0;
			if (start_index>=0)
			{
				String key = "", value = "",temp="";
				String tempAddPArt=addPart;
				int saftyCount=0;
				do
				{
					saftyCount=saftyCount+1;
					if(start_index>=0)
					{
						try
						{
							// A key is the whole span from an opening $$$ to the next $$$,
							// delimiters included, e.g. "$$$NAME$$$"; if the key is split across
							// runs the span contains the run XML between them, and only that exact
							// text in keyToReplace matches.
							end_index = addPart.indexOf("$$$", start_index+1);
							if (end_index != -1)
							{
								value = addPart.substring(start_index + 3, end_index);
								key = addPart.substring(start_index, end_index+3);				
							}
						}
						catch(Exception e)
						{
							key="";
						}				
					}
					if(!"".equals(key) && keyToReplace.contains(key))
					{
						String check = isTable(tempAddPArt,key);
						// values stays empty throughout this method, so this branch is not taken
						// here and every listed key goes to replaceTextinParagraph with an empty
						// replacement.
						if(!"".equals(check) && ! "".equals(values))
						{
							String tempTableSrc = addTableRows(check,values,key);
							tempAddPArt = tempAddPArt.replace(check, tempTableSrc);
						}
						else
						{
							tempAddPArt = replaceTextinParagraph(tempAddPArt,key,values);
						}						
					}
					// The next search starts one past the start of the closing delimiter, so that
					// closing $$$ is not taken as the next opening; saftyCount caps the loop at
					// 10001 passes.
					start_index = addPart.indexOf("$$$", end_index+1);
				}while(start_index!=-1 && addPart.contains("$$$")&& saftyCount<=10000);
				addPart=tempAddPArt;
			}
			// If the edited text is no longer well-formed XML, parsing throws XmlException,
			// nothing is written to dest and the exception is passed on.
			CTBody makeBody = CTBody.Factory.parse(prefix + addPart + sufix);
			srcBody.set(makeBody);
			srcDocument.write(dest);			
		}
		catch(InvalidFormatException | IOException | XmlException e)
		{
			System.err.println("Error Occurred : " + e);
			e.printStackTrace();
			throw e;
		}		
		finally 
		{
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
	 * Counts the text elements (<w:t> or <w:t ...>) whose content holds at least one letter or
	 * digit, since RemoveSpecialCharacters turns everything else to spaces; e.g.
	 * <w:t>$$$A$$$</w:t> counts and a text of one space does not.
	 */
	private static int CountRuns(String text)
	{
		ArrayList arr = new ArrayList();
		int startIndex=0, startIndex1=0,startIndex2=0,endIndex=0,saftyCount=0;
		boolean left=true;
		do
		{
			startIndex1 = text.indexOf("<w:t>", startIndex);
			startIndex2 = text.indexOf("<w:t ",startIndex);
			if(startIndex1 ==-1)
			{
				startIndex=startIndex2;
			}
			else if(startIndex2 ==-1)
			{
				startIndex=startIndex1;
			}
			else
			{
			 // Take whichever of the two start forms comes first.
			 startIndex = (startIndex1>startIndex2)?startIndex2:startIndex1;
			}
			if(startIndex!=-1)
			{
				try
				{
					endIndex = text.indexOf("</w:t>", startIndex + 1);
					if (endIndex != -1)
					{
						// The substring begins at the tag's closing '>', which becomes a space
						// below and so never makes an empty text count.
						String temp = text.substring(text.indexOf(">",startIndex), endIndex);
						temp = RemoveSpecialCharacters(temp);
						startIndex = endIndex + 6;
						if (!"".equals(temp.trim()))
							arr.add(temp);
						if(saftyCount<=10000)
							continue;
					}
				}
				catch(Exception e)
				{
					
				}
			}
			break;
		}while(startIndex !=-1);
		return arr.size();
	}
	/**
	 * With an empty values, the paragraph is removed entirely if its only non-blank text element
	 * holds the key, or if the key contains "Clause"; otherwise only the key text is deleted from
	 * it. Only the paragraph around the first occurrence of key is examined, and every identical
	 * copy of that paragraph's XML is replaced.
	 */
	private static String replaceTextinParagraph(String addPart ,String key,String values) throws FileNotFoundException, IOException
	{
		String t="";
		String ret="";
		int prevIndex=0,index=0,i=0;
		i = addPart.indexOf(key);
		if(i==-1)
		{			
			return addPart;
		}
		int index1=0,index2=0,saftyCount=0;
		do
		{
			// Walks forward over paragraph start tags (<w:p ...> or <w:p>, neither of which
			// matches <w:pPr>) to the last one before the key; prevIndex stays 0 if none comes
			// earlier.
			index1 = addPart.indexOf("<w:p ", prevIndex + 1);
			index2 = addPart.indexOf("<w:p>", prevIndex + 1);
			if (index1 > index2)
				index = index2;
			if (index2 > index1)
				index = index1;
			if (index1 == -1)
				index = index2;
			if (index2 == -1)
				index = index1;
			if(index!=-1 && index<i)
			{
				prevIndex=index;
			}		
			else
			{
				break;
			}
		}while(saftyCount<=10000);
		// The paragraph ends at the first </w:p> after its start; the +6 keeps that closing tag in
		// t.
		int end = addPart.indexOf("</w:p>", prevIndex);
		t = addPart.substring(prevIndex,end+6);
		int count = CountRuns(t);
		String temp="";
		if(key.contains("Clause") && "".equals(values))
		{
			count=1;
		}
		// E.g. a paragraph with the texts "Name:" and "$$$N$$$" gives count 2, so only the key is
		// cut; one holding only "$$$N$$$" gives 1 and is replaced by the empty string.
		if(count==1 && "".equals(values))
		{
			temp = t.replace(t, values);
		}
		else
		{
			temp = t.replace(key,values);
		}
		addPart =addPart.replace(t,temp);
		
		return addPart;
	}
	/**
	 * Returns the XML from the last table start before the first occurrence of key up to the next
	 * </w:tbl>, if the key lies between them, and "" otherwise; "<w:tbl " is only tried where no
	 * "<w:tbl>" follows.
	 */
	private static String isTable(String addPart,String key) throws FileNotFoundException, IOException
	{
		String t="";
		int startIndexofTable=0;
		int i = addPart.indexOf(key);
		int index=0,saftyCount=0;
		do
		{
			index = addPart.indexOf("<w:tbl>",startIndexofTable + 1);
			if(index==-1)
				index = addPart.indexOf("<w:tbl ",startIndexofTable + 1);
			if(index!=-1 && index<i)
			{
				startIndexofTable=index;
			}
			else
			{
				break;
			}
		}while(saftyCount<=10000);
		int endIndexofTable = addPart.indexOf("</w:tbl>", startIndexofTable);
		if(i>startIndexofTable && i<endIndexofTable)
		{
			t = addPart.substring(startIndexofTable,endIndexofTable+8);
			return t;
		}
		return "";
		
	}
	
	/**
	 * Splits replaceText on "~" and fills the table. One value replaces the key throughout the
	 * table. When the rows containing the key match the values in number, row k gets value k;
	 * otherwise the key's row is repeated once per value. E.g. "A~B~C" with one key row yields
	 * three copies of that row holding A, B and C. Any exception returns "".
	 */
	private static String addTableRows(String tableSrc,String replaceText,String key) throws FileNotFoundException, IOException
	{
		String temp="";
		try
		{
			int startIndexofRow=0,NoOfRows=0,endIndexofRow=0,index=0,NoOfRowswithKeys=0,i=0,saftyCount=0;
			i = tableSrc.indexOf(key);
			String values[] = replaceText.split("~");
			int size = values.length;
			String tempRow="",NewtempRow="";
			List listOfRows = new ArrayList();
			do
			{
				
				saftyCount=saftyCount+1;
				// Find the row holding the key: the last row start before the key's position.
				index = tableSrc.indexOf("<w:tr ", startIndexofRow + 1);
				if(index==-1)
					index = tableSrc.indexOf("<w:tr>", startIndexofRow + 1);
				if(index!=-1 && index<i)
				{
					startIndexofRow=index;
				}
				else
				{
					break;
				}
			}while(saftyCount<=10000);
			endIndexofRow = tableSrc.indexOf("</w:tr>", startIndexofRow);
			tempRow = tableSrc.substring(startIndexofRow,endIndexofRow+7);
			NewtempRow = tempRow;
			if(size<=1 && size >0)
			{
				tableSrc = tableSrc.replace(key,values[0]);
				return tableSrc;
			}
			else
			{
				// collect every row that contains the key
				int start=0,end_index=0;
				do
				{ 
					NoOfRows=NoOfRows+1;
					saftyCount=saftyCount+1;
					index = tableSrc.indexOf("<w:tr ", start + 1);
					if(index==-1)
						index = tableSrc.indexOf("<w:tr>", start + 1);
					if (index != -1 && saftyCount<=10000)
					{
						start = index;
						end_index = tableSrc.indexOf("</w:tr>", start+1);
						
						temp = tableSrc.substring(start, end_index+7);
						if(temp.contains(key))
						{
							listOfRows.add(temp);
							NoOfRowswithKeys=NoOfRowswithKeys+1;
						}
						
					}
					else //no more rows found
					{
						if(NoOfRowswithKeys==size)
						{
							NewtempRow="";
							String t="";
							for(int k=0;k<listOfRows.size();k++)
							{
								String Tempstr=listOfRows.get(k).toString();
								t=t+Tempstr;
								t=t.replace(key, values[k]);
								NewtempRow = NewtempRow+listOfRows.get(k).toString();
							}
							// The key rows are matched as one joined string, so this replacement
							// takes effect only when they sit next to each other in the table.
							tableSrc = tableSrc.replace(NewtempRow, t);
							return tableSrc;
						}
						else
						{
							tempRow = tempRow.replace(key,values[0]);
							// Each further value appends a fresh copy of the original row, whose
							// key is then the only unreplaced one.
							for(int j=1;j<size;j++)
							{
								if(NoOfRowswithKeys!=size)
								{
									tempRow=tempRow+NewtempRow;
								}
								tempRow = tempRow.replace(key,values[j]);
							}
							tableSrc = tableSrc.replace(NewtempRow, tempRow);
							return tableSrc;
						}
					}
				}while(true);
			}
		}
		catch(Exception e)
		{
			System.out.println(e);
			return "";
		}
	}

	/**
	 * The parts of sKey separated by "_" select up to three nesting levels, e.g. "a_b_c" reads
	 * payload.a.b.c. Any other number of parts, and a missing first or last part, returns "".
	 */
	public static String getDataFromPayLoad(String sPayLoad, String sKey)
	{
		String sData = "";
		String[] keys = sKey.split("_");

		JSONObject json = (JSONObject)JSONValue.parse(sPayLoad); 
		if(keys.length > 1 && json.get(keys[0]) == null)
			return sData;
		switch(keys.length)
		{
			case 1: try{
						sData = json.get(sKey).toString();
					}catch(Exception e)
					{
						sData = "";
					}
				break;
			// The nested value is parsed again from its JSON text; if it is an array, the cast
			// fails and the catch joins that field from every element with "~", the separator
			// addTableRows splits on. E.g. {"a":[{"b":1},{"b":2}]} with "a_b" gives "1~2".
			case 2: String temp = json.get(keys[0]).toString();
					try
					{
						JSONObject json2 = (JSONObject)JSONValue.parse(temp); 
						sData = Objects.toString(json2.get(keys[1]), ""); 
					}catch(Exception e)
					{
						//when it goes to Array
						JSONArray json2 = (JSONArray)JSONValue.parse(temp); 
						for(Object t:json2)
						{
							JSONObject j = (JSONObject)t;
							if ("".equals(sData))
							{
								sData = j.get(keys[1]).toString();
							}
							else
							{
								sData = sData + "~" + j.get(keys[1]).toString();
							}
						}
					}					
				break;
			case 3: String temp2 = json.get(keys[0]).toString();
					JSONObject json2 = (JSONObject)JSONValue.parse(temp2); 
					String temp3 = json2.get(keys[1]).toString();
					try
					{
						JSONObject json3 = (JSONObject)JSONValue.parse(temp3); 
						sData = Objects.toString(json3.get(keys[2]), ""); 
					}catch(Exception e)
					{
						//when it goes to Array
						JSONArray json3 = (JSONArray)JSONValue.parse(temp3); 
						for(Object t:json3)
						{
							JSONObject j = (JSONObject)t;
							if ("".equals(sData))
							{
								sData = j.get(keys[2]).toString();
							}
							else
							{
								sData = sData + "~" + j.get(keys[2]).toString();
							}
						}
					}					
			default:break;
		}
		return sData;
	}

	/**
	 * Only a run whose first text equals sKey exactly is used, so a key split across runs is not
	 * found. Each match is blanked to one space and gets its own JPEG picture read from sImagePath
	 * through a fresh stream. Failures are printed, not thrown.
	 */
	public static void addImage(XWPFParagraph paragraph , String sImagePath , String sKey)
	{
		try
		{   
		    XWPFRun matchedRun = null; 
		    List<XWPFRun> runs = paragraph.getRuns();
		    if (runs != null)
		    {
		        for (XWPFRun run : runs)
		        {
		            String temp = run.getText(0);
		            if (temp != null  && temp.equals(sKey))
		            {
		               try (FileInputStream is = new FileInputStream(sImagePath))
		               {
		                   run.setText(" ", 0);
		                   run.addPicture(is, XWPFDocument.PICTURE_TYPE_JPEG, sImagePath, Units.toEMU(200), Units.toEMU(50)); // 200x50 points
		               }
		            }
		        }
		    }
		}
		catch(Exception e)
		{
			System.out.println("Error occured in adding Image : "+e);
		}		
	}
	
	/**
	 * Uses the same exact single-run match as addImage and leaves one space in place of the key.
	 */
	public static void replaceBlank(XWPFParagraph paragraph ,String sKey)
	{
		try
		{   
		    XWPFRun matchedRun = null; 
		    List<XWPFRun> runs = paragraph.getRuns();
		    if (runs != null)
		    {
		        for (XWPFRun run : runs)
		        {
		            String temp = run.getText(0);
		            if (temp != null  && temp.equals(sKey))
		            {
		               run.setText(" ", 0); 
		            }
		        }
		    }
		}
		catch(Exception e)
		{
			System.out.println("Error occured in replaceBlank : "+e);
		}		
	}
	
	/**
	 * Decoding happens outside the try, so malformed Base64 throws IllegalArgumentException
	 * instead of returning false; only failures while writing return false.
	 */
	private static boolean convertBase64(String crntImage, String sImagePath) 
	{
		byte[] data = Base64.getDecoder().decode(crntImage);
		try (OutputStream stream = new FileOutputStream(sImagePath)) 
		{
			stream.write(data);
			return true;
		} catch (Exception e) 
		{
			System.err.println("Couldn't write to file..." + e);
			return false;
		}
	}
	
	/**
	 * Returns the text after "base64," up to the first of several escaped end markers tried in
	 * turn; the first two are sought from the start of data, the last two from the Base64 start.
	 * Without "base64," it returns "". If no marker is found, or one lies before the start,
	 * substring throws and "" is returned.
	 */
	public static String getBase64(String data)
	{
		String sBase64 ="";
		try
		{
			int start = data.indexOf("base64,");
			if(start == -1)
				return sBase64;
			int end = data.indexOf("&amp;quot;/&amp;gt;");
			if(end == -1)
			end = data.indexOf("&quot;/&gt;");
			if (end == -1)
			{
				end = data.indexOf("/&amp", start);
			}
			if (end == -1)
			{
				end = data.indexOf("&amp", start);
			}
			sBase64 = data.substring(start + 7, end);
		}
		catch(Exception e)
		{
			System.err.println("Couldn't get Base64..." + e);
		}
		return sBase64;
	}
	
	/**
	 * Every character other than an ASCII letter or digit becomes a space, so the length is kept;
	 * e.g. "$$$A$$$" becomes "   A   ".
	 */
	public static String RemoveSpecialCharacters(String str) {
		try {
			str = str.replaceAll("[^a-zA-Z0-9]", " ");
		} catch (Exception e) {
			str = "";
			System.out.println("Exception in RemoveSpecialCharacters : " + e);
		}
		return str;
	}
	
	/**
	 * Runs run on a template in the Test folder under the working directory, blanking every key
	 * GetListOfKeys reports; the second element of each entry, not the first, is what gets passed
	 * as the key list.
	 */
	public static void main(String args[]) throws Exception
	{		
		String 	filewithkeys = System.getProperty("user.dir") + File.separator + "Test" + File.separator + "Template (1).docx";
		String filetobeappended = System.getProperty("user.dir") + File.separator + "Test" + File.separator + "6.7_Standard_New Policy_29_10_2021.docx";
		String outpath = System.getProperty("user.dir") + File.separator + "Test" + File.separator + "Result.docx";
		String outpath2 = System.getProperty("user.dir") + File.separator + "Test" + File.separator + "out.docx";
		String keyToReplace = "$$$JOINTP-1$$$";
		String values="";
		GetListOfKeys keyObj = new GetListOfKeys();
		List<List<String>> keySet = keyObj.getKeys(filewithkeys);
		List KeysToSend = new ArrayList();
		if(keySet!=null && !keySet.isEmpty())
		{
			for(int i=0;i<keySet.size();i++)
			{
				String keys = keySet.get(i).get(0);
				String keysWithRuns = keySet.get(i).get(1);
				KeysToSend.add(keysWithRuns);
			}
			
			System.out.println(KeysToSend);
			ReplaceKeyWithBlank obj = new ReplaceKeyWithBlank();
			run(filewithkeys,outpath,KeysToSend);
		}
	}
}
