package privedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static privedex.Docx.p;
import static privedex.Docx.row;
import static privedex.Docx.runs;
import static privedex.Docx.table;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FillTest
{
	@TempDir
	Path dir;

	String out()
	{
		return dir.resolve("out.docx").toString();
	}

	List<String> fill(String body, String key, String values) throws Exception
	{
		assertTrue(new PriveDex().ReplaceTextInDocx(Docx.write(dir, "in.docx", body), out(), key, values));
		return Docx.body(out());
	}

	@Test
	void replaceTextFillsParagraphsAndDropsAnEmptiedKeyParagraph() throws Exception
	{
		assertEquals(List.of("Dear Ann, hello", "End"), fill(p("Dear $$$name$$$, hello") + p("End"), "$$$name$$$", "Ann"));
		assertEquals(List.of("Start", "End"), fill(p("Start") + p("$$$name$$$") + p("End"), "$$$name$$$", ""));
		assertEquals(List.of("Hi ", "End"), fill(p("$$$name$$$", "<w:jc w:val=\"center\"/><w:spacing w:after=\"0\"/>") + runs("Hi ", "$$$name$$$") + p("End"), "$$$name$$$", ""));
		assertFalse(new PriveDex().ReplaceTextInDocx(dir.resolve("missing.docx").toString(), out(), "$$$name$$$", "Ann"));
	}

	@Test
	void replaceTextAddsTableRowsForEachValue() throws Exception
	{
		assertEquals(List.of("Item|Cover", "A|x", "B|x", "C|x"), fill(table(row("Item", "Cover"), row("$$$item$$$", "x")), "$$$item$$$", "A~B~C"));
	}

	@Test
	void replaceTextSpreadsCountriesOverCellsAndRows() throws Exception
	{
		String key = "$$$countries_country$$$";
		assertEquals(List.of("Countries||", "France|Spain|Italy", "Peru|-|-"), fill(table(row("Countries", "", ""), row(key, "-", "-")), key, "France~Spain~Italy~Peru"));
		assertEquals(List.of("In|France|Spain", "In|Italy|-"), fill(table(row("In", key, "-")), key, "France~Spain~Italy"));
	}

	@Test
	void replaceTextPutsTheSignaturePictureOrABlank() throws Exception
	{
		String key = "$$$commercialUnderwriterSignature$$$";
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		String value = "&lt;img src=&quot;data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg.toByteArray()) + "&quot;/&gt;";
		assertEquals(List.of("Signed:  "), fill(runs("Signed: ", key), key, value));
		assertEquals(1, pictures());
		assertEquals(List.of("Signed:  "), fill(runs("Signed: ", key), key, "no picture"));
		assertEquals(0, pictures());
	}

	int pictures() throws Exception
	{
		try (XWPFDocument doc = new XWPFDocument(new FileInputStream(out())))
		{
			return doc.getAllPictures().size();
		}
	}

	@Test
	void replaceAllKeysFillsTheKeysOfTheMap() throws Exception
	{
		JSONObject map = new JSONObject();
		map.put("$$$name$$$", "Ann");
		map.put("$$$item$$$", "A~B");
		map.put("$$$policyHolderName$$$", "P");
		String in = Docx.write(dir, "in.docx", p("Name: $$$name$$$") + table(row("$$$item$$$", "x")) + p("$$$policyHolderName$$$ / $$$name$$$") + p("$$$other$$$"));
		ReplaceTextInDocx.ReplaceAllKeys(in, out(), map);
		assertEquals(List.of("Name: Ann", "A|x", "B|x", "P / Ann", "$$$other$$$"), Docx.body(out()));
	}

	@Test
	void getDataFromPayLoadFollowsTheKeyPath()
	{
		String json = "{\"top\":\"T\",\"insured\":{\"insuredName\":\"Ann\"},\"a\":{\"b\":{\"c\":\"deep\"}},\"list\":[{\"name\":\"x\"},{\"name\":\"y\"}]}";
		assertEquals("T", ReplaceTextInDocx.getDataFromPayLoad(json, "top"));
		assertEquals("Ann", ReplaceTextInDocx.getDataFromPayLoad(json, "insured_insuredName"));
		assertEquals("deep", ReplaceTextInDocx.getDataFromPayLoad(json, "a_b_c"));
		assertEquals("x~y", ReplaceTextInDocx.getDataFromPayLoad(json, "list_name"));
		assertEquals("", ReplaceTextInDocx.getDataFromPayLoad(json, "insured_missing"));
		assertEquals("", ReplaceTextInDocx.getDataFromPayLoad(json, "missing_name"));
		assertEquals("", ReplaceKeyWithBlank.getDataFromPayLoad(json, "insured_missing"));
		assertEquals("", ReplaceKeyWithBlank.getDataFromPayLoad(json, "missing_b_c"));
	}

	@Test
	void replaceKeyWithBlankBlanksOnlyListedKeys() throws Exception
	{
		String in = Docx.write(dir, "in.docx", p("$$$gone$$$") + runs("Keep ", "$$$blank$$$") + p("$$$stay$$$"));
		ReplaceKeyWithBlank.run(in, out(), List.of("$$$gone$$$", "$$$blank$$$"));
		assertEquals(List.of("Keep ", "$$$stay$$$"), Docx.body(out()));
		assertThrows(Exception.class, () -> ReplaceKeyWithBlank.run(dir.resolve("missing.docx").toString(), out(), List.of("$$$gone$$$")));
	}
}
