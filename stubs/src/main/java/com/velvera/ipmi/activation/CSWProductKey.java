// Stand-in for a licence check: a software product key read from a board (none exists).
package com.velvera.ipmi.activation;

public class CSWProductKey {
    public String swName;
}
