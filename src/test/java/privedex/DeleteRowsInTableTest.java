package privedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static privedex.Docx.p;
import static privedex.Docx.row;
import static privedex.Docx.table;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeleteRowsInTableTest
{
	@TempDir
	Path dir;

	List<String> run(String body1, String body2, String sKey, String sOnlyUpdate, String sDeleteBlankRows) throws Exception
	{
		String out = dir.resolve("out.docx").toString();
		assertTrue(new PriveDex().DeleteRowsInTable(Docx.write(dir, "1.docx", body1), Docx.write(dir, "2.docx", body2), out, sKey, sOnlyUpdate, sDeleteBlankRows));
		return Docx.body(out);
	}

	@Test
	void keyRemovalReachesEveryTableIncludingTheLast() throws Exception
	{
		String body = table(row("A", "1"), row("$$$k1$$$", "x")) + p("Between")
				+ table(row("B", "2"), row("$$$k1$$$", "$$$k2$$$"), row("$$$k1$$$", "y"));
		assertEquals(List.of("A|1", "Between", "B|2", "|$$$k2$$$"), run(body, body, "$$$k1$$$", "N", ""));
		assertEquals(List.of("B|2"), run(p("No tables"), table(row("$$$k1$$$", "x"), row("B", "2")), "$$$k1$$$", "N", ""));
		String missing = dir.resolve("missing.docx").toString();
		assertFalse(new PriveDex().DeleteRowsInTable(missing, missing, dir.resolve("out.docx").toString(), "$$$k1$$$", "N", ""));
	}

	@Test
	void rowMatchingRemovesRowsOfTheSecondFileFoundInTheFirst() throws Exception
	{
		String first = table(row("$$$a$$$", "Alpha"), row("$$$c$$$", "Gamma"));
		String second = p("Rows") + table(row("$$$a$$$", "Alpha"), row("$$$b$$$ $$$S$$$", "Beta")) + p("Between")
				+ table(row("$$$c$$$", "gamma"), row("$$$S$$$ $$$d$$$", "Delta"));
		assertEquals(List.of("Rows", "$$$b$$$ S01|Beta", "Between", "S02 $$$d$$$|Delta"), run(first, second, "", "", ""));
		assertEquals(List.of("Rows", "$$$b$$$ $$$S$$$|Beta", "Between", "$$$S$$$ $$$d$$$|Delta"), run(first, second, "", "N", ""));
	}

	@Test
	void onlyUpdateNumbersTheSKeysInOrder() throws Exception
	{
		String body = p("$$$S$$$ first") + p("Schedule") + table(row("$$$S$$$", "x")) + p("$$$S$$$ and $$$S$$$") + p("$$$S$$$ last");
		assertEquals(List.of("S01 first", "Schedule", "S02|x", "S03 and S04", "S05 last"), run(body, body, "", "Y", ""));
	}

	@Test
	void blankRowModeDeletesTwoCellRowsWithABlankCell() throws Exception
	{
		String body = table(row("A", "1"), row("B", ""), row("C", "3"), row("D", "", "4"));
		assertEquals(List.of("A|1", "C|3", "D||4"), run(body, body, "", "", "Y"));
		assertEquals(List.of("A|1", "C|3", "D||4"), run(body, body, "", "", "S"));
	}

	@Test
	void blankTableModeRemovesBlankNestedSingleRowTables() throws Exception
	{
		String body = table(row(table(row("", "")) + "<w:p/>", table(row("kept", "")) + "<w:p/>"));
		run(body, body, "", "", "B");
		try (XWPFDocument doc = new XWPFDocument(new FileInputStream(dir.resolve("out.docx").toString())))
		{
			XWPFTableRow outer = doc.getTables().get(0).getRow(0);
			assertEquals(0, outer.getCell(0).getTables().size());
			assertEquals("kept", outer.getCell(1).getTables().get(0).getRow(0).getCell(0).getText());
		}
		assertEquals(List.of("plain|x"), run(table(row("plain", "x")), body, "", "", "B"));
	}
}
