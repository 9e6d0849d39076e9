/*
 * Thin wrappers that read an import source's fields, insert an import source, and replace its
 * fields through the context's repository.
 */
package telvabex.catdv.server.data;

import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SImportSource;

public class SourceData
{
	public static SField[] getImportSourceFields(DataContext context, int importSourceID)
	{
		SQLRepository repository = context.getRepository();
		List<SField> importSourceFields = repository.getImportSourceFields(importSourceID);
		// Copies the repository's list into an array; an empty list gives an empty array.
		return importSourceFields.toArray(new SField[importSourceFields.size()]);
	}
	
	public static void insertImportSource(DataContext context, SImportSource importSource)
	{
		SQLRepository repository = context.getRepository();
		repository.insertImportSource(importSource);
	}
	
	/**
	 * Replace the import source fields of the given import source with the supplied fields (does nothing if none are supplied)
	 */
	public static void replaceImportSourceFields(DataContext context, int importSourceID, SField[] importSourceFields, boolean update)
	{
		SQLRepository repository = context.getRepository();
		// Only null is skipped here; an empty array is still passed through to the repository.
		if (importSourceFields != null) {
			repository.replaceImportSourceFields(importSourceID, importSourceFields, update);
		}
	}

}
