package com.velvera.spm.web.domain;

/**
 * The type PersonService names; nothing uses it yet.
 */
public class Person {
}
