/*
 * Handles the calculator's keypad presses: it builds the expression as a token list (exprstr) with
 * a matching list of key categories (categs), refuses keys that may not follow the previous one,
 * and evaluates the expression on request. Evaluation runs calculate() → infixToPostfix()
 * (shunting-yard into RPN) → calculate(List), which reduces the RPN on a stack. It uses BigDecimal
 * for + - * / and small integer powers, and double for roots, trig, log and other powers;
 * trimzeros and format then shorten the result. bracketCount, point and minus are updated
 * alongside the token list by the editing paths. onClick snapshots all of them first so it can
 * roll them back if main.expression rejects the new list. The memory keys keep a separate value
 * stored as a string.
 */
package com.belrania.calculator.lite;

import android.os.Message;
import android.view.View;
import android.widget.Button;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

class OnClick implements View.OnClickListener {

    /**
     * Gives access to the expression and result views, the resSwitch and angleSwitch states and
     * gHandler.
     */
    private Main main;

    /**
     * Tokens in entry order, mostly single characters or a button's text; a function key adds its
     * name and "(" as two separate entries.
     */
    private List<String> exprstr;
    /**
     * One category per key press, so a function key's two tokens share one FUNCTION entry;
     * delete() relies on this by removing both tokens but only one category.
     */
    private List<KeypadButtonCategory> categs;
    /**
     * Opening minus closing brackets typed; calculate() refuses to evaluate while this is above
     * zero.
     */
    private int bracketCount;
    /**
     * Memory value as a decimal string, possibly in exponent form from Double.toString; starts and
     * resets at "0".
     */
    private String memory;
    /**
     * True while the number being typed already has a decimal point, so a second POINT key is
     * refused.
     */
    private boolean point;
    /**
     * True right after SIGN wrapped the expression as -( ... ), so the next SIGN press unwraps it;
     * any ordinary key clears it.
     */
    private boolean minus;

    OnClick(Main main) {
        this.main = main;
        exprstr = new ArrayList<>();
        categs = new ArrayList<>();
        memory = "0";
        point = false;
        minus = false;
    }

    @Override
    public void onClick(View v) {
        // The exact-class comparison ignores any view that is not a plain Button, including Button
        // subclasses.
        if (v.getClass() != Button.class) return;
        // Snapshot of all editing state, restored at the end if the expression view rejects the
        // new tokens; the lists are copied because later steps change them in place.
        int bracketCountBU = bracketCount;
        List<String> exprstrBU = new ArrayList<>(exprstr);
        List<KeypadButtonCategory> categsBU = new ArrayList<>(categs);
        // Cleared before each key; calculate() sets it again when evaluation fails.
        main.expression.error = false;
        boolean pointBU = point;
        boolean minusBU = minus;
        // Sent to gHandler as msg.arg1; it stays true only for CALC and for a percent key whose
        // evaluation succeeds.
        boolean chAnim = true;
        if (v.getTag() == KeypadButton.DEL) {
            delete();
            chAnim = false;
        }
        else if (v.getTag() == KeypadButton.C) {
            // C resets the expression and its flags but leaves memory untouched.
            if (exprstr.size() > 0) exprstr.clear();
            if (categs.size() > 0) categs.clear();
            bracketCount = 0;
            point = false;
            minus = false;
            if (main.result.opened) main.result.setText("0");
            chAnim = false;
        }
        else if (v.getTag() == KeypadButton.CALC) {
            // On success the result either replaces the tokens (resSwitch state 1), so typing
            // continues from it, or is shown in the result view while the expression stays.
            String res = calculate();
            if (!main.expression.error) {
                //write result
                if (main.resSwitch.state == 1) replaceExpr(res);
                else {
                    main.result.setText(res);
                }
            }
        }
        else if (v.getTag() == KeypadButton.M_PLS) {
            // Adds in double arithmetic; a null or non-finite result leaves memory unchanged, e.g.
            // memory "2" and result "0.5" give "2.5".
            String res = calculate();
            if (res != null && !res.equals("Infinity") && !res.equals("-Infinity") && !res.equals("NaN")) {
                memory = Double.toString(Double.parseDouble(memory) + Double.parseDouble(res));
                memory = trimzeros(memory);
            }
            chAnim = false;
        }
        else if (v.getTag() == KeypadButton.M_MIN) {
            String res = calculate();
            if (res != null && !res.equals("Infinity") && !res.equals("-Infinity") && !res.equals("NaN")) {
                // Example: memory "3" minus result "1" gives Double.toString "2.0", which
                // trimzeros turns into "2".
                memory = Double.toString(Double.parseDouble(memory) - Double.parseDouble(res));
                memory = trimzeros(memory);
            }
            chAnim = false;
        }
        else if (v.getTag() == KeypadButton.MS) {
            String res = calculate();
            if (res != null && !res.equals("Infinity") && !res.equals("-Infinity") && !res.equals("NaN")) {
                // The result is stored as returned, already passed through trimzeros by
                // calculate().
                if (!main.expression.error) {
                    memory = res;
                }
            }
            chAnim = false;
        }
        else if (v.getTag() == KeypadButton.MR) {
            if (memory != null) {
                // Exponent form is rewritten with keys the keypad has, e.g. "1.5E-7" becomes
                // "1.5*10^-7".
                String str = memory.replace("E","*10^").replace("e","*10^");
                //remove the trailing number (with its sign) before inserting the memory value
                int last,len = str.length();
                // Strips the trailing operand (digits, points, closing brackets, percent, a minus
                // at position 0, or a "(-" pair), so the memory value replaces the last number
                // instead of being appended to its digits.
                while (categs.size() > 0 && exprstr.size() > 0) {
                    last = exprstr.size() - 1;

                    KeypadButtonCategory kbcat = categs.get(categs.size() - 1);
                    if (kbcat == KeypadButtonCategory.NUMBER || kbcat == KeypadButtonCategory.POINT || kbcat == KeypadButtonCategory.CBRACKET
                    || kbcat == KeypadButtonCategory.PRCNT || (exprstr.get(last).equals("-") && last == 0)) {
                        categs.remove(categs.size() - 1);
                        exprstr.remove(exprstr.size() - 1);
                    }
                    else if (exprstr.get(last).equals("-") && last > 0 && exprstr.get(last - 1).equals("(")) {
                        categs.remove(categs.size() - 1);
                        exprstr.remove(exprstr.size() - 1);
                        categs.remove(categs.size() - 1);
                        exprstr.remove(exprstr.size() - 1);
                    }
                    else break;
                }

                // Count before insertion; a higher count later marks the bracket opened for a
                // negative exponent, which is closed after the last character.
                int bcBU = bracketCount;
                // After an operator, a negative memory value is wrapped in brackets, e.g. "5*"
                // with memory "-2" becomes 5*(-2). This keeps its minus from being taken as a
                // second operator. The pair is added whole, so bracketCount does not change.
                if (categs.size() > 0 && categs.get(categs.size() - 1) == KeypadButtonCategory.OPERATOR && str.charAt(0) == '-') {
                    exprstr.add("(");
                    categs.add(KeypadButtonCategory.OBRACKET);
                    // Each character becomes its own token and "+" characters are dropped; a minus
                    // right after "^" gets its own bracket, e.g. 10^-7 becomes 10^(-7).
                    for (int i = 0; i < len; i++) {
                        String num = Character.toString(str.charAt(i));
                        if (num.equals("+")) continue;
                        if (num.equals("-") && i > 0 && str.charAt(i - 1) == '^') {
                            exprstr.add("(");
                            categs.add(KeypadButtonCategory.OBRACKET);
                            bracketCount++;
                        }
                        exprstr.add(num);
                        // A single "." also passes is_number, so memory points are stored with
                        // NUMBER category and set point.
                        if (is_number(num)) {
                            if (num.contains(".")) point = true;
                            categs.add(KeypadButtonCategory.NUMBER);
                        }
                        else if (Main.is_operator(num)) {
                            point = false;
                            categs.add(KeypadButtonCategory.OPERATOR);
                        }

                        // Only the last character closes the exponent bracket, so the negative
                        // exponent runs to the end of the value.
                        if (bracketCount > bcBU && i == str.length() - 1) {
                            exprstr.add(")");
                            categs.add(KeypadButtonCategory.CBRACKET);
                            bracketCount--;
                        }
                    }
                    exprstr.add(")");
                    categs.add(KeypadButtonCategory.CBRACKET);
                }
                else {
                    // Same character-by-character insertion, without the enclosing bracket pair.
                    for (int i = 0; i < len; i++) {
                        String num = Character.toString(str.charAt(i));
                        if (num.equals("+")) continue;
                        if (num.equals("-") && i > 0 && str.charAt(i - 1) == '^') {
                            exprstr.add("(");
                            categs.add(KeypadButtonCategory.OBRACKET);
                            bracketCount++;
                        }
                        exprstr.add(num);
                        if (is_number(num)) {
                            if (num.contains(".")) point = true;
                            categs.add(KeypadButtonCategory.NUMBER);
                        }
                        else if (Main.is_operator(num)) {
                            point = false;
                            categs.add(KeypadButtonCategory.OPERATOR);
                        }

                        if (bracketCount > bcBU && i == str.length() - 1) {
                            exprstr.add(")");
                            categs.add(KeypadButtonCategory.CBRACKET);
                            bracketCount--;
                        }
                    }
                }
            }
            chAnim = false;
        }
        else if (v.getTag() == KeypadButton.MC) {
            memory = "0";
            chAnim = false;
        }
        else if (v.getTag() == KeypadButton.SIGN) {
            // Wraps the whole expression, e.g. "2+3" becomes "-(2+3)"; the brackets are added as a
            // balanced pair, so bracketCount is not touched.
            if (!minus) {
                exprstr.add(0, "(");
                categs.add(0, KeypadButtonCategory.OBRACKET);
                exprstr.add(0, "-");
                categs.add(0, KeypadButtonCategory.OPERATOR);
                exprstr.add(")");
                categs.add(KeypadButtonCategory.CBRACKET);
                minus = true;
            } else {
                // Unwraps only if the first token is still "-", and removes the outer brackets
                // only if the list still starts with "(" and ends with ")".
                if (exprstr.size() > 0 && exprstr.get(0).equals("-")) {
                    exprstr.remove(0);
                    categs.remove(0);
                    if (exprstr.size() > 0 && exprstr.get(0).equals("(") && exprstr.get(exprstr.size() - 1).equals(")")) {
                        exprstr.remove(0);
                        categs.remove(0);
                        exprstr.remove(exprstr.size() - 1);
                        categs.remove(categs.size() - 1);
                    }
                    minus = false;
                }
            }
            chAnim = false;
        }
        else if (v.getTag() == KeypadButton.RPROC) {
            // Reciprocal: the expression x becomes 1/(x), again as a balanced pair that leaves
            // bracketCount unchanged.
            exprstr.add(0, "(");
            categs.add(0, KeypadButtonCategory.OBRACKET);
            exprstr.add(0, "/");
            categs.add(0, KeypadButtonCategory.OPERATOR);
            exprstr.add(0, "1");
            categs.add(0, KeypadButtonCategory.NUMBER);
            exprstr.add(")");
            categs.add(KeypadButtonCategory.CBRACKET);
            chAnim = false;
        }
        else {
            // Every other key is checked against the category of the last key entered before it is
            // inserted.
            KeypadButtonCategory category = ((KeypadButton) v.getTag()).category;
            // An empty expression can only start with minus, square root, "(", a digit or a
            // function; returning here skips the handler message and the redraw.
            if (categs.size() < 1 && v.getTag() != KeypadButton.MINUS && category != KeypadButtonCategory.SQRT
            && category != KeypadButtonCategory.OBRACKET && category != KeypadButtonCategory.NUMBER && category != KeypadButtonCategory.FUNCTION) return;
            // Forbidden sequences include a digit followed by "(" or a function (no implicit
            // multiplication), an operator followed by ")" or "%", a point after anything but a
            // digit, and a second point in one number. Any match ignores the key.
            if (categs.size() > 0 && ((categs.get(categs.size() - 1) == KeypadButtonCategory.OPERATOR && category == KeypadButtonCategory.CBRACKET)
                    || (categs.get(categs.size() - 1) == KeypadButtonCategory.OPERATOR && category == KeypadButtonCategory.PRCNT)
                    || (categs.get(categs.size() - 1) == KeypadButtonCategory.SQRT && category == KeypadButtonCategory.OPERATOR)
                    || (categs.get(categs.size() - 1) == KeypadButtonCategory.SQRT && category == KeypadButtonCategory.CBRACKET)
                    || (categs.get(categs.size() - 1) == KeypadButtonCategory.NUMBER && category == KeypadButtonCategory.SQRT)
                    || (categs.get(categs.size() - 1) == KeypadButtonCategory.NUMBER && category == KeypadButtonCategory.FUNCTION)
                    || (categs.get(categs.size() - 1) != KeypadButtonCategory.NUMBER && category == KeypadButtonCategory.POINT)
                    || (categs.get(categs.size() - 1) == KeypadButtonCategory.NUMBER && category == KeypadButtonCategory.OBRACKET)
                    || (categs.get(categs.size() - 1) == KeypadButtonCategory.POINT && category != KeypadButtonCategory.NUMBER)
                    || (categs.get(categs.size() - 1) == KeypadButtonCategory.CBRACKET && category == KeypadButtonCategory.SQRT)
                    || (categs.get(categs.size() - 1) == KeypadButtonCategory.CBRACKET && category == KeypadButtonCategory.NUMBER)
                    || (categs.get(categs.size() - 1) == KeypadButtonCategory.CBRACKET && category == KeypadButtonCategory.FUNCTION)
                    || (categs.get(categs.size() - 1) == KeypadButtonCategory.CBRACKET && category == KeypadButtonCategory.OBRACKET)
                    || (categs.get(categs.size() - 1) == KeypadButtonCategory.PRCNT && category != KeypadButtonCategory.OPERATOR && category != KeypadButtonCategory.CBRACKET)
                    || (categs.get(categs.size() - 1) == KeypadButtonCategory.FUNCTION && category == KeypadButtonCategory.OPERATOR && v.getTag() != KeypadButton.MINUS)
                    || (categs.get(categs.size() - 1) == KeypadButtonCategory.OBRACKET && category == KeypadButtonCategory.OPERATOR && v.getTag() != KeypadButton.MINUS)
                    || (categs.get(categs.size() - 1) == KeypadButtonCategory.OBRACKET && category == KeypadButtonCategory.CBRACKET)
                    || (point && category == KeypadButtonCategory.POINT))) return;

            //clear all double or mult operators
            if (categs.size() == 1 && categs.get(categs.size() - 1) == KeypadButtonCategory.OPERATOR
                    && category == KeypadButtonCategory.OPERATOR) {
                // A lone leading operator, such as an initial minus, cannot be replaced by
                // another.
                return;
            }
            else if (categs.size() > 1 && categs.get(categs.size() - 1) == KeypadButtonCategory.OPERATOR
                            && category == KeypadButtonCategory.OPERATOR) {
                // Otherwise the new operator replaces the previous one, e.g. "5+" followed by "*"
                // gives "5*".
                delete();
            }

            //brackets count
            if (category == KeypadButtonCategory.OBRACKET) bracketCount++;
            else if (category == KeypadButtonCategory.CBRACKET) bracketCount--;

            //not multiple number in a row: 1^2^3 not allowed
            if ((((KeypadButton) v.getTag()).text.contains("^") && main.expression.nmp)
                    || (((KeypadButton) v.getTag()).text.contains("q") && main.expression.nmr)) return;

            //insert the button text in the expression
            exprstr.add(((KeypadButton) v.getTag()).text);
            //an operator, a closing bracket or a percent ends the decimal number
            if (point) {
                if (category == KeypadButtonCategory.OPERATOR
                        || category == KeypadButtonCategory.CBRACKET
                        || category == KeypadButtonCategory.PRCNT) {
                    point = false;
                }
            }
            //insert point
            if (category == KeypadButtonCategory.POINT) {
                point = true;
            }
            //function, insert automatically a bracket
            else if (category == KeypadButtonCategory.FUNCTION) {
                // The function's "(" gets no category of its own, which is why delete() removes it
                // together with the function name.
                exprstr.add("(");
                bracketCount++;
            }
            categs.add(category);
            minus = false;

            // The percent key evaluates at once; on failure the error flag is reset and no
            // animation is requested.
            if (category == KeypadButtonCategory.PRCNT) {
                String res = calculate();
                if (!main.expression.error) {
                    //write result
                    if (main.resSwitch.state == 1) replaceExpr(res);
                    else {
                        main.result.setText(res);
                    }
                } else {
                    main.expression.error = false;
                    chAnim = false;
                }
            }
            else chAnim = false;
        }
        // arg1 carries chAnim as 1 or 0 for gHandler.
        Message msg = new Message();
        msg.arg1 = chAnim ? 1 : 0;
        main.gHandler.sendMessage(msg);

        // If the expression view refuses the new tokens, all five state fields are restored
        // together and the previous list is shown again.
        if (this.exprstr != null && !main.expression.setText(this.exprstr)) {
            exprstr = exprstrBU;
            categs = categsBU;
            bracketCount = bracketCountBU;
            point = pointBU;
            minus = minusBU;
            main.expression.setText(this.exprstr);
        }
    }

    /**
     * Rebuilds the token list from a result string so editing can continue from it. For example
     * "-1.5E-7" becomes - 1 . 5 * 1 0 ^ ( - 7 ). A minus gets a bracket only when tokens already
     * precede it.
     */
    private void replaceExpr(String str) {
        if (exprstr.size() > 0) exprstr.clear();
        if (categs.size() > 0) categs.clear();
        bracketCount = 0;
        point = false;
        minus = false;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (Character.isDigit(ch)) {
                exprstr.add(Character.toString(ch));
                categs.add(KeypadButtonCategory.NUMBER);
            } else if (ch == '.') {
                exprstr.add(Character.toString(ch));
                categs.add(KeypadButtonCategory.POINT);
                point = true;
            } else if (ch == 'E' || ch == 'e') {
                point = false;
                exprstr.add("*");
                categs.add(KeypadButtonCategory.OPERATOR);
                exprstr.add("1");
                categs.add(KeypadButtonCategory.NUMBER);
                exprstr.add("0");
                categs.add(KeypadButtonCategory.NUMBER);
                exprstr.add("^");
                categs.add(KeypadButtonCategory.OPERATOR);
            } else if (ch == '-') {
                if (exprstr.size() > 0) {
                    exprstr.add("(");
                    categs.add(KeypadButtonCategory.OBRACKET);
                    bracketCount++;
                }
                exprstr.add("-");
                categs.add(KeypadButtonCategory.OPERATOR);
            }
        }
        // Closes every bracket opened for an inner minus, leaving bracketCount at zero.
        while (bracketCount > 0) {
            exprstr.add(")");
            categs.add(KeypadButtonCategory.CBRACKET);
            bracketCount--;
        }
    }

    /**
     * Removes the last token and the last category and keeps the counters in step. Removing "."
     * clears point, and removing ")" raises bracketCount. Removing "(" lowers it and also drops a
     * function name just before it.
     */
    private void delete() {
        if (exprstr.size() > 0) {
            if (exprstr.get(exprstr.size() - 1).equals(".")) point = false;
            else if (exprstr.get(exprstr.size() - 1).equals("(")) {
                bracketCount--;
                if (exprstr.size() > 1 && is_function(exprstr.get(exprstr.size() - 2))) exprstr.remove(exprstr.size() - 1);
            }
            else if (exprstr.get(exprstr.size() - 1).equals(")")) {
                bracketCount++;
            }
            exprstr.remove(exprstr.size() - 1);
        }
        if (categs.size() > 0) categs.remove(categs.size() - 1);
    }

    /**
     * Refuses to evaluate if the last token is an operator other than "!" or "%" (this check is
     * waived when the first token starts with "-"), if the last category is OPERATOR, or if
     * brackets are still open. In those cases it sets the error flag and returns null. A
     * non-finite result also sets the flag but is still returned, so callers test it again.
     */
    private String calculate() {
        String res = null;
        if ((exprstr.size() > 0 && Main.is_operator(exprstr.get(exprstr.size() - 1)) && exprstr.get(0).charAt(0) != '-'
                    && !exprstr.get(exprstr.size() - 1).equals("!") && !exprstr.get(exprstr.size() - 1).equals("%"))
                || (categs.size() > 0 && categs.get(categs.size() - 1) == KeypadButtonCategory.OPERATOR)
                || bracketCount > 0) {
            main.expression.error = true;
            return null;
        }
        // infixToPostfix gives null for an unmatched ")" or an unknown token.
        List<String> rpn = infixToPostfix(exprstr);
        if (rpn != null) res = calculate(rpn);
        if (res == null || res.equals("NaN") || res.equals("Infinity") || res.equals("-Infinity")) main.expression.error = true;
        return res;
    }

    //converts infix expression to postfix(RPN)
    private static List<String> infixToPostfix(final List<String> infix) {
        // Shunting-yard conversion: operands go straight to the output, while operators, functions
        // and brackets wait on opstack until precedence or a closing bracket releases them.
        Stack<String> opstack = new Stack<>();
        String token;
        // Joins consecutive numeric tokens into one operand, e.g. "1", ".", "5" becomes "1.5".
        StringBuilder number = new StringBuilder();
        List<String> rpn = new ArrayList<>();
        for (int i = 0; i < infix.size(); i++) {
            token = infix.get(i);
            if (token.equals("")) continue;
            //a minus right after an opening bracket and followed by a number is part of that number
            if (is_number(token) || (token.equals("-") && i+1 < infix.size() && !infix.get(i+1).equals("(")
                    && i > 1 && infix.get(i-1).equals("("))) {
                // Brackets next to an operand are copied into its string, e.g. "(", "-", "3", ")"
                // gives the operand "(-3)"; calculate(List) strips them again.
                if (i-1 > 0 && infix.get(i-1).equals("(")) number.append("(");
                number.append(token);
                if (i+1 < infix.size() && infix.get(i+1).equals(")")) number.append(")");
                // The operand is emitted once the next token is not numeric or the list ends.
                if (!(i+1 < infix.size() && is_number(infix.get(i+1))) || i+1 >= infix.size()) {
                    rpn.add(number.toString());
                    number.delete(0, number.length());
                }
            }
            else if (is_function(token)) {
                opstack.push(token);
            }
            else if (Main.is_operator(token)) {
                // A minus at the start or right after "(" is evaluated as 0 minus the operand by
                // emitting "0" first.
                if (token.equals("-") && (i == 0 || (i > 0 && infix.get(i-1).equals("(")))) rpn.add("0");
                while (opstack.size() > 0) {
                    String tok2 = opstack.peek();
                    // Pops stacked operators that bind tighter, or equally tight when the new one
                    // is left-associative, so "2*3+1" yields 2 3 * 1 +.
                    if (Main.is_operator(tok2) && ((op_left_assoc(token)
                            && op_preced(token) <= op_preced(tok2)) || op_preced(token) < op_preced(tok2))) {
                        rpn.add(opstack.pop());
                        continue;
                    }
                    break;
                }
                opstack.push(token);
            }
            else if (token.charAt(0) == '(') {
                // Opening brackets wait on the stack; the ")" branch pops down to the nearest one.
                opstack.add(token);
            }
            else if (token.charAt(0) == ')') {
                boolean lb = false;
                while (opstack.size() > 0) {
                    if (opstack.peek().charAt(0) == '(') {
                        lb = true;
                        break;
                    }
                    rpn.add(opstack.pop());
                }
                // A ")" with no "(" on the stack makes the whole conversion fail.
                if (!lb) return null;
                opstack.pop();
                // A function is emitted right after its bracket closes, e.g. sin ( 30 ) becomes 30
                // sin.
                if (opstack.size() > 0 && is_function(opstack.peek())) {
                    rpn.add(opstack.pop());
                }
            }
            else {
                return null;
            }
        }
        // Operators still waiting are emitted last, innermost first.
        while (opstack.size() > 0) {
            rpn.add(opstack.pop());
        }
        return rpn;
    }

    //calculate postfix expression
    private String calculate(final List<String> postfix) {
        // Any exception, such as a bad number string or a BigDecimal division by zero, ends
        // evaluation with null.
        try {
            String token;
            Stack<String> stack = new Stack<>();
            int l = postfix.size();
            for (int i = 0; i < l; i++) {
                // Removes the brackets that infixToPostfix copied into operand strings.
                token = postfix.get(i).replace("(", "").replace(")", "");
                if (is_number(token)) {
                    stack.push(token);
                }
                else if (token.equals("q")) {
                    // "q" is the square root; an empty stack or a negative operand returns null.
                    if (stack.size() > 0) {
                        double val = Double.parseDouble(stack.pop());
                        if (val >= 0) stack.push(Double.toString(Math.pow(val, 0.5)));
                        else return null;
                    }
                    else return null;
                }
                else if (is_function(token)) {
                    if (token.equals("sin")) {
                        if (stack.size() > 0) {
                            double val = Double.parseDouble(stack.pop());
                            // angleSwitch 0 converts from degrees and 2 from grads; any other
                            // state leaves the value in radians.
                            if (main.angleSwitch.state == 0) val = Math.toRadians(val);
                            else if (main.angleSwitch.state == 2) val = gradsToRadians(val);
                            // Rounding even in exponent form hides tiny errors: sin(180°) is about
                            // 1.22E-16, and format keeps 12 decimals, giving 0.0.
                            stack.push(Double.toString(format(Math.sin(val),true)));
                        }
                        else return null;
                    }
                    else if (token.equals("cos")) {
                        if (stack.size() > 0) {
                            double val = Double.parseDouble(stack.pop());
                            if (main.angleSwitch.state == 0) val = Math.toRadians(val);
                            else if (main.angleSwitch.state == 2) val = gradsToRadians(val);
                            stack.push(Double.toString(format(Math.cos(val),true)));
                        }
                        else return null;
                    }
                    else if (token.equals("tan")) {
                        if (stack.size() > 0) {
                            double val = Double.parseDouble(stack.pop());
                            if (main.angleSwitch.state == 0) val = Math.toRadians(val);
                            else if (main.angleSwitch.state == 2) val = gradsToRadians(val);
                            // Tan is built from the rounded sine and cosine: at 90° the cosine
                            // rounds to 0, giving Infinity, which calculate() then reports as an
                            // error.
                            double a = format(Math.sin(val),true);
                            double b = format(Math.cos(val),true);
                            stack.push(Double.toString(format(a / b, false)));
                        }
                        else return null;
                    }
                    else if (token.equals("log")) {
                        if (stack.size() > 0) {
                            double val = Double.parseDouble(stack.pop());
                            // A non-positive input gives -Infinity or NaN, which is either flagged
                            // as the final result or makes a later BigDecimal parse throw.
                            stack.push(Double.toString(Math.log10(val)));
                        }
                        else return null;
                    }
                }
                else if (Main.is_operator(token)) {
                    if (token.equals("+")) {
                        if (stack.size() > 0) {
                            // The first value popped is the right operand and the one below it the
                            // left, so the order matters for - and /.
                            BigDecimal a = new BigDecimal(stack.pop());
                            if (stack.size() > 0) {
                                BigDecimal b = new BigDecimal(stack.pop());
                                stack.push(b.add(a).toPlainString());
                            }
                            else return null;
                        }
                        else return null;
                    }
                    else if (token.equals("-")) {
                        if (stack.size() > 0) {
                            BigDecimal a = new BigDecimal(stack.pop());
                            if (stack.size() > 0) {
                                BigDecimal b = new BigDecimal(stack.pop());
                                stack.push(b.subtract(a).toPlainString());
                            }
                            else return null;
                        }
                        else return null;
                    }
                    else if (token.equals("*")) {
                        if (stack.size() > 0) {
                            BigDecimal a = new BigDecimal(stack.pop());
                            if (stack.size() > 0) {
                                BigDecimal b = new BigDecimal(stack.pop());
                                stack.push(b.multiply(a).toPlainString());
                            }
                            else return null;
                        }
                        else return null;
                    }
                    else if (token.equals("/")) {
                        if (stack.size() > 0) {
                            BigDecimal a = new BigDecimal(stack.pop());
                            if (stack.size() > 0) {
                                BigDecimal b = new BigDecimal(stack.pop());
                                // Quotients keep 300 decimals rounded HALF_UP, e.g. 1/3 gives
                                // 0.333… to 300 places, which trimzeros then shortens.
                                stack.push(b.divide(a, 300, RoundingMode.HALF_UP).toPlainString());
                            }
                            else return null;
                        }
                        else return null;
                    }
                    else if (token.equals("^")) {
                        if (stack.size() > 0) {
                            String expt = stack.pop();
                            if (stack.size() > 0) {
                                String num = stack.pop();
                                try {
                                    // Integer exponents of at most three characters use exact
                                    // BigDecimal.pow, e.g. 2^10 = 1024. Negative exponents make
                                    // BigDecimal.pow throw, so 10^-7 is computed in double as
                                    // 1.0E-7. Fractional or longer exponents take the same double
                                    // path.
                                    int exp = Integer.parseInt(expt);
                                    if (String.valueOf(exp).length() <= 3) stack.push(new BigDecimal(num).pow(exp).toPlainString());
                                    else throw new NumberFormatException();
                                } catch (Exception e) {
                                    double exp = Double.parseDouble(expt);
                                    double base = Double.parseDouble(num);
                                    stack.push(Double.toString(format(Math.pow(base, exp), false)));
                                }
                            }
                            else return null;
                        } else return null;
                    }
                    else if (token.equals("%")) {
                        if (stack.size() > 0) {
                            BigDecimal a = new BigDecimal(stack.pop());
                            BigDecimal c;
                            // When the next RPN token is + or -, the percent is taken of the value
                            // below it: 200+10% becomes 200 10 % +, giving 20 and then 220.
                            // Otherwise it is just a/100, so 50*10% gives 5.
                            if (stack.size() > 0 && postfix.size() > i+1 && (postfix.get(i+1).equals("+") || postfix.get(i+1).equals("-"))) c = new BigDecimal(stack.peek());
                            else c = new BigDecimal(1);
                            BigDecimal b = new BigDecimal(100);
                            stack.push(c.multiply(a).divide(b).toPlainString());
                        } else return null;
                    }
                }
            }
            //calculation complete
            if (stack.size() == 1) return trimzeros(stack.pop());
            else return null;
        } catch (Exception e) {
            return null; //errore nel calcolo
        }
    }

    //remove trailing zeros from decimal numbers
    private static String trimzeros(String expr) {
        // Strings longer than 14 characters go through double and format. A 300-digit 1/3
        // therefore becomes 0.333333333333.
        if (expr.length() > 14) expr = Double.toString(format(Double.parseDouble(expr), false));
        if (expr.contains(".") && !expr.contains("E") && !expr.contains("e")) {
            StringBuilder sb = new StringBuilder();
            sb.append(expr);
            // Drops trailing zeros but stops at the digit after the point; the next step removes a
            // bare ".0", so "2.500" becomes "2.5" and "3.0" becomes "3". Exponent forms are
            // skipped because their final zeros belong to the exponent.
            while (sb.length() > 1 && sb.charAt(sb.length() - 1) == '0' && sb.charAt(sb.length() - 2) != '.') {
                sb.deleteCharAt(sb.length() - 1);
            }
            if (sb.charAt(sb.length() - 1) == '0' && sb.charAt(sb.length() - 2) == '.') {
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
            }
            expr = sb.toString();
        }
        return expr;
    }

    /**
     * Rounds to 13 minus the number of characters before the point as decimals. For example
     * 123.456789012345 keeps 10 decimals, and a leading minus counts as one of those characters.
     * Exponent notation is rounded only when even is true, and infinities and NaN come back
     * unchanged.
     */
    private static double format(double intex, boolean even) {
        if (Double.isInfinite(intex)) return intex;
        String exp = Double.toString(intex);
        //exponential notation is rounded only when requested
        if ((exp.contains(".") || exp.contains(","))
                && (!(exp.contains("e") || exp.contains("E"))
                || even)){
            String[] spl = exp.split("[.,]");
            int arrDel = 13 - spl[0].length();
            double exponent = Math.pow(10, arrDel);
            return (double) Math.round(intex * exponent) / exponent;
        }
        else return intex;
    }

    /**
     * Higher values bind tighter, so "%" applies to the operand just before it; unknown tokens get
     * 0.
     */
    private static int op_preced(final String str) {
        if (str.equals("%")) return 6;
        if (str.equals("q")) return 5;
        if (str.equals("^")) return 4;
        if (str.equals("*") || str.equals("/")) return 3;
        if (str.equals("+") || str.equals("-")) return 2;
        if (str.equals("=")) return 1;
        return 0;
    }

    /**
     * "^" is listed here, so the shunting-yard loop groups 2^3^2 as (2^3)^2 = 64.
     */
    private static boolean op_left_assoc(final String str) {
        return str.equals("*") || str.equals("/") || str.equals("^") || str.equals("+") || str.equals("-");
    }

    /**
     * Matches an optional minus, digits and an optional fraction, so "5." passes but ".5" and
     * exponent forms do not; a lone "." also counts.
     */
    private static boolean is_number(final String str) {
        return str.matches("[-]?\\d+[.]?\\d*") || str.matches("[.]{1}");
    }

    /**
     * Any token starting with s, c, t or l counts, which covers sin, cos, tan and log; "q" does
     * not match and is handled separately.
     */
    private static boolean is_function(final String str) {
        return str.length() > 0 && (str.charAt(0) == 's' || str.charAt(0) == 'c' || str.charAt(0) == 't' || str.charAt(0) == 'l');
    }

    /**
     * A full turn is 400 grads, so 100 grads gives π/2.
     */
    private static double gradsToRadians(double grads) {
        return grads * Math.PI / 200;
    }
}
