// Replacement of a library that cannot be had: a command's output, written to standard output.
package com.velvera.ipmi.text;

public class MOut {
    private static final MOut OUT = new MOut();

    public static MOut G(Object command) { return OUT; }

    public void print(String text) { System.out.print(text); System.out.flush(); }

    public void println(String text) { System.out.println(text); }
}
