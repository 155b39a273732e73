/*
 * Defines each calculator key as a constant with its label or token text, its KeypadButtonCategory
 * and the drawable resource of its image. Declaration order fixes ordinal() and the order of
 * values(), so inserting or moving a constant changes the index of every key after it.
 */
package com.belrania.calculator.lite;

enum KeypadButton {

    //Функции
    SIN("sin", KeypadButtonCategory.FUNCTION, R.drawable.bsin),
    COS("cos", KeypadButtonCategory.FUNCTION, R.drawable.bcos),
    TAN("tan", KeypadButtonCategory.FUNCTION, R.drawable.btan),
    LOG("log", KeypadButtonCategory.FUNCTION, R.drawable.blog),

    /**
     * POWER and RPROC are filed as operators beside the four arithmetic keys, while square root,
     * percent, the decimal point and the result key each have a category of their own.
     */
    POWER("^", KeypadButtonCategory.OPERATOR, R.drawable.bxpy),
    /**
     * The token q is the character MathView.setText turns into a radical sign, just as the ^ from
     * POWER starts a raised exponent there.
     */
    SQRT("q", KeypadButtonCategory.SQRT, R.drawable.bqx),
    LB("(", KeypadButtonCategory.OBRACKET, R.drawable.bob),
    RB(")", KeypadButtonCategory.CBRACKET, R.drawable.bcb),
    RPROC("1/", KeypadButtonCategory.OPERATOR, R.drawable.b1dx),
    PRCNT("%", KeypadButtonCategory.PRCNT, R.drawable.bproc),
    DEL("<-", KeypadButtonCategory.CLEAR, R.drawable.bdel),
    C("C", KeypadButtonCategory.CLEAR, R.drawable.bc),
    PLUS("+", KeypadButtonCategory.OPERATOR, R.drawable.bp),
    /**
     * The five memory keys MS, M+, M-, MR and MC share MEMORYBUFFER, and DEL and C share CLEAR.
     */
    MS("MS", KeypadButtonCategory.MEMORYBUFFER, R.drawable.bms),

    ONE("1", KeypadButtonCategory.NUMBER, R.drawable.b1),
    TWO("2", KeypadButtonCategory.NUMBER, R.drawable.b2),
    THREE("3", KeypadButtonCategory.NUMBER, R.drawable.b3),
    MINUS("-", KeypadButtonCategory.OPERATOR, R.drawable.bm),
    M_PLS("M+", KeypadButtonCategory.MEMORYBUFFER, R.drawable.bmp),
    FOUR("4", KeypadButtonCategory.NUMBER, R.drawable.b4),
    FIVE("5", KeypadButtonCategory.NUMBER, R.drawable.b5),
    SIX("6", KeypadButtonCategory.NUMBER, R.drawable.b6),
    MPLY("*", KeypadButtonCategory.OPERATOR, R.drawable.bmply),
    M_MIN("M-", KeypadButtonCategory.MEMORYBUFFER, R.drawable.bmm),
    SEVEN("7", KeypadButtonCategory.NUMBER, R.drawable.b7),
    EIGHT("8", KeypadButtonCategory.NUMBER, R.drawable.b8),
    NINE("9", KeypadButtonCategory.NUMBER, R.drawable.b9),
    DIV("/", KeypadButtonCategory.OPERATOR, R.drawable.bdiv),
    MR("MR", KeypadButtonCategory.MEMORYBUFFER, R.drawable.bmr),
    ZERO("0", KeypadButtonCategory.NUMBER, R.drawable.b0),

    //Разное
    DECSEP(".", KeypadButtonCategory.POINT, R.drawable.bpoint),
    SIGN("+/-", KeypadButtonCategory.OTHER, R.drawable.bpm),
    CALC("=", KeypadButtonCategory.RESULT, R.drawable.beq),
    MC("MC", KeypadButtonCategory.MEMORYBUFFER, R.drawable.bmc);

    /**
     * text, category and id are set once in the constructor; id holds an R.drawable resource
     * value, not a view ID.
     */
    public String text;
    public KeypadButtonCategory category;
    public int id;

    KeypadButton(String text, KeypadButtonCategory category, int id) {
        this.text = text;
        this.category = category;
        this.id = id;
    }
}
