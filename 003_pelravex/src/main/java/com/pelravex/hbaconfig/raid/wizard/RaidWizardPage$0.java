/*
 * Declares an empty package-private class that has no members.
 */
package com.pelravex.hbaconfig.raid.wizard;

class RaidWizardPage$0
{
}
