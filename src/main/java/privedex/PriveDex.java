/*
 * Exposes the library's document operations as instance methods that catch any Exception: each
 * call creates a new worker object, hands its arguments over unchanged, and prints the exception
 * on failure. The boolean methods return true only when the worker's run finished without an
 * exception, so false is the caller's only sign of failure. The key-listing methods return the
 * worker's result, or an empty list if it failed. No state is kept between calls.
 */
package privedex;

import java.util.ArrayList;
import java.util.List;

public class PriveDex 
{	
	public boolean MergeDocx(String filewithkeys,String filetobeappended,String outpath,String keyToReplace)
	{
		try
		{
			MergeClauseNew obj = new MergeClauseNew();
			obj.run(filewithkeys,filetobeappended,outpath,keyToReplace);
			return true;
		}
		catch (Exception e)
		{
			System.out.println("Exception occured in MergeDocx : "+e);
			return false;
		}
	}
	
	public boolean ReplaceTextInDocx(String filewithkeys,String outpath,String keyToReplace,String values)
	{
		try
		{
			ReplaceTextInDocx obj = new ReplaceTextInDocx();
			obj.run(filewithkeys,outpath,keyToReplace,values);
			return true;
		}
		catch (Exception e)
		{
			System.out.println("Exception occured in ReplaceTextInDocx : "+e);
			return false;
		}
	}
	
	public boolean MergeClause(String filewithkeys,String filetobeappended,String outpath,String keyToReplace,String sHeader)
	{
		try
		{
			MergeClause obj = new MergeClause();
			obj.run(filewithkeys,filetobeappended,outpath,keyToReplace,sHeader);
			return true;
		}
		catch (Exception e)
		{
			System.out.println("Exception occured in MergeClause : "+e);
			return false;
		}
	}
	
	/**
	 * The string flags are passed through as they are; their meaning is decided by
	 * DeleteRowsInTable.
	 */
	public boolean DeleteRowsInTable(String file_1,String file_2,String output,String sKey,String sOnlyUpdate,String sDeleteBlankRows)
	{
		try
		{
			DeleteRowsInTable obj = new DeleteRowsInTable();
			obj.run(file_1,file_2,output,sKey,sOnlyUpdate,sDeleteBlankRows);
			return true;
		}
		catch (Exception e)
		{
			System.out.println("Exception occured in DeleteRowsInTable : "+e);
			return false;
		}
	}
	
	public List<String> GetListOfKeys(String filewithkeys)
	{
		// Starting from an empty list means a failed read returns an empty list rather than null.
		List<String> sKeys=new ArrayList<String>();
		try
		{
			GetListOfKeys obj = new GetListOfKeys();
			sKeys = obj.getKeys(filewithkeys);
		}
		catch (Exception e)
		{
			System.out.println("Exception occured in GetListOfKeysFromFile : "+e);
		}
		return sKeys;
	}

	public List<String> GetListOfKeysFromXML(String sXML)
	{
		List<String> sKeys=new ArrayList<String>();
		try
		{
			GetListOfKeys obj = new GetListOfKeys();
			sKeys = obj.getKeysFromXML(sXML);
		}
		catch (Exception e)
		{
			System.out.println("Exception occured in GetListOfKeysFromXML : "+e);
		}
		return sKeys;
	}
	
}
