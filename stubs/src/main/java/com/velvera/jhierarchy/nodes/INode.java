// Replacement of the maker's hierarchy library, which cannot be had: a node of the entity hierarchy.
package com.velvera.jhierarchy.nodes;

public interface INode {
    long getId();

    String getName();

    int getType();
}
