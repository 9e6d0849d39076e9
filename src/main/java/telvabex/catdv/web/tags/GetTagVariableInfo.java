/*
 * Declares to the JSP container the scripting variable that GetTag publishes, naming it from the
 * "path" attribute with the same last-element and singular-form rules as setPath. The variable is
 * typed as JSONObject.
 */
package telvabex.catdv.web.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class GetTagVariableInfo extends TagExtraInfo {
	public VariableInfo[] getVariableInfo(TagData data) {
		String path=data.getAttribute("path").toString();
		String[] pathElements=path.split("/");
		String variableName=pathElements[pathElements.length-1];
		if ((variableName.startsWith("$") || variableName.matches("[0-9]+")) && pathElements.length>1)
			variableName=pathElements[pathElements.length-2];
		// If the variable name if plural, use the singular form, assuming it ends with "s", "ses" or "ies"
		if (variableName.endsWith("ies"))
			variableName=variableName.substring(0,variableName.length()-3)+"y";
		else if (variableName.endsWith("ses"))
			variableName=variableName.substring(0,variableName.length()-2);
		else if (variableName.endsWith("s"))
			variableName=variableName.substring(0,variableName.length()-1);
		// NESTED scope with declare set to true makes the variable exist only between the tag's
		// start and end.
		return new VariableInfo[] { new VariableInfo(variableName,"telvabex.common.rest.serialization.JSONObject",true,VariableInfo.NESTED) };
	}
}
