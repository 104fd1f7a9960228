/*
 * Writes model parameter names, types and min/max bounds to a CSV file under a name,type,min,max
 * header, and reads such a file back into parameter objects. Import checks the header before
 * parsing any row and returns the rows in file order.
 */
package com.norsavia.models.utils;

import com.norsavia.models.ModelParameterInfo;
import com.norsavia.utils.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class MinMaxExportImport
{
	public static void exportToCsv(File file, ModelParameterInfo[] params) throws Exception
	{
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		
		try
		{
			// This is the header that importFromCsv checks for.
			writer.write("name,type,min,max");
			writer.newLine();
			for(int i=0; i<params.length; i++)
			{
				// Names are written without quotes; import strips double quotes if a name has
				// them.
				writer.write(params[i].getName() + ",");
				writer.write(params[i].getType().toString() + ",");
				writer.write(params[i].getMin() + ",");
				writer.write("" + params[i].getMax());
				writer.newLine();
			}
		}
		finally
		{
			writer.close();
		}
	}
	
	public static ModelParameterInfo[] importFromCsv(File file) throws IOException
	{
		BufferedReader reader = new BufferedReader(new FileReader(file));
		
		try
		{
			String line = reader.readLine();
			// StringTokenizer merges consecutive commas, so an empty field shifts later fields
			// left instead of producing an empty token.
			StringTokenizer strTok = new StringTokenizer(line, ",\n\r");
			
			// Extra header columns after the first four are allowed; the match below ignores case
			// and surrounding spaces.
			if(strTok.countTokens() < 4)
				throw new IOException("Invalid min max file");
			
			if(!strTok.nextToken().trim().toLowerCase().equals("name") ||
					!strTok.nextToken().trim().toLowerCase().equals("type") ||
					!strTok.nextToken().trim().toLowerCase().equals("min") ||
					!strTok.nextToken().trim().toLowerCase().equals("max"))
				throw new IOException("Invalid min max file");
			

			ArrayList<ModelParameterInfo> retlist = new ArrayList<ModelParameterInfo>();

			while((line = reader.readLine()) != null)
			{
				// Blank lines are skipped; every other row needs four tokens or nextToken throws.
				if (line.trim().equals(""))
					continue;
				
				strTok = new StringTokenizer(line, ",\n\r");
	
				String name = TextUtils.StripDoubleQuotes(strTok.nextToken().trim());
				// The type column must match an enum constant name exactly after trimming,
				// otherwise valueOf throws.
				ModelParameterInfo.Type type = ModelParameterInfo.Type.valueOf(strTok.nextToken().trim());
				double min = Double.parseDouble(strTok.nextToken());
				double max = Double.parseDouble(strTok.nextToken());
				retlist.add(new ModelParameterInfo(name, type, min, max));
			}
			
			return retlist.toArray(new ModelParameterInfo[0]);			
		}
		finally
		{
			// The reader is closed on both the return path and the exception path.
			reader.close();
		}
	}
}
