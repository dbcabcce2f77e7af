/*
 * Turns an array of statement lines into a list of Statement2 objects by recursive descent. All
 * parse methods share the position cursor and advance it as they consume lines. Keywords that open
 * a body (BEGIN, THEN, LOOP, ELSE, EXCEPTION) are cut off the current line in place without
 * advancing, so the rest of that line becomes the first statement of the body. Blocks and IF
 * branches are new Sessions built from the enclosing scope, and loop objects serve as the scope of
 * their own bodies. Each construct consumes its own closing line, so an inner END belongs to the
 * innermost open construct.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.MapUtil;

import java.util.ArrayList;

/**
 * This class parses a sequence of Hg statements.
 */
public class ScriptParser {

    /**
     * After parse reads the body following AS from this script, it sets the field to null.
     */
    private String source;
    private String[] lines;
    /**
     * Index of the next unconsumed line, shared by every parse method.
     */
    private int position = 0;
    private Session scope;

    /**
     * Parser with script.
     *
     * @param scope Execution context.
     * @param lines Program lines.
     * @param source Script for VIEW, PROCEDURE, TRIGGER or DICTIONARY.
     */
    public ScriptParser(Session scope, String[] lines, String source) {
        this.lines = lines;
        this.scope = scope;
        this.source = source;
    }

    /**
     * Parses all statements.
     *
     * @return Executable statement tree.
     * @throws HgException
     */
    public ArrayList parse() throws HgException {
        ArrayList ret = new ArrayList();
        // Each call consumes one whole statement, including any nested body it opens.
        while (position < lines.length) {
            Statement2 statement = parseStatement(scope);
            ret.add(statement);
        }
        // for single CREATE VIEW/PROCEDURE/TRIGGER/DICTIONARY statement, store source in option map
        if (ret.size() == 1 && ret.get(0) instanceof SqlStatement && source != null) {
            SqlStatement stmt = (SqlStatement) ret.get(0);
            stmt.prepare();
            if (stmt.kind == SqlStatement.KIND_CREATE) {
                String type = ((CreateStatement) stmt.subStatement).objectType;
                if (type.equals("VIEW") || type.equals("PROCEDURE") || type.equals("TRIGGER") || type.equals("DICTIONARY")) {
                    // Finds the first "AS", in any letter case, with a whitespace or control
                    // character on both sides, and keeps the trimmed text after it. For example,
                    // "CREATE VIEW v AS SELECT 1" yields "SELECT 1".
                    for (int i = 0; i < source.length(); i++) {
                        if (source.charAt(i) <= ' ' && source.substring(i + 1, i + 3).toUpperCase().equals("AS") && source.charAt(i + 3) <= ' ') {
                            source = source.substring(i + 3).trim();
                            if (type.equals("PROCEDURE") || type.equals("TRIGGER") || type.equals("DICTIONARY")) {
                                // Bodies whose TYPE option is JAVA are passed through
                                // ArgSplitter.normalizeSource. TYPE defaults to SQL, and other
                                // bodies are stored as written. Views store the body under the SQL
                                // option instead of SOURCE.
                                if (MapUtil.getString(((CreateStatement) stmt.subStatement).options, "TYPE", "SQL").equals("JAVA")) {
                                    ((CreateStatement) stmt.subStatement).options.put("SOURCE", ArgSplitter.normalizeSource(source));
                                } else {
                                    ((CreateStatement) stmt.subStatement).options.put("SOURCE", source);
                                }
                            } else if (type.equals("VIEW")) {
                                ((CreateStatement) stmt.subStatement).options.put("SQL", source);
                            }
                            stmt.text = "";
                            break;
                        }
                    }
                    // Reset for any of the four types, even when no AS was found.
                    source = null;
                }
            }
        }
        return ret;
    }

    /**
     * Parses a statement.
     *
     * @param scope Execution context.
     */
    private Statement2 parseStatement(Session scope) throws HgException {
        Statement2 ret = null;
        int bodyPos = -1;
        String sub = "";
        // Strips "CREATE " and an optional "OR REPLACE ", so sub starts at the object type. "OR "
        // without "REPLACE " raises parser.1. For other lines sub stays empty and the CREATE
        // branch below does not match.
        if (lines[position].trim().startsWith("CREATE ")) {
            sub = (lines[position].trim().substring(7)).trim();
            if (sub.startsWith("OR ")) {
                sub = sub.substring(3).trim();
                if (sub.startsWith("REPLACE ")) {
                    // substring(7) drops "REPLACE", and trim removes the space after it.
                    sub = sub.substring(7).trim();
                } else {
                    throw new HgException(Messages.format("parser.1", new String[] {"REPLACE"}));
                }
            }
        }
        if (sub.startsWith("VIEW ") || sub.startsWith("PROCEDURE ") || sub.startsWith("TRIGGER ") || sub.startsWith("DICTIONARY ")) { // CREATE procedure/dictionary?
            // bodyPos is the start of " AS ", so bodyPos + 4 is the first character after it. A
            // missing AS raises blk.2.
            bodyPos = ArgSplitter.indexOf(lines[position], " AS ");
            if (bodyPos > 0) {
                // A BEGIN body is joined into one text up to its matching END, and the whole
                // CREATE becomes a single SqlStatement. Each line gets ";\n", inner END lines
                // become "END;\n", and the outer END becomes "END". For example, "CREATE PROCEDURE
                // p AS BEGIN x := 1" followed by "END" gives "CREATE PROCEDURE p AS \nBEGIN\n x :=
                // 1;\nEND".
                if (lines[position].substring(bodyPos + 4).trim().startsWith("BEGIN ")) { // a BEGIN/END Block follows?
                    StringBuffer buff = new StringBuffer();
                    buff.append(lines[position].substring(0, bodyPos + 4)).append("\nBEGIN\n ");
                    lines[position] = lines[position].substring(bodyPos + 4).trim().substring(6);
                    int blocks = 1;
                    while (position < lines.length) {
                        if (lines[position].trim().equals("END")) {
                            position++;
                            if (--blocks == 0) {
                                buff.append("END");
                                break;
                            } else {
                                buff.append("END;\n");
                            }
                        } else if (lines[position].trim().startsWith("BEGIN ")) {
                            // A nested BEGIN raises the depth and leaves its remainder on the
                            // line, so position is not advanced.
                            lines[position] = lines[position].trim().substring(6);
                            buff.append("BEGIN\n ");
                            blocks++;
                        } else {
                            buff.append(lines[position]).append(";\n");
                            position++;
                        }
                    }
                    // Running out of lines while a BEGIN is still open raises blk.3.
                    if (blocks == 0) {
                        ret = new SqlStatement(scope, buff.toString());
                    } else {
                        throw new HgException(Messages.get("blk.3"));
                    }
                } else { // a single line follows
                    ret = new SqlStatement(scope, lines[position]);
                    position++;
                }
            } else {
                throw new HgException(Messages.format("blk.2", new String[] {"CREATE", "AS"}));
            }
        } else if (lines[position].trim().startsWith("BEGIN ")) { // block
            lines[position] = lines[position].trim().substring(6);
            ret = parseBlock(scope);
        } else if (lines[position].trim().startsWith("IF ")) { // IF statement
            lines[position] = lines[position].trim().substring(3);
            ret = parseIf(scope);
        } else if (lines[position].trim().startsWith("FOR ")) { // FOR loop
            lines[position] = lines[position].trim().substring(4);
            ret = parseFor(scope);
        } else if (lines[position].trim().startsWith("LOOP ")) { // infinite LOOP
            lines[position] = lines[position].trim().substring(5);
            ret = parseLoop(scope);
        } else if (lines[position].trim().startsWith("WHILE ")) { // WHILE loop
            lines[position] = lines[position].trim().substring(6);
            ret = parseWhile(scope);
        } else if (lines[position].trim().equals("EXIT")) { // EXIT
            ret = new ConditionalExit(scope, "");
            position++;
        } else if (lines[position].trim().startsWith("EXIT ")) { // conditional EXIT
            lines[position] = lines[position].trim().substring(5).trim();
            // "EXIT WHEN" needs a condition after "WHEN ", and any other text after EXIT raises
            // blk.2.
            if (lines[position].length() > 5 && lines[position].startsWith("WHEN ")) {
                ret = new ConditionalExit(scope, lines[position].substring(5));
                position++;
            } else {
                throw new HgException(Messages.format("blk.2", new String[] {"EXIT", "WHEN"}));
            }
        } else if (lines[position].trim().equals("RETURN")) { // RETURN statement
            ret = new ReturnStatement(scope, "");
            position++;
        } else if (lines[position].trim().startsWith("RETURN ")) { // RETURN statement
            ret = new ReturnStatement(scope, lines[position].trim().substring(7));
            position++;
        } else if (lines[position].trim().equals("RAISE")) { // RAISE statement
            ret = new RaiseStatement(scope, "");
            position++;
        } else if (lines[position].trim().startsWith("RAISE ")) { // RAISE statement
            ret = new RaiseStatement(scope, lines[position].trim().substring(6));
            position++;
        } else {
            // An ":=" found after the first character makes an Assignment, with the trimmed target
            // on the left and the expression on the right. Everything else becomes an
            // SqlStatement.
            int p = ArgSplitter.indexOf(lines[position], ":=");
            if (p > 0) {
                ret = new Assignment(scope, lines[position].substring(0, p).trim(), lines[position].substring(p + 2));
            } else {
                ret = new SqlStatement(scope, lines[position]);
            }
            position++;
        }
        return ret;
    }

    /**
     * Parses a block.
     *
     * @return A block statement.
     * @param scope Execution context.
     */
    private Statement2 parseBlock(Session scope) throws HgException {
        Session ret = new Session(scope);
        boolean exception = false;
        boolean end = false;
        while (position < lines.length) {
            if (lines[position].trim().equals("END")) { // end of block?
                end = true;
                position++;
                break;
            } else if (lines[position].trim().startsWith("EXCEPTION")) { // exception handlers follow?
                lines[position] = lines[position].trim().substring(9);
                exception = true;
                ret.exceptionHandlers = new ArrayList();
            } else if (!exception) { // normal statement
                ret.statements.add(parseStatement(ret));
            } else { // exception statement
                ret.exceptionHandlers.add(parseStatement(ret));
            }
        }
        // A block with no END line raises blk.4.
        if (!end) {
            throw new HgException(Messages.get("blk.4"));
        }
        return ret;
    }

    /**
     * Parses an IF statement.
     *
     * @param scope Execution context.
     */
    private Statement2 parseIf(Session scope) throws HgException {
        Statement2 ret = null;
        boolean end = false;
        // The condition ends at " THEN ". Then p + 5 leaves the text after THEN, starting with its
        // space, as the branch's first statement.
        int p = ArgSplitter.indexOf(lines[position], " THEN ");
        if (p < 0) {
            throw new HgException(Messages.format("parser.1", new String[] {"THEN"}));
        }
        // conditions and thenBlocks are parallel lists with one entry per branch. An ELSE branch
        // adds null as its condition.
        IfStatement ifst = new IfStatement(scope);
        ifst.conditions.add(new Condition(scope, lines[position].substring(0, p)));
        Session branch = new Session(scope);
        ifst.thenBlocks.add(branch);
        lines[position] = lines[position].substring(p + 5);
        while (position < lines.length) {
            // Any trimmed line that starts with "END " and ends in "IF" closes this statement.
            // Nested IFs have already consumed their own END IF through parseStatement.
            if (lines[position].trim().startsWith("END ") && lines[position].trim().substring(3).trim().endsWith("IF")) {
                end = true;
                position++;
                break;
            } else if (lines[position].trim().startsWith("ELSIF ") || (lines[position].trim().startsWith("ELSE ") && lines[position].trim().substring(4).trim().startsWith("IF "))) {
                if (lines[position].trim().startsWith("ELSIF ")) {
                    lines[position] = lines[position].trim().substring(6);
                } else {
                    lines[position] = lines[position].trim().substring(4).trim().substring(2).trim();
                }
                p = ArgSplitter.indexOf(lines[position], " THEN ");
                if (p > 0) {
                    ifst.conditions.add(new Condition(scope, lines[position].substring(0, p)));
                    branch = new Session(scope);
                    ifst.thenBlocks.add(branch);
                    lines[position] = lines[position].substring(p + 5);
                } else {
                    throw new HgException(Messages.format("parser.1", new String[] {"THEN"}));
                }
            } else if (lines[position].trim().startsWith("ELSE ")) {
                // Text after "ELSE " on the same line becomes the else branch's first statement.
                ifst.conditions.add(null);
                lines[position] = lines[position].trim().substring(5);
                branch = new Session(scope);
                ifst.thenBlocks.add(branch);
            } else {
                branch.statements.add(parseStatement(branch));
            }
        }
        if (end) {
            ret = ifst;
        } else {
            // Lines running out before END IF raise blk.1.
            throw new HgException(Messages.format("blk.1", new String[] {"IF"}));
        }
        return ret;
    }

    /**
     * Parses a WHILE loop statement.
     *
     * @param scope Execution context.
     */
    private Statement2 parseWhile(Session scope) throws HgException {
        WhileStatement ret = null;
        boolean end = false;
        // The condition is the text before " LOOP ", and the rest of the line opens the body. The
        // loop closes at a line starting with "END " and ending in "LOOP".
        int p = ArgSplitter.indexOf(lines[position], " LOOP ");
        if (p < 0) {
            throw new HgException(Messages.format("parser.1", new String[] {"LOOP"}));
        }
        WhileStatement forst = new WhileStatement(scope);
        forst.condition = new Condition(scope, lines[position].substring(0, p));
        lines[position] = lines[position].substring(p + 5);
        while (position < lines.length) {
            if (lines[position].trim().startsWith("END ") && lines[position].trim().substring(3).trim().endsWith("LOOP")) {
                end = true;
                position++;
                break;
            } else {
                forst.statements.add(parseStatement(forst));
            }
        }
        if (end) {
            ret = forst;
        } else {
            throw new HgException(Messages.format("blk.1", new String[] {"WHILE"}));
        }
        return ret;
    }

    /**
     * Parses a LOOP statement.
     *
     * @param scope Execution context.
     */
    private Statement2 parseLoop(Session scope) throws HgException {
        // Parsed like WHILE but with no condition set. LOOP was already stripped by
        // parseStatement, so any remaining text is the first body statement.
        WhileStatement ret = null;
        boolean end = false;
        WhileStatement forst = new WhileStatement(scope);
        while (position < lines.length) {
            if (lines[position].trim().startsWith("END ") && lines[position].trim().substring(3).trim().endsWith("LOOP")) {
                end = true;
                position++;
                break;
            } else {
                forst.statements.add(parseStatement(forst));
            }
        }
        if (end) {
            ret = forst;
        } else {
            throw new HgException(Messages.format("blk.1", new String[] {"LOOP"}));
        }
        return ret;
    }

    /**
     * Parses a FOR loop statement.
     *
     * @param scope Execution context.
     */
    private Statement2 parseFor(Session scope) throws HgException {
        Statement2 ret = null;
        boolean end = false;
        int p = ArgSplitter.indexOf(lines[position], " LOOP ");
        if (p < 0) {
            throw new HgException(Messages.format("parser.1", new String[] {"LOOP"}));
        }
        String decl = lines[position].substring(0, p);
        lines[position] = lines[position].substring(p + 5);
        // The declaration must contain " IN ", and the name before it is the loop variable. A ".."
        // in the rest makes a ForRangeStatement from its two sides, and otherwise the rest is the
        // expression for a ForEachStatement. For example, "i IN 1..10" gives variable "i", lower "
        // 1" and upper "10".
        p = ArgSplitter.indexOf(decl, " IN ");
        String spare = "";
        String varName;
        int rangePos;
        String range;
        Session forst;
        if (p > 0) { // FOR EACH construct
            varName = decl.substring(0, p).trim();
            range = decl.substring(p + 3);
            rangePos = ArgSplitter.indexOf(range, "..", false);
            if (rangePos > 0) { // range
                forst = new ForRangeStatement(scope, varName, range.substring(0, rangePos), range.substring(rangePos + 2));
            } else { // array
                forst = new ForEachStatement(scope, varName, range);
            }
            while (position < lines.length) {
                if (lines[position].trim().startsWith("END ") && lines[position].trim().substring(3).trim().endsWith("LOOP")) {
                    end = true;
                    position++;
                    break;
                } else {
                    forst.statements.add(parseStatement(forst));
                }
            }
            if (end) {
                ret = forst;
            } else {
                // A FOR whose lines run out before END LOOP raises blk.1.
                throw new HgException(Messages.format("blk.1", new String[] {"FOR"}));
            }
        } else {
            // A FOR declaration without IN raises parser.1.
            throw new HgException(Messages.format("parser.1", new String[] {"IN"}));
        }
        return ret;
    }
}
