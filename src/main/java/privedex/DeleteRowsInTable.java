/*
 * Prunes table rows and whole tables in Word files and merges one file's body into another, using
 * Apache POI for the document model and plain string searches over the body XML for most edits.
 * run opens the two inputs, and sDeleteBlankRows picks a mode: two modes delete XWPF table rows by
 * index, one cuts blank nested tables out of the first file's body string, and the default mode
 * splits both bodies into tables and rows and drops matching rows. The helpers
 * getListOfTablesWithKeys, getListOfRowswithKeys, getTextFromRuns and countKeys feed that
 * matching, and updateSequence renumbers S placeholders. Every rebuilt body string is wrapped in
 * the second file's fragment tags, parsed back into a CTBody and written to the output stream.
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

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyles;

/**
 * The class has only static methods and no fields, so nothing is shared between calls and each run
 * call works only on the documents it opens itself.
 */
public class DeleteRowsInTable {


	/**
	 * Combines firstFile and secondFile into output, with sDeleteBlankRows choosing the mode: "Y",
	 * "B", "S", or otherwise key removal or row matching. Returns "Y" only from branches that
	 * write and return early; the common path returns "", and a failure is thrown as an IOException.
	 */
	public static String run(String firstFile, String secondFile, String output, String sKey,String sOnlyUpdate,String sDeleteBlankRows) throws IOException {

		System.out.println("<===== Word File DeleteRowsInTable Starts for key : "+sKey +" =====>");

		File newFile = new File(output);
		List<File> srcfile = new ArrayList<File>();
		File file1 = new File(firstFile);
		File file2 = new File(secondFile);

		//===========================Open file and read them
		srcfile.add(file2);
		// The second file is added before the first, so index 0 of documentList (appendDocument)
		// is the second file and index 1 (srcDocument) is the first; the modes below rely on this
		// order.
		srcfile.add(file1);



		//=========================================read the file ===============================
		XWPFDocument srcDocument 		  = null;
		XWPFDocument appendDocument       = null;
		XWPFDocument document             = null;
		OPCPackage open                   = null;
		OutputStream dest				  = null;
		FileInputStream in				  = null;
		try
		{
			// The output file is created or emptied here, before any input is parsed.
			dest = new FileOutputStream(newFile);
			ArrayList<XWPFDocument> documentList = new ArrayList<XWPFDocument>();
			for (int i = 0; i < srcfile.size(); i++) 
			{
				System.out.println("Path is : " + srcfile.get(i).getPath());
				// Only one input stream is open at a time; the last one is closed in the finally
				// block.
				if(in!=null){in.close();}
				in = new FileInputStream(srcfile.get(i).getPath());
				open = OPCPackage.open(in);
				document = new XWPFDocument(open);
				documentList.add(document);
			}

			srcDocument = documentList.get(1);
			appendDocument = documentList.get(0);
			appendDocument.getStyle();
			CTStyles srcStyle = srcDocument.getStyle();
			CTBody srcBody = srcDocument.getDocument().getBody();
			CTBody appendBody = appendDocument.getDocument().getBody();
			XmlOptions optionsOuter = new XmlOptions();
			// Saving with the outer element keeps the enclosing w:body tag in srcString, which the
			// slicing into addPart strips again; optionsOuter is reused later to serialize whole
			// tables in mode B.
			optionsOuter.setSaveOuter();

			String srcString = srcBody.xmlText(optionsOuter);
			// Without the outer option the body content comes wrapped in an xml-fragment element,
			// which is why the stripping below and the prefix and sufix slices exist.
			String appendString = appendBody.xmlText();
			String srcString2 =srcBody.xmlText();
			String tempSrc = appendString;
			String tempSrc2 =srcString2;

			int startIndex=tempSrc.indexOf("<xml-fragmen");if(startIndex>=0)                    //Strip the <xml-fragment> wrapper if present
			{
				int endIndex=tempSrc.indexOf(">",startIndex);
				tempSrc=tempSrc.substring(endIndex+1);    
				tempSrc=tempSrc.replace("</xml-fragment>", "");
			}

			startIndex=tempSrc2.indexOf("<xml-fragmen");if(startIndex>=0)                    //Strip the <xml-fragment> wrapper if present
			{
				int endIndex=tempSrc2.indexOf(">",startIndex);
				tempSrc2=tempSrc2.substring(endIndex+1);    
				tempSrc2=tempSrc2.replace("</xml-fragment>", "");
			}

			// prefix runs up to the first '>' and sufix starts at the last '<'. For a string like
			// <xml-fragment ...><w:p>..</w:p></xml-fragment> they are the fragment's opening and
			// closing tags, and every rebuilt body below is parsed as prefix + content + sufix.
			String prefix = appendString.substring(0, appendString.indexOf(">")+1);
			String sufix = appendString.substring(appendString.lastIndexOf("<"));
			// addPart is the first file's body content without its w:body tags, and addPart2 is
			// the second file's content without the fragment tags.
			String addPart = srcString.substring(srcString.indexOf(">")+1, srcString.lastIndexOf("<"));
			String addPart2 = appendString.substring(appendString.indexOf(">")+1, appendString.lastIndexOf("<"));
			// Only the second file's tables are inspected by the row-deleting modes; nested tables
			// are reached through cell.getTables().
			List<XWPFTable> alltables=appendDocument.getTables();
			int saftyCount=0;
			// ret also serves as a flag in the row-matching loop: it is set to "Y" on a match to
			// leave the list2 loop and reset to "" right after, so the method's final return value
			// stays "".
			String ret="";

			//deletes rows containing blank values in the table
			if("Y".equals(sDeleteBlankRows))
			{

				// rowsToDelete.get(k) holds the 1-based row numbers, as strings, for table.get(k),
				// and rowsToDeleteCell pairs with tableCell the same way for nested tables; a
				// table is added only when at least one of its rows was marked.
				ArrayList<String> rowToDelete;
				List<ArrayList<String>> rowsToDelete = new ArrayList<ArrayList<String>>();

				ArrayList<String> rowToDeleteCell;
				List<ArrayList<String>> rowsToDeleteCell = new ArrayList<ArrayList<String>>();

				List<XWPFTable> table = new ArrayList<XWPFTable>();
				List<XWPFTable> tableCell = new ArrayList<XWPFTable>();

				List<XWPFTable> cellTables;
				int tableCount=0;
				for (int i = 0; i < alltables.size(); i++) 
				{
					XWPFTable t1 = alltables.get(i);              
					List<XWPFTableRow> rows = t1.getRows();
					rowToDelete = new ArrayList<String>();
					int rowIndex = 0;

					for (XWPFTableRow row : rows)
					{
						rowIndex++;
						List<XWPFTableCell> cells = row.getTableCells();
						int blankCell=0;

						for (XWPFTableCell cell : cells)
						{

							// A cell with blank text counts toward blankCell only when it holds no
							// nested tables. A blank cell that does hold nested tables is skipped
							// by the continue, so its inner rows are not scanned.
							if("".equals(cell.getText().trim()) || cell.getTables()!=null )
							{
								if("".equals(cell.getText().trim()))
								{


									if(   cell.getTables()!=null)  
									{				
										if(!cell.getTables().isEmpty())
											continue;
										else
											blankCell++;
									}
									else
										blankCell++;

								}

								//checking inner rows in case of tables
								if (cell.getTables() != null) 
								{
									cellTables = cell.getTables();

									for (XWPFTable cellTable : cellTables) 
									{
										rowToDeleteCell = new ArrayList<String>();

										int rowIndexCell=0;

										List<XWPFTableRow> Cellrows = cellTable.getRows();

										for (XWPFTableRow Cellrow : Cellrows)
										{
											rowIndexCell++;

											int blankCellcell=0;
											List<XWPFTableCell> Cellcells = Cellrow.getTableCells();

											for (XWPFTableCell Cellcell : Cellcells)
											{

												if("".equals(Cellcell.getText().trim()) )
												{


													if(   Cellcell.getTables()==null || Cellcell.getTables().isEmpty())  
													{				
														blankCellcell++;
													}


												}
											}	
											//marking the inner row for deletion when it has blank cells
											if(Cellcells.size()==2 && blankCellcell > 0) 
											{
												// Only two-cell rows qualify, such as a label and
												// value pair: with two cells and blankCellcell 1 the
												// inner row number is recorded, while rows of three
												// or more cells are kept even if blank.
												rowToDeleteCell.add(rowIndexCell+"");
											}

											//marking the outer row for deletion when the inner row is blank
											if(Cellcells.size() == blankCellcell)
											{
												System.out.println("Text : " + cell.getText());
												if("".equals(cell.getText().trim()))
												{
													rowToDelete.add(rowIndex+"");
												} 

											}

										}

										if(rowToDeleteCell!=null && !rowToDeleteCell.isEmpty())
										{
											tableCell.add(cellTable);
											rowsToDeleteCell.add(rowToDeleteCell);
										}


									}
								}

							}
						}

						// The same two-cell rule for outer rows: a row with cells "Name" and ""
						// gives blankCell 1 and is marked, while a fully blank three-cell row is
						// not.
						if(cells.size()==2 && blankCell > 0)          
						{
							rowToDelete.add(rowIndex+"");
						}

					}
					if(rowToDelete!=null && !rowToDelete.isEmpty())
					{
						table.add(t1);	
						rowsToDelete.add(rowToDelete);
					}
				}

				// When nothing was marked, control leaves this branch without returning and
				// reaches the shared string merge after the mode branches.
				if((table != null && !table.isEmpty()) || (tableCell != null && !tableCell.isEmpty()))
				{
					boolean delTable=false;
					System.out.println("rowsToDelete : "+rowsToDelete);
					// deleting blank rows in the tables
					for(int j=0;j<table.size();j++)
					{
						int noOfDeletedRows = 0;
						// Numbers were recorded in ascending order, so after n removals each later
						// row has moved up by n. Subtracting noOfDeletedRows, incremented before
						// use, turns 1-based number r into the current 0-based index: marked rows
						// 2 and 5 remove index 1 and then index 5-2=3.
						for (int i = 0; i < rowsToDelete.get(j).size(); i++) 
						{
							// An exception on one row is ignored and the loop goes on with the
							// next recorded number.
							try
							{
								noOfDeletedRows++;

								String sRow = rowsToDelete.get(j).get(i);


								int row = Integer.parseInt(sRow);
								System.out.println(table.get(j).getRow(row-noOfDeletedRows).getCell(0).getText());
								table.get(j).removeRow(row-noOfDeletedRows);
							}catch(Exception e)
							{

							}

						}
					}


					//Deleting rows in inner table(s)         

					for(int j=0;j<tableCell.size();j++)
					{
						// The same offset arithmetic as above, applied to each nested table that
						// had marked rows.
						int noOfDeletedRows = 0;
						for (int i = 0; i < rowsToDeleteCell.get(j).size(); i++) 
						{
							try
							{
								noOfDeletedRows++;

								String sRow = rowsToDeleteCell.get(j).get(i);


								int row = Integer.parseInt(sRow);
								System.out.println(tableCell.get(j).getRow(row-noOfDeletedRows).getCell(0).getText());
								tableCell.get(j).removeRow(row-noOfDeletedRows);
							}catch(Exception e)
							{

							}	
						}
					}


					// This mode writes the second document straight from the POI model, bypassing
					// the string merge below.
					appendDocument.write(dest);
					return "Y";


				}
			}

			else if("B".equals(sDeleteBlankRows))  //delete blank tables but it will keep rows which is not blank
			{
				 List<ArrayList<String>> rowsOfTable1 = new ArrayList<ArrayList<String>>();

				 // tableToDelete collects nested tables from the second file's top-level tables
				 // whose only row has all cells blank and free of further tables; each such table
				 // is added once for the cell that holds it.
				 List<XWPFTable> tableToDelete=new ArrayList<XWPFTable>();

				List<ArrayList<String>> rowsOfTable2 = new ArrayList<ArrayList<String>>();
				
				ArrayList<String> rowOfTable2;	
				int tableCount=0;
				for (int i = 0; i < alltables.size(); i++) 
				{
					      XWPFTable t1 = alltables.get(i);          
					      List<XWPFTableRow> rows = t1.getRows();
					      rowOfTable2 = new ArrayList<String>();
					      int rowIndex = 0;
					
					      for (XWPFTableRow row : rows)
							{
								rowIndex++;
								List<XWPFTableCell> cells = row.getTableCells();
								int blankCell=0;

								for (XWPFTableCell cell : cells)
								{ 
								 
								 if (cell.getTables()!= null)
								{
								 List<XWPFTable> noOfBlankTables = cell.getTables();
								    
								  
								for (XWPFTable cellTable : noOfBlankTables)   //if table rows contains some text, then that table will not be deleted
								  {
								  int rowIndexCell=0;
								  List<XWPFTableRow> Cellrows = cellTable.getRows();
								  // A nested table with two or more rows is kept even when every
								  // cell in it is blank.
								  if( Cellrows.size() ==1)
								   {
								    for (XWPFTableRow Cellrow : Cellrows)
									{
									rowIndexCell++;
									int blankCellcell=0; 
									List<XWPFTableCell> Cellcells = Cellrow.getTableCells();
									
									for (XWPFTableCell Cellcell : Cellcells)
									{
									 if("".equals(Cellcell.getText().trim()) ) 
										{
										 
										   if(Cellcell.getTables() ==null || Cellcell.getTables().isEmpty()) 
										    {			
										    	blankCellcell++;
										    }
										}
										 
									}
									if(Cellcells.size()==blankCellcell) 
										{
										 if("".equals(cell.getText().trim()))
										 {
											 rowOfTable2.add(rowIndex+ "");
										  }
										 tableToDelete.add(cellTable);
										
										}
	
									}
								}
							}
							}
							}
					}
				
				}
				System.out.println("tableToDelete : "+tableToDelete);
				System.out.println("tableToDeleteSize : "+tableToDelete.size());
				if((tableToDelete != null && !tableToDelete.isEmpty()))
				{
				
					boolean delTable=false;
					if(tableToDelete.size()>0)
					{
						System.out.println("Inside Delete Blank Tables");
						for(int j=0;j<tableToDelete.size();j++)
						{
							// Each marked table is serialized with its w:tbl element and cut just
							// after the opening tag, giving its inner XML. The tables come from
							// the second file, but the text is searched in addPart, the first
							// file's body, so a table is removed only where identical XML appears
							// there.
							String ctTable = tableToDelete.get(j).getCTTbl().xmlText(optionsOuter);
							int start,index;
							// The opening tag may carry attributes ("<w:tbl ") or none
							// ("<w:tbl>"); a serialization with neither is skipped.
							start=ctTable.indexOf("<w:tbl ");
							if(start == -1)
								start=ctTable.indexOf("<w:tbl>");
							if(start==-1)
								continue;
							
							ctTable=ctTable.substring(ctTable.indexOf(">",start)+1);
							if(!"".equals(ctTable))
							{
								index=addPart.indexOf(ctTable);
								if(index == -1)
									continue;
								String s=addPart.substring(0,index);
	
								// The opening tag is recovered from the text before the match by
								// taking the last table start there, so tempHeader + ctTable
								// spells the whole table exactly as it appears in addPart.
								int indexOfTable = s.lastIndexOf("<w:tbl>");
								if (indexOfTable == -1)
									indexOfTable = s.lastIndexOf("<w:tbl ");
								if(indexOfTable == -1)
									continue;
								

								String tempHeader=s.substring(indexOfTable,s.indexOf(">",indexOfTable)+1);
								// String.replace removes every occurrence, so identical tables
								// elsewhere in the body go too.
								addPart=addPart.replace(tempHeader+ctTable,"");
								delTable=true;
							}
						}
						
						if (delTable) {
							// The first file's pruned content is wrapped in the second file's
							// fragment tags, set as the first document's body and written; with
							// nothing removed the first document is written unchanged.
							CTBody makeBody = CTBody.Factory.parse(prefix + addPart + sufix);
							srcBody.set(makeBody);
							srcDocument.write(dest);
							return "Y";
						}
						else
						{
							// No blank table was found in the first file, which is written unchanged.
							srcDocument.write(dest);
							return "Y";
						}


					}
				
				}
				
			}


			else if("S".equals(sDeleteBlankRows))
			{



				ArrayList<String> rowOfTable1;
				List<ArrayList<String>> rowsOfTable1 = new ArrayList<ArrayList<String>>();




				// Mode S marks only top-level rows, with the same two-cell rule as mode Y, and
				// does not look inside nested tables.
				List<XWPFTable> table = new ArrayList<XWPFTable>();

				String text;
				int tableCount=0;
				for (int i = 0; i < alltables.size(); i++) 
				{
					XWPFTable t1 = alltables.get(i);              
					List<XWPFTableRow> rows = t1.getRows();
					rowOfTable1 = new ArrayList<String>();
					int rowIndex = 0;

					for (XWPFTableRow row : rows)
					{
						rowIndex++;
						List<XWPFTableCell> cells = row.getTableCells();
						int blankCell=0;

						for (XWPFTableCell cell : cells)
						{

							text=cell.getText();
							// A cell holding a nested table never counts as blank here, whatever
							// its text.
							if("".equals(text.trim()) && (cell.getTables() == null || cell.getTables().isEmpty()))
							{
								blankCell++;
							}
						}
						if(cells.size()==2 && blankCell > 0)          
						{
							rowOfTable1.add(rowIndex+"");
						}
					}
					if(rowOfTable1!=null && !rowOfTable1.isEmpty())
					{
						table.add(t1);	
						rowsOfTable1.add(rowOfTable1);
					}

				}


				System.out.println(table);

				// With no marked rows this branch also falls through to the shared merge.
				if(table != null && !table.isEmpty())
				{
					int noOfDeletedRows;
					String sRow;
					int row;
					//Deleting the collected rows
					for(int j=0;j<table.size();j++)
					{
						noOfDeletedRows = 0;
						// Entries are 1-based row numbers of two-cell rows with a blank cell, as in
						// the "Y" mode.
						for (int i = 0; i < rowsOfTable1.get(j).size(); i++) 
						{

							// Unlike mode Y there is no try here, so a failed removal reaches the
							// outer catch and run throws an IOException.
							noOfDeletedRows++;

							sRow = rowsOfTable1.get(j).get(i);


							row = Integer.parseInt(sRow);

							System.out.println(table.get(j).getRow(row-noOfDeletedRows).getCell(0).getText());
							table.get(j).removeRow(row-noOfDeletedRows);

						}
					}


					appendDocument.write(dest);
					return "Y";


				}





			}

			else
			{
				// With sOnlyUpdate "Y", the second file's content is renumbered, wrapped in its
				// fragment tags and written as the body of the first document.
				if("Y".equals(sOnlyUpdate))
				{
					addPart2 = updateSequence(addPart2);
					CTBody makeBody=CTBody.Factory.parse(prefix+addPart2+sufix);
					srcBody.set(makeBody);
					srcDocument.write(dest);
					return "Y";
				}
				String checkTable = "1";

				//If keyToReplace is given for replace otherwise ignore it 

				if( !"".equals(sKey) && "".equals(checkTable))
				{

					tempSrc = tempSrc.replace(sKey, "");                             //If keyToDelete is provided replace keyToDelete with ""
					

				}
				else{

					//Finding all tables and keep them in array(first source file and then target)
					List<List<String>> list,list2;

					// list holds the second file's tables and list2 the first file's, each table
					// as a list of raw row XML strings with nested tables left inside their rows.
					list=getListOfTablesWithKeys(tempSrc);                         //gives the list of tables in arraylist
					list2=getListOfTablesWithKeys(addPart);

					int i=0,j=0;


					for(List<String> l : list ) 
					{
						j = 0;
						for(String temp: l)
						{
							try
							{
								if( !"".equals(sKey))
								{
									// The key's $$$ marks are stripped before matching, so a key
									// "$$$ABC$$$" matches any row containing "ABC". A row with
									// exactly one counted key is removed whole; otherwise only the
									// exact key text is blanked inside it.
									if( temp.contains(sKey.replace("$$$","")))
									{
										int count=countKeys(temp);
										if(count==1)
											tempSrc=tempSrc.replace(temp,""); 
										else
											tempSrc=tempSrc.replace(temp,temp.replace(sKey,"")); 
									}
								}
								else
								for(List<String> l2 : list2 ) 
								{
									for(String temp2: l2)
									{
										// Without a key, a row of the second file is removed when
										// some row of any first-file table has the same positive
										// number of keys and the same w:t text, ignoring case;
										// rows with no keys are never removed this way.
										int countList = countKeys(temp);             //counts the keys in the row
										int countList2 = countKeys(temp2);

										if( countList==countList2 && countList > 0)
											if( getTextFromRuns(temp).equalsIgnoreCase(getTextFromRuns(temp2)))
											{
												
												if(temp.contains("SPONSOR"))
												{
													System.out.println("A");
												}
												tempSrc=tempSrc.replace( temp,"");
												ret="Y";
												break;
											}
										j++;

									}

									// After a match the flag is reset and the list2 loop ends, so
									// each row is removed at most once here.
									if("Y".equals(ret))
									{
										ret="";
										break;												
									}


								}
							} catch(Exception e)
							{
								// An error on one row is printed with that row's XML and the scan
								// goes on with the next row.
								System.out.println("Error : "+e+temp);
							}



						}
						i++;
					}

					// Renumbering runs for any value other than "N", including "".
					if( !"N".equals(sOnlyUpdate))
					{
						tempSrc=updateSequence(tempSrc);
					}

				}
			}
			//========================Insert the nodes from the modified template to the main target Word file

			addPart = addPart.replace(tempSrc2, tempSrc);
			// Here addPart has had every occurrence of tempSrc2, the first file's body content,
			// swapped for the edited second-file content; if no occurrence is found, addPart keeps
			// the first file's content. The result becomes the second document's body and is
			// written.
			CTBody makeBody = CTBody.Factory.parse(prefix + addPart + sufix);
			appendBody.set(makeBody);
			appendDocument.write(dest);

		}  catch (Exception e) {
			System.out.println("Exception occured in deleterow : "+e);
			// Any failure, including an XML parse error of a rebuilt body, is rethrown as an
			// IOException with the original as its cause.
			throw new IOException(e);
		}
		finally { //close all the resources.
			// The finally block runs after the early returns as well, so the output stream is
			// closed after every write.
			if(open!=null){open.close();}
			if(document!=null){document.close();}
			if(srcDocument!=null){srcDocument.close();}
			if(appendDocument!=null){appendDocument.close();}
			if(dest!=null){dest.close();}
			if(in!=null){in.close();}
		}

		// The common path returns "", while the early-returning branches above return "Y".
		return "";
	}

	/**
	 * Splits body XML into its outermost tables and returns each one as the row list from
	 * getListOfRowswithKeys. For "<w:tbl>A<w:tbl>B</w:tbl>C</w:tbl>" the first closing tag follows
	 * B, but a nested opening tag starts before it, so the end moves to the next closing tag and
	 * the whole string becomes one table.
	 */
	private static  List<List<String>> getListOfTablesWithKeys(String addPart)
	{
		List<List<String>> arrInput = new ArrayList<List<String>>();
		// One counter serves both loops, so the inner search stops once 10000 steps have been
		// spent overall and the outer loop after 20000.
		int saftyCount=0; // To avoid infinite loop
		int startIndex,nextTable=0,start,endIndex,startIndex1,startIndex2,end;
		startIndex=0;
		try
		{
			do  {
				saftyCount++;
				startIndex1=addPart.indexOf("<w:tbl>",startIndex);
				startIndex2=addPart.indexOf("<w:tbl ",startIndex);
				if( startIndex1==-1 )                               //Find Next Table occurance
				{
					startIndex=startIndex2;
				}
				else if( startIndex2 ==-1 )
					startIndex=startIndex1;
				else if( startIndex1 > startIndex2)
					startIndex=startIndex2;
				else
					startIndex=startIndex1;

				if(startIndex < 0)          //If no table return
					break;

				try
				{
					start=startIndex;
					end=1;

					// The end is first set to the nearest closing tag; the loop below pushes it
					// one closing tag further for each nested opening tag that starts before the
					// current end.
					endIndex= addPart.indexOf("</w:tbl>", (startIndex+1));                    // when gets the first occurrence of table

					do                                                                         //for getting the end of the table, skipping nested tables
					{
						saftyCount++;

						try {
							nextTable= addPart.indexOf("<w:tbl>", start+1);
							if(nextTable ==-1)
								nextTable= addPart.indexOf("<w:tbl ", start+1);
							if(nextTable >= 0)
							{
								if(nextTable > start && nextTable < endIndex){
									endIndex =addPart.indexOf ("</w:tbl>",  endIndex+1);
								}
								else
									break;
							}
							else
								break;
							start=nextTable+1;

						}catch(Exception e) {
							break;
						}
					} while(saftyCount<=10000);
					// A table with no closing tag ends the scan, and the tables found so far are
					// returned.
					if (endIndex==-1) break; 
					String temp= addPart.substring( startIndex, endIndex + 8 );                // gives the table in temp
					List<String> listOfRows=getListOfRowswithKeys(temp);                       //gives the rows of the table in temp
					arrInput.add(listOfRows);
					// The next search resumes inside the eight-character closing tag, which cannot
					// match an opening tag, so the same table is not found again.
					startIndex=endIndex+6;
					if(saftyCount >20000) break;
				} catch(Exception e) {
					break;
				}
			}while(true); // for 1st loop to get the tables.
		}catch(Exception e) {
			System.out.println("Error : "+e);
		}
		return arrInput;
	}


	/**
	 * Uses the same table scan as getListOfTablesWithKeys but returns whole table strings, keeping
	 * only those whose XML contains no "</w:t>".
	 */
	private static  List<String> getListOfBlankTables(String addPart)
	{
		List<String> arrInput = new ArrayList<String>();
		int saftyCount=0; // To avoid infinite loop
		int startIndex,nextTable=0,start,endIndex,startIndex1,startIndex2,end;
		startIndex=0;
		try
		{
			do  {
				saftyCount++;
				startIndex1=addPart.indexOf("<w:tbl>",startIndex);
				startIndex2=addPart.indexOf("<w:tbl ",startIndex);
				if( startIndex1==-1 )                               //Find Next Table occurance
				{
					startIndex=startIndex2;
				}
				else if( startIndex2 ==-1 )
					startIndex=startIndex1;
				else if( startIndex1 > startIndex2)
					startIndex=startIndex2;
				else
					startIndex=startIndex1;

				if(startIndex < 0)          //If no table return
					break;

				try
				{
					start=startIndex;
					end=1;
					endIndex= addPart.indexOf("</w:tbl>", (startIndex+1));                    // when gets the first occurrence of table

					do                                                                         //for getting the end of the table, skipping nested tables
					{
						saftyCount++;

						try {
							nextTable= addPart.indexOf("<w:tbl>", start+1);
							if(nextTable ==-1)
								nextTable= addPart.indexOf("<w:tbl ", start+1);
							if(nextTable >= 0)
							{
								if(nextTable > start && nextTable < endIndex){
									endIndex =addPart.indexOf ("</w:tbl>",  endIndex+1);
								}
								else
									break;
							}
							start=nextTable+1;

						}catch(Exception e) {
							break;
						}
					} while(saftyCount<=10000);
					if (endIndex==-1) break; 
					String temp= addPart.substring( startIndex, endIndex + 8 ); 
					if(!temp.contains("</w:t>"))
					arrInput.add(temp);
					startIndex=endIndex+6;
					if(saftyCount >20000) break;
				} catch(Exception e) {
					break;
				}
			}while(true); // for 1st loop to get the tables.
		}catch(Exception e) {
			System.out.println("Error : "+e);
		}
		return arrInput;
	}

	/**
	 * Concatenates the contents of the w:t elements in the XML. "<w:t>Ab</w:t><w:t
	 * xml:space=\"preserve\">c</w:t>" gives "Abc", so rows whose text is split into runs
	 * differently still compare equal.
	 */
	private static String getTextFromRuns(String text)
	{
		String ret="";
		int startIndex=0,saftyCount=0,endIndex;
		String temp;
		try
		{
			do {
				int startIndex1 = text.indexOf("<w:t>",startIndex+1);
				int startIndex2 = text.indexOf("<w:t ",startIndex+1);
				if (startIndex1 == -1)
					startIndex = startIndex2;
				else if(startIndex2 == -1)
					startIndex = startIndex1;
				else if (startIndex1 > startIndex2)
					startIndex = startIndex2;
				else
					startIndex = startIndex1;

				if(startIndex==-1)
					break;
				endIndex = text.indexOf("</w:t>",startIndex+1);
				if(endIndex==-1)
					break;
				// The text starts after the '>' of the opening tag, which also handles w:t tags
				// with attributes.
				temp = text.substring(text.indexOf(">",startIndex)+1, endIndex);
				ret = ret + temp;

			}while(saftyCount <=10000 );
		}catch(Exception e) { }
		return ret;
	}
	/**
	 * Returns the rows of one table's XML, in order, as raw strings that run from an opening w:tr
	 * tag through its closing tag.
	 */
	private static  List<String> getListOfRowswithKeys(String tableSrc) {

		List listOfRows = new ArrayList<String>();


		try{

			int start = 0, end_index = 0;
			String temp = "";
			int saftyCount = 0;
			int index = 0;

			do{
				saftyCount++;
				int index1 = tableSrc.indexOf("<w:tr ", start+1);
				int index2 = tableSrc.indexOf("<w:tr>",start+1);
				if(index1 == -1){
					index = index2;
				}
				else if(index2 == -1){
					index = index1;
				}
				else if (index1 > index2 ){
					index = index2;
				}
				else{
					index = index1;
				}
				if(index== -1) break;
				if(saftyCount > 10000)
					break;

				// Each search resumes one character after the previous row's start, not after its
				// end, so the rows of a nested table are listed again on their own after the row
				// that contains them.
				start = index;
				end_index = tableSrc.indexOf("</w:tr>", start+1);

				temp = tableSrc.substring(start, end_index+7);
				int saftyCount2 = 0;


				try{


					// extend the row while it holds an unclosed nested table
					while(true){
						saftyCount2++;
						// A row that opens a nested table but does not yet close it was cut at an
						// inner row's end, so it is extended to the next "</w:tr>" until the
						// nested table's closing tag is inside it.
						if((temp.contains("<w:tbl>")|| temp.contains("<w:tbl "))&& (!temp.contains("</w:tbl>"))){

							end_index= tableSrc.indexOf("</w:tr>",end_index+1);
							temp = tableSrc.substring(start, end_index+7);
							if(saftyCount2> 1000) break;
						}
						else break;
					}}catch(Exception e){}
				listOfRows.add(temp);                                       //Add a row to list
			}while( true );


		}catch( Exception e ){
			System.out.println( "Error = " + e );
		}

		return listOfRows;
	}


	/**
	 * Counts the $$$-delimited keys in the text, ignoring "$$$S$$$". For "$$$A$$$ $$$S$$$ $$$B$$$"
	 * it finds A, S and B and returns 2; a final "$$$" with no partner is not counted.
	 */
	private static int countKeys(String rows){

		int saftyCount = 0;
		int start_index = 0, end_index = 0;
		String key = "";
		int count = 0;
		try{



			do
			{

				saftyCount++;

				int start_index1 = rows.indexOf("$$$", start_index );
				int start_index2 = rows.indexOf("$$$", start_index );



				if(start_index1 == -1){
					start_index = start_index2;
				}
				else if(start_index2 == -1){
					start_index = start_index1;
				}
				else if (start_index1 > start_index2 ){
					start_index = start_index2;
				}
				else{
					start_index = start_index1;
				}

				if(start_index>=0 ){

					try
					{
						end_index  = rows.indexOf("$$$", start_index+1);
						if(end_index == -1){
							break;
						}
						key = rows.substring(start_index, end_index+3);
						if ( !"$$$S$$$".equalsIgnoreCase(key) )
							count++;
					}
					catch(Exception e){
						System.out.println("Error occured : " + e);
					}
				}


				// The search resumes just past the start of the closing delimiter, so the next
				// opening delimiter is found and the closing one is not reused as an opening.
				start_index = rows.indexOf("$$$", end_index+1);



			}while(start_index != -1 && saftyCount <= 10000);


		}catch(Exception e){


			System.out.println("Exception in  count : " + e);
		}
		return count;




	}


	/**
	 * Renumbers "$$$S$$$" keys across the whole content as S01, S02, and so on, one paragraph at a
	 * time from an opening w:p tag to the next "</w:p>"; keys are found through GetListOfKeys, and
	 * the paragraph text is replaced inside tempSrc.
	 */
	private static String updateSequence(String tempSrc)
	{

		try{

			int start = -1, end_index = 0;
			// The counter is shared by all paragraphs, so numbering continues through the body:
			// the ninth key becomes "S09" and the tenth "S10".
			int count = 1;
			
			String temp = "";
			
			int saftyCount = 0;
			int index = 0;
			do{
				saftyCount++;
				
				int index1 = tempSrc.indexOf("<w:p ", start+1);
				int index2 = tempSrc.indexOf("<w:p>",start+1);
				
				if(index1 == -1){
					index = index2;
				}
				else if(index2 == -1){
					index = index1;
				}
				else if (index1 < index2 ){
					index = index1;
				}
				else{
					index = index2;
				}
				
				if(index== -1) break;
				if(saftyCount > 100000)
					break;
			
				start = index;
				end_index = tempSrc.indexOf("</w:p>", start+1);
				if(end_index== -1) break;
				temp = tempSrc.substring(start, end_index+6);
				
			
				GetListOfKeys obj = new GetListOfKeys();
				
				List<String> set = obj.getKeysFromXML(temp);
				String temp2="";
				if(!set.isEmpty())
				{
					
				}
				// number each $$$S$$$ key of the paragraph as S01, S02, ...
				if( set.contains("$$$S$$$"))
				{
					
					int start_index = 0; 
					String key = "";
					do{
						try
						{
							start_index  = temp.indexOf("$$$", start_index);
							if(start_index == -1)
								break;
							end_index  = temp.indexOf("$$$", start_index+1);
							if(end_index == -1){
								break;
							}
							// The span can contain run markup between the $$$ marks;
							// removeSeperateRunsForKeys is applied before comparing it with
							// "$$$S$$$".
							key = temp.substring(start_index, end_index+3);
							String tempKey=obj.removeSeperateRunsForKeys(key);
							if ( "$$$S$$$".equalsIgnoreCase(tempKey) )
							{
								String seq="";
								if(count<10)
									seq="S0"+count;
								else
									seq="S"+count;
								count++;
								// The whole span, markup included, is replaced by the sequence
								// text.
								temp2=temp.substring(0,start_index)+seq+temp.substring(end_index+3);
								// String.replace changes every identical paragraph in tempSrc, and
								// temp is updated so later keys in this paragraph are found in the
								// new text.
								tempSrc=tempSrc.replace(temp,temp2);
								temp=temp2;
								// The next search starts after the number just written.
								end_index=start_index+seq.length();
							}
							// After any other key the search resumes at its closing delimiter, so
							// each span between two neighbouring $$$ marks is tested in turn,
							// including the gaps between keys.
							start_index = end_index;
						}
						catch(Exception e){
							System.out.println("Error occured : " + e);
						}
					}while(true);
				
					
					
				}
		
			}while( true );

		}catch( Exception e ){
			System.out.println( "Error = " + e );
		}
		return tempSrc;
	}




	/**
	 * Returns the table around the first occurrence of key: the last table opening tag before the
	 * key and the first "</w:tbl>" after that tag. If the key lies between them, the span
	 * including the eight-character closing tag is returned; a key that is not found gives "".
	 */
	private  static String isTable(String addPart,String key) throws FileNotFoundException, IOException
	{
		int endIndexofTable;
		int index;
		int i;
		String t;
		int startIndexofTable=0;
		i=addPart.indexOf(key);
		int saftyCount=0;
		do
		{
			index=addPart.indexOf("<w:tbl>",startIndexofTable + 1);
			if(index==-1)
				index=addPart.indexOf("<w:tbl ",startIndexofTable + 1);
			if( index !=-1 && index < i)
				startIndexofTable=index;
			else
				break;

		}while(saftyCount<=10000);

		// If no opening tag precedes the key, the search starts at position 0.
		endIndexofTable	= addPart.indexOf("</w:tbl>", startIndexofTable);

		if(i > startIndexofTable && i < endIndexofTable)
		{
			t=addPart.substring(startIndexofTable,endIndexofTable+8);
			return t;
		}
		return "";
	}





	/**
	 * Builds file paths under a Test folder of the working directory and runs the sOnlyUpdate "Y"
	 * path, with out3.docx as both inputs and out4.docx as the output.
	 */
	public static void main(String args[]) throws IOException {

		String filewithkeys = ( System.getProperty("user.dir") + File.separator + "Test"+ File.separator +"PolicyNew2.docx" );							
		String filetobeappended = ( System.getProperty("user.dir") + File.separator + "Test"+ File.separator +"PolicyToCompare.docx" );
		String outpath = ( System.getProperty("user.dir") + File.separator + "Test"+ File.separator +"Result.docx" );							
		String outpath4 = ( System.getProperty("user.dir") + File.separator + "Test"+ File.separator +"out.docx" );							
		String outpath2 = ( System.getProperty("user.dir") + File.separator + "Test"+ File.separator +"out2.docx" );							
		String outpath3 = ( System.getProperty("user.dir") + File.separator + "Test"+ File.separator +"out3.docx" );							
		String outpath5 = ( System.getProperty("user.dir") + File.separator + "Test"+ File.separator +"out4.docx" );							


		String keyToReplace = "$$$SHAREDML-6$$$";



		// With sDeleteBlankRows "" and sOnlyUpdate "Y", the S keys of out3.docx are renumbered and
		// written to out4.docx.
		DeleteRowsInTable.run(outpath3, outpath3, outpath5 , "","Y","");


	}





}
