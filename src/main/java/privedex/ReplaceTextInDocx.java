package privedex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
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

/**
 * Fills $$$key$$$ placeholders in a .docx by cutting the body XML out as text, editing that string
 * and parsing it back into the document.
 */
public class ReplaceTextInDocx {

	/**
	 * Replaces one key. values may be "~"-separated to fill table rows. For a key containing
	 * "commercialUnderwriterSignature", values holds text with base64 image data.
	 */
	public static void run(String filewithkeys, String outpath, String keyToReplace, String values) throws Exception {
		System.out.println("<===== Word File ReplaceTextInDocx Starts for key " + keyToReplace + " =====>");

		File newFile = new File(outpath);
		List<File> srcfile = new ArrayList<File>();

		// Add file 1 (Word file containing keys) in source file array
		File file1 = new File(filewithkeys);
		srcfile.add(file1);

		// srcDocument, appendDocument and document all end up as the same object; the finally
		// block closes it under each name.
		XWPFDocument srcDocument = null;
		XWPFDocument appendDocument = null;
		XWPFDocument document = null;
		OPCPackage open = null;
		OutputStream dest = null;
		FileInputStream in = null;

		try {
			// The output file is opened, and so truncated, before the template is read.
			// filewithkeys and outpath must therefore be different files, and a failed run leaves
			// an empty or partial output and throws.
			dest = new FileOutputStream(newFile);

			// Create an array list to store all documents
			ArrayList<XWPFDocument> documentList = new ArrayList<XWPFDocument>();

			for (int i = 0; i < srcfile.size(); i++) {

				System.out.println("Path is : " + srcfile.get(i).getPath());

				// read main word file
				in = new FileInputStream(srcfile.get(i).getPath());

				open = OPCPackage.open(in);

				// Document object
				document = new XWPFDocument(open);

				// Add all word document into array list
				documentList.add(document);
			}
			// Copy of Add file 1 (Word file containing keys)
			srcDocument = documentList.get(0);

			// Copy of Add file 1 (Word file containing keys)
			appendDocument = srcDocument;

			// Get objects of all text
			CTBody firstBody = srcDocument.getDocument().getBody();

			// Get objects from last document
			CTBody append = appendDocument.getDocument().getBody();

			// addPart comes from the outer form with the body's own start and end tags cut off.
			// prefix and sufix come from the fragment form, so prefix + addPart + sufix parses
			// back as a CTBody.
			XmlOptions optionsOuter = new XmlOptions();
			optionsOuter.setSaveOuter();

			// Get xml of srcDocument
			String srcString = firstBody.xmlText(optionsOuter);

			// Get xml of appendDocument
			String appendString = append.xmlText();

			// Strip the xml-fragment wrapper from the xml
			String tempSrc = appendString;
			int startIndex = tempSrc.indexOf("<xml-fragmen");
			if (startIndex >= 0) {
				int endIndex = tempSrc.indexOf(">", startIndex);
				tempSrc = tempSrc.substring(endIndex + 1);
				tempSrc = tempSrc.replace("</xml-fragment>", "");
			}

			// Opening tag of the body
			String prefix = appendString.substring(0, appendString.indexOf(">") + 1);

			// To complete the xml
			String sufix = appendString.substring(appendString.lastIndexOf("<"));

			// Inner xml of the body
			String addPart = srcString.substring(srcString.indexOf(">") + 1, srcString.lastIndexOf("<"));

			List<XWPFParagraph> allParagraphs = appendDocument.getParagraphs();

			// Search for key enclosed in $$$ type keys
			int start_index = addPart.indexOf("$$$", 0);

			if (start_index >= 0) {
				int end_index = 0;
				String key = "";
				String value = "";
				String temp = "";
				// Caps the scan at about 10,000 keys.
				int saftyCount = 0;

				do {
					saftyCount++;
					if (start_index >= 0) {
						try {
							// End Index is second "$$$" Text found after start Index
							end_index = addPart.indexOf("$$$", start_index + 1);
							value = addPart.substring(start_index + 3, end_index);
							key = addPart.substring(start_index, end_index + 3);
						} catch (Exception e) {
							key = "";
						}
					}

					// Matching here is by substring with the $$$ markers stripped, so any document
					// key containing the requested name enters this block. The table and paragraph
					// replacement further down still needs an exact match.
					if (key.contains(keyToReplace.replace("$$$", ""))) {
						// SIGNATURE CHECK
						try {
							// The signature branch edits runs through the XWPF objects, not the
							// XML string. It then writes and returns, so the string-built body
							// below is never parsed in this case.
							if (keyToReplace.contains("commercialUnderwriterSignature")) {
								for (XWPFParagraph para : allParagraphs) {
									String val = para.getText();

									if (val.contains("commercialUnderwriterSignature")) {
										try {
											// Get base64 of current signature from values string

											String base64 = getBase64(values);
											System.out.println("After getting base64");
											if ("".equals(base64)) {
												// replaceBlank and addImage only touch a run whose
												// whole text equals the key, so a key split over
												// several runs stays in place.
												replaceBlank(para, key); // replace signature with blank
												srcDocument.write(dest);
												return;
											}

											// Convert above base64 of signature in jpeg image
											String sPath = System.getProperty("user.dir") + File.separator + "Documents"
													+ File.separator + "TempImages";

											if (!new File(sPath).exists()) {
												new File(sPath).mkdirs();
											}

											// The file name is the timestamp with its separators
											// removed, leaving only digits, so files made in the
											// same millisecond share a name.
											Timestamp timestamp = new Timestamp(System.currentTimeMillis());

											String fileName = timestamp.toString().replace("-", "").replace(" ", "")
													.replace(":", "").replace(".", "");

											sPath = sPath + File.separator + fileName + ".jpeg";
											System.out.println("File path for signature : " + sPath);
											// convertBase64 decodes before its own try, so
											// malformed base64 throws into the catch below and the
											// key is blanked.
											if (convertBase64(base64, sPath)) {
												addImage(para, sPath, key); // Add signature in file
												System.out.println("Image added successfully ");
											} else {
												replaceBlank(para, key); // replace signature with blank
											}

											// Write Word file to File
											srcDocument.write(dest);
											return;
										} catch (Exception e) {
											System.out.println("Error in adding signature new : " + e);
											replaceBlank(para, key); // replace signature with blank
											// Write Word file to File
											srcDocument.write(dest);
											return;
										}
									}
								} // For Loop Ends
							}
						} catch (Exception e) {
							System.out.println("Error in adding signature : " + e);
						}

						// Add countries in bulk
						try {
							if (keyToReplace.contains("countries_country")) {
								// Function to get the table containing (countries_country) key
								String check = isTable(addPart, key);

								if (!"".equals(check) && !"".equals(values)) {
									String tempTableSrc = addCountryRows(check, values, key); // function call for adding
																								// Rows to the table

									addPart = addPart.replace(check, tempTableSrc);
									// Only the first country table is expanded; the break ends the
									// scan and goes straight to rebuilding the body.
									break;
								}
							}
						} catch (Exception e) {
							System.out.println("Error in adding countries : " + e);
						}

						if (key.equals(keyToReplace)) {

							// Function to get the table containing $$$keys$$$
							String check = isTable(addPart, key);

							if (!"".equals(check) && !"".equals(values)) {

								String tempTableSrc = addTableRows(check, values, key); // function call for adding Rows
																						// to the tables

								addPart = addPart.replace(check, tempTableSrc);
							} else {
								addPart = replaceTextinParagraph(addPart, key, values); // function call for adding text
																						// in paragraphs
							}
							// The key is gone and what follows it may have moved, so the scan starts over.
							end_index = -1;
						}
					}

					// The scan resumes just after the first character of the closing marker.
					start_index = addPart.indexOf("$$$", end_index + 1);
				} while (start_index != -1 && addPart.contains("$$$") && saftyCount <= 10000);
			}

			// Create Body of xml of firstDocument
			CTBody makeBody = CTBody.Factory.parse(prefix + addPart + sufix);

			// Set Body of xml in srcDocument
			firstBody.set(makeBody);

			// Write Word file to File
			srcDocument.write(dest);

		} catch (InvalidFormatException | IOException | XmlException e) {
			System.err.println("Error Occurred : " + e);
			e.printStackTrace();
			throw e;
		} finally {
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
	 * Counts <w:t> text elements whose content has at least one ASCII letter or digit. Searching
	 * "<w:t>" and "<w:t " separately keeps <w:tbl>, <w:tc>, <w:tr> and <w:tab/> from matching.
	 */
	private static int CountRuns(String text) {
		ArrayList arr = new ArrayList();
		ArrayList arr1 = new ArrayList();
		ArrayList arr2 = new ArrayList();
		boolean left = true;
		int startIndex = 0;
		int endIndex = 0;
		int saftyCount = 0;

		do {

			int startIndex1 = text.indexOf("<w:t>", startIndex);
			int startIndex2 = text.indexOf("<w:t ", startIndex);

			if (startIndex1 == -1) {
				startIndex = startIndex2;
			} else if (startIndex2 == -1) {
				startIndex = startIndex1;
			} else if (startIndex1 > startIndex2) {
				startIndex = startIndex2;
			} else {
				startIndex = startIndex1;
			}

			if (startIndex == -1) {
				break;
			}

			try {
				endIndex = text.indexOf("</w:t>", startIndex + 1);
				if (endIndex == -1)
					break;

				// The slice starts at the tag's closing ">". RemoveSpecialCharacters turns that
				// into a space, so it never counts as text.
				String temp = text.substring(text.indexOf(">", startIndex), endIndex);
				// Remove all special characters from the string
				temp = RemoveSpecialCharacters(temp);

				startIndex = endIndex + 6;

				if ("".equals(temp.trim()))
					continue;

				arr.add(temp);
			} catch (Exception e) {
				break;
			}
		} while (saftyCount <= 10000);
		return arr.size();
	}

	/**
	 * Works on the paragraph that holds the first occurrence of key: from the last "<w:p" before
	 * it to the next "</w:p>". The whole paragraph is removed, not just blanked, when values is
	 * empty and there is only one text element. The same happens for any "Clause" key with an
	 * empty value.
	 */
	private static String replaceTextinParagraph(String addPart, String key, String values)
			throws FileNotFoundException, IOException {
		String ret = "";

		int prevIndex = 0;
		int count = 0;
		int i = addPart.indexOf(key);
		int saftyCount = 0;
		int index = 0;

		do {
			// Searching "<w:p " and "<w:p>" keeps <w:pPr> and <w:proofErr> from counting as
			// paragraph starts.
			int index1 = addPart.indexOf("<w:p ", prevIndex + 1);
			int index2 = addPart.indexOf("<w:p>", prevIndex + 1);

			// Get index which is minimum from above 2 indexes
			if (index1 > index2) {
				index = index2;
			}
			if (index2 > index1) {
				index = index1;
			}
			if (index1 == -1) {
				index = index2;
			}
			if (index2 == -1) {
				index = index1;
			}

			if (index != -1 && index < i) {
				prevIndex = index;
			} else {
				break;
			}
		} while (saftyCount <= 10000);

		int end = addPart.indexOf("</w:p>", prevIndex);
		String t = addPart.substring(prevIndex, end + 6);

		count = CountRuns(t);
		if (key.contains("Clause") && "".equals(values))
			count = 1;
		String temp = "";
		if (count == 1 && "".equals(values)) {
			temp = t.replace(t, values);
		} else {
			temp = t.replace(key, values);
		}
		// String.replace hits every identical copy of this paragraph in the body, not only the one
		// found.
		ret = addPart.replace(t, temp);

		return ret;
	}

	/**
	 * Returns the XML of the table around the first occurrence of key: from the last table start
	 * before it to the next "</w:tbl>". Returns "" when the key lies outside that range, or when no
	 * table starts before it.
	 */
	private static String isTable(String addPart, String key) throws FileNotFoundException, IOException {
		String ret = "";
		int startIndexofTable = 0;
		int i = addPart.indexOf(key);
		int saftyCount = 0;
		int index = 0;

		do {

			index = addPart.indexOf("<w:tbl>", startIndexofTable + 1);

			if (index == -1) {
				index = addPart.indexOf("<w:tbl ", startIndexofTable + 1);
			}

			if (index != -1 && index < i) {
				startIndexofTable = index;
				continue;
			} else {
				break;
			}
		} while (saftyCount <= 10000);

		int endIndexofTable = addPart.indexOf("</w:tbl>", startIndexofTable);
		if (i > startIndexofTable && i < endIndexofTable && addPart.startsWith("<w:tbl", startIndexofTable)) {
			String t = addPart.substring(startIndexofTable, endIndexofTable + 8);
			return t;
		}
		return ret;
	}

	/**
	 * Values are "~"-separated. A single value replaces the key throughout the table. If the table
	 * already has as many key rows as values, each row is filled in order; otherwise the key row
	 * is cloned once per value. Example: one key row and "A~B~C" give three rows holding A, B and
	 * C in place of the original.
	 */
	private static String addTableRows(String tableSrc, String replaceText, String key)
			throws FileNotFoundException, IOException {
		try {

			int startIndexofRow = 0;
			int i = tableSrc.indexOf(key);
			int saftyCount = 0;
			int index = 0;

			// Data required
			String[] values = replaceText.split("~"); // Values to be appended
			int size = values.length; // Size of values
			int endIndexofRow = 0;
			String tempRow = "";
			List listOfRows = new ArrayList();

			do {
				saftyCount++;
				index = tableSrc.indexOf("<w:tr ", startIndexofRow + 1);

				if (index == -1) {
					index = tableSrc.indexOf("<w:tr>", startIndexofRow + 1);
				}
				if (index != -1 && index < i) {
					startIndexofRow = index;
					continue;
				} else {
					break;
				}
			} while (saftyCount <= 10000);

			// Created end Index from start Index
			endIndexofRow = tableSrc.indexOf("</w:tr>", startIndexofRow);

			// Row of the Table to be replicated
			tempRow = tableSrc.substring(startIndexofRow, endIndexofRow + 7);
			String NewtempRow = tempRow;

			if (size <= 1 && size > 0) {
				tableSrc = tableSrc.replace(key, values[0]);

				return tableSrc;
			}

			int NoOfRows = 0;
			int start = 0;
			int NoOfRowswithKeys = 0;
			int end_index = 0;
			String temp = "";

			while (true) {
				NoOfRows++;
				saftyCount++;

				index = tableSrc.indexOf("<w:tr ", start + 1);
				if (index == -1) {
					index = tableSrc.indexOf("<w:tr>", start + 1);
				}

				if (index != -1 && saftyCount <= 10000) {
					start = index;
					end_index = tableSrc.indexOf("</w:tr>", start + 1);
					temp = tableSrc.substring(start, end_index + 7);

					if (temp.contains(key)) {
						listOfRows.add(temp);
						NoOfRowswithKeys++;
					}
					continue;
				} else {
					if (NoOfRowswithKeys == size) {
						NewtempRow = "";

						// Merge all rows from listOfRows to newly created String
						String t = "";
						for (int k = 0; k < listOfRows.size(); k++) {

							String Tempstr = listOfRows.get(k).toString();
							t = t + Tempstr;
							// t is replaced as a whole each time. Earlier rows no longer hold the
							// key, so only the row just appended takes values[k].
							t = t.replace(key, values[k]);
							// concatenate the old rows in NewTempRow
							NewtempRow = NewtempRow + listOfRows.get(k).toString();

						}

						// Replace the old rows with the filled-in rows
						tableSrc = tableSrc.replace(NewtempRow, t);

						return tableSrc;
					} else {
						tempRow = tempRow.replace(key, values[0]);

						for (int j = 1; j < size; j++) {

							if (NoOfRowswithKeys != size) {
								// NewtempRow is still the untouched key row here, so each appended
								// copy is the only part still holding the key.
								tempRow += NewtempRow;
							}

							tempRow = tempRow.replace(key, values[j]);
						}

						// Replace old table with new table which contains required number of rows
						tableSrc = tableSrc.replace(NewtempRow, tempRow);

						return tableSrc;
					}
				}
			}

		} catch (Exception e) {
			System.out.println(e);
		}
		return "";
	}

	/**
	 * Spreads the "~"-separated values over the cells of the key row, left to right, from the key
	 * cell on. Each cell becomes a copy of the first cell holding the key, with the value filled in.
	 * A new copy of the row starts when its cells are used up. Example: 3 cells and 7 values give
	 * three rows; the last row has the seventh value in its first cell and its other two cells as in
	 * the template.
	 */
	private static String addCountryRows(String tableSrc, String replaceText, String key) {
		try {

			int startIndexofRow = 0;
			int i = tableSrc.indexOf(key);
			int saftyCount = 0;
			int index = 0;

			// Data required
			String[] values = replaceText.split("~"); // Values to be appended
			int size = values.length; // Size of values
			int endIndexofRow = 0;
			String tempRow = "";
			List listOfRows = new ArrayList();

			// A single value goes into every place the key occurs in the table.
			if (size == 1) {
				tableSrc = tableSrc.replace(key, values[0]);
				return tableSrc;
			}

			do {
				saftyCount++;
				index = tableSrc.indexOf("<w:tr ", startIndexofRow + 1);

				if (index == -1) {
					index = tableSrc.indexOf("<w:tr>", startIndexofRow + 1);
				}
				if (index != -1 && index < i) {
					startIndexofRow = index;
					continue;
				} else {
					break;
				}
			} while (saftyCount <= 10000);

			// Created end Index from start Index
			endIndexofRow = tableSrc.indexOf("</w:tr>", startIndexofRow);

			// Row of the Table to be replicated
			tempRow = tableSrc.substring(startIndexofRow, endIndexofRow + 7);
			String NewtempRow = tempRow;
			int startIndexofCol = 0;
			int index1 = 0;
			int index2 = 0;
			String tempCol = "";

			// GET NUMBER OF COLUMNS IN NEW TEMP ROW
			int count = 0;
			int safty = 0;
			do {
				safty++;
				index1 = NewtempRow.indexOf("</w:tc>", index1);
				if (index1 != -1) {
					count++;
					index1 = index1 + "</w:tc>".length();
					continue;
				} else {
					break;
				}
			} while (safty <= 1000);

			// Extra rows beyond the first: 7 values over 3 cells gives 2, and 6 values gives 1.
			int rowsToAdd = 0;
			if (count > 0) {
				if (size % count != 0) {
					rowsToAdd = (size / count);
				} else
					rowsToAdd = (size / count) - 1;
				System.out.println(rowsToAdd);
			}

			int counter = 0;
			// Cells before the key cell, in the key row and in each copy of it, keep their content.
			int lead = StringUtils.countMatches(tempRow.substring(0, tempRow.indexOf(key)), "</w:tc>");
			int cells = 0;

			// GET COLUMNS FROM NEW TEMP ROW
			String sColWithKey = "";
			for (int j = 0; j < size; j++) {

				index1 = NewtempRow.indexOf("<w:tc ", startIndexofCol + 1);

				index2 = NewtempRow.indexOf("<w:tc>", startIndexofCol + 1);

				if (index1 > index2) {
					startIndexofCol = index2;
				} else
					startIndexofCol = index1;

				if (index1 == -1) {
					startIndexofCol = index2;
				} else if (index2 == -1) {
					startIndexofCol = index1;
				}

				if (startIndexofCol == -1)
					break;

				int endIndexofCol = NewtempRow.indexOf("</w:tc>", startIndexofCol);

				if (endIndexofCol == -1)
					break;

				tempCol = NewtempRow.substring(startIndexofCol, endIndexofCol + 7);

				// GET THE COLUMN WHICH CONTAINS KEY AND STORE IT IN sColWithKey STRING
				if (tempCol.contains(key.replace("$$$", "")) && "".equals(sColWithKey)) {
					sColWithKey = tempCol;
				}

				if (cells++ % count < lead) {
					j--;
					continue;
				}

				String sColWithValue = sColWithKey.replace(key, values[j]);

				NewtempRow = StringUtils.replaceOnce(NewtempRow, tempCol, sColWithValue); // FIRST TIME IT WILL FIND AND
																							// REPLACE

				counter++;

				if (counter % (count - lead) == 0 && counter != size) {
					NewtempRow = NewtempRow + tempRow;
				}

			}
			// Replace old table with new table which contains required number of rows
			tableSrc = tableSrc.replace(tempRow, NewtempRow);
			return tableSrc;

		} catch (Exception e) {
			System.out.println(e);
		}
		return "";
	}

	/**
	 * The key's "_"-separated parts are a path into the JSON: "insured_insuredName" reads insured,
	 * then insuredName. When the last level is an array, the field is read from every element and
	 * joined with "~", the form the table fillers split on. Keys of more than three parts, and a
	 * missing first or last part, give "".
	 */
	public static String getDataFromPayLoad(String sPayLoad, String sKey) {
		String sData = "";
		String[] keys = sKey.split("_");
		JSONObject json = (JSONObject) JSONValue.parse(sPayLoad);
		if (keys.length > 1 && json.get(keys[0]) == null)
			return sData;

		switch (keys.length) {
		case 1:
			try {
				sData = json.get(sKey).toString();
			} catch (Exception e) {
				sData = "";
			}
			break;
		case 2:
			String temp = json.get(keys[0]).toString();

			try {
				// Nested values are turned back into JSON text and parsed again. An array fails
				// the cast and goes to the array branch.
				JSONObject json2 = (JSONObject) JSONValue.parse(temp);
				sData = Objects.toString(json2.get(keys[1]), "");
			} catch (Exception e) {
				JSONArray json2 = (JSONArray) JSONValue.parse(temp);

				for (Object t : json2) {
					JSONObject j = (JSONObject) t;

					if ("".equals(sData)) {
						sData = j.get(keys[1]).toString();
					} else {
						sData += "~" + j.get(keys[1]).toString();
					}
				}
			}

			break;
		case 3:
			String temp1 = json.get(keys[0]).toString();
			JSONObject json2 = (JSONObject) JSONValue.parse(temp1);

			String temp2 = json2.get(keys[1]).toString();

			try {

				JSONObject json3 = (JSONObject) JSONValue.parse(temp2);
				sData = Objects.toString(json3.get(keys[2]), "");
			} catch (Exception e) {
				JSONArray json3 = (JSONArray) JSONValue.parse(temp2);

				for (Object t : json3) {
					JSONObject j = (JSONObject) t;

					if ("".equals(sData)) {
						sData = j.get(keys[2]).toString();
					} else {
						sData += "~" + j.get(keys[2]).toString();
					}
				}
			}

			break;
		default:
			break;
		}

		return sData;
	}

	/**
	 * Each run whose whole text equals sKey is blanked and gets the image, sized 200 by 50 points.
	 * Units.toEMU multiplies by 12,700, so 200 points is 2,540,000 EMU.
	 */
	public static void addImage(XWPFParagraph p, String sImagePath, String sKey) {
		try {
			XWPFRun lastRun = null;
			List<XWPFRun> runs = p.getRuns();
			if (runs != null) {

				for (XWPFRun r : runs) {
					String temp = r.getText(0);
					if (temp != null && temp.equals(sKey)) {

						String imgFile = sImagePath;
						try (FileInputStream is = new FileInputStream(imgFile)) {
							r.setText(" ", 0);
							r.addPicture(is, XWPFDocument.PICTURE_TYPE_JPEG, imgFile, Units.toEMU(200), Units.toEMU(50));
						}

					}
				}
			}

		} catch (Exception e) {
			System.out.println("Error occured in adding Image : " + e);
		}
	}

	public static void replaceBlank(XWPFParagraph p, String sKey) {
		try {
			XWPFRun lastRun = null;
			List<XWPFRun> runs = p.getRuns();
			if (runs != null) {

				for (XWPFRun r : runs) {
					String temp = r.getText(0);
					if (temp != null && temp.equals(sKey)) {

						r.setText(" ", 0);

					}
				}
			}

		} catch (Exception e) {
			System.out.println("Error occured in replaceBlank : " + e);
		}
	}

	/**
	 * Returns false only when writing the file fails; decoding errors propagate to the caller.
	 */
	private static boolean convertBase64(String crntImage, String sImagePath) {
		byte[] data = Base64.getDecoder().decode(crntImage);
		try (OutputStream stream = new FileOutputStream(sImagePath)) {
			stream.write(data);
			return true;
		} catch (Exception e) {
			System.err.println("Couldn't write to file..." + e);
		}
		return false;
	}

	/**
	 * Takes the text after "base64," (7 characters) up to an escaped end marker. It tries the
	 * double-escaped form first, then the single-escaped form, then "/&amp" and "&amp". With no
	 * "base64," or no end, "" is returned, which the caller treats as no signature.
	 */
	public static String getBase64(String data) {
		String sBase64 = "";
		try {
			int start = data.indexOf("base64,");
			if (start == -1)
				return sBase64;
			int end = data.indexOf("&amp;quot;/&amp;gt;");

			if (end == -1) {
				end = data.indexOf("&quot;/&gt;");
			}
			if (end == -1) {
				end = data.indexOf("/&amp", start);
			}
			if (end == -1) {
				end = data.indexOf("&amp", start);
			}
			sBase64 = data.substring(start + 7, end);
		} catch (Exception e) {
			System.err.println("Couldn't get Base64..." + e);
		}
		return sBase64;
	}

	/**
	 * Replaces each character outside ASCII letters and digits with a space and keeps the length:
	 * "a-b" becomes "a b". Accented letters also become spaces.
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
	 * Fills every key in the document that appears, $$$ markers included, as a key of data; keys
	 * not in data stay in the text. Unlike run, there is no signature handling and country tables
	 * do not end the scan.
	 */
	public static void ReplaceAllKeys(String filewithkeys, String outpath, JSONObject data)
			throws Exception {
		System.out.println("<===== Word File ReplaceAllKeys Starts for data " + data + " =====>");

		File newFile = new File(outpath);
		List<File> srcfile = new ArrayList<File>();

		// Add file 1 (Word file containing keys) in source file array
		File file1 = new File(filewithkeys);
		srcfile.add(file1);

		XWPFDocument srcDocument = null;
		XWPFDocument appendDocument = null;
		XWPFDocument document = null;
		OPCPackage open = null;
		OutputStream dest = null;
		FileInputStream in = null;

		try {
			dest = new FileOutputStream(newFile);

			// Create an array list to store all documents
			ArrayList<XWPFDocument> documentList = new ArrayList<XWPFDocument>();

			for (int i = 0; i < srcfile.size(); i++) {

				System.out.println("Path is : " + srcfile.get(i).getPath());

				// read main word file
				in = new FileInputStream(srcfile.get(i).getPath());

				open = OPCPackage.open(in);

				// Document object
				document = new XWPFDocument(open);

				// Add all word document into array list
				documentList.add(document);
			}
			// Copy of Add file 1 (Word file containing keys)
			srcDocument = documentList.get(0);

			// Copy of Add file 1 (Word file containing keys)
			appendDocument = srcDocument;

			// Get objects of all text
			CTBody firstBody = srcDocument.getDocument().getBody();

			// Get objects from last document
			CTBody append = appendDocument.getDocument().getBody();

			XmlOptions optionsOuter = new XmlOptions();
			optionsOuter.setSaveOuter();

			// Get xml of srcDocument
			String srcString = firstBody.xmlText(optionsOuter);

			// Get xml of appendDocument
			String appendString = append.xmlText();

			// Strip the xml-fragment wrapper from the xml
			String tempSrc = appendString;
			int startIndex = tempSrc.indexOf("<xml-fragmen");
			if (startIndex >= 0) {
				int endIndex = tempSrc.indexOf(">", startIndex);
				tempSrc = tempSrc.substring(endIndex + 1);
				tempSrc = tempSrc.replace("</xml-fragment>", "");
			}

			// Opening tag of the body
			String prefix = appendString.substring(0, appendString.indexOf(">") + 1);

			// To complete the xml
			String sufix = appendString.substring(appendString.lastIndexOf("<"));

			// Inner xml of the body
			String addPart = srcString.substring(srcString.indexOf(">") + 1, srcString.lastIndexOf("<"));

			// Search for key enclosed in $$$ type keys
			int start_index = addPart.indexOf("$$$", 0);
			int count = 0;

			if (start_index >= 0) {
				int end_index = 0;
				String key = "";
				String value = "";
				String temp = "";
				int saftyCount = 0;

				do {
					saftyCount++;
					if (start_index >= 0) {
						try {
							// End Index is second "$$$" Text found after start Index
							end_index = addPart.indexOf("$$$", start_index + 1);
							value = addPart.substring(start_index + 3, end_index);
							key = addPart.substring(start_index, end_index + 3);
						} catch (Exception e) {
							key = "";
						}
					}

					if (data.containsKey(key)) {

						// Any value type is turned to text; a "~" inside it splits table rows.
						String values = data.get(key).toString();

						// Add countries in bulk
						try {
							if (key.contains("countries_country")) {
								// Function to get the table containing (countries_country) key
								String check = isTable(addPart, key);

								if (!"".equals(check) && !"".equals(values)) {
									String tempTableSrc = addCountryRows(check, values, key); // function call for adding
																								// Rows to the table

									addPart = addPart.replace(check, tempTableSrc);
								}
							}
						} catch (Exception e) {
							System.out.println("Error in adding countries : " + e);
						}

						// Runs for every matched key, including country keys already handled
						// above.
						String check = isTable(addPart, key);

						if (!"".equals(check) && !"".equals(values)) {

							String tempTableSrc = addTableRows(check, values, key); // function call for adding Rows to
																					// the tables

							addPart = addPart.replace(check, tempTableSrc);
						} else {
							addPart = replaceTextinParagraph(addPart, key, values); // function call for adding text
																					// in paragraphs
						}
						// The key is gone and what follows it may have moved, so the scan starts over.
						end_index = -1;
					}

					start_index = addPart.indexOf("$$$", end_index + 1);
				} while (start_index != -1 && addPart.contains("$$$") && saftyCount <= 10000);
			}

			// Create Body of xml of firstDocument
			CTBody makeBody = CTBody.Factory.parse(prefix + addPart + sufix);

			// Set Body of xml in srcDocument
			firstBody.set(makeBody);

			// Write Word file to File
			srcDocument.write(dest);

		} catch (InvalidFormatException | IOException | XmlException e) {
			System.err.println("Error Occurred : " + e);
			e.printStackTrace();
			throw e;
		} finally {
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
	 * Runs a single-key replacement with an empty value on Test/Result.docx and writes
	 * Test/out.docx.
	 */
	public static void main(String[] args) throws Exception {
		String filewithkeys = System.getProperty("user.dir") + File.separator + "Test" + File.separator + "Policy.docx";

		String filetobeappended = System.getProperty("user.dir") + File.separator + "Test" + File.separator
				+ "3.1 T_Standard_New Policy_23_11_2021.docx";
		String outpath = System.getProperty("user.dir") + File.separator + "Test" + File.separator + "Result.docx";
		String outpath2 = System.getProperty("user.dir") + File.separator + "Test" + File.separator + "out.docx";

		String keyToReplace = "$$$EndorsementLocations$$$";
		String values = "";

		org.json.simple.JSONObject j = new org.json.simple.JSONObject();

		String s = "{\"$$$insuredPercentage_discretionaryCreditLimits$$$\":\"90\","
				+ "\"$$$excessPerInsuredDebt_minimumRetention$$$\":\"Minimum Retention\","
				+ "\"$$$estimatedWholeTurnover_exportTurnover$$$\":\"500,000\","
				+ "\"$$$insuredAddress_insuredAddressLine5$$$\":\"ZZ1 1ZZ\","
				+ "\"$$$estimatedWholeTurnover_estimatedWholeTurnover$$$\":\"1,000,000\","
				+ "\"$$$insuredAddress_insuredAddressLine2$$$\":\"Sample Street\","
				+ "\"$$$insuredPercentage_writtenCreditLimits$$$\":\"90\","
				+ "\"$$$excessPerInsuredDebt_discretionaryCreditLimits$$$\":\"1,500\","
				+ "\"$$$insured_insuredName$$$\":\"Example Trading Limited\","
				+ "\"$$$standardExcusionList_exclusionName$$$\":\"businesses with nil Credit Limits~VAT~government departments, local authorities, statutory bodies~Your holding, subsidiary and associated companies~cash sales~sales where You hold a confirmed letter of credit\","
				+ "\"$$$excessPerInsuredDebt_writtenCreditLimits$$$\":\"1,000\","
				+ "\"$$$primaryCurrency$$$\":\"Pound Sterling\","
				+ "\"$$$preDeliveryCostsPeriod$$$\":\"3 Month(s)\","
				+ "\"$$$natureOfYourBusiness$$$\":\"Trading\"," + "\"$$$minimumPremium_minimumPremiumAmount$$$\":\"\u00a38,694\","
				+ "\"$$$rate_rate$$$\":\"0.966%\","
				+ "\"$$$estimatedWholeTurnover_domesticTurnover$$$\":\"500,000\","
				+ "\"$$$reportingPeriod$$$\":\"30 Days\"," + "\"$$$policyReference$$$\":\"QC00000000XX\","
				+ "\"$$$boundContract_boundContractPeriod$$$\":\"3 Month(s)\","
				+ "\"$$$issueDate$$$\":\"31\\/05\\/2022\","
				+ "\"$$$discretionaryCreditLimitAmount$$$\":\"\u00a310,000\","
				+ "\"$$$insuredAddress_insuredAddressLine4$$$\":\"Sampletown, United Kingdom\","
				+ "\"$$$insuredAddress_insuredAddressLine1$$$\":\"C\\/O Sample &amp; Partners 1st Floor Example House\","
				+ "\"$$$policyCurrencySymbol$$$\":\"\u00a3\""
				+ ",\"$$$maximumLiabilityAmount$$$\":\"200,000\","
				+ "\"$$$overdueReportableAmount$$$\":\"5,000\"}";

		j = (org.json.simple.JSONObject) JSONValue.parse(s);

		run(outpath, outpath2, keyToReplace, values);
	}

}
