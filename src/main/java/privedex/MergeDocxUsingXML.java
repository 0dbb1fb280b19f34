/*
 * Fills a Word template by replacing $$$-delimited keys in its body XML with the body XML of other
 * .docx files, then writes the result. run reads the template body as one string. For each key of
 * a JSON map it calls getTempSrc to load the mapped file's body and replaceXML to splice that body
 * in, adapting paragraph style, list properties and numIds to the template paragraph. Renumbered
 * list ids collect in the shared fields bulletAdded and newBullets, which run passes pair by pair
 * to ZipOperations along with the numbering text of both files. The merged string is parsed back
 * into a CTBody and saved to a temporary file. That file is then handed to ZipOperations with the
 * numbering text or, failing that, copied byte for byte to the output path.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;

@SuppressWarnings("unchecked")
public class MergeDocxUsingXML {

	/**
	 * Old numIds from appended content that already have a replacement in newBullets; replaceXML
	 * checks it so one old id gets one new id across all its occurrences. run clears it at the
	 * start and after each key whose file has numbering text, so in other cases entries carry into
	 * the next key.
	 */
	List<String> bulletAdded = new ArrayList<>();	
	/**
	 * Pairs written as old~new, e.g. "5~372"; replaceXML applies every pair to its content and run
	 * splits each on ~ for ZipOperations. Both lists live on the instance, so overlapping calls on
	 * one object would share them.
	 */
	List<String> newBullets = new ArrayList<>();	
	
	/**
	 * Returns the keys whose file yielded no text; those keys stay in the document. deBug "Y" also
	 * writes a snapshot after each key. A read, merge or parse failure is thrown, and outpath is
	 * not written.
	 */
	public  List<String> run(String filewithkeys, String outpath, JSONObject jKey,String deBug) throws Exception
	{
		System.out.println("<===== Word File MergeDocxUsingXML Starts =====>");
		List<String> sReturn = new ArrayList();
		bulletAdded.clear();
		newBullets.clear();
		ArrayList aKeysNotFound = new ArrayList();
            
        // A marker goes before the last dot: out/Result.docx becomes
        // out/ResulttempZipOperationFile.docx. outpath needs a dot, since lastIndexOf returning -1
        // makes substring(0,-1) throw.
        String tempOutPath = outpath.substring(0,outpath.lastIndexOf("."))+"tempZipOperationFile" + outpath.substring(outpath.lastIndexOf("."));
        System.out.println(tempOutPath);
                
        File newFile = new File(tempOutPath);           
              
        List<File> srcfile = new ArrayList<File>();
                    
        File file1 = new File(filewithkeys);
        srcfile.add(file1);
                    
        XWPFDocument srcDocument = null;
        XWPFDocument document = null;
        OPCPackage open = null;
        OutputStream dest = null;
        FileInputStream in = null;
        boolean blankFile = false;
        String zipContent = "";
        String zipTempFile = "";
        // Only the three exception types in the catch set blankFile; any other exception still
        // reaches the output step in finally before it propagates.
        try
        {  
            System.out.println("Inside Try");
            
            ZipOperations zip = new ZipOperations();            

            ArrayList<XWPFDocument> documentList = new ArrayList<XWPFDocument>();
                                
            // srcfile holds only the template, so documentList.get(0) is that document, and
            // document, srcDocument, open and in all refer to it.
            for(int i=0;i<srcfile.size();i++)
            {
                in = new FileInputStream(srcfile.get(i).getPath());
                open = OPCPackage.open(in);
                document = new XWPFDocument(open);
                documentList.add(document);                                        
            }
                        
            srcDocument = documentList.get(0);
                    
            CTBody srcBody = srcDocument.getDocument().getBody();
            XmlOptions optionsOuter = new XmlOptions();
            
            // With saveOuter, srcString keeps the w:body element itself, while srcString1 is the
            // same children wrapped in xml-fragment; prefix and sufix come from the second,
            // addPart from the first.
            optionsOuter.setSaveOuter();
            String srcString = srcBody.xmlText(optionsOuter);
            
            String srcString1 = srcBody.xmlText();
            
            dest = new FileOutputStream(newFile);

            // srcString1 is the body without its outer element, wrapped as an xml-fragment. Its
            // first tag carries the namespace declarations and its last tag closes it. prefix +
            // addPart + sufix therefore parses as a standalone CTBody.
            String prefix = srcString1.substring(0,srcString1.indexOf(">")+1);
            String sufix = srcString1.substring(srcString1.lastIndexOf("<"));
            // addPart is everything between w:body's opening and closing tags, and it is the
            // string every replacement works on. Example: <w:body
            // ...><w:p>..</w:p><w:sectPr/></w:body> gives <w:p>..</w:p><w:sectPr/>.
            String addPart = srcString.substring(srcString.indexOf(">") + 1,srcString.lastIndexOf("<"));
            
            // zipContent is reassigned from getupdatedNumberingXML for each pair below, and its
            // final value is what the finally block passes to updateContentofZip.
            zipContent = zip.getContentOfZip(filewithkeys, "numbering");

            // If the body has no $$$ at all, no key is looked up, sReturn stays empty and the body
            // is reparsed unchanged.
            int start_index = addPart.indexOf("$$$", 0);

            if(start_index >= 0)
            {
                int end_index = 0;
                String key = "";
                String value = "";
                String temp = "";
                
                // json-simple's JSONObject is a HashMap, so keys come in hash order rather than
                // the order of the JSON text. A later key is also found inside content spliced in
                // for an earlier one.
                Set keySet = jKey.keySet();
                Iterator i1 = keySet.iterator();                
                
                while(i1.hasNext())
                {
                    key = i1.next().toString();

                    String filetobeappended = "";                    
                    filetobeappended = jKey.get(key).toString();
                    
                    System.out.println("Path is : " + filetobeappended);

                    // An empty result means the file had no </w:t> or could not be read; the key
                    // is reported to the caller and stays in the body.
                    String tempSrc = getTempSrc(filetobeappended);

                    if("".equals(tempSrc))
                    {   
                        sReturn.add(key);
                        continue;
                    }

                    // replaceXML may add entries to bulletAdded and newBullets for this file's
                    // numIds.
                    addPart = replaceXML(addPart, tempSrc, key);

                    String tempZipContent = zip.getContentOfZip(filetobeappended, "numbering");

                    // Pairs reach the numbering text only when the appended file has numbering
                    // content; otherwise they are not cleared, and the next key's replaceXML
                    // applies them again.
                    if(!"".equals(tempZipContent))
                    {
                        for(String bullet :newBullets)
                        {
                            zipContent = zip.getupdatedNumberingXML(zipContent, tempZipContent, bullet.split("~")[0], bullet.split("~")[1]);
                            // zipTempFile ends up as the last appended file that had numbering
                            // text and at least one pair, and it is passed to updateContentofZip.
                            zipTempFile = filetobeappended;
                        }
                        bulletAdded.clear();
                        newBullets.clear();
                    }
                    
                    
                    if("Y".equals(deBug))
                    {
                        // The snapshot is named with the key before the extension, e.g.
                        // Result$$$A$$$.docx, and holds the body as merged so far.
                        String outPath = outpath.substring(0,outpath.lastIndexOf(".")) + key + outpath.substring(outpath.lastIndexOf("."));
                        createFile(prefix+addPart+sufix,outPath,srcDocument);
                    }                    
                }
                System.out.println("Key Not Found in JSON Object : " + aKeysNotFound);
            }
            
            System.out.println(bulletAdded);
            System.out.println(newBullets);
            
            // prefix supplies the namespace declarations that the w: prefixes in addPart need in
            // order to parse.
            CTBody makeBody=CTBody.Factory.parse(prefix+addPart+sufix);
            
            // set replaces the template's body in place, and write then saves the whole package,
            // including its other parts, to the temp file.
            srcBody.set(makeBody);
            srcDocument.write(dest);
  
        }  
        catch(InvalidFormatException | IOException | XmlException ioe)
        {
            System.err.println("Error Occurred : " + ioe);
            ioe.printStackTrace();
            // As for a blank file, the zip update and the copy to outpath in finally are skipped.
            blankFile = true;
            throw ioe;
        }
        finally{
            // document and srcDocument reference the same XWPFDocument, so it is closed through
            // both; in is the one template stream.
            if (open != null) {
                open.close();
            }

            if (document != null) {
                document.close();
            }

            if (srcDocument != null) {
                srcDocument.close();
            }

            if (dest != null) {
                dest.close();
            }

            if (in != null) {
                in.close();
            }

            // The zip update works from the temp file. With no numbering text to write, or when it
            // reports false, the temp file is copied byte for byte so outpath still exists.
            if (!blankFile) {
                boolean exists = false;
                
                
                ZipOperations zip = new ZipOperations();
                // The && short-circuits: an empty zipContent skips updateContentofZip and goes
                // straight to the copy.
                boolean progress = !"".equals(zipContent) && zip.updateContentofZip(tempOutPath, outpath,zipContent,zipTempFile);
                
                System.out.println(progress);
                
                if(progress)
                    exists = true;
                
                if(!exists)
                {
                    try 
                    (
                        InputStream ins = new FileInputStream(tempOutPath);
                        OutputStream outs = new FileOutputStream(outpath))
                        {
                        int read = 0; //number of bytes read in this pass
                        byte[] bytes = new byte[1024]; //copy buffer
                        while ((read = ins.read(bytes)) != -1)
                        outs.write(bytes, 0, read); //write the file using OutputStream instance
                        outs.flush(); //flush the OutputStream
                        outs.close();
                        ins.close();                        
                    } 
                    catch (Exception ex) {
                        // A copy failure is only printed, so run still returns normally and
                        // outpath may be missing or partial.
                        System.out.println("exception occurred in create demo "+ ex);
                    }
                }
            }
        }
        
        // Keys in the JSON map that never occur in the template are not reported; replaceXML
        // returns the body unchanged for them.
        return sReturn;
    } 
    
        /**
         * Replaces the body of srcDocument in memory. Later writes see this body until run sets
         * the final one. Errors are only logged.
         */
        private void createFile(String data,String tempOutPath,XWPFDocument srcDocument) throws IOException
        {
            OutputStream dest = null;
            File newFile = new File(tempOutPath);
            try
            {
                dest = new FileOutputStream(newFile);
                CTBody srcBody = srcDocument.getDocument().getBody();
                // dest is opened before parsing, so a parse failure leaves an empty snapshot file
                // and the previous body in srcDocument.
                CTBody makeBody=CTBody.Factory.parse(data);
                srcBody.set(makeBody);
                srcDocument.write(dest);
            }
            catch(Exception e)
            {
                System.out.println("Error in creating file : " + e);
            }
            
            if(dest != null)
                dest.close();        
        }

        /**
         * Places the runs around key in source around the runs of target: runs before the first
         * run containing key go just ahead of target's first run, runs after it go just after
         * target's last run, and every run containing key is dropped. Example: source runs A,
         * [key], B and target <w:p><w:r>X</w:r></w:p> give the runs A, X, B in that paragraph.
         */
        private String MergeRuns(String source,String target,String key)
        {
            int plainStart = source.indexOf("<w:r>");
            int attrStart = source.indexOf("<w:r ");
            ArrayList arr = new ArrayList();
            
            ArrayList arrRunsLeft = new ArrayList();
            ArrayList arrRuns = new ArrayList();
            ArrayList arrRunsRight = new ArrayList();
            boolean left = true;
            
            int startIndex = 0;
            
            // Whichever of <w:r> and <w:r ...> comes first starts the scan; <w:rPr> matches
            // neither pattern. If both are -1, startIndex is -1 and nothing is split.
            if(plainStart == -1)
                startIndex = attrStart;
            else if(attrStart == -1)
                startIndex = plainStart;
            else if(plainStart > attrStart)
                startIndex = attrStart;
            else
                startIndex = plainStart;
            

            if(startIndex >= 0)
            {
                while(true)
                {
                    try
                    {
                        // Each slice runs from the current start through the next </w:r>, so after
                        // the first run a slice also holds whatever lies between runs.
                        int endIndex = source.indexOf("</w:r>",startIndex+1);
                        if(endIndex == -1)
                            break;
                        String temp = source.substring(startIndex,endIndex + "</w:r>".length());
                        startIndex = endIndex + "</w:r>".length();
                        arr.add(temp);
                    }
                    catch(Exception e)
                    {
                        break;
                    }
                }
                
                for(int i=0;i<arr.size();i++)
                {
                    // Once a run with key is seen, left stays false, so every later run without
                    // key goes to the right list.
                    if(arr.get(i).toString().contains(key))
                    {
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
                
                plainStart = target.indexOf("<w:r>");
                attrStart = target.indexOf("<w:r ");
                startIndex = 0;
                
                if(plainStart == -1)
                    startIndex = attrStart;
                else if(attrStart == -1)
                    startIndex = plainStart;
                else if(plainStart > attrStart)
                    startIndex = attrStart;
                else
                    startIndex = plainStart;
                
                // target changes only when its first run has some text before it (start > 0); a
                // target with no run, or one that starts with a run, comes back unchanged.
                if(startIndex > 0)
                {
                    String temp = target.substring(0,startIndex);
                    
                    String sReplace = temp;
                    
                    for(int i=0;i<arrRunsLeft.size();i++)
                    {
                        sReplace  = sReplace + arrRunsLeft.get(i).toString();
                    }
                    
                    // replace swaps every copy of the leading text, not only the first one.
                    target = target.replace(temp, sReplace);
                    
                    sReplace = "";
                    startIndex = 0;
                    
                    startIndex = target.lastIndexOf("</w:r>");
                    
                    temp = target.substring(startIndex + "</w:r>".length(),target.length());
                    
                    for(int i=0;i<arrRunsRight.size();i++)
                    {
                        sReplace  = sReplace + arrRunsRight.get(i).toString();
                    }
                    
                    sReplace = sReplace + temp;
                    
                    target = target.replace(temp, sReplace);
                }
                
            }    
            return target;
        }
    
        /**
         * Replaces each occurrence of key in addPart with content from tempSrc and returns the new
         * addPart. If the key's template paragraph has exactly one w:t, the whole paragraph is
         * replaced by tempSrc's paragraphs. Otherwise only the key is replaced, by tempSrc's span
         * from its first text to its last text. Before either, tempSrc takes the paragraph's
         * style, and either its list properties or fresh numIds.
         */
        private String replaceXML(String addPart,String tempSrc,String key) throws FileNotFoundException, IOException
        {
            String ret = "";
            int prevIndex = -1;
            int i = 0;
            
            // The loop runs until key is gone from addPart, so each pass has to remove it or the
            // next pass lands on the same spot.
            while(true)
            {
                i = addPart.indexOf(key);

                if(i == -1)
                    break;

                int saftyCount = 0;
                int index = 0;

                try {
                    // Walks paragraph starts forward from prevIndex to the last one before the
                    // key, so t is the paragraph holding it. Example: starts at 0, 120 and 300
                    // with the key at 150 leave prevIndex 120. prevIndex persists across passes,
                    // so a later occurrence is searched from the previous paragraph on.
                    while(true){                    
                        saftyCount = saftyCount + 1;
                        index = addPart.indexOf("<w:p>",prevIndex + 1);                    
                        int index2 = addPart.indexOf("<w:p ",prevIndex + 1);
                        // Takes the earlier of <w:p> and <w:p ...>; <w:pPr> matches neither
                        // pattern.
                        if(index == -1 || (index2 != -1 && index2 < index))
                            index = index2;
                        if(index == -1)
                            break;
                        if(index < i){
                            prevIndex = index;
                        } else{
                            break;
                        }
                        // Caps the walk at 10000 paragraph starts.
                        if(saftyCount > 10000)
                            break;
                    }
                }
                catch (Exception e) {
                }
                
                try {
                    int count = 0;                
                    // If the key lies before any paragraph start, prevIndex is still -1, so
                    // substring throws and the failure is rethrown below.
                    int end = addPart.indexOf("</w:p>",prevIndex);                
                    String t = addPart.substring(prevIndex,end + "</w:p>".length());
                    String style = "";
                    if(t.contains("<w:pStyle w:val="))
                    {
                        // 17 is the length of <w:pStyle w:val= plus its opening quote, so the
                        // slice runs to the closing quote: <w:pStyle w:val="Heading2"/> gives
                        // Heading2.
                        int j = t.indexOf("<w:pStyle w:val=");            
                        style = t.substring(j+17,t.indexOf("\"",j+17));                    
                    }

                    // Only the first style id in tempSrc is remapped, and all its exact
                    // occurrences take the template paragraph's style; other style ids stay as
                    // they are. Nothing is remapped if the template paragraph has no style.
                    if(tempSrc.contains("<w:pStyle w:val="))
                    {
                        int j = tempSrc.indexOf("<w:pStyle w:val=");            
                        String sourceStyle = tempSrc.substring(j+17,tempSrc.indexOf("\"",j+17));
                        System.out.println(sourceStyle);
                        if(!"".equals(style) && !sourceStyle.equalsIgnoreCase(style))
                        {
                            tempSrc = tempSrc.replace("<w:pStyle w:val=\""+sourceStyle+"\"", "<w:pStyle w:val=\""+style+"\"");
                        }
                        
                    }
                    
                    try
                    {
                        // A template paragraph with a numId and a plain <w:pPr> lends that whole
                        // element to every <w:pPr>..</w:pPr> in tempSrc, so the inserted
                        // paragraphs carry its numId and its other paragraph properties. The regex
                        // is non-greedy, and . does not cross line breaks.
                        if(t.contains("<w:numId w:val="))
                        {
                            int start = t.indexOf("<w:pPr>");
                            if(start != -1)
                            {
                                String wpPr = t.substring(start,t.indexOf("</w:pPr>") + "</w:pPr>".length());
                                System.out.println(wpPr);
                                tempSrc = tempSrc.replaceAll("<w:pPr>.*?</w:pPr>", wpPr);

                            }
                        }
                        else 
                        {                       
                            int start = 0;
                            int j = 0;
                            int safty = 0;
                            // Otherwise each distinct numId in tempSrc gets a random replacement,
                            // and bulletAdded makes later occurrences reuse it.
                            if(tempSrc.contains("<w:numId w:val="))
                            {
                                while(true)
                                {                          
                                    try{
                                        safty++;
                                        j = tempSrc.indexOf("<w:numId w:val=",start);
                                        // At most 100 numId occurrences are examined.
                                        if(j == -1 || safty > 100)
                                            break;
                                        start = j + "<w:numId w:val=\"".length();
                                        // 16 is the length of <w:numId w:val= plus the quote:
                                        // <w:numId w:val="5"/> gives 5.
                                        String oldBullet = tempSrc.substring(j+16,tempSrc.indexOf("\"",j+16));
                                        // get new bullet id
                                        if(!bulletAdded.contains(oldBullet))
                                        {
                                            // Only one leading zero is dropped: 0372 becomes 372,
                                            // but 0072 becomes 072.
                                            String newBullet = getRandomNumber();
                                            if("0".equals(newBullet.substring(0,1)))
                                                newBullet = newBullet.substring(1);
                                            
                                            newBullets.add(oldBullet+"~"+newBullet);
                                            bulletAdded.add(oldBullet);
                                        }                                        
                                    }
                                    catch(Exception e)
                                    {

                                    }
                                }                          


                                // Every pair in newBullets is applied, including any left over
                                // from earlier keys. Matching includes the closing quote, so id 5
                                // does not touch 52.
                                for(String bullet : newBullets)
                                {
                                    tempSrc = tempSrc.replace("<w:numId w:val=\""+bullet.split("~")[0]+"\"", "<w:numId w:val=\""+bullet.split("~")[1]+"\"");
                                }                                
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        System.out.println("Exception in changing bullet points : " + e);
                    }
                    // count is the number of text elements in the template paragraph, and it picks
                    // the splice mode below.
                    count = CountRuns(t);
                    
                    // When explicit colors are present, every themeColor attribute with an
                    // alphanumeric value is removed, leaving the w:color value.
                    if(tempSrc.contains("w:color") && tempSrc.contains("w:themeColor"))
                    {
                        tempSrc = tempSrc.replaceAll("w:themeColor=\"[a-zA-Z0-9]*\"","");
                    }

                    // Inline mode, e.g. a paragraph "See $$$A$$$ below" split over three w:t gives
                    // count 3. The key becomes the raw XML from just after tempSrc's first <w:t
                    // ...> opening tag to its last </w:t>, so any run and paragraph tags in
                    // between are inserted too. replace swaps every copy of key at once.
                    if(count != 1)
                    {
                        int plainStart = tempSrc.indexOf("<w:t>");
                        int attrStart = tempSrc.indexOf("<w:t ");
                        int textStart = -1;

                        if(plainStart == -1)
                            textStart = attrStart;
                        else if(attrStart == -1)
                            textStart = plainStart;
                        else if(plainStart > attrStart)
                            textStart = attrStart;
                        else
                            textStart = plainStart;

                        int textEnd = tempSrc.lastIndexOf("</w:t>");
                        String temp = tempSrc.substring(tempSrc.indexOf(">",textStart)+1,textEnd);

                        addPart = addPart.replace(key, temp);
                    }
                    else
                    {
                        // Paragraph mode: tempSrc is cut after its last </w:p> (6 is that tag's
                        // length), dropping trailing content such as section properties, and the
                        // result replaces every copy of t.
                        int j = tempSrc.lastIndexOf("</w:p>");
                        tempSrc = tempSrc.substring(0,j+6);
                        addPart = addPart.replace(t, tempSrc);                    
                    }                
                }
                catch(Exception e)
                {
                    System.out.println("Exception in replaceXML : " + e);
                    // The key would stay in the text and be met again, so the failure is passed on.
                    throw new IOException(e);
                }
            }
            return addPart;
        }    

        /**
         * Returns four digits as a string, e.g. 0372, and the caller strips one leading zero. Each
         * call creates a new SHA1PRNG instance; if that algorithm is unavailable, the error is
         * printed and no digits are appended.
         */
        public String getRandomNumber() throws Exception
        {
            StringBuilder generatedToken = null;
            try {
                generatedToken = new StringBuilder();
                SecureRandom number = SecureRandom.getInstance("SHA1PRNG");            
                
                // Four random digits, each 0..8
                for (int i = 0; i < 4; i++) {
                    generatedToken.append(number.nextInt(9));
                }
            } catch (NoSuchAlgorithmException e) {
                System.out.println("Error in generating newBulletID : " + e);
            }
            return generatedToken.toString();
        }
        
        /**
         * Counts w:t text elements in source, not w:r runs, by stepping from the first opening tag
         * to each following </w:t>. Example: <w:r><w:t>A</w:t></w:r><w:r><w:t
         * xml:space="preserve">B</w:t></w:r> gives 2, and a source with no w:t gives 0.
         */
        private int CountRuns(String source)
        {
            int plainStart = source.indexOf("<w:t>");
            int attrStart = source.indexOf("<w:t ");
            
            ArrayList arr = new ArrayList();
            
            int startIndex = 0;
            
            if(plainStart == -1)
                startIndex = attrStart;
            else if(attrStart == -1)
                startIndex = plainStart;
            else if(plainStart > attrStart)
                startIndex = attrStart;
            else
                startIndex = plainStart;
            
            if(startIndex >= 0)
            {
                int saftyCount = 0;
                while(true)
                {
                    try
                    {
                        int endIndex = source.indexOf("</w:t>",startIndex+1);
                        if(endIndex == -1)
                            break;
                        String temp = source.substring(startIndex,endIndex + "</w:t>".length());
                        startIndex = endIndex + "</w:t>".length();
                        arr.add(temp);
                    }
                    catch(Exception e)
                    {
                        break;
                    }
                    
                    if(saftyCount > 10000)
                        break;
                }
                return arr.size();
            }
            
            return 0;
        }
        
        /**
         * Concatenates the text of w:t elements, each taken from the end of its opening tag to its
         * </w:t>. Each search starts one past the previous opening tag, so the scan moves forward
         * until no opening tag is left. Example: <w:r><w:t>Ab</w:t><w:t xml:space="preserve">
         * c</w:t></w:r> gives "Ab c".
         */
        private String getTextFromRuns(String source)
        {
            String ret = "";
            
            int startIndex = 0;
            int plainStart = 0;
            int attrStart = 0;
            int endIndex = 0;
            int saftyCount = 0;
            
            while(true)
            {
                try
                {
                    plainStart = source.indexOf("<w:t>",startIndex+1);
                    attrStart = source.indexOf("<w:t ",startIndex+1);
                    
                    if(plainStart == -1)
                        startIndex = attrStart;
                    else if(attrStart == -1)
                        startIndex = plainStart;
                    else if(plainStart > attrStart)
                        startIndex = attrStart;
                    else
                        startIndex = plainStart;
                    
                    if(startIndex == -1)
                        break;
                        
                    endIndex = source.indexOf("</w:t>",startIndex+1);
                    if(endIndex == -1)
                        break;
                    
                    String temp = source.substring(source.indexOf(">",startIndex)+1,endIndex);
                    ret = ret + temp;
                }
                catch(Exception e)
                {
                    break;
                }
                
                if(saftyCount > 10000)
                        break;
            }            
            return ret;
        }
        
        /**
         * Returns the numId of the first w:style whose inner content contains styleKey in quotes
         * and also has a numId, or an empty result if none does. Only the text after the style's
         * opening tag is searched, so its w:styleId attribute is not checked; styleKey has to
         * appear as a quoted value inside, such as a w:name or w:basedOn value.
         */
        private String getStyleValue(String styleXML,String styleKey)
        {
            String ret = "";
            
            int startIndex = 0;
            int plainStart = 0;
            int attrStart = 0;
            int endIndex = 0;
            int saftyCount = 0;
            
            while(true)
            {
                try
                {
                    plainStart = styleXML.indexOf("<w:style>",startIndex+1);
                    attrStart = styleXML.indexOf("<w:style ",startIndex+1);
                    
                    if(plainStart == -1)
                        startIndex = attrStart;
                    else if(attrStart == -1)
                        startIndex = plainStart;
                    else if(plainStart > attrStart)
                        startIndex = attrStart;
                    else
                        startIndex = plainStart;
                    
                    if(startIndex == -1)
                        break;
                        
                    endIndex = styleXML.indexOf("</w:style>",startIndex+1);
                    if(endIndex == -1)
                        break;
                    
                    String temp = styleXML.substring(styleXML.indexOf(">",startIndex)+1,endIndex);
                    if(temp.contains("\""+styleKey+"\"") && temp.contains("<w:numId w:val="))
                    {
                        int j = temp.indexOf("<w:numId w:val=");            
                        // 16 skips <w:numId w:val= and its quote, as in replaceXML.
                        String style = temp.substring(j+16,temp.indexOf("\"",j+16));  
                        return style;
                    }
                }
                catch(Exception e)
                {
                    break;
                }
                
                if(saftyCount > 10000)
                        break;
            }            
            return ret;
        }
        
        
        /**
         * Finds the w:num entry for numid in the numbering text and looks inside it for an
         * abstractNumId; a numid with no entry gives an empty result.
         */
        private String getAbstractId(String numid,String numbering)
        {
            int start = 0;
            
            // The match includes the closing quote, so numid 5 does not match w:numId="52".
            start = numbering.indexOf("<w:num w:numId=\""+numid+"\"");
            
            if(start == -1)
                return "";
            
            int end = numbering.indexOf("</w:num>", start);
            
            String temp = numbering.substring(start,end);
            
            if(temp.contains("<w:abstractNumId w:val"))
            {
                int index = temp.indexOf("w:abstractNumId w:val=\"");
                String value = temp.substring(index+22,temp.indexOf("\"",index));
                return value;
            }
            
            return "";
        }
        
        /**
         * An empty pair records oldBullet as handled without adding a mapping; any other pair is
         * added to newBullets.
         */
        private void setBulletValue(String oldBullet,String bulletPair)
        {
            if("".equals(bulletPair))
                bulletAdded.add(oldBullet);
            else 
                newBullets.add(bulletPair);
        }
        
        /**
         * Returns the field itself, not a copy: "old" gives bulletAdded, and any other value gives
         * newBullets.
         */
        private List getBulletValue(String type)
        {
            if("old".equals(type))
                return bulletAdded;
            else 
                return newBullets;
                
        }
        
        /**
         * For each distinct pStyle value in tempSrc, collects every w:style definition in
         * appendStyle whose w:styleId equals that value, joined in scan order.
         */
        private String getStyle(String tempSrc,String appendStyle)
        {
            String sData = "";
            Set<String> alreadyAdded = new HashSet();
            int saftyCount = 0;
            int start = 0;
            int end = 0;
            String temp = "";
            try
            {
                while(true)
                {
                    saftyCount++;
                    
                    start = tempSrc.indexOf("<w:pStyle ",start);
                    if(start == -1)
                        break;
                    end = tempSrc.indexOf(">", start+1);
                    temp = tempSrc.substring(start,end+1);
                    
                    if(temp.contains("w:val="))
                    {
                        // Assumes the self-closing form: <w:pStyle w:val="Heading1"/> gives
                        // Heading1, since +7 skips w:val= and the quote and -2 drops the closing
                        // quote and slash.
                        temp = temp.substring(temp.indexOf("w:val=")+7, temp.indexOf(">",temp.indexOf("w:val=")) - 2);
                        
                        if(!alreadyAdded.contains(temp))
                        {
                            String search = "w:styleId=\"" + temp + "\"";
                            
                            int s = 0;
                            int innerSaftyCount = 0;
                            String style = "";
                            
                            try
                            {
                                while(true)
                                {
                                    s = appendStyle.indexOf("<w:style ",s);
                                    if(s == -1)
                                        break;
                                    int e = appendStyle.indexOf("</w:style>",s);                            
                                    if(e == -1)
                                        break;
                                    style = appendStyle.substring(s,e+"</w:style>".length());
                                    if(style.contains(search))
                                        sData = sData + style;                                
                                    // Continuing from e moves past the definition just taken.
                                    s = e;
                                    
                                    if(innerSaftyCount > 100000)
                                        break;
                                }
                            }
                            catch(Exception e)
                            {
                                
                            }
                        }      
                        
                        // The value is recorded after the lookup, so a repeated style id is looked
                        // up only once.
                        alreadyAdded.add(temp);
                    }  
                    
                    start = end;
                    
                    if(saftyCount > 10000)
                        break;
                }
            }
            catch(Exception e)
            {
                
            }
            
            return sData;
        }
        
        /**
         * Loads the body of the file to append as XML text with its xml-fragment wrapper removed,
         * and returns it only if it has at least one </w:t>. A failure is printed, not thrown, and
         * tempSrc is returned as it stood; a file that cannot be opened yields no text, so run
         * reports its key.
         */
        private String getTempSrc(String filetobeappended) throws IOException
        {
            String tempSrc = "";
            
            List<File> srcfile = new ArrayList<File>();
            OPCPackage open = null;
            XWPFDocument document = null;
            XWPFDocument appendDocument = null;
            File file2 = new File(filetobeappended);
            srcfile.add(file2);
            FileInputStream in = null;
            CTBody appendBody = null;
            String appendString = "";
            boolean blankFile = false;
            try{
                ArrayList<XWPFDocument> documentList = new ArrayList<XWPFDocument>();                                
                for(int i=0;i<srcfile.size();i++)
                {
                    in = new FileInputStream(srcfile.get(i).getPath());
                    open = OPCPackage.open(in);
                    document = new XWPFDocument(open);
                    documentList.add(document);                                        
                }
                            
                appendDocument = documentList.get(0);
                appendBody = appendDocument.getDocument().getBody();
                appendString = appendBody.xmlText();
                tempSrc = appendString;

                // xmlText wraps the body children in an xml-fragment element that carries the
                // namespace declarations; once it is removed, the spliced elements rely on the
                // declarations in run's prefix.
                int startIndex = tempSrc.indexOf("<xml-fragmen");

                if(startIndex >= 0)
                {
                    int endIndex = tempSrc.indexOf(">",startIndex);
                    tempSrc = tempSrc.substring(endIndex + 1);
                    tempSrc = tempSrc.replace("</xml-fragment>", "");
                } 

                if (tempSrc.contains("</w:t>")) {
                    return tempSrc;
                } else {
                    blankFile = true;
                    return "";
                }
            }
            catch(Exception e)
            {
                System.out.println("Exception occured in getting tempSrc for file : " + filetobeappended);
            }
            finally
            {
                if(open != null)
                    open.close();
                if(document != null)
                    document.close();
                if(appendDocument != null)
                    appendDocument.close();
                if(in != null)
                    in.close();
            }
            
            return tempSrc;
        }        
        
    /**
     * Runs one merge with debug off, using a template and an output path under the working
     * directory's Test folder and a one-entry JSON object that maps a key to a .docx path. The
     * returned list of keys without text is discarded.
     */
    public static void main(String[] args) throws Exception {

        String filewithkeys = System.getProperty("user.dir")+File.separator+"Test"+File.separator+"Template (1).docx";
        String filetobeappended = System.getProperty("user.dir")+File.separator+"Test"+File.separator+"7.48 T_Standard_New Policy_25_11_2021.docx";
        String outpath = System.getProperty("user.dir")+File.separator+"Test"+File.separator+"Result.docx";
        String outpath2 = System.getProperty("user.dir")+File.separator+"Test"+File.separator+"out.docx";
        String keyToReplace = "$$$Definition_7.26 T_Standard_New Policy_25_11_20211$$$";
       
        MergeDocxUsingXML doc = new MergeDocxUsingXML();
        JSONParser parser = new JSONParser();

        String s = "{\"$$$Definition_7.22 T_Standard_New Policy_25_11_2021$$$\":"
                + "\"D:\\\\ExampleCorp\\\\NetBeans Projects\\\\PriveDex\\\\test\\\\Definition\\\\7.22 T_Standard_New Policy_25_11_2021.docx\"}";

        JSONObject jObj = new JSONObject();

        jObj = (JSONObject)parser.parse(s);
        
        doc.run(filewithkeys, outpath, jObj,"");
    }

}
