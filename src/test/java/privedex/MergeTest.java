package privedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeTest
{
	@TempDir
	Path dir;

	String template(String numbering) throws Exception
	{
		return Docx.write(dir, "template.docx", Docx.p("Before") + Docx.p("$$$Extra$$$") + Docx.p("After"), numbering, "");
	}

	String bulletClause() throws Exception
	{
		return Docx.write(dir, "bullets.docx", Docx.p("Intro") + Docx.p("One", Docx.numPr("5")) + Docx.p("Two", Docx.numPr("5")),
				Docx.bullets("3", "5"), "");
	}

	String out(String name)
	{
		return dir.resolve(name).toString();
	}

	/** The numbering part is named with forward slashes and defines the numId of each bullet. */
	static void assertBulletsDefined(String path, String... bullets) throws Exception
	{
		List<String> names = Docx.entries(path);
		assertTrue(names.contains("word/numbering.xml"), names.toString());
		assertFalse(names.stream().anyMatch(name -> name.contains("\\")), names.toString());
		try (XWPFDocument doc = new XWPFDocument(new FileInputStream(path)))
		{
			for (XWPFParagraph paragraph : doc.getParagraphs())
				if (List.of(bullets).contains(paragraph.getText()))
					assertTrue(paragraph.getNumID() != null && doc.getNumbering().numExist(paragraph.getNumID()), paragraph.getText());
		}
	}

	@Test
	void mergeDocxPutsTheClauseWhereTheKeyParagraphWas() throws Exception
	{
		String clause = Docx.write(dir, "clause.docx", Docx.p("Clause one") + Docx.p("Clause two"));
		assertTrue(new PriveDex().MergeDocx(template(null), clause, out("out.docx"), "$$$Extra$$$"));
		assertEquals(List.of("Before", "Clause one", "Clause two", "After"), Docx.body(out("out.docx")));
		String mixed = Docx.write(dir, "mixed.docx", (Docx.p("Before") + Docx.p("$$$Extra$$$")).replace("<w:p>", "<w:p w:rsidR=\"00B2\">") + Docx.p("After"));
		assertTrue(new PriveDex().MergeDocx(mixed, clause, out("mixed-out.docx"), "$$$Extra$$$"));
		assertEquals(List.of("Before", "Clause one", "Clause two", "After"), Docx.body(out("mixed-out.docx")));
		assertFalse(new PriveDex().MergeDocx(template(null), out("missing.docx"), out("failed.docx"), "$$$Extra$$$"));
	}

	@Test
	void mergeDocxCarriesBulletsIntoTemplateNumbering() throws Exception
	{
		assertTrue(new PriveDex().MergeDocx(template(Docx.bullets("0", "1")), bulletClause(), out("out.docx"), "$$$Extra$$$"));
		assertEquals(List.of("Before", "Intro", "One", "Two", "After"), Docx.body(out("out.docx")));
		assertBulletsDefined(out("out.docx"), "One", "Two");
	}

	@Test
	void mergeDocxRegistersNumberingInTemplateWithoutIt() throws Exception
	{
		assertTrue(new PriveDex().MergeDocx(template(null), bulletClause(), out("out.docx"), "$$$Extra$$$"));
		assertEquals(List.of("Before", "Intro", "One", "Two", "After"), Docx.body(out("out.docx")));
		assertBulletsDefined(out("out.docx"), "One", "Two");
	}

	@Test
	void mergeDocxUsingXmlFillsEachKeyAndNamesKeysWithoutText() throws Exception
	{
		String template = Docx.write(dir, "template.docx", Docx.p("$$$A$$$") + Docx.p("Middle") + Docx.p("$$$B$$$") + Docx.p("$$$C$$$"),
				Docx.bullets("0", "1"), "");
		JSONObject map = new JSONObject();
		map.put("$$$A$$$", bulletClause());
		map.put("$$$B$$$", Docx.write(dir, "plain.docx", Docx.p("Plain")));
		map.put("$$$C$$$", Docx.write(dir, "blank.docx", "<w:p/>"));
		assertEquals(List.of("$$$C$$$"), new MergeDocxUsingXML().run(template, out("out.docx"), map, ""));
		assertEquals(List.of("Intro", "One", "Two", "Middle", "Plain", "$$$C$$$"), Docx.body(out("out.docx")));
		assertBulletsDefined(out("out.docx"), "One", "Two");
	}

	@Test
	void mergeDocxUsingXmlWithoutAnyNumberingGivesADocument() throws Exception
	{
		JSONObject map = new JSONObject();
		map.put("$$$Extra$$$", Docx.write(dir, "plain.docx", Docx.p("Plain")));
		new MergeDocxUsingXML().run(template(null), out("out.docx"), map, "");
		assertEquals(List.of("Before", "Plain", "After"), Docx.body(out("out.docx")));
		assertThrows(Exception.class, () -> new MergeDocxUsingXML().run(out("missing.docx"), out("out.docx"), map, ""));
		String mixed = Docx.write(dir, "mixed.docx", (Docx.p("Before") + Docx.p("$$$Extra$$$")).replace("<w:p>", "<w:p w:rsidR=\"00B2\">") + Docx.p("After"));
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> new MergeDocxUsingXML().run(mixed, out("mixed-out.docx"), map, ""));
		assertEquals(List.of("Before", "Plain", "After"), Docx.body(out("mixed-out.docx")));
	}

	@Test
	void updateContentOfZipRegistersNumberingInATargetWithoutIt() throws Exception
	{
		String numbering = "<w:numbering " + Docx.NS + ">" + Docx.bullets("0", "1") + "</w:numbering>";
		String plain = Docx.write(dir, "plain.docx", Docx.p("Plain"));
		assertTrue(new ZipOperations().updateContentofZip(template(null), out("out.docx"), numbering, plain));
		try (XWPFDocument doc = new XWPFDocument(new FileInputStream(out("out.docx"))))
		{
			assertNotNull(doc.getNumbering().getNum(BigInteger.ONE));
		}
	}

	@Test
	void getAbstractXmlFromFileReadsOneDefinition() throws Exception
	{
		String file = Docx.write(dir, "numbered.docx", Docx.p("x"), Docx.bullets("3", "5") + Docx.bullets("4", "6"), "");
		String definition = Docx.bullets("4", "6");
		assertEquals(definition.substring(0, definition.indexOf("<w:num ")), new ZipOperations().getAbstractXMLFromFile("4", file));
		assertEquals("", new ZipOperations().getAbstractXMLFromFile("9", file));
	}
}
