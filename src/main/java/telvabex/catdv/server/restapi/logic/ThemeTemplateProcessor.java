/*
 * Rewrites a CSS template line by line. Each $variable becomes a colour, each recognised colour
 * function call becomes its computed colour, and all other text is copied through unchanged. The
 * constructor builds the variable table once. process then feeds each line through processLine,
 * which scans characters with the inner StringReader and hands function calls to
 * evaluateColorFunction. That evaluator and evaluateColor, evaluateNumber and
 * evaluateNumberFunction call one another recursively on fresh readers over each argument string,
 * so nested calls such as mix(darken($a, 10%), $b, 50%) resolve from the inside out. Names of
 * variables that had no value accumulate in uniqueVariables across every line processed.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import telvabex.catdv.server.data.WebWorkspaceData;
import telvabex.catdv.server.data.WebWorkspaceData.SWebWorkspaceSchemaItem;
import telvabex.catdv.server.restapi.logic.CssColorUtils.RGBA;
import telvabex.util.Log;

public class ThemeTemplateProcessor
{
    /**
     * Cursor over one string: c holds the current character and i the index of the next one to
     * read, so after construction c is already the first character. eof becomes true once a read
     * runs past the end, and c then keeps the last character read.
     */
    private class StringReader
    {
        private int i;
        private String str;

        public char c;
        public boolean eof;
        
        public StringReader(String str)
        {
            this.str = str;
            i = 0;
            eof = this.str.length() > 0;

            readChar();
        }

        private boolean readChar()
        {
            if (i < str.length())
            {
                c = str.charAt(i++);
                eof = false;
                return true;
            }
            else
            {
                eof = true;
                return false;
            }
        }

        /**
         * Advances c past whitespace without touching eof, and stops on the last character when
         * the rest of the string is whitespace.
         */
        public void eatWhiteSpace()
        {
            while (Character.isWhitespace(c) && i < str.length())
            {
                c = str.charAt(i++);
            }
        }
    }

    private String[] lines;
    /**
     * Names of variables looked up with no value, collected by evaluateVariable and printed by
     * process after all lines are done.
     */
    private Set<String> uniqueVariables = new HashSet<String>();
    /**
     * Maps a variable name to its raw colour text; a null value counts as unset in both
     * evaluateVariable and the override function.
     */
    private Map<String, String> themeVariables;

    public ThemeTemplateProcessor(String cssTemplate, Map<String, Object> themeSettings)
    {
        // Each line is scanned on its own, so a function call has to open and close on one line.
        this.lines = cssTemplate.split("\n");
        themeVariables = new HashMap<String, String>();

        // Precedence comes from put order: schema defaults first, then FIXED_COLORS overwrite any
        // same-named default, then themeSettings overwrite both. defaultValue must be a String or
        // the cast throws ClassCastException.
        for (SWebWorkspaceSchemaItem schemaItem : WebWorkspaceData.getWebThemeSchema())
        {
            themeVariables.put(schemaItem.name, (String)schemaItem.defaultValue);
        }

        for (String[] nameDefault : FIXED_COLORS)
        {
            themeVariables.put(nameDefault[0], nameDefault[1]);
        }

        for (Entry<String, Object> entry : themeSettings.entrySet())
        {
            // A null setting replaces the default with null, which later lookups treat like a
            // missing variable rather than falling back to the default.
            themeVariables.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
        }
    }

    /**
     * Returns the rewritten template with a newline after every line, including the last. Any
     * RuntimeException from an unknown function or a malformed argument propagates out, and no
     * partial output is returned.
     */
    public String process()
    {
        StringBuilder sb = new StringBuilder();

        for (String line : lines)
        {
            StringReader rdr = new StringReader(line);
            sb.append(processLine(rdr)).append("\n");
        }

        // Each unresolved variable name is printed once, since the set drops duplicates.
        for (String variableName : uniqueVariables)
        {
            System.out.println(variableName);
        }

        return sb.toString();
    }

    /**
     * Collects identifier characters in maybeFunctionName until a non-identifier character decides
     * what they were: '(' makes them a call, and anything else flushes them as plain text.
     * Example: for 'color: darken($bg, 10%);' the word color is flushed on ':', darken followed by
     * '(' becomes a colour call with parameters '$bg' and ' 10%', and ';' is copied.
     */
    private String processLine(StringReader rdr)
    {
        StringBuilder sb = new StringBuilder();
        StringBuilder maybeFunctionName = new StringBuilder();

        while (!rdr.eof)
        {
            // The first-character flag stops '$' and digits from starting a name, so $bg is left
            // for readVariable and 10px is copied digit by digit until p starts a name.
            if (isCssIdentifierChar(maybeFunctionName.length() == 0, rdr.c))
            {
                // Potential function name
                maybeFunctionName.append(rdr.c);
                rdr.readChar();
            }
            else if (maybeFunctionName.length() > 0 && rdr.c == '(')
            {
                // Yes, it was indeed a function name.
                String functionName = maybeFunctionName.toString();

                // For a non-colour function only the name is written here. The '(' is left unread
                // and copied by the next iteration, so the arguments are then scanned as ordinary
                // text, and variables inside them are still replaced.
                if (isColorFunction(functionName))
                {
                    // Colour function
                    List<String> parameters = readFunctionParameters(rdr);
                    sb.append(evaluateColorFunction(functionName, parameters).toString());
                }
                else
                {
                    // Not a function we're interested in
                    sb.append(functionName);
                }

                maybeFunctionName.delete(0, maybeFunctionName.length());
            }
            else
            {
                if (maybeFunctionName.length() > 0)
                {
                    sb.append(maybeFunctionName);
                    maybeFunctionName.delete(0, maybeFunctionName.length());
                }

                if (rdr.c == '$')
                {
                    // Read a variable
                    String variable = readVariable(rdr);
                    sb.append(evaluateVariable(variable).toString());
                }
                else
                {
                    sb.append(rdr.c);
                    rdr.readChar();
                }
            }
        }

        // Flushes a name that ran to the end of the line with nothing after it.
        sb.append(maybeFunctionName);

        return sb.toString();
    }

    /**
     * Parses one colour expression at the start of an argument: a $variable, a #hex literal, a
     * nested function call, or a bare identifier handed to RGBA as a colour name. Text after the
     * expression is not examined.
     */
    private RGBA evaluateColor(StringReader rdr)
    {
        rdr.eatWhiteSpace();
        
        if (rdr.c == '$')
        {
            // Read a variable
            String variable = readVariable(rdr);
            return evaluateVariable(variable);
        }
        else if (rdr.c == '#')
        {
            // Color literal
            String colorLiteral = readColorLiteral(rdr);
            return new RGBA(colorLiteral);
        }
        else if (isCssIdentifierChar(true, rdr.c))
        {
            // Function or color name
            String functionOrColorName = readIdentifer(rdr);

            if (rdr.c == '(')
            {
                List<String> parameters = readFunctionParameters(rdr);
                return evaluateColorFunction(functionOrColorName, parameters);
            }
            else
            {
                return new RGBA(functionOrColorName);
            }
        }
        else
        {
            // The position in the message is rdr.i, the index just past the offending character.
            throw new RuntimeException("Expected variable, function or color literal ('" + rdr.str + "' $" + rdr.i + ")");
        }
    }

    /**
     * A leading digit, '.' or '-' starts a literal such as -0.5. An identifier is taken as a
     * number function such as red($c), which extracts one channel from a colour.
     */
    private double evaluateNumber(StringReader rdr)
    {
        rdr.eatWhiteSpace();

        if (Character.isDigit(rdr.c) || rdr.c == '.' || rdr.c == '-')
        {
            // Number literal
            String numberLiteral = readNumberLiteral(rdr);
            return Double.parseDouble(numberLiteral);
        }
        else if (isCssIdentifierChar(true, rdr.c))
        {
            // Potential function name
            String functionName = readIdentifer(rdr);
            List<String> parameters = readFunctionParameters(rdr);
            return evaluateNumberFunction(functionName, parameters);
        }
        else
        {
            throw new RuntimeException("Expected number literal ('" + rdr.str + "' $" + rdr.i + ")");
        }
    }
    
    /**
     * Trims and drops the leading '$', so ' $tooltip-bg' looks up tooltip-bg. A missing or null
     * value yields the fallback colour #FF9999 instead of failing, and records the name for
     * process to print.
     */
    private RGBA evaluateVariable(String variable)
    {
        String variableName = variable.trim().substring(1);
        String value = themeVariables.get(variableName);

        if (value == null)
        {
            Log.debug("Unknown variable: '$" + variableName + "'");
            uniqueVariables.add(variableName);
            return new RGBA("#FF9999");
        }
        else
        {
            return new RGBA(value);
        }
    }

    /**
     * Dispatches on the exact, case-sensitive name. Each branch reads its arguments by position,
     * so too few arguments throw IndexOutOfBoundsException.
     */
    private RGBA evaluateColorFunction(String functionName, List<String> parameters)
    {
        if (functionName.equals("rgba"))
        {
            return CssColorUtils.rgba(evaluateNumber(new StringReader(parameters.get(0))),
                    evaluateNumber(new StringReader(parameters.get(1))),
                    evaluateNumber(new StringReader(parameters.get(2))),
                    evaluateNumber(new StringReader(parameters.get(3))));
        }
        else if (functionName.equals("fade"))
        {
            // The second argument must be a plain percentage such as '20%', which
            // evaluatePercentage turns into 0.2. A variable or function there makes
            // Double.parseDouble throw.
            return CssColorUtils.fade(evaluateColor(new StringReader(parameters.get(0))), evaluatePercentage(parameters.get(1)));
        }
        else if (functionName.equals("fadein"))
        {
            return CssColorUtils.fadein(evaluateColor(new StringReader(parameters.get(0))), evaluatePercentage(parameters.get(1)));
        }
        else if (functionName.equals("darken"))
        {
            return CssColorUtils.darken(evaluateColor(new StringReader(parameters.get(0))), evaluatePercentage(parameters.get(1)));
        }
        else if (functionName.equals("lighten"))
        {
            return CssColorUtils.lighten(evaluateColor(new StringReader(parameters.get(0))), evaluatePercentage(parameters.get(1)));
        }
        else if (functionName.equals("spin"))
        {
            // spin takes a plain number as its second argument, not a percentage.
            return CssColorUtils.spin(evaluateColor(new StringReader(parameters.get(0))),
                    evaluateNumber(new StringReader(parameters.get(1))));
        }
        else if (functionName.equals("mix"))
        {
            return CssColorUtils.mix(evaluateColor(new StringReader(parameters.get(0))),
                    evaluateColor(new StringReader(parameters.get(1))),
                    evaluatePercentage(parameters.get(2)));
        }
        else if (functionName.equals("grayscale"))
        {
            return CssColorUtils.grayscale(evaluateColor(new StringReader(parameters.get(0))));
        }
        else if (functionName.equals("foreground"))
        {
            return CssColorUtils.foreground(evaluateColor(new StringReader(parameters.get(0))));
        }
        else if (functionName.equals("override"))
        {
            // Yields the override variable's value when it is set, otherwise the first argument's
            // colour. The second argument must be written as $name, and unlike in evaluateVariable
            // a missing name is neither logged nor recorded.
            RGBA defaultColor = evaluateColor(new StringReader(parameters.get(0)));
            String overrideVariableName = parameters.get(1).trim().substring(1);
            String overrideValue = themeVariables.get(overrideVariableName);
            return overrideValue == null ? defaultColor : new RGBA(overrideValue);
        }
        else
        {
            throw new RuntimeException("Unknown function ('" + functionName + "')");
        }
    }

    /**
     * Has to list the same names as evaluateColorFunction. A name listed only there is copied
     * through by processLine, and a name listed only here throws at evaluation.
     */
    private boolean isColorFunction(String functionName)
    {
        if (functionName.equals("fade"))
            return true;
        else if (functionName.equals("fadein"))
            return true;
        else if (functionName.equals("rgba"))
            return true;
        else if (functionName.equals("darken"))
            return true;
        else if (functionName.equals("lighten"))
            return true;
        else if (functionName.equals("spin"))
            return true;
        else if (functionName.equals("mix"))
            return true;
        else if (functionName.equals("grayscale"))
            return true;
        else if (functionName.equals("foreground"))
            return true;
        else if (functionName.equals("override"))
            return true;
        else
            return false;
    }

    /**
     * Channel extractors, reachable only inside numeric arguments such as those of rgba or spin.
     */
    private double evaluateNumberFunction(String functionName, List<String> parameters)
    {
        if (functionName.equals("red"))
        {
            return CssColorUtils.red(evaluateColor(new StringReader(parameters.get(0))));
        }
        else if (functionName.equals("green"))
        {
            return CssColorUtils.green(evaluateColor(new StringReader(parameters.get(0))));
        }
        else if (functionName.equals("blue"))
        {
            return CssColorUtils.blue(evaluateColor(new StringReader(parameters.get(0))));
        }
        else if (functionName.equals("alpha"))
        {
            return CssColorUtils.alpha(evaluateColor(new StringReader(parameters.get(0))));
        }
        else
        {
            throw new RuntimeException("Unknown function ('" + functionName + "')");
        }
    }

    /**
     * Trims, removes every '%' and divides by 100, so ' 20%' gives 0.2, and '20' without the sign
     * also gives 0.2.
     */
    private Double evaluatePercentage(String str)
    {
        double percentage = Double.parseDouble(str.trim().replace("%", ""));
        return percentage / 100.0;
    }

    /**
     * Expects rdr on the '(' and splits on top-level commas. Blank arguments are dropped, and rdr
     * is left on the character after the closing ')'. Example: '(darken($a, 10%), $b, 50%)' yields
     * 'darken($a, 10%)', ' $b' and ' 50%', with leading spaces kept for the evaluators to skip.
     */
    private List<String> readFunctionParameters(StringReader rdr)
    {
        List<String> parameters = new ArrayList<String>();
        rdr.readChar(); // read '('

        while (!rdr.eof && rdr.c != ')')
        {
            String parameter = readParameter(rdr);

            if (parameter.trim().length() > 0)
            {
                parameters.add(parameter);
            }

            if (rdr.c == ',') rdr.readChar();
        }
        
        rdr.readChar(); // read ')'

        return parameters;
    }

    private String readParameter(StringReader rdr)
    {
        StringBuilder sb = new StringBuilder();
        int bracketNesting = 0;

        // A comma or ')' ends the argument only at nesting level zero, so inner parentheses are
        // copied along with their contents.
        while (!rdr.eof && (rdr.c != ')' && rdr.c != ',' || bracketNesting > 0))
        {
            sb.append(rdr.c);

            if (rdr.c == '(') bracketNesting++;
            if (rdr.c == ')') bracketNesting--;

            rdr.readChar();
        }
        
        return sb.toString();
    }

    /**
     * Takes the current character unchecked, then extends the name while identifier characters
     * follow, leaving rdr on the first character after it.
     */
    private String readIdentifer(StringReader rdr)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(rdr.c);

        while (rdr.readChar() && isCssIdentifierChar(false, rdr.c))
        {
            sb.append(rdr.c);
        }

        return sb.toString();
    }
    
    /**
     * A sign or dot is accepted only as the first character, and later characters may be digits or
     * dots. So '1.2.3' is read whole and then rejected by Double.parseDouble.
     */
    private String readNumberLiteral(StringReader rdr)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(rdr.c);

        while (rdr.readChar() && (Character.isDigit(rdr.c) || rdr.c == '.'))
        {
            sb.append(rdr.c);
        }

        return sb.toString();
    }

    private static final String HEX_DIGITS = "0123456789ABCDEFabcdef";

    /**
     * Keeps the '#' plus the whole run of hex digits that follows, whatever its length.
     */
    private String readColorLiteral(StringReader rdr)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(rdr.c);

        while (rdr.readChar() && HEX_DIGITS.contains(Character.toString(rdr.c)))
        {
            sb.append(rdr.c);
        }

        return sb.toString();
    }

    /**
     * Returns the name with its '$' and stops at the first non-identifier character;
     * evaluateVariable strips the '$'.
     */
    private String readVariable(StringReader rdr)
    {
        StringBuilder variable = new StringBuilder();
        variable.append(rdr.c);

        while (rdr.readChar() && isCssIdentifierChar(false, rdr.c))
        {
            variable.append(rdr.c);
        }

        return variable.toString();
    }

    /**
     * A first character must be a Java identifier start other than '$'. Later characters may be
     * any Java identifier part or '-', so hyphenated names like player-controls-bg read as one
     * word.
     */
    private boolean isCssIdentifierChar(boolean firstCharacter, char ch)
    {
        return (firstCharacter && Character.isJavaIdentifierStart(ch) && ch != '$')
                || (!firstCharacter && (Character.isJavaIdentifierPart(ch) || ch == '-'));
    }
    
    /**
     * Built-in name and colour pairs. They replace schema defaults of the same name but are
     * themselves replaced by theme settings.
     */
    private static final String[][] FIXED_COLORS = new String[][] {
        { "tooltip-color", "#000000" },
        { "tooltip-bg", "#EEEE00" },
        { "builtin-field-color", "#35C552" },
        { "user-field-color", "#C55235" },
        { "metadata-field-color", "#C535C5" },
        { "player-duration", "#DDDDDD" },
        { "player-controls-bg", "#000000" },
        { "player-controls", "#FFFFFF" },
        { "transparent", "#00000000" },
    };
}
