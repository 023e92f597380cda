/*
 * Declares an empty package-private class with no fields, constructors or methods beyond the
 * defaults.
 */
package com.pelravex.hbaconfig.raid.wizard.util;

class GradientFillPanel$0
{
}
