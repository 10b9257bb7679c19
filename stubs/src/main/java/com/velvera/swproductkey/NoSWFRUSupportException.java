// Stand-in for a licence check: a failure of the product key check.
package com.velvera.swproductkey;

public class NoSWFRUSupportException extends Exception {
}
