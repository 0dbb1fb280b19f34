package privedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static privedex.Docx.p;

import java.nio.file.Path;
import java.util.List;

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
	}

	@Test
	void mergeClause2GivesTheSameText() throws Exception
	{
		String out = dir.resolve("out.docx").toString();
		String out2 = dir.resolve("out2.docx").toString();
		MergeClause.run(template(), clause(), out, "$$$Clause_A$$$", "Header");
		MergeClause2.run(template(), clause(), out2, "$$$Clause_A$$$", "Header");
		assertEquals(Docx.body(out), Docx.body(out2));
	}
}
