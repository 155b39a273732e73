/*
 * Groups keypad keys by role; each KeypadButton constant carries one of these.
 */
package com.belrania.calculator.lite;

enum KeypadButtonCategory {
    MEMORYBUFFER,
    NUMBER,
    FUNCTION,
    POINT,
    OBRACKET,
    CBRACKET,
    OPERATOR,
    CLEAR,
    RESULT,
    OTHER,
    SQRT,
    PRCNT
}
