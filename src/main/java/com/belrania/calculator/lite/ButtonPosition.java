/*
 * Holds a position x, y with two button indices. The three-argument constructor starts both
 * indices at the same value, and the copy constructor copies all four fields.
 */
package com.belrania.calculator.lite;

/**
 * Состояние кнопки
 */
class ButtonPosition {
    
    //Позиция
    int x, y;
    
    //Кнопка, которой присвоено положение
    int bind, bpind;
    
    ButtonPosition(ButtonPosition bp) {
        x = bp.x;
        y = bp.y;
        bind = bp.bind;
        bpind = bp.bpind;
    }
    
    ButtonPosition(int x, int y, int ind) {
        this.x = x;
        this.y = y;
        bind = bpind = ind;
    }
}
