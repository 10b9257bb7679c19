// Replacement of the maker's MVC library, which cannot be had: the outcome of a piece of background work (the tasks here give none).
package com.velvera.jmvc;

public class Result {
}
