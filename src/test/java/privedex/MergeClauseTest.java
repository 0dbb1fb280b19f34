package privedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static privedex.Docx.p;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeClauseTest
{
	@TempDir
	Path dir;

	static final String LIST_NUMBER = "<w:style w:type=\"paragraph\" w:styleId=\"ListNumber\"><w:name w:val=\"List Number\"/>"
			+ "<w:pPr><w:numPr><w:numId w:val=\"1\"/></w:numPr></w:pPr></w:style>";

	String template() throws Exception
	{
		String key = p("$$$Clause_A$$$", "<w:pStyle w:val=\"ListNumber\"/>" + Docx.numPr("1"));
		return Docx.write(dir, "template.docx", p("Intro") + key + p("End"), Docx.bullets("0", "1"), LIST_NUMBER);
	}

	/** Paragraphs with attributes up to the key, a plain one after it; the key paragraph has no style. */
	String mixedTemplate() throws Exception
	{
		String body = (p("Intro") + p("$$$Clause_A$$$")).replace("<w:p>", "<w:p w:rsidR=\"00B2\">") + p("End");
		return Docx.write(dir, "mixed.docx", body, Docx.bullets("0", "1"), LIST_NUMBER);
	}

	String clause() throws Exception
	{
		String body = p("Clause text") + p("Bullet", Docx.numPr("5"));
		return Docx.write(dir, "clause.docx", body.replace("<w:p>", "<w:p w:rsidR=\"00A1\">"), Docx.bullets("3", "5"), "");
	}

	@Test
	void mergeClauseKeepsTheKeyParagraphAsHeaderOrDropsIt() throws Exception
	{
		String out = dir.resolve("out.docx").toString();
		assertTrue(new PriveDex().MergeClause(template(), clause(), out, "$$$Clause_A$$$", "Header"));
		assertEquals(List.of("Intro", "Header", "Clause text", "Bullet", "End"), Docx.body(out));
		assertTrue(new PriveDex().MergeClause(template(), clause(), out, "$$$Clause_A$$$", ""));
		assertEquals(List.of("Intro", "Clause text", "Bullet", "End"), Docx.body(out));
		assertTrue(Docx.part(out, "word/styles.xml").contains("Body Bullet"));
		assertEquals(BigInteger.ONE, paragraph(out, "Clause text").getNumID());
		String firstWithPPr = Docx.write(dir, "jc.docx", p("Clause text", "<w:jc w:val=\"left\"/>") + p("Bullet"));
		assertTrue(new PriveDex().MergeClause(template(), firstWithPPr, out, "$$$Clause_A$$$", ""));
		assertEquals(BigInteger.ONE, paragraph(out, "Clause text").getNumID());
		String plain = Docx.write(dir, "plain.docx", p("Only") + p("Second"));
		assertTrue(new PriveDex().MergeClause(template(), plain, out, "$$$Clause_A$$$", "Terms & <Conditions>"));
		assertEquals(List.of("Intro", "Terms & <Conditions>", "Only", "Second", "End"), Docx.body(out));
		assertTrue(new PriveDex().MergeClause(mixedTemplate(), clause(), out, "$$$Clause_A$$$", "Header"));
		assertEquals(List.of("Intro", "Header", "Clause text", "Bullet", "End"), Docx.body(out));
		assertFalse(new PriveDex().MergeClause(template(), dir.resolve("missing.docx").toString(), out, "$$$Clause_A$$$", "Header"));
	}

	static org.apache.poi.xwpf.usermodel.XWPFParagraph paragraph(String path, String text) throws Exception
	{
		try (XWPFDocument doc = new XWPFDocument(new FileInputStream(path)))
		{
			return doc.getParagraphs().stream().filter(paragraph -> text.equals(paragraph.getText())).findFirst().orElseThrow();
		}
	}

	@Test
	void mergeClause2GivesTheSameText() throws Exception
	{
		String out = dir.resolve("out.docx").toString();
		String out2 = dir.resolve("out2.docx").toString();
		MergeClause.run(template(), clause(), out, "$$$Clause_A$$$", "Header");
		MergeClause2.run(template(), clause(), out2, "$$$Clause_A$$$", "Header");
		assertEquals(Docx.body(out), Docx.body(out2));
		assertTrue(Docx.part(out2, "word/styles.xml").contains("Body Bullet"));
		assertEquals(BigInteger.TWO, paragraph(out2, "Bullet").getNumIlvl());
		MergeClause2.run(mixedTemplate(), clause(), out2, "$$$Clause_A$$$", "A & B");
		assertEquals(List.of("Intro", "A & B", "Clause text", "Bullet", "End"), Docx.body(out2));
	}
}
