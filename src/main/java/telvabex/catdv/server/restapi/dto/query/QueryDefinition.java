package telvabex.catdv.server.restapi.dto.query;

import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

/**
 * REST form of a stored query: a list of terms that name their field ("clip.name",
 * "clip[U3]", "clip.userFields[identifier]"...) and operation ("has", "eq", "between"...) as
 * query strings do. Terms are ANDed unless logicalOR is set.
 */
public class QueryDefinition
{
	public static class Term
	{
		public String						field;
		public String						op;
		public String						params;
		public boolean						logicalOR;
		public boolean						logicalNOT;
		public boolean						ignoreCase;
	}

	public String							name;
	public Term[]							terms;

	QueryDefinition()
	{
	}

	/**
	 * Each term needs a field and an op. params defaults to "" and ignoreCase to true.
	 */
	public QueryDefinition(JSONObject json) throws Exception
	{
		this.name = json.getString("name");
		JSONArray jsonTerms = json.getJSONArray("terms");
		this.terms = new Term[jsonTerms != null ? jsonTerms.size() : 0];
		for (int i = 0; i < terms.length; i++)
		{
			JSONObject jsonTerm = jsonTerms.getJsonObject(i);
			Term term = new Term();
			term.field = jsonTerm.getMandatoryString("field");
			term.op = jsonTerm.getMandatoryString("op");
			term.params = jsonTerm.getString("params", "");
			term.logicalOR = jsonTerm.getBoolean("logicalOR", false);
			term.logicalNOT = jsonTerm.getBoolean("logicalNOT", false);
			term.ignoreCase = jsonTerm.getBoolean("ignoreCase", true);
			terms[i] = term;
		}
	}
}
