/*
 * Custom JSP tag that includes or skips its body based on one condition, chosen by whichever
 * attribute setter ran last: a page attribute that parses as true, a page attribute that is
 * present, or a request parameter that is present. Each setter records the kind of test, the name
 * to look up and whether the result is inverted. doStartTag evaluates the condition once, the body
 * is never repeated, and the rest of the page always runs.
 */
package telvabex.catdv.web.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class ConditionalTag extends TagSupport {
	private static final long serialVersionUID=1L;

	/**
	 * Only three kinds of test exist; the "not" setters reuse them with the inverted flag.
	 */
	private enum ComparisonType {
		IsTrue,
		IsSet,
		IsParamSet
	}

	private String propertyName=null;
	private ComparisonType comparisonType=ComparisonType.IsTrue;
	private boolean inverted=false;

	public void setIsTrue(String propertyName) throws Exception {
		this.comparisonType=ComparisonType.IsTrue;
		this.propertyName=propertyName;
		this.inverted=false;
	}

	public void setIsFalse(String propertyName) throws Exception {
		this.comparisonType=ComparisonType.IsTrue;
		this.propertyName=propertyName;
		this.inverted=true;
	}

	public void setIsSet(String propertyName) throws Exception {
		this.comparisonType=ComparisonType.IsSet;
		this.propertyName=propertyName;
		this.inverted=false;
	}

	public void setIsNotSet(String propertyName) throws Exception {
		this.comparisonType=ComparisonType.IsSet;
		this.propertyName=propertyName;
		this.inverted=true;
	}

	public void setIsParamSet(String paramName) throws Exception {
		this.comparisonType=ComparisonType.IsParamSet;
		this.propertyName=paramName;
		this.inverted=false;
	}

	public void setIsParamNotSet(String paramName) throws Exception {
		this.comparisonType=ComparisonType.IsParamSet;
		this.propertyName=paramName;
		this.inverted=true;
	}

	public int doStartTag() throws JspException {
		boolean conditionIsTrue=false;

		// Page-attribute tests share one lookup; the parameter test strips every "$" from the
		// name, so "$id" and "id" check the same parameter.
		if (comparisonType==ComparisonType.IsSet || comparisonType==ComparisonType.IsTrue) {
			Object propertyValue=propertyName!=null?pageContext.getAttribute(propertyName):null;
			// The attribute's string form must parse as true, so "TRUE" passes and "yes" or "1" do
			// not; a null name or a missing attribute gives false.
			if (comparisonType==ComparisonType.IsTrue)
				conditionIsTrue=propertyValue!=null && Boolean.parseBoolean(propertyValue.toString());
			else // IsSet
				conditionIsTrue=propertyValue!=null;
		}
		else // IsParamSet
			conditionIsTrue=pageContext.getRequest().getParameter(propertyName.replace("$",""))!=null;

		// Inversion swaps the outcomes, so isNotSet on a missing attribute includes the body.
		if (inverted)
			return conditionIsTrue?Tag.SKIP_BODY:Tag.EVAL_BODY_INCLUDE;
		else
			return conditionIsTrue?Tag.EVAL_BODY_INCLUDE:Tag.SKIP_BODY;
	}

	public int doAfterBody() throws JspException {
		return Tag.SKIP_BODY;
	}

	public int doEndTag() throws JspException { 
		return Tag.EVAL_PAGE;
	}

}
