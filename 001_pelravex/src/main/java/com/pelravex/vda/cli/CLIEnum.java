package com.pelravex.vda.cli;

// Package visible to prevent implementation outside cli package
interface CLIEnum {

    /**
     * The text placed into the command. ExpansionMode returns the same mode name here and from
     * toString.
     */
    String toCliValue();

    String toString();

}
