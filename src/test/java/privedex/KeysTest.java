package privedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static privedex.Docx.p;
import static privedex.Docx.runs;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeysTest
{
	@TempDir
	Path dir;

	static final String THREE_RUNS = "<w:p><w:r><w:t>$$$na</w:t></w:r><w:r><w:t>m</w:t></w:r><w:r><w:t>e$$$</w:t></w:r></w:p>";

	static final String SPLIT = "$$$po</w:t></w:r><w:r><w:t xml:space=\"preserve\">licy$$$";

	@Test
	void getKeysListsEachKeyCleanAndRawButNotS() throws Exception
	{
		String file = Docx.write(dir, "keys.docx", p("Dear $$$name$$$ and $$$S$$$") + runs("$$$po", "licy$$$"));
		assertEquals(List.of(List.of("$$$name$$$", "$$$name$$$"), List.of("$$$policy$$$", SPLIT)), new PriveDex().GetListOfKeys(file));
		assertEquals(List.of(), new PriveDex().GetListOfKeys(dir.resolve("missing.docx").toString()));
	}

	@Test
	void getKeysFromXmlJoinsSplitKeysAndIgnoresAnUnmatchedMarker()
	{
		PriveDex dex = new PriveDex();
		assertEquals(List.of("$$$name$$$"), dex.GetListOfKeysFromXML("<w:t>$$$</w:t><w:t>na</w:t><w:t>me</w:t><w:t>$$$</w:t>"));
		assertEquals(List.of("$$$a$$$"), dex.GetListOfKeysFromXML("<w:t>$$$a$$$ and $$$b</w:t>"));
		assertEquals(List.of("$$$name$$$"), dex.GetListOfKeysFromXML(THREE_RUNS));
	}

	@Test
	void removeAllRunsJoinsKeysButLeavesClauseKeys() throws Exception
	{
		String file = Docx.write(dir, "keys.docx", runs("$$$po", "licy$$$ $$$na", "me$$$") + runs("$$$Clause_", "A$$$") + THREE_RUNS);
		String out = dir.resolve("out.docx").toString();
		new GetListOfKeys().removeAllRunsFromDocument(file, out);
		String xml = Docx.part(out, "word/document.xml");
		assertTrue(xml.contains("<w:t xml:space=\"preserve\">$$$policy$$$ $$$name$$$</w:t>"), xml);
		assertTrue(xml.contains("<w:t>$$$name$$$</w:t>"), xml);
		assertTrue(xml.contains("$$$Clause_</w:t></w:r><w:r><w:t xml:space=\"preserve\">A$$$"), xml);
	}
}
