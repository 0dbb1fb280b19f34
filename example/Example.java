import java.io.File;

import org.json.simple.JSONObject;

import privedex.MergeDocxUsingXML;
import privedex.PriveDex;

/**
 * Runs each PriveDex job on example/template.docx and example/clause.docx and writes the outputs
 * to example/out. Run from the project folder, as the README shows.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		String template = "example/template.docx";
		String clause = "example/clause.docx";
		File out = new File("example/out");
		out.mkdirs();
		PriveDex dex = new PriveDex();

		System.out.println("GetListOfKeys: " + dex.GetListOfKeys(template));
		System.out.println("GetListOfKeysFromXML: " + dex.GetListOfKeysFromXML("<w:t>$$$</w:t><w:t>policy</w:t><w:t>Reference</w:t><w:t>$$$</w:t>"));
		System.out.println("ReplaceTextInDocx: " + dex.ReplaceTextInDocx(template, path(out, "filled.docx"), "$$$item$$$", "Buildings~Contents~Liability"));
		System.out.println("MergeClause: " + dex.MergeClause(template, clause, path(out, "clause.docx"), "$$$Clause_Cover$$$", "Cover"));
		System.out.println("MergeDocx: " + dex.MergeDocx(template, clause, path(out, "merged.docx"), "$$$Extra$$$"));
		System.out.println("DeleteRowsInTable: " + dex.DeleteRowsInTable(template, template, path(out, "rows.docx"), "$$$item$$$", "N", ""));

		JSONObject map = new JSONObject();
		map.put("$$$Extra$$$", clause);
		System.out.println("MergeDocxUsingXML.run: keys without text " + new MergeDocxUsingXML().run(template, path(out, "fromjson.docx"), map, ""));
	}

	private static String path(File folder, String name)
	{
		return new File(folder, name).getAbsolutePath();
	}
}
